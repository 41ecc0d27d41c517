/*
 * AspectJ around closure for add2Playlist: run takes the CommonFiles target, the ArrayList and the
 * join point from state slots 0 to 2, calls the body and returns null.
 */
package pt.sapo.android.cloudpt.ui;

import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CommonFiles$AjcClosure11
		extends AroundClosure
{
	public CommonFiles$AjcClosure11(Object[] ajc$args)
	{
		super(ajc$args);
	}
	public Object run(Object[] ajc$args)
	{
		Object[] ajc$state = (Object[]) state;
		CommonFiles.add2Playlist_aroundBody10((CommonFiles) ajc$state[0], (ArrayList) ajc$state[1], (JoinPoint) ajc$state[2]);
		return null;
	}
}
