/*
 * Lets around advice proceed into Files.download_aroundBody16, using only values captured in
 * state.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.json.JSONObject;

public class Files$AjcClosure17 extends AroundClosure {

	public Files$AjcClosure17(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		// The receiver, the JSON object and the join point come from state slots 0 to 2, and the
		// args array is never read.
		Files.download_aroundBody16((Files) state[0], (JSONObject) state[1], (JoinPoint) state[2]);
		return null;
	}
}
