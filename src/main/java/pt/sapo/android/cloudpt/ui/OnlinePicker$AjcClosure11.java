/*
 * AspectJ around closure that resumes OnlinePicker.downloadProgress_aroundBody10 when the advice
 * proceeds; run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.json.JSONObject;

public class OnlinePicker$AjcClosure11 extends AroundClosure
{
  public OnlinePicker$AjcClosure11(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    // The OnlinePicker is taken from args[0], while the JSONObject and JoinPoint come from state
    // slots 1 and 2.
    OnlinePicker.downloadProgress_aroundBody10((OnlinePicker)args[0], (JSONObject)closureState[1], (JoinPoint)closureState[2]);
    return null;
  }
}
