/*
 * AspectJ around closure for playFiles: run takes the CommonFiles target and ArrayList from state
 * slots 0 and 1, unboxes slot 2 with Conversions.booleanValue, passes the join point from slot 3
 * and returns null.
 */
package pt.sapo.android.cloudpt.ui;

import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class CommonFiles$AjcClosure5
		extends AroundClosure
{
	public CommonFiles$AjcClosure5(Object[] ajc$args)
	{
		super(ajc$args);
	}
	public Object run(Object[] ajc$args)
	{
		Object[] ajc$state = (Object[]) state;
		CommonFiles.playFiles_aroundBody4((CommonFiles) ajc$state[0], (ArrayList) ajc$state[1], Conversions.booleanValue(ajc$state[2]), (JoinPoint) ajc$state[3]);
		return null;
	}
}
