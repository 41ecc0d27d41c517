package pt.sapo.android.cloudpt.ui;

import android.app.AlertDialog;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.aspectj.runtime.internal.AroundClosure;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.aspects.BusInjector;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Events;

/**
 * Bus listener that closes the given dialog once the matching file's download finishes.
 */
class Files$3 {
	final Files files;
	private final JSONObject file;
	private final AlertDialog dialog;

	Files$3(Files files, JSONObject file, AlertDialog dialog) {
		this.files = files;
		this.file = file;
		this.dialog = dialog;
	}

	private static final Bus busAdvice(Files$3 ajc$this,
			Files files, BusInjector aspectInstance, AroundClosure ajc$aroundClosure) {
		return BusInjector.ajc$inlineAccessFieldGet$pt_sapo_android_cloudpt_aspects_BusInjector$pt_sapo_android_cloudpt_aspects_BusInjector$bus();
	}
	
	/**
	 * Returns the Files instance's own bus field; busAdvice instead takes the bus from the
	 * BusInjector aspect.
	 */
	@SuppressWarnings("unused")
	private static final Bus busOf(Files$3 ajc$this, Files files) {
		return files.bus;
		}
	
	@Subscribe
	public void onFile(Events.FileDownloadFinished event){
		// Only an event whose path equals this file's path acts; other events are ignored and the
		// listener stays registered.
		if (Api.Fields.path.optString(event.file).equals(Api.Fields.path.optString(file))) {
			this.dialog.dismiss();
			// Unregisters itself after the match, so events for later downloads no longer reach
			// this listener.
			Files$3.busAdvice(this, files, BusInjector.aspectOf(), null).unregister(this);
		}
	}
}
