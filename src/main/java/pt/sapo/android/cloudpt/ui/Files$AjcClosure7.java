/*
 * Lets around advice proceed into Files.refresh_aroundBody6, which takes only the receiver and the
 * join point.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Files$AjcClosure7 extends AroundClosure {
	public Files$AjcClosure7(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		// Both values come from state slots 0 and 1, and the args array is never read.
		Files.refresh_aroundBody6((Files) state[0], (JoinPoint) state[1]);
		return null;
	}
}
