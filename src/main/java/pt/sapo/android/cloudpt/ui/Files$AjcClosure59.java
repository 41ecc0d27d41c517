/*
 * Lets around advice proceed into Files.share_aroundBody58, passing along a captured Intent and
 * collection.
 */
package pt.sapo.android.cloudpt.ui;

import android.content.Intent;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Files$AjcClosure59 extends AroundClosure {

	public Files$AjcClosure59(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		// Here state needs four slots: the receiver, the Intent, the raw Collection and the join
		// point sit at indices 0 to 3, and args is never read.
		Files.share_aroundBody58((Files) state[0], (Intent) state[1], (Collection) state[2], (JoinPoint) state[3]);
		return null;
	}
}
