/*
 * Locks the app behind a code stored in the default shared preferences as a SHA-1 hex hash.
 * pinStamp records a pause time; checkPin opens this screen in check mode when the "pin"
 * preference is on, a code is stored and more than TIMEOUT has passed since that time. ok handles
 * each entry according to mode: it records and confirms a new code, or compares the entry's hash
 * with the stored one and, in disable mode, removes the code. showPIN resets the prompt and the
 * field after every partial or failed step.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Window;

import java.security.MessageDigest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.aspects.ErrorHandling;
import pt.sapo.android.cloudpt.aspects.IndeterminateProgress;
import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;

/**
 * App lock. The extra "mode" says what the screen does: "check" lets the user back in with the
 * right code, "set" asks a new code twice and stores its hash, "disable" removes the code after
 * checking it. Woven form (see Shares).
 */
public class PIN extends CommonUI {

	/** Away longer than this (ms), the app asks for the PIN again. */
	static final long TIMEOUT = 30000;

	/** When a screen of the app was last paused; 0 after a cold start. */
	static long lastPause;

	/**
	 * Join-point descriptors for onCreate and showPIN, used by the Logging advice.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	private static JoinPoint.StaticPart ajc$tjp_1 = null;

	static {
		ajc$preClinit();
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("PIN.java", PIN.class);
		ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onCreate",
				"pt.sapo.android.cloudpt.ui.PIN", "android.os.Bundle", "savedInstanceState", "", "void"), 90);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "showPIN",
				"pt.sapo.android.cloudpt.ui.PIN", "", "", "", "void"), 140);
	}

	@InjectView(R.id.pin_prompt)
	TextView prompt;

	@InjectView(R.id.pin_code)
	EditText code;

	/**
	 * Read in onCreate from the "mode" extra. Any value other than "set", null included, is
	 * treated as a code check, and "disable" also removes the code on success.
	 */
	String mode;

	/** In "set" mode, the first entry of the new code. */
	String first;

	public static void pinStamp() {
		lastPause = System.currentTimeMillis();
	}

	public static void checkPin(Activity a) {
		// Does nothing when the activity is this screen, so lock screens don't stack. With
		// lastPause still 0 after a cold start, the difference exceeds 30000 and the code is asked
		// for.
		if (!(a instanceof PIN) && PreferenceManager.getDefaultSharedPreferences(a).getBoolean("pin", false) && hasCode(a)
				&& System.currentTimeMillis() - lastPause > TIMEOUT) {
			a.startActivity(new Intent(a, PIN.class).putExtra("mode", "check"));
		}
	}

	/** Whether a code is stored. */
	static boolean hasCode(Context c) {
		// An empty stored string counts as no code, the same as a missing key.
		return !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(c).getString("pin_code", null));
	}

	static String hash(String code) {
		try {
			StringBuilder sb = new StringBuilder();
			// Hashes the UTF-8 bytes with SHA-1 and writes each byte as two lowercase hex digits,
			// giving a 40-character string; "pin_code" holds values of this form.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(code.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// A missing algorithm or charset is rethrown as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, savedInstanceState);
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		super.onCreate(savedInstanceState);
		// mode is read before showPIN runs, so the first prompt matches it.
		mode = getIntent().getStringExtra("mode");
		try {
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.pin);
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
					IndeterminateProgress.aspectOf(), this, false);
		} finally {
			InjectViewAspect.aspectOf()
					.ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
		}
		setTitle(R.string.pin_title);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		showPIN();
	}

	/**
	 * Click handler of the OK button.
	 */
	public void ok(View v) {
		String entered = code.getText().toString();
		// An empty entry is ignored and the field is not reset.
		if (entered.length() == 0) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if ("set".equals(mode)) {
			// The first entry is held and the second must equal it; a mismatch clears first, so
			// the user starts over from the new-code prompt.
			if (first == null) {
				first = entered;
			} else if (first.equals(entered)) {
				prefs.edit().putString("pin_code", hash(entered)).commit();
				setResult(RESULT_OK);
				finish();
				return;
			} else {
				first = null;
				Toast.makeText(this, R.string.pin_mismatch, Toast.LENGTH_SHORT).show();
			}
		} else if (hash(entered).equals(prefs.getString("pin_code", null))) {
			if ("disable".equals(mode)) {
				prefs.edit().remove("pin_code").commit();
			}
			// Stamping on success keeps checkPin from reopening this screen for the next TIMEOUT.
			lastPause = System.currentTimeMillis();
			setResult(RESULT_OK);
			finish();
			return;
		} else {
			Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
		}
		showPIN();
	}

	@Override
	public void onBackPressed() {
		// A locked app never reveals the screen underneath.
		if ("check".equals(mode)) {
			// moveTaskToBack(true) sends the whole task to the background and leaves this screen
			// on top.
			moveTaskToBack(true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * (Re)shows the entry: the prompt for the current step and an empty field. Runs on the UI
	 * thread.
	 */
	void showPIN() {
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		Object[] os = { this, point };
		RunOnUiThread.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
				new PIN$AjcClosure15(os));
	}

	private static final void showPIN_aroundBody12(PIN pin, JoinPoint point) {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		// The confirm prompt shows whenever first is set, which happens only in set mode.
		pin.prompt.setText(pin.first != null ? R.string.pin_confirm
				: "set".equals(pin.mode) ? R.string.pin_new : R.string.pin_enter);
		pin.code.setText("");
		pin.code.requestFocus();
	}

	private static final void showPIN_aroundBody13$advice(PIN ajc$this, JoinPoint point,
			ErrorHandling ajc$aspectInstance, Activity activity, AroundClosure ajc$aroundClosure) {
		try {
			// A failure in the body goes to Login.error with the ErrorHandling aspect instance
			// instead of propagating.
			showPIN_aroundBody12((PIN) activity, point);
		} catch (Exception e) {
			Login.error(ajc$aspectInstance, activity, e);
		}
	}

	static final void showPIN_aroundBody14(PIN pin, JoinPoint point) {
		showPIN_aroundBody13$advice(pin, point, ErrorHandling.aspectOf(), pin, null);
	}
}
