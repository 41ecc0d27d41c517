/*
 * Spinner that reports a selection to its listener even when the chosen position is already
 * selected, a case that otherwise goes unreported.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Spinner2 extends Spinner {

	public Spinner2(Context context, AttributeSet attrs, int defStyle, int mode) {
		super(context, attrs, defStyle, mode);
	}

	public Spinner2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Spinner2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Spinner2(Context context) {
		super(context);
	}

	@Override
	public void setSelection(int position, boolean animate) {
		// Sameness has to be checked before the super call, because afterwards the selected
		// position would already match the request. Only the unchanged case gets the manual
		// callback.
		boolean sameSelected = position == getSelectedItemPosition();

		super.setSelection(position, animate);
		if (sameSelected && getOnItemSelectedListener() != null) {
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}

	@Override
	public void setSelection(int position) {
		boolean sameSelected = position == getSelectedItemPosition();

		super.setSelection(position);
		if (sameSelected && getOnItemSelectedListener() != null) {
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}

}
