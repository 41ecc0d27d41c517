package pt.sapo.mobile.android.sapokit.about.interfaces;

/**
 * Hooks an About screen offers to AboutCommons.
 */
public interface AboutInterface {

	boolean isFullscreen();

	/**
	 * AboutCommons never calls this hook.
	 */
	boolean activateIndeterminateProgress();

	void initializeCustomTitleBar();

	/**
	 * startLoading and stopLoading bracket each page load in AboutCommons' WebView.
	 */
	void startLoading();

	void stopLoading();
}
