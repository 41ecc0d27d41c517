package pt.sapo.android.cloudpt.ui;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.SoftException;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

import pt.sapo.android.cloudpt.aspects.ErrorHandling;
import pt.sapo.android.cloudpt.aspects.IndeterminateProgress;
import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.mobile.android.sapokit.aspect.Background;
import pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread;

/**
 * The older settings screen, opened by the upload notifications: the same settings as Preferences2,
 * with the quota fetched by updateInfo. Woven form (see Shares).
 */
public class Preferences extends Preferences2 {

	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	private static JoinPoint.StaticPart ajc$tjp_1 = null;

	static {
		ajc$preClinit();
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("Preferences.java", Preferences.class);
		ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "updateInfo",
				"pt.sapo.android.cloudpt.ui.Preferences", "", "", "", "void"), 40);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "updateQuota",
				"pt.sapo.android.cloudpt.ui.Preferences", "java.lang.String:java.lang.String", "used:total", "", "void"), 60);
	}

	@Override
	void getAccountInfo() {
		updateInfo();
	}

	/**
	 * Fetches the account's details and storage use. Runs on a background thread.
	 */
	void updateInfo() {
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
		try {
			Object[] os = { this, point };
			Background.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new Preferences$AjcClosure5(os));
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	private static final void updateInfo_aroundBody0(Preferences p, JoinPoint point) throws Exception {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		p.accountInfo = Api.getAccountInfo();
		String[] quota = quota(p.accountInfo);
		p.updateQuota(quota[0], quota[1]);
	}

	private static final void updateInfo_aroundBody1$advice(Preferences ajc$this, JoinPoint point,
			ErrorHandling ajc$aspectInstance, Activity activity, AroundClosure ajc$aroundClosure) {
		try {
			updateInfo_aroundBody0((Preferences) activity, point);
		} catch (Exception e) {
			Login.error(ajc$aspectInstance, activity, e);
		}
	}

	private static final void updateInfo_aroundBody2(Preferences p, JoinPoint point) {
		updateInfo_aroundBody1$advice(p, point, ErrorHandling.aspectOf(), p, null);
	}

	private static final void updateInfo_aroundBody3$advice(Preferences ajc$this, JoinPoint point,
			IndeterminateProgress ajc$aspectInstance, SherlockFragmentActivity activity, AroundClosure ajc$aroundClosure) {
		try {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(ajc$aspectInstance,
					activity, true);
			updateInfo_aroundBody2((Preferences) activity, point);
		} finally {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(ajc$aspectInstance,
					activity, false);
		}
	}

	static final void updateInfo_aroundBody4(Preferences p, JoinPoint point) {
		updateInfo_aroundBody3$advice(p, point, IndeterminateProgress.aspectOf(), p, null);
	}

	/**
	 * Shows the storage use. Runs on the UI thread.
	 */
	void updateQuota(String used, String total) {
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this, used, total);
		Object[] os = { this, used, total, point };
		RunOnUiThread.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
				new Preferences$AjcClosure9(os));
	}

	private static final void updateQuota_aroundBody6(Preferences p, String used, String total, JoinPoint point) {
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		p.showInfo(used, total);
	}

	private static final void updateQuota_aroundBody7$advice(Preferences ajc$this, String used, String total,
			JoinPoint point, ErrorHandling ajc$aspectInstance, Activity activity, AroundClosure ajc$aroundClosure) {
		try {
			updateQuota_aroundBody6((Preferences) activity, used, total, point);
		} catch (Exception e) {
			Login.error(ajc$aspectInstance, activity, e);
		}
	}

	static final void updateQuota_aroundBody8(Preferences p, String used, String total, JoinPoint point) {
		updateQuota_aroundBody7$advice(p, used, total, point, ErrorHandling.aspectOf(), p, null);
	}
}
