/*
 * AspectJ around closure that resumes OnlinePicker.updateTitle_aroundBody26 when the advice
 * proceeds; run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OnlinePicker$AjcClosure27 extends AroundClosure
{
  public OnlinePicker$AjcClosure27(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    // The OnlinePicker comes from args[0] and the JoinPoint from state slot 1.
    OnlinePicker.updateTitle_aroundBody26((OnlinePicker)args[0], (JoinPoint)this.state[1]);
    return null;
  }
}
