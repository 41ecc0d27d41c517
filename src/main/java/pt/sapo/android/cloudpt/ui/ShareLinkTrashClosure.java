/*
 * Around-closure holding a ShareLink, menu item and join point; run passes them to
 * ShareLink.trashProgressWrapped and returns null.
 */
package pt.sapo.android.cloudpt.ui;

import com.actionbarsherlock.view.MenuItem;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ShareLinkTrashClosure extends AroundClosure {	public ShareLinkTrashClosure(Object[] args) { super(args); }	public Object run(Object[] args) {		Object[] state = this.state;		ShareLink.trashProgressWrapped((ShareLink) state[0],(MenuItem) state[1],(JoinPoint) state[2]);		return null;	}}
