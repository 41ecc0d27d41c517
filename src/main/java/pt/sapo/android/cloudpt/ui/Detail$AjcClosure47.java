/*
 * AspectJ around closure for delete: run takes the Detail target, the ArrayList of positions and
 * the join point from state slots 0 to 2, then returns null.
 */
package pt.sapo.android.cloudpt.ui;

import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Detail$AjcClosure47
		extends AroundClosure
{
	public Detail$AjcClosure47(Object[] ajc$args)
	{
		super(ajc$args);
	}
	public Object run(Object[] ajc$args)
	{
		Object[] ajc$state = state;
		Detail.delete_aroundBody46((Detail) ajc$state[0], (ArrayList) ajc$state[1], (JoinPoint) ajc$state[2]);
		return null;
	}
}
