/*
 * Around-closure holding a ShareLink, menu item, intent and join point; run passes them to
 * ShareLink.saveShareProgressWrapped and returns null.
 */
package pt.sapo.android.cloudpt.ui;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ShareLinkSaveShareClosure extends AroundClosure {	public ShareLinkSaveShareClosure(Object[] args) { super(args); }	public Object run(Object[] args) {		Object[] state = this.state;		ShareLink.saveShareProgressWrapped((ShareLink) state[0],(MenuItem) state[1],(Intent) state[2],(JoinPoint) state[3]);		return null;	}}
