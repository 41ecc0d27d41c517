/*
 * Fills an About screen with the app's label and version once the activity's content view is in
 * place. The constructor applies fullscreen and title-bar hooks, then searches the content tree
 * for a WebView. If it finds one, it renders the text as an HTML heading and reports page start
 * and finish to the screen's loading hooks. Otherwise it writes plain text into the first
 * TextView. The other methods stop that loading indicator or halt the WebView.
 */
package pt.sapo.mobile.android.sapokit.about;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import pt.sapo.mobile.android.sapokit.about.interfaces.AboutInterface;

/**
 * Fills an About screen (an Activity implementing AboutInterface, content view already set) with
 * the application's name and version: in the layout's first WebView, else its first TextView.
 */
public class AboutCommons {

	private final AboutInterface about;
	private WebView webView;

	public AboutCommons(Activity activity) {
		// Throws ClassCastException if the activity does not implement AboutInterface.
		about = (AboutInterface) activity;
		if (about.isFullscreen()) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		about.initializeCustomTitleBar();
		String name = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
		String version = "";
		try {
			// versionName can be null, and TextUtils.isEmpty below covers that case as well as an
			// empty string.
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// own package: always found
		}
		// For example, label "Notes" with version "2.1" gives "Notes 2.1", and with no version
		// gives "Notes".
		String text = TextUtils.isEmpty(version) ? name : name + " " + version;
		// This needs setContentView to have run already, or no WebView or TextView is found.
		View root = activity.findViewById(android.R.id.content);
		webView = find(root, WebView.class);
		if (webView != null) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					about.startLoading();
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					about.stopLoading();
				}
			});
			// htmlEncode escapes characters such as < or & in the label, so they show as text
			// rather than markup.
			webView.loadDataWithBaseURL(null, "<html><body><h3>" + TextUtils.htmlEncode(text) + "</h3></body></html>",
					"text/html", "utf-8", null);
		} else {
			TextView tv = find(root, TextView.class);
			if (tv != null) {
				tv.setText(text);
			}
		}
	}

	/**
	 * Searches depth-first in pre-order and tests the root itself first, so the first match in
	 * layout order wins; it returns null if nothing matches.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void stopRefreshAnimation() {
		about.stopLoading();
	}

	public void clearWebView() {
		if (webView != null) {
			// Does nothing when the layout had no WebView.
			webView.stopLoading();
			webView.clearHistory();
		}
	}
}
