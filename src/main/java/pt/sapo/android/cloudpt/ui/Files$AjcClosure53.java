/*
 * Lets around advice proceed into Files.sort_aroundBody52, which takes only the receiver and the
 * join point.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Files$AjcClosure53 extends AroundClosure {
	public Files$AjcClosure53(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		// The receiver comes from args[0], and the join point comes from state[1].
		Files.sort_aroundBody52((Files) args[0], (JoinPoint) state[1]);
		return null;
	}
}
