/*
 * AspectJ around closure that resumes OnlinePicker.showToast_aroundBody14 when the advice
 * proceeds; run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OnlinePicker$AjcClosure15 extends AroundClosure
{
  public OnlinePicker$AjcClosure15(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    // The OnlinePicker is taken from args[0], while the message String and JoinPoint come from
    // state slots 1 and 2.
    OnlinePicker.showToast_aroundBody14((OnlinePicker)args[0], (String)closureState[1], (JoinPoint)closureState[2]);
    return null;
  }
}
