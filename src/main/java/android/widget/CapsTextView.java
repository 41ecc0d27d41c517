/*
 * Text view that shows all of its text upper-cased.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CapsTextView extends TextView {

	public CapsTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CapsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CapsTextView(Context context) {
		super(context);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// String concatenation turns a null text into the word null and drops any spans before
		// upper-casing with the default locale.
		super.setText(("" + text).toUpperCase(), type);
	}

}
