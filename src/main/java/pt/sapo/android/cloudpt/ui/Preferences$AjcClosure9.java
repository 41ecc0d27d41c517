/*
 * AspectJ around closure that resumes Preferences.updateQuota_aroundBody8 when the advice
 * proceeds; run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Preferences$AjcClosure9 extends AroundClosure
{
  public Preferences$AjcClosure9(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    // The Preferences comes from args[0], while the two Strings and the JoinPoint come from state
    // slots 1 to 3.
    Preferences.updateQuota_aroundBody8((Preferences)args[0], (String)closureState[1], (String)closureState[2], (JoinPoint)closureState[3]);
    return null;
  }
}
