package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around-advice closure that runs the refresh body with the Detail instance and the join point.
 */
public class Detail$AjcClosure23
		extends AroundClosure
{
	public Detail$AjcClosure23(Object[] ajc$args)
	{
		super(ajc$args);
	}

	public Object run(Object[] ajc$args)
	{
		Object[] ajc$state = state;
		Detail.refresh_aroundBody22((Detail) ajc$state[0], (JoinPoint) ajc$state[1]);
		return null;
	}
}
