/*
 * AspectJ around closure that resumes Preferences2.updateAccountInfo_aroundBody30 when the advice
 * proceeds; run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Preferences2$AjcClosure31 extends AroundClosure
{
  public Preferences2$AjcClosure31(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    // The Preferences2 comes from args[0] and the JoinPoint from state slot 1.
    Preferences2.updateAccountInfo_aroundBody30((Preferences2)args[0], (JoinPoint)this.state[1]);
    return null;
  }
}
