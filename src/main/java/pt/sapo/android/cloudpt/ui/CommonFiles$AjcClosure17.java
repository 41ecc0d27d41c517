/*
 * AspectJ around closure for editPath: run takes the CommonFiles target, the JSONObject, the
 * String and the join point from state slots 0 to 3, calls the body and returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.json.JSONObject;

public class CommonFiles$AjcClosure17
		extends AroundClosure
{
	public CommonFiles$AjcClosure17(Object[] ajc$args)
	{
		super(ajc$args);
	}
	public Object run(Object[] ajc$args)
	{
		Object[] ajc$state = (Object[]) state;
		CommonFiles.editPath_aroundBody16((CommonFiles) ajc$state[0], (JSONObject) ajc$state[1], (String) ajc$state[2], (JoinPoint) ajc$state[3]);
		return null;
	}
}
