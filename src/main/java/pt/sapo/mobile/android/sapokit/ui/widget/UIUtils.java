/*
 * One stateless listener is shared by every caller; it holds no dialog and closes only the one
 * passed to onClick.
 */
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.DialogInterface;

public final class UIUtils {

	private static final DialogInterface.OnClickListener DISMISSER = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	private UIUtils() {
	}

	/**
	 * A dialog button listener that only closes the dialog.
	 */
	public static DialogInterface.OnClickListener getDialogDismisser() {
		return DISMISSER;
	}
}
