/*
 * AspectJ around closure that resumes PhotoGallery.delete_aroundBody14 when the advice proceeds;
 * run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PhotoGallery$AjcClosure15 extends AroundClosure
{
  public PhotoGallery$AjcClosure15(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    // The PhotoGallery, the ArrayList and the JoinPoint all come from state slots 0 to 2; the args
    // given to run are ignored.
    PhotoGallery.delete_aroundBody14((PhotoGallery)closureState[0], (ArrayList)closureState[1], (JoinPoint)closureState[2]);
    return null;
  }
}
