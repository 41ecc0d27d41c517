/*
 * Around-closure that runs ShareLink.toastErrorWrapped with the activity, message and join point,
 * returning null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ShareLinkToastClosure extends AroundClosure {	public ShareLinkToastClosure(Object[] args) { super(args); }	public Object run(Object[] args) {		Object[] state = this.state;		ShareLink.toastErrorWrapped((ShareLink) args[0],(String) state[1],(JoinPoint) state[2]);		return null;	}}
