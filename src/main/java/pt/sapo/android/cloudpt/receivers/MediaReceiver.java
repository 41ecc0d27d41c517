/*
 * Forwards every broadcast it receives to the camera uploader service. The broadcast's action is
 * copied onto the service intent, while the data URI is only logged and not passed on.
 */
package pt.sapo.android.cloudpt.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pt.sapo.android.cloudpt.services.CameraUploader;
import pt.sapo.mobile.android.sapokit.common.Log;

public class MediaReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("MediaReceiver", "onReceive " + intent.getAction() + "," + intent.getData());
		context.startService(new Intent(context, CameraUploader.class).setAction(intent.getAction()));
	}

}
