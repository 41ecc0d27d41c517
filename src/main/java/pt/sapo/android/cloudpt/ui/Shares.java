/*
 * Screen that lists shared links in a RecyclerView. onCreate sets the layout, lets the
 * view-injection aspect fill rv, attaches a linear layout manager and starts getContent.
 * getContent passes a closure to the Background aspect. Through that closure, the chain shows the
 * indeterminate progress indicator, turns exceptions into an error toast, logs, fetches the links
 * from the Api and sets a new LinksAdapter through the RunOnUiThread aspect. Each overridden or
 * entry method first builds a JoinPoint from a static part made at class load and passes it to the
 * Logging aspect.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.SoftException;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.aspects.ErrorHandling;
import pt.sapo.android.cloudpt.aspects.ErrorToast;
import pt.sapo.android.cloudpt.aspects.IndeterminateProgress;
import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;

public class Shares extends CommonFiles {

	/**
	 * Static join-point descriptions for onCreate, getContent, getCheckedPositions, delete and
	 * refresh, in that order. They are filled by ajc$preClinit and read by Factory.makeJP.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	private static JoinPoint.StaticPart ajc$tjp_1 = null;
	private static JoinPoint.StaticPart ajc$tjp_2 = null;
	private static JoinPoint.StaticPart ajc$tjp_3 = null;
	private static JoinPoint.StaticPart ajc$tjp_4 = null;

	private LinearLayoutManager mLayoutManager;

	/**
	 * Filled by the InjectViewAspect after setContentView, so it must not be used earlier in
	 * onCreate.
	 */
	@InjectView(R.id.recycler_view)
	RecyclerView rv;

	static {
		// Must run before any method builds a JoinPoint, or makeJP would receive a null static
		// part.
		ajc$preClinit();
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("Shares.java", Shares.class);
		ajc$tjp_0 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreate", "pt.sapo.android.cloudpt.ui.Shares", "android.os.Bundle",
						"savedInstanceState", "", "void"), 23);
		ajc$tjp_1 = factory.makeSJP("method-execution",
				factory.makeMethodSig("0", "getContent", "pt.sapo.android.cloudpt.ui.Shares", "", "",
						"org.json.JSONException:java.io.IOException:java.net.URISyntaxException", "void"), 42);
		ajc$tjp_2 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "getCheckedPositions", "pt.sapo.android.cloudpt.ui.Shares", "", "", "",
						"java.util.ArrayList"), 49);
		ajc$tjp_3 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "delete", "pt.sapo.android.cloudpt.ui.Shares", "java.util.ArrayList",
						"positions", "", "void"), 53);
		ajc$tjp_4 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "refresh", "pt.sapo.android.cloudpt.ui.Shares", "", "", "", "void"), 56);
	}

	/**
	 * Innermost wrapper, reached from the progress advice: runs the ErrorHandling advice around
	 * the real getContent body.
	 */
	private static final void getContent_aroundBody4(Shares shares, JoinPoint point) {
		getContent_aroundBody3$advice(shares, point, ErrorHandling.aspectOf(), shares, null);
	}

	/**
	 * Entry of the getContent chain, called by Shares$AjcClosure7. The order is progress advice,
	 * then error handling, then the body.
	 */
	static final void getContent_aroundBody6(Shares shares, JoinPoint point) {
		getContent_aroundBody5$advice(shares, point, IndeterminateProgress.aspectOf(), shares, null);
	}

	// Shows the indeterminate progress indicator while the content is loaded
	private static final void getContent_aroundBody5$advice(Shares ajc$this, JoinPoint thisJoinPoint,
			IndeterminateProgress ajc$aspectInstance, SherlockFragmentActivity activity,
			AroundClosure ajc$aroundClosure) {
		// The finally block turns the indicator off even when the wrapped call throws.
		try {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(ajc$aspectInstance,
					activity, true);
			getContent_aroundBody4((Shares) activity, thisJoinPoint);
		} finally {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(ajc$aspectInstance,
					activity, false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, savedInstanceState);
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.shares);
		} finally {
			// Runs after setContentView, inside finally, to fill the @InjectView field rv from the
			// new layout. rv is used right below.
			InjectViewAspect.aspectOf()
					.ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
		}

		mLayoutManager = new LinearLayoutManager(this);
		rv.setLayoutManager(mLayoutManager);

		// Checked exceptions from getContent are only printed; exceptions inside the loading chain
		// itself are caught by the ErrorHandling advice.
		try {
			getContent();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	// Maps failures while loading the content to an error message shown on the UI thread
	private static final void getContent_aroundBody3$advice(Shares ajc$this, JoinPoint thisJoinPoint,
			ErrorHandling ajc$aspectInstance, Activity activity, AroundClosure ajc$aroundClosure) {
		Throwable t = null;
		// Starts as the OAuth message because the OAuthException catch leaves it unchanged. A
		// successful call resets it to 0, so no toast is shown.
		int errId = R.string.error_oauth;
		try {
			if (false) {
				throw (OAuthException) null;
			}
			if (false) {
				throw (JSONException) null;
			}
			if (false) {
				throw (IOException) null;
			}
			getContent_aroundBody2((Shares) activity, thisJoinPoint);
			errId = 0;
		} catch (OAuthException e) {
			t = e;
		} catch (JSONException e) {
			errId = R.string.error_json;
			t = e;
		} catch (HttpResponseException e) {
			t = e;
			errId = e.getStatusCode() == HttpStatus.SC_FORBIDDEN ? R.string.error_403 : R.string.error_json;
		} catch (IOException e) {
			errId = R.string.error_io;
			t = e;
		} catch (ActivityNotFoundException e) {
			errId = R.string.error_no_activity;
			t = e;
		} catch (Exception e) {
			errId = R.string.error_unknown;
			t = e;
		}
		// Logs the cause and posts an ErrorToast with the chosen message on the UI thread.
		if (errId > 0) {
			Log.e("ErrorHandling", "Error", t);
			activity.runOnUiThread(new ErrorToast(ajc$aspectInstance, activity, errId));
		}
	}

	void getContent() throws JSONException, IOException, URISyntaxException {
		// Built once per call and carried through every layer, so each advice can log and describe
		// this execution.
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			pt.sapo.mobile.android.sapokit.aspect.Background aspect = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
			Object[] state = { this, point };
			// The Background advice receives the whole loading chain as a closure and decides how
			// it is run.
			aspect.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new Shares$AjcClosure7(state));
			return;
		} catch (Exception e) {
			// RuntimeExceptions pass through unchanged. Checked ones are wrapped in SoftException,
			// so callers see unchecked exceptions rather than the declared ones.
			if (e instanceof RuntimeException) {
				throw e;
			}
			throw new SoftException(e);
		}
	}

	private static final void getContent_aroundBody2(Shares ajc$this, JoinPoint point) {
		try {
			Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
			// The link list is fetched and the LinksAdapter is built here, but rv gets the adapter
			// only inside the RunOnUiThread advice.
			JSONObject[] newContent = Api.listLinks();
			RecyclerView rv = ajc$this.rv;
			LinksAdapter adapter = new LinksAdapter(newContent);
			RunOnUiThread aspect = RunOnUiThread.aspectOf();
			Object[] state = { ajc$this, rv, adapter };
			// rv is passed to the advice along with the closure that sets the adapter.
			aspect.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$1$68a17de2(rv,
					new Shares$AjcClosure1(state));
		} catch (Throwable undeclared$) {
			// Rethrows the original Throwable without wrapping, so ErrorHandling sees its real
			// type.
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Last step of the chain: attaches the adapter, replacing any previous one on the view.
	 */
	static final void setAdapter_aroundBody0(Shares shares, RecyclerView view, RecyclerView.Adapter adapter) {
		view.setAdapter(adapter);
	}

	@Override
	protected ArrayList<Integer> getCheckedPositions() {
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		// Only logs the call, then returns null, so callers get null rather than a list.
		return null;
	}

	@Override
	public void delete(ArrayList<Integer> positions) {
		JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, positions);
		// Only logs the call; the positions are not acted on.
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
	}

	@Override
	protected void refresh() {
		JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
		// Only logs the call; no reload happens here.
		Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The unchecked cast lets a checked Throwable leave a method that does not declare it. The
		// RuntimeException return type only lets callers write throw rethrow$(...).
		throw (T) thrown;
	}
}
