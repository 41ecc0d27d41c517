package pt.sapo.android.cloudpt.ui;

import android.widget.Toast;

import pt.sapo.android.cloudpt.R;

 /**
  * Shows the added-to-playlist toast; it is posted as a Runnable so it can run on the UI thread.
  */
 class CommonFiles$3
		implements Runnable
{
	final CommonFiles commonFiles;

	CommonFiles$3(CommonFiles commonfiles)
	{
		commonFiles = commonfiles;
	}
	public void run()
	{
		Toast.makeText(commonFiles, R.string.added_to_playlist, Toast.LENGTH_LONG).show();
	}
}
