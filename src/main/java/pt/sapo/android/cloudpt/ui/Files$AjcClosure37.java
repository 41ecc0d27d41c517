/*
 * Lets around advice proceed into Files.uploadFile_aroundBody36, passing along the captured Uri.
 */
package pt.sapo.android.cloudpt.ui;

import android.net.Uri;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Files$AjcClosure37 extends AroundClosure {
	public Files$AjcClosure37(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		// The receiver, the Uri and the join point come from state slots 0 to 2, and the args
		// array is never read.
		Files.uploadFile_aroundBody36((Files) state[0], (Uri) state[1], (JoinPoint) state[2]);
		return null;
	}
}
