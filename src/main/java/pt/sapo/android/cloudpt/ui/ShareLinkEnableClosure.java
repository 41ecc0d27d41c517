/*
 * Around-closure that unpacks the enable arguments (flag, menu, item ids, join point) and runs
 * ShareLink.enableAspect with them, returning null.
 */
package pt.sapo.android.cloudpt.ui;

import com.actionbarsherlock.view.Menu;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ShareLinkEnableClosure extends AroundClosure {	public ShareLinkEnableClosure(Object[] args) { super(args); }	public Object run(Object[] args) {		Object[] state = this.state;		ShareLink.enableAspect((ShareLink) args[0],Conversions.booleanValue(state[1]),(Menu) state[2],(int[]) state[3],(JoinPoint) state[4]);		return null;	}}
