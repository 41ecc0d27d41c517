/*
 * Lets around advice proceed into Files.downloadProgress_aroundBody22, passing along the captured
 * JSON object and join point.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.json.JSONObject;

public class Files$AjcClosure23 extends AroundClosure {
	public Files$AjcClosure23(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		// The receiver comes from args[0], and the JSON object and join point come from state
		// slots 1 and 2.
		Files.downloadProgress_aroundBody22((Files) args[0], (JSONObject) state[1], (JoinPoint) state[2]);
		return null;
	}
}
