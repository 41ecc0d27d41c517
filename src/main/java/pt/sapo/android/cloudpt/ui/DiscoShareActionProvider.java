/*
 * Wraps the share action view in a ViewSwitcher. Its first child is the standard share view and
 * its second is inflated from R.layout.test, and setEnabled flips between the two.
 */
package pt.sapo.android.cloudpt.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.widget.ShareActionProvider;

import pt.sapo.android.cloudpt.R;

public class DiscoShareActionProvider
		extends ShareActionProvider
{

	Context mContext;
	ViewSwitcher viewSwitcher;

	public DiscoShareActionProvider(Context context)
	{
		super(context);
		mContext = context;
	}

	@Override
	public View onCreateActionView()
	{
		viewSwitcher = new ViewSwitcher(mContext)
		{
			boolean mEnabled = true;

			@Override
			public void setEnabled(boolean enabled)
			{
				// Only a real change flips the child, so repeated setEnabled(false) calls do not
				// toggle back; mEnabled starts true to match the first child being shown.
				if (enabled != mEnabled)
				{
					mEnabled = enabled;
					showNext();
				}
			}

		};
		viewSwitcher.addView(super.onCreateActionView());
		viewSwitcher.addView(LayoutInflater.from(mContext).inflate(R.layout.test, viewSwitcher, false));
		return viewSwitcher;
	}

}
