/*
 * Lets around advice proceed into Files.changeJson_aroundBody66, passing along the captured
 * adapter and JSON array.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.runtime.internal.AroundClosure;
import org.json.JSONObject;

public class Files$AjcClosure67 extends AroundClosure {
	public Files$AjcClosure67(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		// The Files receiver comes from args[0], and the adapter and JSON array come from state
		// slots 1 and 2.
		Files.changeJson_aroundBody66((Files) args[0], (FilesAdapter2) state[1], (JSONObject[]) state[2]);
		return null;
	}
}
