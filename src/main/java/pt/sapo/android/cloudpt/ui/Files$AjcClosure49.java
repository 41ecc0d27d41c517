/*
 * Lets around advice proceed into Files.delete_aroundBody48, passing along the captured list.
 */
package pt.sapo.android.cloudpt.ui;

import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Files$AjcClosure49 extends AroundClosure {
	public Files$AjcClosure49(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The receiver, the raw ArrayList and the join point come from state slots 0 to 2, and
		// args is never read, so proceed always gets null back.
		Files.delete_aroundBody48((Files) state[0], (ArrayList) state[1], (JoinPoint) state[2]);
		return null;
	}
}
