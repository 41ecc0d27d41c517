/*
 * Html.ImageGetter that resolves each image source name against the app's drawable resources, so
 * HTML text can embed bundled icons.
 */
package pt.sapo.android.cloudpt.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

public class ResourceImageGetter implements Html.ImageGetter {
	private Context mContext;

	public ResourceImageGetter(Context context) {
		mContext = context;
	}

	/**
	 * Loads images from the application resources
	 */
	@Override
	public Drawable getDrawable(String source) {
		Resources resources = mContext.getResources();
		// The source string is treated as a drawable name in this app's package. An unknown name
		// gives identifier 0, which getDrawable rejects with an exception.
		int identifier = resources.getIdentifier(source, "drawable",
				mContext.getPackageName());
		Drawable drawable = resources.getDrawable(identifier);
		// Html image spans draw with the drawable's bounds, so they are set to the intrinsic size.
		// Without this the image would have empty bounds.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}
}
