/*
 * Lets around advice proceed into Files.changeJson_aroundBody0, passing along the adapter and JSON
 * array that were captured in state.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.runtime.internal.AroundClosure;
import org.json.JSONObject;

public class Files$AjcClosure1 extends AroundClosure {
	
	public Files$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		// The Files receiver is read from args[0], the array given to run, while the other two
		// values come from state slots 1 and 2.
		Files.changeJson_aroundBody0((Files) args[0], (FilesAdapter2) state[1], (JSONObject[]) state[2]);
		return null;
	}
}
