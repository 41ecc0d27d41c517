/*
 * AspectJ around closure that resumes PhotoGallery.setAdapter_aroundBody2 when the advice
 * proceeds; run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PhotoGallery$AjcClosure3 extends AroundClosure
{
  public PhotoGallery$AjcClosure3(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    // The PhotoGallery comes from args[0] and the JoinPoint from state slot 1.
    PhotoGallery.setAdapter_aroundBody2((PhotoGallery)args[0], (JoinPoint)this.state[1]);
    return null;
  }
}
