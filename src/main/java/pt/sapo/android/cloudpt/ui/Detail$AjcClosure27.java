/*
 * AspectJ around closure for updateUi: run passes the Detail target from the run argument array at
 * index 0 and the join point from state slot 1.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Detail$AjcClosure27
		extends AroundClosure
{
	public Detail$AjcClosure27(Object[] ajc$args)
	{
		super(ajc$args);
	}
	public Object run(Object[] ajc$args)
	{
		Object[] ajc$state = state;
		Detail.updateUi_aroundBody26((Detail) ajc$args[0], (JoinPoint) ajc$state[1]);
		return null;
	}
}
