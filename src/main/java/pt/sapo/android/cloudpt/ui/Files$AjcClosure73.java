/*
 * Lets around advice proceed into Files.search_aroundBody72, passing along the captured string.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Files$AjcClosure73 extends AroundClosure {

	public Files$AjcClosure73(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		// The receiver, the string and the join point come from state slots 0 to 2, and the args
		// array is never read.
		Files.search_aroundBody72((Files) state[0], (String) state[1], (JoinPoint) state[2]);
		return null;
	}
}
