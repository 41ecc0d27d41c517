/*
 * AspectJ around closure that resumes OnlinePicker.download_aroundBody6 when the advice proceeds;
 * run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.json.JSONObject;

public class OnlinePicker$AjcClosure7 extends AroundClosure
{
  public OnlinePicker$AjcClosure7(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    // The OnlinePicker, the JSONObject and the JoinPoint all come from state slots 0 to 2, so the
    // args given to run are ignored.
    OnlinePicker.download_aroundBody6((OnlinePicker)closureState[0], (JSONObject)closureState[1], (JoinPoint)closureState[2]);
    return null;
  }
}
