/*
 * AspectJ around closure for share: run takes the Detail target, the Intent, the ArrayList and the
 * join point from state slots 0 to 3, calls the body and returns null.
 */
package pt.sapo.android.cloudpt.ui;

import android.content.Intent;

import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Detail$AjcClosure41
		extends AroundClosure
{
	public Detail$AjcClosure41(Object[] ajc$args)
	{
		super(ajc$args);
	}
	public Object run(Object[] ajc$args)
	{
		Object[] ajc$state = state;
		Detail.share_aroundBody40((Detail) ajc$state[0], (Intent) ajc$state[1], (ArrayList) ajc$state[2], (JoinPoint) ajc$state[3]);
		return null;
	}
}
