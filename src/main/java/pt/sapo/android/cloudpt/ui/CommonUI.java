/*
 * Base activity for shared lifecycle work: onCreate attaches a RuntimePermissionsHelper, onResume
 * records a page view under section and runs the PIN check, and onPause calls PIN.pinStamp after
 * the superclass pause.
 */
package pt.sapo.android.cloudpt.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import pt.sapo.android.cloudpt.utils.RuntimePermissionsHelper;
import pt.sapo.android.cloudpt.utils.Stats;

public class CommonUI
		extends SherlockFragmentActivity
{

	protected String section;

	protected RuntimePermissionsHelper runtimePermissionsHelper;

	public CommonUI()
	{
		// getClass gives the runtime subclass, so each screen is counted under its own simple name
		// unless a subclass reassigns section.
		section = getClass().getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		runtimePermissionsHelper = RuntimePermissionsHelper.attach(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Stats.countPageView(section);
		PIN.checkPin(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		PIN.pinStamp();
	}
}
