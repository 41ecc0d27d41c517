/*
 * Lets around advice proceed into Files.createFolder_aroundBody42, passing along the captured
 * string.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Files$AjcClosure43 extends AroundClosure {
	public Files$AjcClosure43(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		// The receiver, the string and the join point come from state slots 0 to 2, and the args
		// array is never read.
		Files.createFolder_aroundBody42((Files) state[0], (String) state[1], (JoinPoint) state[2]);
		return null;
	}
}
