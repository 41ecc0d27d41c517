/*
 * AspectJ around closure that resumes OnlinePicker.changeJson_aroundBody16 when the advice
 * proceeds; run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.runtime.internal.AroundClosure;
import org.json.JSONObject;

public class OnlinePicker$AjcClosure17 extends AroundClosure
{
  public OnlinePicker$AjcClosure17(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    // The OnlinePicker comes from args[0], and the FilesAdapter and JSONObject array from state
    // slots 1 and 2; no JoinPoint is passed.
    OnlinePicker.changeJson_aroundBody16((OnlinePicker)args[0], (FilesAdapter)closureState[1], (JSONObject[])closureState[2]);
    return null;
  }
}
