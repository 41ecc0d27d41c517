/*
 * Shows the about screen. onCreate inflates the about layout and builds an AboutCommons for this
 * activity. The list hooks inherited from CommonFiles are left empty, and pausing or going back
 * tells AboutCommons to stop its refresh animation or clear its web view.
 */
package pt.sapo.android.cloudpt.ui;

import android.os.Bundle;

import java.util.ArrayList;

import pt.sapo.android.cloudpt.R;
import pt.sapo.mobile.android.sapokit.about.AboutCommons;
import pt.sapo.mobile.android.sapokit.about.interfaces.AboutInterface;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;

public class About
		extends CommonFiles
		implements AboutInterface
{

	private AboutCommons aboutCommons;

	@Override
	@Timestamp
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_about);
		aboutCommons = new AboutCommons(this);
	}

	@Override
	protected ArrayList<Integer> getCheckedPositions()
	{
		return null;
	}

	@Override
	public void delete(ArrayList<Integer> positions)
	{
	}

	@Override
	protected void refresh()
	{
	}

	@Override
	protected void onPause()
	{
		// Guarded because aboutCommons is only assigned at the end of onCreate.
		if (aboutCommons != null)
		{
			aboutCommons.stopRefreshAnimation();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		if (aboutCommons != null)
		{
			aboutCommons.clearWebView();
		}
		// finish is called instead of super.onBackPressed, so back closes this screen right after
		// the web view is cleared.
		finish();
	}

	@Override
	public boolean isFullscreen()
	{
		return false;
	}

	@Override
	public boolean activateIndeterminateProgress()
	{
		return true;
	}

	@Override
	public void initializeCustomTitleBar()
	{
	}

	@Override
	public void startLoading()
	{
		// activateIndeterminateProgress returns true here, so the spinner is always toggled;
		// returning false would turn startLoading and stopLoading into no-ops.
		if (activateIndeterminateProgress())
		{
			setProgressBarIndeterminateVisibility(true);
		}
	}

	@Override
	public void stopLoading()
	{
		if (activateIndeterminateProgress())
		{
			setProgressBarIndeterminateVisibility(false);
		}
	}

}
