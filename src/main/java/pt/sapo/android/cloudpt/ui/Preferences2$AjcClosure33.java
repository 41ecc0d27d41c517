/*
 * AspectJ around closure that resumes Preferences2.logout_aroundBody32 when the advice proceeds;
 * run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.Activity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Preferences2$AjcClosure33 extends AroundClosure
{
  public Preferences2$AjcClosure33(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    // State slot 0 is cast to a plain Activity rather than Preferences2, and slot 1 supplies the
    // JoinPoint.
    Preferences2.logout_aroundBody32((Activity)this.state[0], (JoinPoint)this.state[1]);
    return null;
  }
}
