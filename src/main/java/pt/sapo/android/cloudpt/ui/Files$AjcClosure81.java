/*
 * Lets around advice proceed into Files.findOfflineFiles_aroundBody80, which takes only the
 * receiver and the join point.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Files$AjcClosure81 extends AroundClosure {
	public Files$AjcClosure81(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		// Both values come from state slots 0 and 1, the args array is never read, and null is
		// always returned.
		Files.findOfflineFiles_aroundBody80((Files) state[0], (JoinPoint) state[1]);
		return null;
	}
}
