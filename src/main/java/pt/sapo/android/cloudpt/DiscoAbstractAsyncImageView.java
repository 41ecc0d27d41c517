/*
 * Displays images from http(s), file and content URIs, fetching remote ones through a static queue
 * served by two daemon downloader threads and caching them as files under the app cache dir, with
 * an optional weak in-memory map. setImageURI rewrites a remote URL into a thumbnail-service URL,
 * tries the caches through updateCachedUrl, and otherwise shows the placeholder and calls
 * makeUrlRequest. Views asking for the same URL share one UrlRequest held in requestsMap, guarded
 * by the static lock object. Workers download to a tmp file, rename it into the cache and post
 * ImageUpdate runnables that set progress levels or reload views from the cache.
 */
package pt.sapo.android.cloudpt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v4.net.TrafficStatsCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectionPoolTimeoutException;

import pt.sapo.mobile.android.sapokit.common.FileUtils;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.common.VersionCodes;
import pt.sapo.mobile.android.sapokit.ui.R.styleable;
import pt.sapo.mobile.android.sapokit.ui.widget.ImageSizeLimitsConfiguration;

import uk.co.senab.photoview.PhotoView;

public abstract class DiscoAbstractAsyncImageView extends PhotoView {

	/**
	 * Background drawable from the shadow attribute; setSafeImageBitmap applies it each time a
	 * bitmap is shown, and null leaves the background untouched.
	 */
	private Drawable mShadow = null;
	
	/**
	 * Resource id from android:src, 0 when absent; used as the placeholder while a download runs
	 * and after failures.
	 */
	public int mResId;
	
	/**
	 * When imageWidth and imageHeight are not positive, these flags pick the thumbnail size: icon
	 * halves the configured larger size, safe doubles it, and ask uses the view's current size
	 * when positive. Any one of them also makes setImageURI route a remote URL through the
	 * thumbnail service without an explicit size.
	 */
	protected boolean thumbsIconFlag;
	protected boolean thumbsSafeFlag;
	protected boolean askThumbsImageSizeFlag;
	/**
	 * -1 means no requested size; setImageURI copies one dimension into the other when only one is
	 * positive.
	 */
	protected int imageWidth = -1;
	protected int imageHeight = -1;
	private boolean cacheInMemoryFlag = false;
	/**
	 * Copied into each new UrlRequest; a worker re-queues the request once per timeout while this
	 * count stays above zero.
	 */
	private int timeoutRetries;
	/**
	 * Longest edge in pixels that decoding aims for; null or 0 makes setMaxSize fill it from the
	 * measured size or the configured larger size.
	 */
	private Integer imageSize;
	private int mQuality = DEFAULT_QUALITY;
	private boolean pngFlag;
	private boolean useDefinedUriFlag;
	/**
	 * Used by getCropedBitmap as the width and height kept from the top-left corner; null on an
	 * axis keeps the full size on that axis.
	 */
	private Integer cropStartX;
	private Integer cropStartY;
	private Animation fadeInAnimation;
	private boolean useFadeAnimation;
	private boolean persistent;
	private boolean disableDownloadProgress;
	private boolean optimFlag;
	/**
	 * Must be the exact name of an ImageView.ScaleType constant, because setSafeImageBitmap passes
	 * it to ScaleType.valueOf.
	 */
	private String scaleTypeAfterDownloading;
	/**
	 * Id of a view looked up in the parent and made visible when a bitmap is shown, if it was
	 * INVISIBLE; 0 turns this off.
	 */
	private int hiddenOverlay;
	private String thumbsCrop;
	private boolean thumbsAutorotate;
	/**
	 * When true, getMd5Hash returns null for every host, so no h parameter is added to thumbnail
	 * URLs.
	 */
	private boolean trustSapoServerForPunny;
	/**
	 * Either this or borderCornerSizePx above zero makes decode redraw the bitmap with rounded
	 * corners and a stroked border.
	 */
	private float borderSizePx;
	private float borderCornerSizePx;
	/**
	 * Colour string for Color.parseColor; an empty attribute falls back to the default in
	 * parseAtributes, and an unparsable one falls back in decode.
	 */
	private String borderColour;
	private static final String borderColour_default = "#ffffffff";
	

	public String getBorderColour() {
		return borderColour;
	}

	public void setBorderColour(String bColour) {
		this.borderColour = bColour;
	}
	
	/**
	 * When non-null, its hash is appended to the cache file name, which lets
	 * deletePersistentsNotInUse match files to ids.
	 */
	private String persistentImageId;
	private String url;
	/**
	 * When non-null, setSafeImageURI decodes this instead of the given URI, and with
	 * useDefinedUriFlag a finished download is copied to it through the content resolver.
	 */
	private Uri fileUri;
	private static final String TAG = DiscoAbstractAsyncImageView.class.getSimpleName();
	/**
	 * Guards requestsMap, re-queueing and every request's iviews list, which the UI thread and the
	 * worker threads both touch.
	 */
	private static Object lock = new Object();
	/**
	 * Only its isLocked state is consulted, by startUrlFetcher.
	 */
	private static ReentrantLock asyncImageViewlock = new ReentrantLock();
	/**
	 * Unbounded FIFO that workers drain with take(), blocking while it is empty.
	 */
	private static BlockingQueue<UrlRequest> requestsQueue = new LinkedBlockingQueue<UrlRequest>();
	/**
	 * One UrlRequest per final URL, so concurrent views share a single download; the entry goes
	 * away when the download ends, fails or a view cancels.
	 */
	private static Map<String, UrlRequest> requestsMap = new HashMap<String, UrlRequest>();
	/**
	 * Keys are held weakly, so an entry can disappear once its URL string is no longer strongly
	 * referenced anywhere else.
	 */
	private static Map<String, Bitmap> bitmapCache = new WeakHashMap<String, Bitmap>();
	/**
	 * Passed as the quality argument of the thumbnail URL format unless the quality attribute
	 * overrides it.
	 */
	private static final int DEFAULT_QUALITY = 85;

	/**
	 * Appended to the full URL before the MD5 digest in getMd5Hash.
	 */
	private static final String thumbsHashKey = "YOUR_THUMBS_HASH_KEY";
	private static final String CACHE_SUBFOLDER = "AsyncImageView";
	/**
	 * Both folders live under context.getCacheDir(); persistent files also carry the persistent
	 * image id in their name.
	 */
	private static final String CACHE_SUBFOLDER_PERSISTENT = CACHE_SUBFOLDER + "Persistent";
	/**
	 * Only ever set to true, so startUrlFetcher starts the two workers at most once while the
	 * class stays loaded.
	 */
	private static boolean workersRunning = false;
	
	private static final String TRAFFIC_STATS_TAG = "AsyncImageView";
	
	public void setTimeoutRetries(int timeoutRetries) {
		this.timeoutRetries = timeoutRetries;
	}
	
	/**
	 * Read by getBitmapScale; setMaxSize only replaces a null or 0 value, so a size set here wins
	 * over the measured size.
	 */
	public void setImageSize(Integer imageSize) {
		this.imageSize = imageSize;
	}
	
	public void setPngFlag(boolean pngFlag) {
		this.pngFlag = pngFlag;
	}
	
	public void setThumbsIconFlag(boolean iconFlag) {
		this.thumbsIconFlag = iconFlag;
	}

	public void setThumbsSafeFlag(boolean safeFlag) {
		this.thumbsSafeFlag = safeFlag;
	}
	
	public void setAskThumbsImageSizeFlag(boolean askImgSizeFlag) {
		this.askThumbsImageSizeFlag = askImgSizeFlag;
	}
	
	public DiscoAbstractAsyncImageView(Context context) {
		super(context);
	}

	/**
	 * Views built without attributes keep every flag false, unlike inflated views, where
	 * thumbs_icon defaults to true.
	 */
	public DiscoAbstractAsyncImageView(Context context, int width, int height) {
		super(context);
		this.imageWidth = width;
		this.imageHeight = height;
	}
	
	public DiscoAbstractAsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAtributes(attrs);
	}

	public DiscoAbstractAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		parseAtributes(attrs);
	}

	private void parseAtributes(AttributeSet attrs) {
		if (attrs == null) {
			Log.v(TAG, "parseAtributes() - Attrs are NULL.");
		} else {
			// Read from the raw attribute set with the framework namespace, so the placeholder
			// resource id is known independently of the styleable array.
			mResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);

		    TypedArray a = getContext().obtainStyledAttributes(attrs,
		    		styleable.AsyncImageView);
		    
		    thumbsIconFlag = a.getBoolean(styleable.AsyncImageView_thumbs_icon, true);
		    thumbsSafeFlag = a.getBoolean(styleable.AsyncImageView_thumbs_safe, false);
		    askThumbsImageSizeFlag = a.getBoolean(styleable.AsyncImageView_ask_thumbs_image_size, false);
		    // The layout size is read only on request; values that are not plain dimensions, such
		    // as match_parent, leave -1 through the catches in getMyWidth and getMyHeight.
		    if (askThumbsImageSizeFlag) {
		    	imageWidth = getMyWidth(a);
		    	imageHeight = getMyHeight(a);
		    	Log.v(TAG, "parseAtributes() - askThumbsImageSizeFlag is true and imageWidth=" + this.imageWidth + ", imageHeight=" + this.imageHeight);
		    }
		    pngFlag = a.getBoolean(styleable.AsyncImageView_png, false);
		    useDefinedUriFlag = a.getBoolean(styleable.AsyncImageView_use_defined_uri, false);
		    cacheInMemoryFlag = a.getBoolean(styleable.AsyncImageView_cache_in_memory, false);
		    timeoutRetries = a.getInt(styleable.AsyncImageView_timeout_retries, 0);
		    mShadow  = a.getDrawable(styleable.AsyncImageView_shadow);
		    mQuality = a.getInt(styleable.AsyncImageView_quality, DEFAULT_QUALITY);
		    // -1 marks an absent attribute and is turned into null further down, so a crop
		    // dimension that really resolves to -1 is treated as absent too.
		    cropStartX = (int)a.getDimension(styleable.AsyncImageView_crop_start_x, -1);
		    cropStartY = (int)a.getDimension(styleable.AsyncImageView_crop_start_y, -1);
		    useFadeAnimation = a.getBoolean(styleable.AsyncImageView_use_fade_animation, false);
		    persistent = a.getBoolean(styleable.AsyncImageView_persistent, false);
		    disableDownloadProgress = a.getBoolean(styleable.AsyncImageView_disable_download_progress, false);
		    scaleTypeAfterDownloading = a.getString(styleable.AsyncImageView_scale_type_after_downloading);
		    hiddenOverlay = a.getResourceId(styleable.AsyncImageView_hidden_overlay_id, 0);
		    optimFlag = a.getBoolean(styleable.AsyncImageView_optim, false);
		    thumbsCrop = a.getString(styleable.AsyncImageView_thumbs_crop);
		    thumbsAutorotate = a.getBoolean(styleable.AsyncImageView_thumbs_autorotate, false);
		    trustSapoServerForPunny = a.getBoolean(styleable.AsyncImageView_trust_sapo_server_for_punny, false);
		    borderSizePx = a.getDimension(styleable.AsyncImageView_border_width, 0);
		    borderCornerSizePx = a.getDimension(styleable.AsyncImageView_border_corner_radius, 0);
		    borderColour = a.getString(styleable.AsyncImageView_border_color);
		    // Empty or missing colour falls back to opaque white.
		    if(TextUtils.isEmpty(this.borderColour)) this.borderColour = borderColour_default; 
		   
		    // The animation is loaded only under this flag, and setSafeImageBitmap starts it only
		    // under the same flag, so a null animation is never started.
		    if (useFadeAnimation) {
		    	fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		    }
		    if (cropStartX == -1) cropStartX = null;
		    if (cropStartY == -1) cropStartY = null;
		    if (Log.isVerbose()) {
		    	Log.v(TAG,
						"parseAtributes() - ThumbsIcon=" + thumbsIconFlag + "; ThumbsSafe=" + thumbsSafeFlag + "; PNG="
		    			+ pngFlag + "; URI=" + useDefinedUriFlag + "; TimeoutRetries=" + timeoutRetries + "; Shadow="
	    				+ mShadow + "; Quality=" + mQuality + "; CropStartX=" + cropStartX + "; CropStartY=" + cropStartY
	    				+ "; useFadeAnimation=" + useFadeAnimation + "; persistent=" + persistent 
	    				+ "; disableDownloadProgress=" + disableDownloadProgress + "; scaleTypeAfterDownloading=" + scaleTypeAfterDownloading
	    				+ "; optimFlag=" + optimFlag + "; thumbsCrop=" + thumbsCrop + "; thumbsAutorotate=" + thumbsAutorotate);
		    }
		    
		    // Recycled after the last read; the TypedArray must not be used after this call.
		    a.recycle();
		}
	}
	
	/**
	 * Returns the layout_height dimension in pixels, or -1 when it is missing or cannot be read as
	 * a dimension.
	 */
	private int getMyHeight(TypedArray attrs) {
		int myHeight = -1;
		try {
			 myHeight = (int)attrs.getDimension(styleable.AsyncImageView_android_layout_height, -1);
		} catch (Resources.NotFoundException e) {
			Log.w(TAG, "getMyHeight() - Could not get layout_height: ");
		} catch (UnsupportedOperationException u) {
			Log.w(TAG, "getMyHeight() - UnsupportedOperationException. Could not get layout_height: ");
		} catch (Exception e) {
			Log.w(TAG, "getMyHeight() - Exception. Could not get layout_height: ");
		}
		return myHeight;
	}

	/**
	 * Returns the layout_width dimension in pixels, or -1 when it is missing or cannot be read as
	 * a dimension.
	 */
	private int getMyWidth(TypedArray attrs) {
		int myWidth = -1;
		try {
			myWidth = (int)attrs.getDimension(styleable.AsyncImageView_android_layout_width, -1);
		} catch (Resources.NotFoundException e) {
			Log.w(TAG, "getMyWidth() - NotFoundException. Could not get layout_width.");
		} catch (UnsupportedOperationException u) {
			Log.w(TAG, "getMyWidth() - UnsupportedOperationException. Could not get layout_width.");
		} catch (Exception e) {
			Log.w(TAG, "getMyWidth() - Exception. Could not get layout_width.");
		}
		return myWidth;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onDetachedFromWindow() {
		Log.v(TAG, "onDetachedFromWindow() - Detaching from window. Will call GC !!! ============================");
		cancelUrlRequest();
		setImageDrawable(null);
		if (VersionCodes.SUPPORTS_JELLY_BEAN) {
	    	super.setBackground(null);
	    } else {
	    	super.setBackgroundDrawable(null);
	    }
		System.gc();
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Rewrites the caller's list in place into hex hashes of the ids, then deletes every file in
	 * the persistent folder whose id part matches none of them. Each match consumes one list
	 * entry, so the list is also drained as files are kept. Returns the number of files not
	 * deleted, which counts kept files as well as failed deletions. A null or empty list deletes
	 * nothing and returns 0.
	 */
	public static int deletePersistentsNotInUse(Context context, ArrayList<String> persistentImageIds) {
		int nErrors = 0;
		Log.v(TAG, "deletePersistentsNotInUse() - Received a list of "
				+ (persistentImageIds == null ? 0 : persistentImageIds.size()) + " images in use");
		if (persistentImageIds != null && !persistentImageIds.isEmpty()) {
			for (int i = 0; i < persistentImageIds.size(); i++) {
				// Puts each id in the same form getFileName appends after the dot:
				// Integer.toHexString of its hashCode.
				persistentImageIds.set(i, Integer.toHexString(persistentImageIds.get(i).hashCode()));
			}
			File asyncImageViewCache = getCacheDir(context, true);
			if (asyncImageViewCache.exists()) {
				String cacheDir = getCacheDirPath(context, true);
				int deletedFiles = 0;
				String[] files = asyncImageViewCache.list();
				int count = files.length;
				for (String s : files) {
					try {
						File file = new File(cacheDir + File.separator + s);
						if (file != null && isFileForDeletion(persistentImageIds, s)) {
							if (file.delete()) {
								Log.v(TAG, "deletePersistentsNotInUse() - Deleted file " + s);
								deletedFiles++;
							}
						}
					} catch (Exception e1) {
						Log.e(TAG, "deletePersistentsNotInUse() - Exception in creating file", e1);
					}
				}
				nErrors = (files.length - deletedFiles);
				if (nErrors != 0) {
					Log.e(TAG, 
							"deletePersistentsNotInUse() - A total of " + deletedFiles 
							+ " files were deleted in the persistent folder which contained " + count 
							+ " initially. A number of " + files.length + " files remained.");
				} else {
					Log.v(TAG, "deletePersistentsNotInUse() - All images were deleted in the persistent folder. Total: " + deletedFiles);
				}
			}
		}
		return nErrors;
	}

	/**
	 * Takes the text after the first dot as the id, e.g. "1f.a3" gives "a3"; a name without a dot
	 * gives indexOf -1, so the whole name is the id. remove() consumes the match, so a second file
	 * with the same id is reported for deletion.
	 */
	private static boolean isFileForDeletion(ArrayList<String> markedForDeletionIds, String fileName) {
		String fileId = fileName.substring(fileName.indexOf(".")+1, fileName.length());
		Log.v(TAG, "isFileForDeletion() - FileName=" + fileName + ", ID=" + fileId);
		return !markedForDeletionIds.remove(fileId);
	}

	/**
	 * The persistent id is stored in the field and stays in effect for later loads on this view
	 * until replaced.
	 */
	public void setImageURI(Uri uri, String persistentImageId) {
		Log.v(TAG, "setImageURI() - URI=" + uri + ", persistentImageId=" + persistentImageId);
		this.persistentImageId = persistentImageId;
		setImageURI(uri);
	}

	public void setImageURI(Uri uri, String persistentImageId, int imageWidth, int imageHeight) {
		Log.v(TAG,
				"setImageURI() - URI=" + uri + ", persistentImageId=" + persistentImageId + ", imageWidth=" + imageWidth
						+ ", imageHeight=" + imageHeight);
		this.persistentImageId = persistentImageId;
		setImageURI(uri, imageWidth, imageHeight);
	}
	
	/**
	 * The size stays in the fields, so later setImageURI(Uri) calls on this view reuse it.
	 */
	public void setImageURI(Uri uri, int imageWidth, int imageHeight) {
		Log.v(TAG, "setImageURI() - URI=" + uri + ", imageWidth=" + imageWidth + ", imageHeight=" + imageHeight);
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		setImageURI(uri);
	}

    public void setImageURI(Uri uri) {
    	Log.v(TAG, "setImageURI() - URI=" + uri);
        // Leaves any request for the previous URL first, so late progress or completion updates
        // for it do not reach this view.
        cancelUrlRequest();
        if (uri == null) {
            setImageDrawable(null);
        } else if (uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            // Remote URI
        	url = uri.toString();
        	// Fills a missing dimension from the other, e.g. width 200 and height -1 become 200 by
        	// 200.
        	if (imageWidth > 0 || imageHeight > 0){
        		if (imageWidth < 1) {
        			imageWidth = imageHeight;
        		} else if (imageHeight < 1) {
        			imageHeight = imageWidth;
        		}
        	}
            // R.string.thumbs is formatted with height, width, quality, and the encoded original
            // URL followed by optional h, png, optim, crop and ar parameters, so the request and
            // its cache file name depend on all of these.
            if (imageWidth > 0 || askThumbsImageSizeFlag || thumbsIconFlag || thumbsSafeFlag) {
            	String urlHash = getMd5Hash(url, uri);
            	
            	url = getContext().getString(
						R.string.thumbs,
						getThumbsImageHeight(),
						getThumbsImageWidth(), mQuality,
						URLEncoder.encode(url) + (TextUtils.isEmpty(urlHash) ? "" : "&h=" + urlHash)
								+ (pngFlag ? "&png=1" : "") + (optimFlag ? "&optim=1" : "")
								+ (thumbsCrop != null ? "&crop=" + thumbsCrop : "")
								+ (thumbsAutorotate ? "&ar=1" : ""));
            }
            if (Log.isDebug() && !uri.toString().equals(url)) Log.v(TAG, "setImageURI() - New URL=" + url);
            // A cache hit shows the image at once; otherwise the placeholder is shown at level 0
            // and the download is queued, with progress later raising the level up to 10000.
            if (!updateCachedUrl(persistent, scaleTypeAfterDownloading, hiddenOverlay)) {
                setSafeImageResource(mResId);
                setImageLevel(0);
                makeUrlRequest();
            }
        } else if (uri != null && "file".equalsIgnoreCase(uri.getScheme())) {
        	// The path is parsed again as a scheme-less URI, which makes decode(Uri) open it with
        	// a FileInputStream.
        	setSafeImageURI(Uri.parse(uri.getPath()));
        } else {
        	// Content and other schemes go through the content resolver in decode(Uri); url is
        	// left as it was in these branches.
        	setSafeImageURI(uri);
		}
    }

	/**
	 * Returns null for an empty URL, when trustSapoServerForPunny is set, when the host contains
	 * the fixed host name, or when digesting fails; otherwise the MD5 of url plus thumbsHashKey as
	 * lowercase hex. BigInteger drops leading zero digits, so the loop pads to 32, e.g. a digest
	 * whose first byte is 0x0f gives 31 digits and gains one "0".
	 */
	private String getMd5Hash(String url, Uri uri) {
		String hashCode = null;
		if (TextUtils.isEmpty(url)) {
			return hashCode;
		}
		String host = uri.getHost();
		if (trustSapoServerForPunny || host.contains("sapo.pt")) {
			hashCode = null;
		} else {
			Log.d(TAG, "getMd5Hash() - Host is not sapo.pt. Host: " + host);
			String md5Text = url + thumbsHashKey;
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(md5Text.getBytes(), 0, md5Text.length());
				hashCode = new BigInteger(1, digest.digest()).toString(16);
				while (hashCode.length() < 32) {
					hashCode = "0" + hashCode;
				}
				Log.d(TAG, "getMd5Hash() - MD5: " + hashCode);
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "getMd5Hash() - NoSuchAlgorithmException.", e);
			} catch (Exception e) {
				Log.e(TAG, "getMd5Hash() - Exception.", e);
			}
		}
		return hashCode;
	}
	
	/**
	 * Priority: explicit imageWidth, then the current view width when ask is set and the width is
	 * positive, then half or double the configured larger size for icon or safe, then the view
	 * width, or the configured size when the view width is still 0. With a configured 1024, icon
	 * gives 512 and safe gives 2048.
	 */
	protected int getThumbsImageWidth() {
        int tmpWidth;
        if(imageWidth>0){
        	tmpWidth = imageWidth;
        } else {
        	int configWidth = ImageSizeLimitsConfiguration.getInstance(getContext().getApplicationContext()).getLargerSize();
        	tmpWidth = getWidth();
        	Log.v(TAG, "getThumbsImageWidth() - Width=" + getWidth() + ", Height=" + getHeight());
        	if (askThumbsImageSizeFlag && tmpWidth > 0) {
        		Log.v(TAG, "getThumbsImageWidth() - askThumbsImageSizeFlag: viewWidth: " + tmpWidth);
        	} else if (thumbsIconFlag) {
        		tmpWidth = configWidth / 2;
        	} else if (thumbsSafeFlag) {
        		tmpWidth = configWidth * 2;
        	} else {
        		if (tmpWidth == 0)
        			tmpWidth = configWidth;
        		Log.v(TAG, "getThumbsImageWidth() - Default: viewWidth=" + tmpWidth);
        	}
        }
        return tmpWidth;
    }
	
	/**
	 * Same rules as getThumbsImageWidth applied to height; before layout getHeight() is 0, so ask
	 * falls through to the other flags.
	 */
	protected int getThumbsImageHeight() {
		int tmpHeight;
		if(imageHeight>0){
			tmpHeight = imageHeight;
		} else {
			int configHeight = ImageSizeLimitsConfiguration.getInstance(getContext().getApplicationContext()).getLargerSize();
			tmpHeight = getHeight();
			Log.v(TAG, "getThumbsImageHeight() - Width=" + getWidth() + ", Height=" + getHeight());
			if (askThumbsImageSizeFlag && tmpHeight > 0) {
				Log.v(TAG, "getThumbsImageWidth() - askThumbsImageSizeFlag: viewHeight: " + tmpHeight);
			} else if (thumbsIconFlag) {
				tmpHeight = configHeight / 2;
			} else if (thumbsSafeFlag) {
				tmpHeight = configHeight * 2;
			} else {
				if (tmpHeight == 0)
					tmpHeight = configHeight;
				Log.v(TAG, "getThumbsImageHeight() - Default: viewHeight=" + tmpHeight);
			}
        }
		return tmpHeight;
    }
    
    /**
     * fileUri, when set, takes precedence over the given URI; an IOException shows the placeholder
     * at level 0 instead.
     */
    private void setSafeImageURI(Uri uri) {
    	Log.v(TAG, "setSafeImageURI() - Setting image with URI: " + uri);
        try {
        	Bitmap bitmap = fileUri != null ? decode(fileUri) : decode(uri);
			setSafeImageBitmap(bitmap, scaleTypeAfterDownloading, hiddenOverlay);
        } catch (IOException e) {
            Log.e(TAG, "setSafeImageURI() - Error setting image Uri", e);
            setSafeImageResource(mResId);
            setImageLevel(0);
        }
    }
	
	/**
	 * Placeholder hook; subclasses can override how the resource is shown.
	 */
	protected void setSafeImageResource(int resId) {
		super.setImageResource(resId);
    }
	
	/**
	 * Under the lock, a view joins an existing request for its URL, without duplicates, or creates
	 * one that snapshots this view's settings. Views joining later get the first view's
	 * persistent, scale type, overlay and fileUri choices. New requests are mapped, queued and the
	 * workers started.
	 */
	private void makeUrlRequest() {
        synchronized (lock) {
        	UrlRequest r = requestsMap.get(url);
            if (r != null) {
                Log.v(TAG, "makeUrlRequest() - We have an URL Request stored in the requestsMap.");
                if (!r.iviews.contains(this)) {
                    r.iviews.add(this);
                }
            } else {
                Log.v(TAG, "makeUrlRequest() - We DON'T have an URL Request stored in the requestsMap.");
                r = new UrlRequest();
                r.url = url;
                if (useDefinedUriFlag) r.fileUri = fileUri;
                r.retries = timeoutRetries;
                r.persistent = persistent;
                r.disableDownloadProgress = disableDownloadProgress;
                r.persistentImageId = persistentImageId;
                r.iviews.add(this);
                r.httpClient = getHttpClient();
                r.scaleTypeAfterDownloading = scaleTypeAfterDownloading;
                r.hiddenOverlay = hiddenOverlay;
                r.enableTrafficStatsIfPossible = enableTrafficStatsIfPossible();
                requestsMap.put(url, r);
                requestsQueue.add(r);
                startUrlFetcher(getContext());
            }
        }
    }
	
	/**
	 * Synchronised on the class, not on lock. While the worker lock is held nothing starts, and
	 * requests queued meanwhile wait until unlockAsyncImageViewWorkers calls this again. Both
	 * workers take from the same queue and share the cache folders.
	 */
	private static synchronized void startUrlFetcher(Context context) {
		if (!asyncImageViewlock.isLocked()) {
	        if (!workersRunning) {
	        	workersRunning = true;
	        	Log.v(TAG, "startUrlFetcher() - Starting Workers");
				ImageDownloader downloader1 = new ImageDownloader(DiscoAbstractAsyncImageView.getCacheDir(context, false),
						DiscoAbstractAsyncImageView.getCacheDir(context, true));
	    		downloader1.start();
	    		ImageDownloader downloader2 = new ImageDownloader(DiscoAbstractAsyncImageView.getCacheDir(context, false),
						DiscoAbstractAsyncImageView.getCacheDir(context, true));
	    		downloader2.start();
	        }
		} else {
			Log.v(TAG, "startUrlFetcher() - AsyncImageView is locked!");
		}
    }
	
	/**
	 * Each new request stores the client of the view that created it, and the two worker threads
	 * call execute on it, so it must be usable from those threads and possibly by both at once.
	 */
	public abstract HttpClient getHttpClient();
	
	/**
	 * 
	 *  Locks the AsyncImageView, i.e. the workers will not be able to perform
	 *  any tasks until these are unlocked.
	 * @param context
	 */
	public static void lockAsyncImageViewWorkers(Context context) {
		Log.v(TAG, "lockAsyncImageViewWorkers() - Start");
		// Only startUrlFetcher checks this lock, through isLocked; workers that are already
		// running keep taking requests.
		asyncImageViewlock.lock();
	}

	/**
	 * 
	 *  Unlocks the AsyncImageView.
	 * @param context
	 */
	public static void unlockAsyncImageViewWorkers(Context context) {
		Log.v(TAG, "unlockAsyncImageViewWorkers() - Start");
		// ReentrantLock.unlock throws IllegalMonitorStateException unless called on the thread
		// that called lock.
		asyncImageViewlock.unlock();
		startUrlFetcher(context);
	}
	
    /**
     * Runs on the thread of the worker's Handler and updates only views still bound to the
     * request's URL. LEVEL_LIMIT reloads the view through updateCachedUrl, -1 marks failure by
     * setting the full level on the placeholder, and other values, 0 to 10000 like drawable
     * levels, show download progress.
     */
    private static class ImageUpdate implements Runnable {
        public static final int LEVEL_LIMIT = 10000;
        private UrlRequest req;
        private int level;
        
        public ImageUpdate(UrlRequest req, int level) {
            this.req = req;
            this.level = level;
        }
        
        public void run() {
        	
            for (DiscoAbstractAsyncImageView iview : req.iviews) {
            	if (Log.isVerbose())Log.v(TAG,"ImageUpdate.run() - Post setting the image to views " + req.iviews.size() + ", with level " + level);
                if (req.url.equals(iview.url)) {
                	if (level == LEVEL_LIMIT) {
                		if (Log.isVerbose())Log.v(TAG,"ImageUpdate.run() - Post setting the image to views " + req.iviews.size() + ", with level limit (" + level + ")");
                		iview.updateCachedUrl(req.persistent, req.scaleTypeAfterDownloading, req.hiddenOverlay);
                	} else if (level == -1) {
                		if (Log.isVerbose())Log.v(TAG,"ImageUpdate.run() - Post setting the image to views " + req.iviews.size() + ", with no level [" + level +"]");
                		iview.setImageLevel(LEVEL_LIMIT);
                	} else {
                		if (Log.isVerbose())Log.v(TAG,"ImageUpdate.run() - Post setting the image to views " + req.iviews.size() + ", with intermidiate level " + level);
                		iview.setImageLevel(level);
                	}
                } else {
                    Log.v(TAG, "ImageUpdate.run() - View has been rebound.");
                }
            }
        }
    }

    protected static class ImageDownloader extends Thread {
    	private final int BUFFER_SIZE = 8192;
        /**
         * Created in the constructor, so it binds to the Looper of the thread that calls
         * startUrlFetcher, normally the UI thread; creating it on a thread without a Looper
         * throws.
         */
        private Handler uiHandler = new Handler();
        private byte[] buffer = new byte[BUFFER_SIZE];
        private File cacheDirNormal;
		private File cacheDirPersistent;

        public ImageDownloader(File cacheDirNormal, File cacheDirPersistent) {
        	super("ImageDownloader");
            setDaemon(true);
            this.cacheDirNormal = cacheDirNormal;
    		this.cacheDirPersistent = cacheDirPersistent;
        }

    	/**
    	 * Recreates the folder when it has been removed since the worker was built.
    	 */
    	public File getCacheDir(boolean persistent) {
			File cacheDir;
	    	if(persistent){
	    		if (!cacheDirPersistent.exists()) {
					cacheDirPersistent.mkdirs();
	    		}
				cacheDir = cacheDirPersistent;
	    	} else {
	    		if (!cacheDirNormal.exists()) {
					cacheDirNormal.mkdirs();
	    		}
				cacheDir = cacheDirNormal;
	    	}
			return cacheDir;
		}
        
        /**
         * Gets value of given header from response.
         *
         * @param response
         *            the http response
         * @param header
         *            the header to get value
         * @return value of header, null if no such header was found
         */
         private String getHeaderValue(HttpResponse response, String header) {
           Header h = response.getFirstHeader(header);
           return (h != null) ? h.getValue() : null;
         }

        @Override
        public void run() {
        	
        	while (true) {
                UrlRequest req = null;
                FileOutputStream stream = null;
                HttpEntity entity = null;
                InputStream instream = null;
                
            	try {
                    // Blocks until a request arrives; requests every view has left are dropped and
                    // unmapped without any network call.
                    req = requestsQueue.take();
                    synchronized (lock) {
                        if (req.iviews.isEmpty()) {
                            requestsMap.remove(req.url);
                            req = null;
                            continue;
                        }
                    }
                    Log.v(TAG, "ImageDownloader.run() - Fetching url=" + req.url);
                    HttpGet httpGet = new HttpGet(req.url);
                    
                    if (req.enableTrafficStatsIfPossible && VersionCodes.SUPPORTS_FROYO) {
		    			TrafficStatsCompat.setThreadStatsTag(TRAFFIC_STATS_TAG.hashCode());
		    			Log.d(TAG, "callWebService() - TrafficStats tag for AsyncImageView is: "
		    					+ Integer.toHexString(TRAFFIC_STATS_TAG.hashCode()));
		    		}
                    
                    HttpResponse httpResponse = req.httpClient.execute(httpGet);
                    // a 200 answer still fails if the Thumbs header says NOK
                    boolean status = httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                    		&& !"NOK".equalsIgnoreCase(getHeaderValue(httpResponse, "Thumbs"));
                    if (status) {
                        // The tmp file sits in the final folder, so renameTo only moves within one
                        // directory.
                        File fTmp = new File(getCacheDir(req.persistent).toString() + File.separator + "tmp" + getFileName(req.url, req.persistentImageId));
                        if (fTmp.exists()) fTmp.delete();
                        fTmp.createNewFile();
                        stream = new FileOutputStream(fTmp);
                        entity = httpResponse.getEntity();
                        float total_read = 0;
                        float percent_complete = 0;
                        // Progress is scaled to 0..10000 for setImageLevel, e.g. 4096 of 8192
                        // bytes gives 5000.
                        long length = entity.getContentLength();
                        instream = entity.getContent();
                        for (int r = instream.read(buffer); r != -1; r = instream.read(buffer)) {
                            stream.write(buffer, 0, r);
                            if (!req.disableDownloadProgress) {
                            	total_read += r;
                            	percent_complete = 10000.0f * total_read / length;
                            }
                            // Checked after every 8 KB chunk: once all views have left, the thrown
                            // IOException ends the download through the generic catch; otherwise
                            // one progress update is posted per chunk.
                            synchronized (lock) {
                                if (req.iviews.isEmpty()) {
                                    throw new IOException("ImageDownloader.run() - No views interested in this image anymore, no use in downloading anymore.");
                                }
                                if (!req.disableDownloadProgress) {
                                	uiHandler.post(new ImageUpdate(req, (int)percent_complete));
                                }
                            }
                        }
                        // Unmapping, renaming and posting happen under one lock, so a view calling
                        // makeUrlRequest meanwhile either joins before the final post or starts a
                        // fresh request afterwards.
                        synchronized (lock) {
                            requestsMap.remove(req.url);
                            if (req.fileUri == null) {
                                String filename = getFileName(req.url, req.persistentImageId);
                                // A failed rename is only logged; views still get LEVEL_LIMIT, and
                                // updateCachedUrl then finds no file and returns false.
                                if (!fTmp.renameTo(new File(getCacheDir(req.persistent) + File.separator + filename))) {
                                    if (Log.isWarn()) Log.w(TAG, 
                                    		"ImageDownloader.run() - File NOT renamed. Setting same image to " + req.iviews.size() 
                                    		+ " views; filename=" + filename + "; url=" + req.url);
                                }                        
                            } else {
                        		ParcelFileDescriptor descriptor = null;
                        		FileInputStream isolatedInputStream = null;
                        		try {
                        			// The first remaining view's application context opens the
                        			// target for writing; the tmp file is deleted whether or not
                        			// the copy succeeds.
                        			descriptor = req.iviews.get(0).getContext().getApplicationContext().getContentResolver().openFileDescriptor(req.fileUri, "w");
                        			FileOutputStream fOut = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
                        			isolatedInputStream = new FileInputStream(fTmp);
                        			FileUtils.cp(isolatedInputStream, fOut);
                        		} finally {
                        			if (fTmp.exists()) fTmp.delete();
                        			if (descriptor != null) descriptor.close();
                        			if (isolatedInputStream != null) isolatedInputStream.close();
                        		}
                        		Log.v(TAG, "ImageDownloader.run() - Image saved to " + req.fileUri);
                            }
                            if (!req.iviews.isEmpty()) {
                            	Log.v(TAG, "ImageDownloader.run() - Posting requested image.");
                                uiHandler.post(new ImageUpdate(req, ImageUpdate.LEVEL_LIMIT));
                            } else {
                            	Log.v(TAG, "ImageDownloader.run() - Request list is empty. Image probabily was rebound while it was downloading.");
                            }
                        }
                    } else {
                        Log.v(TAG, "ImageDownloader.run() - Bitmap NOK for url=" + req.url);
                        // The entity is drained first; removeFromMaps posts -1 and the LEVEL_LIMIT
                        // post then makes views retry the cache, which returns false with no file.
                        httpResponse.getEntity().consumeContent();
                        removeFromMaps(req);
                        uiHandler.post(new ImageUpdate(req, ImageUpdate.LEVEL_LIMIT));
                    }
                } catch (SocketTimeoutException e) {
                    Log.w(TAG, "ImageDownloader.run() - SocketTimeoutException for URL: " + req.url + ", Available retries=" + req.retries + ".", e);
                    // The request goes to the back of the queue and stays mapped, so other views
                    // can still join; 2 retries allow three attempts in all.
                    if (req.retries > 0) {
                    	synchronized (lock) {
                    		req.retries--;
                    		requestsQueue.add(req);
						}
                    } else {
                    	Log.e(TAG, "ImageDownloader.run() - Error downloading image: " + req.url, e);
                        removeFromMaps(req);
                    }
                } catch (ConnectionPoolTimeoutException e) {
                  Log.w(TAG, "ImageDownloader.run() - ConnectionPoolTimeoutException for URL: " + req.url + ", Available retries=" + req.retries + ".", e);
                    if (req.retries > 0) {
                    	synchronized (lock) {
                    		req.retries--;
                    		requestsQueue.add(req);
						}
                    } else {
                    	Log.e(TAG, "ImageDownloader.run() - Error downloading image: " + req.url, e);
                        removeFromMaps(req);
                    }
                } catch (Exception e) {
                	// Any other failure, including the no-views IOException, unmaps the request
                	// and posts -1 to views still attached.
                	Log.e(TAG, "ImageDownloader.run() - Error downloading image: " + req.url, e);
                    removeFromMaps(req);
                } finally {
                	// Streams are closed after the rename and copy; close errors are ignored so
                	// the loop keeps running.
                	if (req != null && req.enableTrafficStatsIfPossible && VersionCodes.SUPPORTS_FROYO) {
                		TrafficStatsCompat.clearThreadStatsTag();
                	}
                    if (stream != null) {
                        try {
                            stream.flush();
                            stream.close();
                        } catch (IOException ex) {
                            
                        }
                    }
                    if (entity != null) {
                        try {
                            entity.consumeContent();
                        } catch (IOException e) {
                            
                        }
                    }
                    if (instream != null) {
                        try {
                            instream.close();
                        } catch (IOException ex) {
                            
                        }
                    }
                }
            }
        }

        /**
         * Null-safe because req is still null when take() is interrupted; the -1 update goes only
         * to views still attached.
         */
        private void removeFromMaps(UrlRequest req) {
            if (req != null) {
                synchronized (lock) {
                    requestsMap.remove(req.url);
                    if (!req.iviews.isEmpty()) {
                        uiHandler.post(new ImageUpdate(req, -1));
                    }
                }
            }
        }
    }

    private static class UrlRequest {
        public String url;
        public int retries;
        /**
         * Views sharing this download; read and changed under lock, and iterated by ImageUpdate on
         * the Handler thread.
         */
        public ArrayList<DiscoAbstractAsyncImageView> iviews = new ArrayList<DiscoAbstractAsyncImageView>();
        public boolean persistent;
        public boolean disableDownloadProgress;
        public String persistentImageId;
        public HttpClient httpClient;
		public String scaleTypeAfterDownloading;
		public int hiddenOverlay;
		public Uri fileUri;
		public boolean enableTrafficStatsIfPossible;
        
        public int hashCode() {
            return url.hashCode();
        }
        
        public boolean equals(Object o) {
            return url.equals(o);
        }
    }
    
    /**
     * Checks only the non-persistent path; false when no URL is set.
     */
    public boolean isCachedBitmapAvailable() {
        synchronized (this) {
        	String fileName;
        	boolean cached = false;
			if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName = getFilepath())) {
        		cached = false;
        	} else {
        		Log.v(TAG, "isCachedBitmapAvailable() - FileName = " + fileName);
        		File f = new File(fileName);
        		cached = f.exists();
        	}
        	
            return cached;
        }
    }
    
    /**
     * Prepares url like setImageURI but handles only the http scheme, leaves other URIs and null
     * unchanged, adds only the png parameter and loads nothing; pair it with downloadImage.
     */
    public synchronized void setUrl(Uri uri) {
    	Log.v(TAG, "setUrl() - URL=" + uri);
    	if (uri != null && "http".equalsIgnoreCase(uri.getScheme())) {
            // Remote URL
        	url = uri.toString();
        	String urlThumbs = null;
            if (imageWidth > 0 || askThumbsImageSizeFlag || thumbsIconFlag || thumbsSafeFlag) {
            	urlThumbs = getContext().getString(
						R.string.thumbs,
						getThumbsImageHeight(),
						getThumbsImageWidth(), mQuality,
						URLEncoder.encode(url) + (pngFlag ? "&png=1" : ""));
            }
            if (urlThumbs != null && !url.equals(urlThumbs)) {
            	url = urlThumbs;
				if (Log.isVerbose())
					Log.v(TAG, "setUrl() - New URL=" + url);
            }
        }
    }
    
    /**
     * Queues the current URL without a cache check or placeholder; an empty URL does nothing.
     */
    public synchronized void downloadImage() {
    	if (!TextUtils.isEmpty(url)) {
        	if (Log.isVerbose()) Log.v(TAG, "downloadImage() - URL=" + url);
        	makeUrlRequest();
    	}
    }
    
    /**
     * To use in subclass if it's needed/possible to enable TrafficStats.
     * Only works if the API version is Froyo or newer.
     * @return
     */
    public boolean enableTrafficStatsIfPossible(){
    	return false;
    }

    @SuppressLint("NewApi")
	private boolean updateCachedUrl(boolean persistent, String scaleTypeAfterDownloading, int hiddenOverlay) {
    	Bitmap bitmap = null;
        if (cacheInMemoryFlag) bitmap = getCachedBitmap(url);
        boolean ok = true;
        try {
            if (bitmap == null) {
                String fileName = this.getCachedUrlPath(persistent);
                if (fileName != null) {
                	Log.v(TAG, "updateCachedUrl() - Image file is in second level cache. FilePath: " + fileName);
                    bitmap = decode(this.getCachedUrlFile(persistent));
                } else if (useDefinedUriFlag) {
                	Log.v(TAG, "updateCachedUrl() - useDefinedUriFlag is true. FileURI: " + fileUri);
                    bitmap = decode(fileUri);
                } else {
                	Log.v(TAG, "updateCachedUrl() - Image file is NOT in the second level cache.");
                    ok = false;
                }
            }
            if (bitmap != null) {
            	Log.v(TAG, "updateCachedUrl() - Bitmap was successfully decoded. Setting image bitmap.");
                setSafeImageBitmap(bitmap, scaleTypeAfterDownloading, hiddenOverlay);
                if (cacheInMemoryFlag) cacheBitmap(url, bitmap);
            } else if (ok) {
                Log.e(TAG, "updateCachedUrl() - There was an error decoding the bitmap! Deleting image file from cache");
                File f = this.getCachedUrlFile(persistent);
                if (f != null) f.delete();
                ok = false;
            }
        } catch (FileNotFoundException fnf)
        {
            ok = false;
        } catch (Throwable e) {
        	Log.e(TAG, "updateCachedUrl() - Error updating cache", e);
        }
        if (ok == true && bitmap == null) {
        	super.setImageResource(mResId);
        	super.setImageLevel(ImageUpdate.LEVEL_LIMIT);
        	if (VersionCodes.SUPPORTS_JELLY_BEAN) {
            	super.setBackground(null);
            } else {
            	super.setBackgroundDrawable(null);
            }
        	
        }
        return ok;
    }

	/**
     * Shows the bitmap, applying the configured crop, scale type, overlay visibility,
     * fade-in animation and shadow background.
     * @param bitmap the new bitmap been set 
     * @param scaleTypePostDownload postDownload scaling rules
     * @param hiddenOverlay id of a sibling view to make visible, or 0
     */
    @SuppressLint("NewApi")
	protected synchronized void setSafeImageBitmap(Bitmap bitmap, String scaleTypePostDownload, int hiddenOverlay) {
    	// Crop runs before the bitmap is set, and the scale type is applied first so the new
    	// bitmap is laid out with it.
    	if(cropStartX != null || cropStartY != null) {
        	bitmap = getCropedBitmap(bitmap, cropStartX, cropStartY);
        }
        if (!TextUtils.isEmpty(scaleTypePostDownload)) {
        	super.setScaleType(ImageView.ScaleType.valueOf(scaleTypePostDownload));
        }
        if(hiddenOverlay != 0) {
		    if (((View)getParent()).findViewById(hiddenOverlay) != null) {
		    	if (((View)this.getParent()).findViewById(hiddenOverlay).getVisibility() == View.INVISIBLE) {
					((View)this.getParent()).findViewById(hiddenOverlay).setVisibility(View.VISIBLE);
				}
		    }
        }

		super.setImageBitmap(bitmap);
		
		if (useFadeAnimation) {
			startAnimation(fadeInAnimation);
        }
		if(mShadow!=null){
			Log.v(TAG, "setSafeImageBitmap() - Setting background to " + mShadow);
			if (VersionCodes.SUPPORTS_JELLY_BEAN) {
		    	super.setBackground(mShadow);
		    } else {
		    	super.setBackgroundDrawable(mShadow);
		    }
        }
    }

    /**
     * Removes the map entry outright even when other views still share the request, so a later
     * request for the same URL starts a new download while the old one continues for the remaining
     * views.
     */
    protected void cancelUrlRequest() {
        synchronized (lock) {
            UrlRequest r = requestsMap.get(url);
            if (r != null) {
                requestsMap.remove(r.url);
                r.iviews.remove(this);                
            }
        }
    }
    
    /**
     * Measured size is 0 before the first measure pass, in which case the configured larger size
     * is used.
     */
    protected void setMaxSize() {
    	if (imageSize == null || imageSize == 0) {
    		int iMaxSize = Math.max(getMeasuredHeight(), getMeasuredWidth());
    		if (iMaxSize == 0)
    			iMaxSize = ImageSizeLimitsConfiguration.getInstance(getContext().getApplicationContext()).getLargerSize();
        	setImageSize(iMaxSize);
        }
    }
    
    /**
     * The map is static and shared by every view, though each call synchronises on its own view.
     */
    public synchronized void cacheBitmap(String url, Bitmap bitmap) {
        bitmapCache.put(url, bitmap);
    }

    public synchronized Bitmap getCachedBitmap(String url) {
        return bitmapCache.get(url);
    }

    /**
     * Builds the same path as getCacheDir plus getFileName without creating folders; null when no
     * URL is set.
     */
    public String getFilepath(boolean persistent) {
    	String path;
    	if (url == null) {
    		path = null;
    	} else {
    		if(persistent){
    			path = getContext().getCacheDir().toString() + File.separator + CACHE_SUBFOLDER_PERSISTENT
		        		+ File.separator + getFileName(url, persistentImageId);
    		}else{
    			path = getContext().getCacheDir().toString() + File.separator + CACHE_SUBFOLDER
		        		+ File.separator + getFileName(url, persistentImageId);
    		}
    	}
    	return path;
    }
    
    public String getFilepath() {
    	return getFilepath(false);
    }

    private static String getFileName(String url, String persistentImageId) {
    	// Name is the hex hashCode of the URL, plus a dot and the hex hashCode of the id when
    	// given, e.g. a hash of -1 gives "ffffffff".
    	return persistentImageId == null ? Integer.toHexString(url.hashCode()) : Integer.toHexString(url.hashCode()) + "." + Integer.toHexString(persistentImageId.hashCode());
    }
    
    /**
     * Creates the folder when missing, unlike getCacheDirPath, which only builds the path string.
     */
    public static File getCacheDir(Context context, boolean persistent) {
		File ret;

    	if (persistent) {
    		ret = new File(context.getCacheDir().toString() + File.separator + CACHE_SUBFOLDER_PERSISTENT);
    	} else {
    		ret = new File(context.getCacheDir().toString() + File.separator + CACHE_SUBFOLDER);
    	}

		if (!ret.exists()) {
			ret.mkdirs();
		}

		return ret;
	}

	public static String getCacheDirPath(Context context, boolean persistent) {
		String ret;
		if (persistent) {
			ret = context.getCacheDir().toString() + File.separator + CACHE_SUBFOLDER_PERSISTENT;
		} else {
			ret = context.getCacheDir().toString() + File.separator + CACHE_SUBFOLDER;
		}

		return ret;
	}
    
    /**
     * Absolute path of the cache file when it exists, else null.
     */
    private String getCachedUrlPath(boolean persistent) {
        String imagePath = null;
        File f = new File(getFilepath(persistent));
        if (f.exists()) {
        	imagePath = f.getAbsolutePath();
        }
        return imagePath;
    }

    public File getCachedUrlFile(boolean persistent) {
    	File f = new File(getFilepath(persistent));
        if (!f.exists()) {
        	f = null;
        }
        return f;
    }

    /**
     * Opened twice because the bounds pass in getBitmapScale reads and closes the first stream.
     */
    private Bitmap decode(File file) throws FileNotFoundException, IOException {
        InputStream tmpIn = new FileInputStream(file);
        int scale = getBitmapScale(tmpIn);
    	InputStream realIn = new FileInputStream(file);
    	return decode(realIn, scale);
    }

    private Bitmap decode(Uri uri) throws FileNotFoundException, IOException {
    	InputStream realIn;
    	int scale;
    	// A scheme-less URI is treated as a plain file path; every other URI is opened twice
    	// through the content resolver.
    	if(uri!=null && uri.getScheme()==null){
    		InputStream tmpIn = new FileInputStream(uri.getPath());
            scale = getBitmapScale(tmpIn);
    		realIn = new FileInputStream(uri.getPath());
    	} else {
    		realIn = getContext().getContentResolver().openInputStream(uri);
            scale = getBitmapScale(realIn);
            realIn = getContext().getContentResolver().openInputStream(uri);
    	}
    	return decode(realIn, scale);
    }

	/**
	 * Reads only the image bounds, then picks the power of two closest to the shrink ratio. With
	 * imageSize 1000, 4000 px gives ratio 0.25, log base 0.5 of 2, scale 4; 1500 px gives 0.585,
	 * rounded to 1, scale 2; 1200 px rounds to 0, so scale stays 1.
	 */
	private int getBitmapScale(InputStream in) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, o);
        in.close();
        // setMaxSize runs before the comparison because imageSize may be null, which would fail
        // when unboxed.
        setMaxSize(); //Be sure to have the maximum size defined otherwise we will have a nullpointer exception
        int scale = 1;
        if (o.outHeight > imageSize || o.outWidth > imageSize) {
            scale = (int)Math.pow(2, (int) Math.round(Math.log(imageSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }		
		return scale;
	}

    /**
     * Decodes the stream with the given sample size and, when a border or corner size is set,
     * draws the bitmap with rounded corners and a border in borderColour.
     * @param in stream with the image data, closed after decoding
     * @param scale sample size used for decoding
     * @return the decoded bitmap
     */
	private Bitmap decode(InputStream in, int scale) throws IOException {
        BitmapFactory.Options options = new PurgeableOptions(scale);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        // create a round image bitmap with customized borders
        if ((borderCornerSizePx>0.0f || borderSizePx>0.0f)) {
        	// ARGB_8888 keeps an alpha channel, so the cut-off corners stay transparent.
        	Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // set color for corner radius just to create a round polygon to fit the bitmap dimensions
            paint.setColor(Color.WHITE );
            // Only fills the round corners, just to create the bitmap with rounded corners
            paint.setStyle(Paint.Style.FILL);
            
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(rectF, borderCornerSizePx, borderCornerSizePx, paint);

            // SRC_IN keeps the bitmap's pixels only where the rounded rectangle was painted.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // paint the provided bitmap on top of the rounded shape
            canvas.drawBitmap(bitmap, rect, rect, paint);
            try { // run protected to avoid the crash even if the color code is broken
    	        paint.setColor(Color.parseColor(borderColour));
            } catch (Exception e) {
            	Log.w(TAG, "Error: borderColour: Note that the color is an String containing '#', alpha, r, g and b.");
            	paint.setColor(Color.parseColor(borderColour_default));
            }
            // this time use stroke and stroke width to draw the border
            paint.setStyle(Paint.Style.STROKE);
            // A stroke is centred on the rectangle's edge, so about half of borderSizePx falls
            // outside the bitmap and is clipped.
            paint.setStrokeWidth(borderSizePx);
            canvas.drawRoundRect(rectF, borderCornerSizePx, borderCornerSizePx, paint);
        	bitmap = output;
        }
		return bitmap;
	}
	
	/**
	 * Keeps the top-left region; e.g. 800x600 with width 300 and height null yields 300x600, and
	 * values at or above the original size keep it.
	 */
	private static Bitmap getCropedBitmap(Bitmap bitmap, Integer width, Integer height) {
		int origWidth = bitmap.getWidth();
		int origHeight = bitmap.getHeight();
		if (width == null || width >= origWidth) width = origWidth;
		if (height == null || height >= origHeight) height = origHeight;
		Log.v(TAG, "getCropedBitmap() - Cropping bitmap " + origWidth + "x" + origHeight + " to new size " + width + "x" + height);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height);
	}

	/**
	 * inPurgeable is looked up once by reflection and set only when present; otherwise decoding
	 * uses just the sample size.
	 */
	private static class PurgeableOptions extends BitmapFactory.Options {
		private static Field inPurgeable;

		static {
			try {
				inPurgeable = BitmapFactory.Options.class.getDeclaredField("inPurgeable");
			} catch (Exception e) {
				inPurgeable = null;
			}
		}

		public PurgeableOptions(int scale) {
			inSampleSize = scale;
			if (inPurgeable != null) {
				try {
					inPurgeable.setBoolean(this, true);
				} catch (Exception ignore) {
					Log.w(TAG, "PurgeableOptions() - Error setting inPurgeable");
				}
			} else {
				Log.v(TAG, "PurgeableOptions() - inPurgeable not supported");
			}
		}
	}
}
