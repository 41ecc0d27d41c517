/*
 * AspectJ around closure that resumes Preferences2.getAccountInfo_aroundBody26 when the advice
 * proceeds; run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Preferences2$AjcClosure27 extends AroundClosure
{
  public Preferences2$AjcClosure27(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    // Both the Preferences2 and the JoinPoint come from the stored state, so the args given to run
    // are ignored.
    Preferences2.getAccountInfo_aroundBody26((Preferences2)this.state[0], (JoinPoint)this.state[1]);
    return null;
  }
}
