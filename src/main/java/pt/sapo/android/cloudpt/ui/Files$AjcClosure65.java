/*
 * Lets around advice proceed into Files.upload2me_aroundBody64, passing along the captured menu
 * item and list.
 */
package pt.sapo.android.cloudpt.ui;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Files$AjcClosure65 extends AroundClosure {

	public Files$AjcClosure65(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		// Four state slots feed the call: the receiver, the ActionBarSherlock MenuItem, the raw
		// ArrayList and the join point at indices 0 to 3. The args array is never read.
		Files.upload2me_aroundBody64((Files) state[0], (MenuItem) state[1], (ArrayList) state[2], (JoinPoint) state[3]);
		return null;
	}
}
