/*
 * AspectJ around closure that resumes PhotoGallery.share_aroundBody8 when the advice proceeds; run
 * always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import android.content.Intent;

import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PhotoGallery$AjcClosure9 extends AroundClosure
{
  public PhotoGallery$AjcClosure9(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    // The PhotoGallery, Intent, ArrayList and JoinPoint come from state slots 0 to 3, so the args
    // given to run are ignored; a slot of the wrong type throws ClassCastException.
    PhotoGallery.share_aroundBody8((PhotoGallery)closureState[0], (Intent)closureState[1], (ArrayList)closureState[2], (JoinPoint)closureState[3]);
    return null;
  }
}
