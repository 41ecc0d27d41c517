/*
 * Lets around advice proceed into Files.showToast_aroundBody26, passing along the captured string.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Files$AjcClosure27 extends AroundClosure {

	public Files$AjcClosure27(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		// The receiver comes from args[0], and the string and join point come from state slots 1
		// and 2.
		Files.showToast_aroundBody26((Files) args[0], (String) state[1], (JoinPoint) state[2]);
		return null;
	}
}
