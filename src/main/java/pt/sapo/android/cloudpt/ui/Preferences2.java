package pt.sapo.android.cloudpt.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;
import com.squareup.otto.Bus;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.SoftException;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.Launcher;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.aspects.BusInjector;
import pt.sapo.android.cloudpt.aspects.ErrorHandling;
import pt.sapo.android.cloudpt.aspects.IndeterminateProgress;
import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.android.cloudpt.oauth.DiscoHttpClient;
import pt.sapo.android.cloudpt.services.CameraUploader;
import pt.sapo.android.cloudpt.services.MediaWatcher;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Events;
import pt.sapo.android.cloudpt.utils.RuntimePermissionsHelper;
import pt.sapo.android.cloudpt.utils.Stats;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.aspect.Background;
import pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Settings: account and quota, automatic uploads, playlist downloads, statistics, the PIN, deleting
 * the local copies and logout. The screen is the android.preference XML in a PreferenceFragment.
 * Woven form (see Shares); its helper classes are named, not anonymous.
 */
public class Preferences2 extends CommonUI implements SharedPreferences.OnSharedPreferenceChangeListener {

	static final int REQUEST_PIN = 1;

	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	private static JoinPoint.StaticPart ajc$tjp_1 = null;
	private static JoinPoint.StaticPart ajc$tjp_2 = null;
	private static JoinPoint.StaticPart ajc$tjp_3 = null;
	private static JoinPoint.StaticPart ajc$tjp_4 = null;

	static {
		ajc$preClinit();
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("Preferences2.java", Preferences2.class);
		ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onCreate",
				"pt.sapo.android.cloudpt.ui.Preferences2", "android.os.Bundle", "savedInstanceState", "", "void"), 100);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAccountInfo",
				"pt.sapo.android.cloudpt.ui.Preferences2", "", "", "", "void"), 200);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "updateAccountInfo",
				"pt.sapo.android.cloudpt.ui.Preferences2", "", "", "", "void"), 240);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "logout",
				"pt.sapo.android.cloudpt.ui.Preferences2", "android.app.Activity", "activity", "", "void"), 270);
		ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "deleteDeviceDirs",
				"pt.sapo.android.cloudpt.ui.Preferences2", "[Z", "dirs", "", "void"), 290);
	}

	/** The settings list; its preferences live in the default SharedPreferences. */
	public static class Settings extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}

	Settings settings;

	/** Reply of /Account/Info. */
	JSONObject accountInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, savedInstanceState);
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(R.string.prefs_title);
		getFragmentManager().beginTransaction().replace(android.R.id.content, settings = new Settings()).commit();
		getFragmentManager().executePendingTransactions();
		summary("camera_upload_type");
		summary("video_upload_type");
		summary("playlist_download_type");
		pref("delete_device_dirs").setOnPreferenceClickListener(new DeleteDirs());
		getAccountInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	Preference pref(String key) {
		return settings.findPreference(key);
	}

	/** A list setting shows its current choice. */
	void summary(String key) {
		ListPreference list = (ListPreference) pref(key);
		list.setSummary(list.getEntry());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("logout".equals(key)) {
			logout(this);
		} else if ("camera_upload_type".equals(key) || "video_upload_type".equals(key)) {
			summary(key);
			// As BootReceiver does: the services run while either upload may run
			if (Utils.canTransferMedia(prefs.getString("camera_upload_type", null))
					|| Utils.canTransferMedia(prefs.getString("video_upload_type", null))) {
				runtimePermissionsHelper.setRequestedPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				StartUploads start = new StartUploads();
				if (runtimePermissionsHelper.checkPermissions(start)) {
					start.onPermissionsGranted();
				}
			} else {
				MediaWatcher.stop();
				CameraUploader.stop();
			}
		} else if ("playlist_download_type".equals(key)) {
			summary(key);
		} else if ("statistics".equals(key)) {
			Stats.countClick(section, key, prefs.getBoolean(key, false) ? "On" : "Off");
		} else if ("pin".equals(key)) {
			boolean on = prefs.getBoolean(key, false);
			if (on != PIN.hasCode(this)) {
				startActivityForResult(new Intent(this, PIN.class).putExtra("mode", on ? "set" : "disable"), REQUEST_PIN);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled PIN screen leaves the lock as it was
		if (requestCode == REQUEST_PIN && resultCode != RESULT_OK) {
			((CheckBoxPreference) pref("pin")).setChecked(PIN.hasCode(this));
		}
	}

	/** CameraUploader reads the photos only with the storage permission. */
	static class StartUploads implements RuntimePermissionsHelper.PermissionsListener {

		public void onPermissionsGranted() {
			MediaWatcher.start();
			CameraUploader.start();
		}

		public void onPermissionsDenied() {
		}

		public void onPermissionsFailed() {
		}
	}

	/** Asks which local folders to empty, then empties them. */
	class DeleteDirs implements Preference.OnPreferenceClickListener, DialogInterface.OnClickListener,
			DialogInterface.OnMultiChoiceClickListener {

		boolean[] dirs;

		public boolean onPreferenceClick(Preference preference) {
			dirs = new boolean[3];
			new AlertDialog.Builder(Preferences2.this).setTitle(R.string.prefs_delete_device_dirs)
					.setMultiChoiceItems(R.array.prefs_device_dirs, dirs, this).setPositiveButton(android.R.string.ok, this)
					.setNegativeButton(android.R.string.cancel, null).show();
			return true;
		}

		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			dirs[which] = isChecked;
		}

		public void onClick(DialogInterface dialog, int which) {
			deleteDeviceDirs(dirs);
		}
	}

	static class Toaster implements Runnable {

		final Activity activity;

		final int text;

		Toaster(Activity activity, int text) {
			this.activity = activity;
			this.text = text;
		}

		public void run() {
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		}
	}

	/** {used, total} of the account's storage, readable. */
	static String[] quota(JSONObject info) {
		JSONObject quota = info.optJSONObject("quota_info");
		if (quota == null) {
			quota = new JSONObject();
		}
		long used = quota.optLong("used", quota.optLong("normal") + quota.optLong("shared"));
		return new String[] { Utils.humanReadableSize(used, false), Utils.humanReadableSize(quota.optLong("quota"), false) };
	}

	/** Shows the account's name and its storage use. */
	void showInfo(String used, String total) {
		pref("account").setSummary(accountInfo.optString("display_name") + "\n" + accountInfo.optString("email"));
		pref("quota").setSummary(getString(R.string.prefs_quota_format, used, total));
	}

	/**
	 * Fetches the account's details. Runs on a background thread.
	 */
	void getAccountInfo() {
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			Object[] os = { this, point };
			Background.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new Preferences2$AjcClosure27(os));
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	private static final void getAccountInfo_aroundBody22(Preferences2 p, JoinPoint point) throws Exception {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		p.accountInfo = Api.getAccountInfo();
		p.updateAccountInfo();
	}

	private static final void getAccountInfo_aroundBody23$advice(Preferences2 ajc$this, JoinPoint point,
			ErrorHandling ajc$aspectInstance, Activity activity, AroundClosure ajc$aroundClosure) {
		try {
			getAccountInfo_aroundBody22((Preferences2) activity, point);
		} catch (Exception e) {
			Login.error(ajc$aspectInstance, activity, e);
		}
	}

	private static final void getAccountInfo_aroundBody24(Preferences2 p, JoinPoint point) {
		getAccountInfo_aroundBody23$advice(p, point, ErrorHandling.aspectOf(), p, null);
	}

	private static final void getAccountInfo_aroundBody25$advice(Preferences2 ajc$this, JoinPoint point,
			IndeterminateProgress ajc$aspectInstance, SherlockFragmentActivity activity, AroundClosure ajc$aroundClosure) {
		try {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(ajc$aspectInstance,
					activity, true);
			getAccountInfo_aroundBody24((Preferences2) activity, point);
		} finally {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(ajc$aspectInstance,
					activity, false);
		}
	}

	static final void getAccountInfo_aroundBody26(Preferences2 p, JoinPoint point) {
		getAccountInfo_aroundBody25$advice(p, point, IndeterminateProgress.aspectOf(), p, null);
	}

	/**
	 * Shows the fetched account details. Runs on the UI thread.
	 */
	void updateAccountInfo() {
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
		Object[] os = { this, point };
		RunOnUiThread.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
				new Preferences2$AjcClosure31(os));
	}

	private static final void updateAccountInfo_aroundBody28(Preferences2 p, JoinPoint point) {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		String[] quota = quota(p.accountInfo);
		p.showInfo(quota[0], quota[1]);
	}

	private static final void updateAccountInfo_aroundBody29$advice(Preferences2 ajc$this, JoinPoint point,
			ErrorHandling ajc$aspectInstance, Activity activity, AroundClosure ajc$aroundClosure) {
		try {
			updateAccountInfo_aroundBody28((Preferences2) activity, point);
		} catch (Exception e) {
			Login.error(ajc$aspectInstance, activity, e);
		}
	}

	static final void updateAccountInfo_aroundBody30(Preferences2 p, JoinPoint point) {
		updateAccountInfo_aroundBody29$advice(p, point, ErrorHandling.aspectOf(), p, null);
	}

	/**
	 * Disables the access token on the server, forgets it and returns to Launcher, which signs in
	 * again. Runs on a background thread.
	 */
	public static void logout(Activity activity) {
		JoinPoint point = Factory.makeJP(ajc$tjp_3, null, null, activity);
		try {
			Object[] os = { activity, point };
			Background.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new Preferences2$AjcClosure33(os));
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	static final void logout_aroundBody32(Activity activity, JoinPoint point) {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		// Signed with the token, so before it is cleared
		try {
			Api.logout();
		} catch (Exception e) {
			Log.e("Preferences2", "logout", e);
		}
		DiscoHttpClient.clearToken();
		activity.runOnUiThread(new ReopenLauncher(activity));
	}

	/**
	 * Closes the given activity first, then reopens Launcher with the "logout" extra set to true.
	 */
	static class ReopenLauncher
		implements Runnable
	{
		private final Activity activity;

		ReopenLauncher(Activity activity)
		{
			this.activity = activity;
		}

		public void run()
		{
			this.activity.finish();
			this.activity.startActivity(new Intent(this.activity, Launcher.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("logout", true));
		}
	}

	static final void post_aroundBody36(Preferences2 p, Bus bus, Object event) {
		bus.post(event);
	}

	/**
	 * Deletes the files of the chosen local folders, in DownloadType order. Runs on a background
	 * thread.
	 */
	void deleteDeviceDirs(boolean[] dirs) {
		JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, dirs);
		try {
			Object[] os = { this, dirs, point };
			Background.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new Preferences2$AjcClosure43(os));
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	static void delete(File dir, boolean root) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					delete(file, false);
				} else {
					file.delete();
				}
			}
		}
		if (!root) {
			dir.delete();
		}
	}

	private static final void deleteDeviceDirs_aroundBody38(Preferences2 p, boolean[] dirs, JoinPoint point) {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		for (int i = 0; i < dirs.length; i++) {
			String path = dirs[i] ? DownloadType.values()[i].toPath() : null;
			if (path != null) {
				delete(new File(path), true);
			}
		}
		// The player must not go on with files that are gone
		if (dirs[DownloadType.playlist.ordinal()]) {
			Bus bus = BusInjector.ajc$inlineAccessFieldGet$pt_sapo_android_cloudpt_aspects_BusInjector$pt_sapo_android_cloudpt_aspects_BusInjector$bus();
			Object[] os = { p, bus, new Events.PlayerActionStop() };
			RunOnUiThread.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(p,
					new Preferences2$AjcClosure37(os));
		}
		p.runOnUiThread(new Toaster(p, R.string.prefs_deleted));
	}

	private static final void deleteDeviceDirs_aroundBody39$advice(Preferences2 ajc$this, boolean[] dirs, JoinPoint point,
			ErrorHandling ajc$aspectInstance, Activity activity, AroundClosure ajc$aroundClosure) {
		try {
			deleteDeviceDirs_aroundBody38((Preferences2) activity, dirs, point);
		} catch (Exception e) {
			Login.error(ajc$aspectInstance, activity, e);
		}
	}

	private static final void deleteDeviceDirs_aroundBody40(Preferences2 p, boolean[] dirs, JoinPoint point) {
		deleteDeviceDirs_aroundBody39$advice(p, dirs, point, ErrorHandling.aspectOf(), p, null);
	}

	private static final void deleteDeviceDirs_aroundBody41$advice(Preferences2 ajc$this, boolean[] dirs, JoinPoint point,
			IndeterminateProgress ajc$aspectInstance, SherlockFragmentActivity activity, AroundClosure ajc$aroundClosure) {
		try {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(ajc$aspectInstance,
					activity, true);
			deleteDeviceDirs_aroundBody40((Preferences2) activity, dirs, point);
		} finally {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(ajc$aspectInstance,
					activity, false);
		}
	}

	static final void deleteDeviceDirs_aroundBody42(Preferences2 p, boolean[] dirs, JoinPoint point) {
		deleteDeviceDirs_aroundBody41$advice(p, dirs, point, IndeterminateProgress.aspectOf(), p, null);
	}
}
