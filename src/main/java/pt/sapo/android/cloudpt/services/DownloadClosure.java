/*
 * Carries a Downloader and its JoinPoint for the Background around advice, whose call to run
 * starts Downloader.downloadInBackground with them.
 */
package pt.sapo.android.cloudpt.services;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DownloadClosure extends AroundClosure {

	public DownloadClosure(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		Downloader.downloadInBackground((Downloader)state[0], (JoinPoint)state[1]);
		return null;
	}

}
