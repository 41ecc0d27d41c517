/*
 * AspectJ around closure that resumes Preferences.updateInfo_aroundBody4 when the advice proceeds;
 * run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Preferences$AjcClosure5 extends AroundClosure
{
  public Preferences$AjcClosure5(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    // Both the Preferences and the JoinPoint come from the stored state, so the args given to run
    // are ignored.
    Preferences.updateInfo_aroundBody4((Preferences)this.state[0], (JoinPoint)this.state[1]);
    return null;
  }
}
