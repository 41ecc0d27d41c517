/*
 * AspectJ around closure for goHelp: run takes the CommonFiles target from state slot 0 and the
 * join point from slot 1, calls the body and returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CommonFiles$AjcClosure23
		extends AroundClosure
{
	public CommonFiles$AjcClosure23(Object[] ajc$args)
	{
		super(ajc$args);
	}
	public Object run(Object[] ajc$args)
	{
		Object[] ajc$state = (Object[]) state;
		CommonFiles.goHelp_aroundBody22((CommonFiles) ajc$state[0], (JoinPoint) ajc$state[1]);
		return null;
	}
}
