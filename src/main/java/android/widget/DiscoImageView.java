/*
 * Image view that loads images through the base async image view but supplies its own HTTP client.
 * The constructors taking attributes or explicit sizes also clear the inherited thumbsIconFlag.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import pt.sapo.android.cloudpt.DiscoAbstractAsyncImageView;
import pt.sapo.android.cloudpt.oauth.DiscoHttpClient;

public class DiscoImageView extends DiscoAbstractAsyncImageView {

	public DiscoImageView(Context context) {
		super(context);
	}

	public DiscoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.thumbsIconFlag = false;
	}

	public DiscoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.thumbsIconFlag = false;
	}

	public DiscoImageView(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
		this.thumbsIconFlag = false;
	}

	@Override
	public HttpClient getHttpClient() {
		return new DiscoHttpClient(new DefaultHttpClient());
	}

}
