/*
 * AspectJ around closure that resumes PIN.showPIN_aroundBody14 when the advice proceeds; run
 * always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PIN$AjcClosure15 extends AroundClosure
{
  public PIN$AjcClosure15(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    // The PIN comes from args[0] and the JoinPoint from state slot 1.
    PIN.showPIN_aroundBody14((PIN)args[0], (JoinPoint)this.state[1]);
    return null;
  }
}
