/*
 * AspectJ around closure that resumes OnlinePicker.getDir_aroundBody22 when the advice proceeds;
 * run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OnlinePicker$AjcClosure23 extends AroundClosure
{
  public OnlinePicker$AjcClosure23(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    // Both the OnlinePicker and the JoinPoint come from the stored state, so the args given to run
    // are ignored.
    OnlinePicker.getDir_aroundBody22((OnlinePicker)closureState[0], (JoinPoint)closureState[1]);
    return null;
  }
}
