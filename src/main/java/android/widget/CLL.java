package android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Checkable LinearLayout: the checked state is part of the drawable state, so a selector
 * background with state_checked shows which rows are selected.
 */
public class CLL extends LinearLayout implements Checkable {

	private static final int[] CHECKED_STATE = { android.R.attr.state_checked };

	private boolean checked;

	public CLL(Context context) {
		super(context);
	}

	public CLL(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CLL(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// The drawable state is rebuilt only on a real change, so setting the same value again
		// costs nothing.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that merging state_checked always fits in the array the
		// parent builds.
		final int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE);
		}
		return state;
	}
}
