/*
 * Lets the user set up, send and delete a share link for the file or folder whose JSON arrives in
 * the launching intent's "copy" extra. onCreate loads that JSON into file, fills the validity
 * spinner, and the spinner listener keeps calendar as the chosen expiry. The edit item, a share
 * target pick and the trash item all start work through enable, saveShare, trash and toast. Each
 * packs its arguments into an AroundClosure and hands it to the around advice of the aspect named
 * by its annotation. The closure then runs progress, error-toast and logging wrappers before the
 * body. The bodies update file with results from Api and set RESULT_OK for the caller.
 */
package pt.sapo.android.cloudpt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.SoftException;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.aspects.ErrorHandling;
import pt.sapo.android.cloudpt.aspects.ErrorToast;
import pt.sapo.android.cloudpt.aspects.IndeterminateProgress;
import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Stats;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;

public class ShareLink extends CommonUI {

	/**
	 * Static join point descriptors, one per advised method. The static block fills them before
	 * any instance exists, so each method can build its JoinPoint for the Logging and wrapper
	 * aspects.
	 */
	private static JoinPoint.StaticPart jpGetCalendar = null;
	private static JoinPoint.StaticPart jpOnCreate = null;
	private static JoinPoint.StaticPart jpOnCreateOptionsMenu = null;
	private static JoinPoint.StaticPart jpOnOptionsItemSelected = null;
	private static JoinPoint.StaticPart jpResetCalForever = null;
	private static JoinPoint.StaticPart jpEnable = null;
	private static JoinPoint.StaticPart jpSaveShare = null;
	private static JoinPoint.StaticPart jpDirect = null;
	private static JoinPoint.StaticPart jpTrash = null;
	private static JoinPoint.StaticPart jpShareId = null;
	private static JoinPoint.StaticPart jpToast = null;

	static {
		initJoinPoints();
	}

	/**
	 * Log tag used when saveShareBody gets the 406 reply.
	 */
	private static final String TAG = ShareLink.class.getSimpleName();

	/**
	 * Each static part records a method-execution signature: the method name, declaring type,
	 * parameter types and names, declared exceptions and return type.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("ShareLink.java", ShareLink.class);
		jpGetCalendar = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getCalendar",
						"pt.sapo.android.cloudpt.ui.ShareLink", "", "", "",
						"java.util.Calendar"), 63);
		jpOnCreate = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreate",
						"pt.sapo.android.cloudpt.ui.ShareLink",
						"android.os.Bundle", "savedInstanceState", "", "void"),
				72);
		jpToast = factory.makeSJP("method-execution",
				factory.makeMethodSig("0", "toast",
						"pt.sapo.android.cloudpt.ui.ShareLink",
						"java.lang.String", "msg", "", "void"), 306);
		jpOnCreateOptionsMenu = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreateOptionsMenu",
						"pt.sapo.android.cloudpt.ui.ShareLink",
						"com.actionbarsherlock.view.Menu", "menu", "",
						"boolean"), 166);
		jpOnOptionsItemSelected = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onOptionsItemSelected",
						"pt.sapo.android.cloudpt.ui.ShareLink",
						"com.actionbarsherlock.view.MenuItem", "item", "",
						"boolean"), 189);
		jpResetCalForever = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "resetCalForever",
						"pt.sapo.android.cloudpt.ui.ShareLink", "", "", "",
						"void"), 220);
		jpEnable = factory.makeSJP("method-execution",
				factory.makeMethodSig("80", "enable",
						"pt.sapo.android.cloudpt.ui.ShareLink",
						"boolean:com.actionbarsherlock.view.Menu:[I",
						"value:menu:ids", "", "void"), 228);
		jpSaveShare = factory.makeSJP("method-execution",
				factory.makeMethodSig("0", "saveShare",
						"pt.sapo.android.cloudpt.ui.ShareLink",
						"com.actionbarsherlock.view.MenuItem:android.content.Intent",
						"item:intent",
						"org.json.JSONException:java.io.IOException:java.net.URISyntaxException",
						"void"), 237);
		jpDirect = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "direct",
						"pt.sapo.android.cloudpt.ui.ShareLink",
						"android.view.View", "v", "", "void"), 286);
		jpTrash = factory.makeSJP("method-execution",
				factory.makeMethodSig("0", "trash",
						"pt.sapo.android.cloudpt.ui.ShareLink",
						"com.actionbarsherlock.view.MenuItem", "item",
						"org.json.JSONException:java.io.IOException:java.net.URISyntaxException",
						"void"), 289);
		jpShareId = factory.makeSJP("method-execution",
				factory.makeMethodSig("0", "shareId",
						"pt.sapo.android.cloudpt.ui.ShareLink", "", "", "",
						"java.lang.String"), 302);
	}

	/**
	 * Spinner adapter for the validity options plus one extra slot for hint text, such as a
	 * formatted expiry date. getCount reports only the real options, and getItem at position count
	 * returns the hint. With three options, the backing array has four entries and getItem(3)
	 * gives the hint.
	 */
	static class HintAdapter extends ArrayAdapter<CharSequence> {

		int count;
		/**
		 * Text for the hint slot until setHint replaces it.
		 */
		private CharSequence hint = "X days";

		public HintAdapter(Context context, int resource,
				CharSequence[] objects) {
			// addEmpty runs before count is set, so the super constructor gets the copy padded by
			// one null entry. getItem answers that last slot with hint.
			super(context, resource, addEmpty(objects));
			count = objects.length;
		}

		private static CharSequence[] addEmpty(CharSequence[] objects) {
			CharSequence[] copy = new CharSequence[objects.length + 1];
			System.arraycopy(objects, 0, copy, 0, objects.length);
			return copy;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public CharSequence getItem(int position) {
			return position == count ? hint : super.getItem(position);
		}

		public void setHint(CharSequence hint) {
			this.hint = hint;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return super.getDropDownView(position, convertView, parent);
		}

	}

	/*
	 * Views
	 */
	@InjectView(R.id.direct_link)
	CheckBox directLink;

	/**
	 * Like directLink above, shortUrl is filled by the InjectViewAspect call in onCreate and stays
	 * null before it.
	 */
	@InjectView(R.id.short_url)
	CheckBox shortUrl;

	@InjectView(R.id.spinner)
	Spinner spinner;

	/*
	 * State
	 */
	Calendar calendar;

	/**
	 * Today at 23:59, fixed in onCreate. It is the earliest date the picker allows. calendar,
	 * above, holds the chosen expiry and changes with the spinner.
	 */
	Calendar staticCalendar;

	/**
	 * Locale date format used for the hint text.
	 */
	DateFormat dateFormat;

	DatePicker datePicker;

	/**
	 * JSON of the share target, read and changed by saving and trashing. It holds keys such as
	 * shareid, expires, lives_forever, url, url_short and url_download.
	 */
	JSONObject file;

	/**
	 * Last spinner position chosen without the date picker, restored when the picker dialog is
	 * cancelled.
	 */
	int selection;

	/**
	 * Deserialized "copy" extra; only its first element is used, as file.
	 */
	ArrayList<JSONObject> files;

	HintAdapter adapter;

	/**
	 * Expiry written into file for links without a TTL; resetCalForever sets it once in onCreate.
	 */
	Calendar calForever = Calendar.getInstance();

	/**
	 * Kept from onCreateOptionsMenu so saveShareBody and trashBody can toggle the trash item; it
	 * is null until the menu exists.
	 */
	Menu menu;

	/**
	 * Returns today at 23:59.
	 */
	private Calendar getCalendar() {
		// Every advised method first builds its JoinPoint from its static part and passes it to
		// the Logging aspect's before advice.
		JoinPoint point = Factory.makeJP(jpGetCalendar, this, this);
		Logging.aspectOf()
				.ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		// hour 23, minute 59; lenient so out-of-range values roll over
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.setLenient(true);
		return calendar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		JoinPoint point = Factory.makeJP(jpOnCreate, this, this,
				savedInstanceState);
		Logging.aspectOf()
				.ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		super.onCreate(savedInstanceState);

		// Both calendars start at today 23:59. calendar may then take the file's stored expiry
		// below.
		resetCalForever();
		calendar = getCalendar();
		staticCalendar = getCalendar();

		// A missing extra, an empty list or bad JSON all leave an empty file. Then shareId is
		// empty, trash stays disabled and the spinner starts at position 0.
		try {
			files = Utils.jsonDesserializer(getIntent()
					.getStringArrayListExtra("copy"));
			file = files.get(0);
		} catch (Exception e) {
			file = new JSONObject();
			Log.d("ShareLink", "Error desserializing json", e);
		}

		try {
			// the progress window feature must be requested before the content view
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.share_link);
			// The progress indicator starts off; the saveShare and trash wrappers turn it on only
			// while they run.
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
					IndeterminateProgress.aspectOf(), this, false);
		} finally {
			// Fills the @InjectView fields after setContentView; it sits in finally so injection
			// is attempted even if the steps above throw. directLink, shortUrl and spinner are
			// used right below and would be null without it.
			InjectViewAspect.aspectOf()
					.ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Upload links, marked in file or asked for by the intent, get the upload title and hide
		// the direct-link option.
		if (file.optBoolean("is_upload")
				|| getIntent().getBooleanExtra("want_upload", false)) {
			setTitle(R.string.upload2me);
			directLink.setVisibility(View.GONE);
		}
		// The adapter lists the validity options plus the hidden hint slot.
		adapter = new HintAdapter(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.validiy_options));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		dateFormat = android.text.format.DateFormat.getDateFormat(this);

		// For a stored, non-permanent expiry, calendar is parsed from it, the date becomes the
		// hint and the hint slot is selected. That slot is not the picker position, so the
		// listener keeps calendar, with add at 0. Because the slot is above 0, saveShare treats
		// the link as expiring.
		if (!file.optBoolean("lives_forever") && file.has("expires")) {
			try {
				Date expires = Api.modifiedFormat.parse(file
						.optString("expires"));
				calendar.setTime(expires);

				adapter.setHint(dateFormat.format(expires));
				spinner.setSelection(adapter.getCount());
			} catch (Exception e) {
				Log.e("ShareLink", "Error setting date", e);
			}
		} else {
			spinner.setSelection(0);
		}

		// Folders get folder wording on the direct-link box.
		if (Api.Fields.is_dir.is(file)) {
			directLink.setText(R.string.direct_folder_link);
		}

		// The short URL box starts checked only when file already has a short URL.
		shortUrl.setChecked(!TextUtils.isEmpty(file.optString("url_short")));

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The last real option opens the date picker. With four options, count is 4 and
				// position 3 opens it.
				if (position == spinner.getCount() - 1) {
					datePicker = new DatePicker(ShareLink.this);
					// Days before today can't be picked, and the picker opens on the current
					// expiry.
					datePicker.setMinDate(staticCalendar.getTimeInMillis());
					datePicker.init(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH), null);

					// setCalendarViewShown exists only from API 11, which is why NewApi is
					// suppressed above.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						datePicker.setCalendarViewShown(false);

					new AlertDialog.Builder(ShareLink.this)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Only the date changes; calendar keeps its time of
											// day. Selecting the hint slot then calls this
											// listener again, which keeps calendar because add
											// stays 0.
											calendar.set(datePicker.getYear(),
													datePicker.getMonth(),
													datePicker
															.getDayOfMonth());
											adapter.setHint(dateFormat
													.format(calendar.getTime()));
											spinner.setSelection(adapter
													.getCount());
										}
									})
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(
												DialogInterface dialog) {
											// Restores the last non-picker position, so the picker
											// option doesn't stay selected after a cancel.
											spinner.setSelection(selection);
										}
									}).setView(datePicker).show();
				} else {
					// Positions 1, 2 and 3 add 1, 30 and 90 days to today at 23:59; other positions,
					// such as the hint slot of a date already set, leave the calendar as it is.
					int add = 0;
					switch (position) {
					case 1:
						add = 1;
						break;
					case 2:
						add = 30;
						break;
					case 3:
						add = 90;
						break;
					}

					// Resetting before adding keeps choices from stacking: picking 30 days twice
					// gives today plus 30 days, not 60.
					if (add > 0) {
						calendar = getCalendar();
					}
					calendar.add(Calendar.DAY_OF_MONTH, add);
					// Remembered so a cancelled picker can return here.
					selection = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Toast.makeText(ShareLink.this, "nothing", Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		JoinPoint point = Factory.makeJP(jpOnCreateOptionsMenu, this, this,
				menu);
		Logging.aspectOf()
				.ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		// menu is kept for the background bodies. Trash is enabled only when a share id already
		// exists.
		getSupportMenuInflater().inflate(R.menu.share_link_2, menu);
		this.menu = menu;

		enable(!TextUtils.isEmpty(shareId()), menu, R.id.trash);

		// The share item's provider turns a picked app into a save that fills the intent's text.
		ShareActionProvider actionProvider = (ShareActionProvider) menu
				.findItem(R.id.share).getActionProvider();
		// no share history file
		actionProvider.setShareHistoryFileName(null);
		// placeholder intent until a share target is chosen
		actionProvider.setShareIntent(Utils.createShareIntent(null));

		actionProvider
				.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

					@Override
					public boolean onShareTargetSelected(
							ShareActionProvider source, Intent intent) {

						// Saves first, and saveShareBody puts the link text into this intent and
						// starts it. Errors that escape the wrappers are only logged.
						try {
							saveShare(null, intent);
						} catch (Exception e) {
							Log.e("FilesAdapter", "Error sharing", e);
						}

						return true;
					}
				});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		JoinPoint point = Factory.makeJP(jpOnOptionsItemSelected, this, this,
				item);
		Logging.aspectOf()
				.ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		// Edit saves the settings without sending anything, since intent is null. Trash deletes
		// the link. Checked exceptions here only print stack traces, since errors inside the
		// bodies become error toasts in the wrappers.
		Stats.countMenuClick(section, item.getItemId());
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.edit:
			try {
				saveShare(item, null);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return true;
		case R.id.trash:
			try {
				trash(item);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Runs from onCreate before calForever is first read by saveShareBody.
	 */
	private void resetCalForever() {
		JoinPoint point = Factory.makeJP(jpResetCalForever, this, this);
		Logging.aspectOf()
				.ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		// links that never expire get a far-future expiry date
		calForever.set(Calendar.YEAR, 3042);
		calForever.set(Calendar.MONTH, 0);
		calForever.set(Calendar.DAY_OF_MONTH, 1);
		calForever.set(Calendar.HOUR, 0);
		calForever.set(Calendar.MINUTE, 0);
	}

	/**
	 * Enables or disables the given menu items. Arguments and join point go into state for
	 * ShareLinkEnableClosure, run by the RunOnUiThread aspect's around advice, then enableAspect,
	 * enableErrorHandler and enableItems. Runtime exceptions pass through unchanged; checked ones
	 * are wrapped in SoftException.
	 */
	@RunOnUiThread
	void enable(boolean value, Menu menu, int... ids) {
		JoinPoint point = Factory.makeJP(jpEnable, this, this, new Object[] {
				Conversions.booleanObject(value), menu, ids });
		try {
			pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread aspect = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread
					.aspectOf();
			Object[] state = { this, Conversions.booleanObject(value), menu,
					ids, point };
			aspect.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(
					this, new ShareLinkEnableClosure(state));
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	/**
	 * Entry point from the closure; it adds the ErrorHandling aspect around enableItems.
	 */
	static final void enableAspect(ShareLink me, boolean value, Menu menu,
			int[] ids, JoinPoint joinpoint) {
		ErrorHandling aspect = ErrorHandling.aspectOf();
		enableErrorHandler(me, value, menu, ids, joinpoint, aspect, me, null);
	}

	private static final void enableErrorHandler(ShareLink me, boolean value,
			Menu menu, int[] ids, JoinPoint joinpoint, ErrorHandling ehAspect,
			Activity activity, AroundClosure aroundclosure) {

		// resError is -1 before the call, 0 on success, or a string resource for the failure. Only
		// a positive value logs the error and posts an ErrorToast to the UI thread.
		// HttpResponseException is caught before IOException: status 403 maps to error_403, others
		// to error_json.
		int resError = -1;
		Throwable err = null;

		try {
			// lets the checked exceptions below be caught
			if (false) {
				throw (OAuthException) null;
			}
			if (false) {
				throw (JSONException) null;
			}
			if (false) {
				throw (IOException) null;
			}
			enableItems(me, value, menu, ids, joinpoint);

			resError = 0;
		} catch (OAuthException e) {
			resError = R.string.error_oauth;
			err = e;
		} catch (JSONException e) {
			resError = R.string.error_json;
			err = e;
		} catch (HttpResponseException e) {
			err = e;
			resError = e.getStatusCode() == HttpStatus.SC_FORBIDDEN ? R.string.error_403
					: R.string.error_json;
		} catch (IOException e) {
			resError = R.string.error_io;
			err = e;
		} catch (ActivityNotFoundException e) {
			resError = R.string.error_no_activity;
			err = e;
		} catch (Exception e) {
			resError = R.string.error_unknown;
			err = e;
		}

		if (resError > 0) {
			Log.e(ehAspect.getClass().getSimpleName(), "Error", err);

			activity.runOnUiThread(new ErrorToast(ehAspect,
					activity, resError));
		}
	}

	private static final void enableItems(ShareLink me, boolean value,
			Menu menu, int[] ids, JoinPoint joinpoint) {
		Logging.aspectOf()
				.ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(joinpoint);
		for (int id : ids) {
			MenuItem item = menu.findItem(id);
			if (item != null) {
				// Disabled icons drop to alpha 64 of 255, about a quarter opacity. Ids not found
				// in the menu are skipped.
				item.setEnabled(value).getIcon().setAlpha(value ? 255 : 64);
			}
		}
	}

	/**
	 * Packs item, intent and join point into ShareLinkSaveShareClosure for the Background aspect's
	 * around advice. The closure runs saveShareProgressWrapped, saveShareErrorWrapped,
	 * saveShareErrorAdvice and then saveShareBody.
	 */
	@Background
	void saveShare(MenuItem item, Intent intent) throws JSONException,
			IOException, URISyntaxException {
		JoinPoint point = Factory.makeJP(jpSaveShare, this, this, item, intent);
		try {
			pt.sapo.mobile.android.sapokit.aspect.Background aspect = pt.sapo.mobile.android.sapokit.aspect.Background
					.aspectOf();
			Object[] state = { this, item, intent, point };
			aspect.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new ShareLinkSaveShareClosure(
					state));
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	/**
	 * Turns the progress indicator on for the save and off in finally, whatever the outcome.
	 */
	static final void saveShareProgressWrapped(ShareLink me, MenuItem item,
			Intent intent, JoinPoint joinpoint) {
		IndeterminateProgress aspect = IndeterminateProgress.aspectOf();

		try {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
					aspect, me, true);
			saveShareErrorWrapped(me, item, intent, joinpoint);
		} finally {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
					aspect, me, false);
		}
	}

	private static final void saveShareErrorWrapped(ShareLink me,
			MenuItem item, Intent intent, JoinPoint joinpoint) {
		ErrorHandling ehAspect = ErrorHandling.aspectOf();
		saveShareErrorAdvice(me, item, intent, joinpoint, ehAspect, me, null);
	}

	/**
	 * Same error mapping as enableErrorHandler. Any Exception from the body ends here as a logged
	 * error and a toast instead of propagating.
	 */
	private static final void saveShareErrorAdvice(ShareLink me,
			MenuItem item, Intent intent, JoinPoint joinpoint,
			ErrorHandling ehAspect, Activity activity,
			AroundClosure aroundclosure) {

		int resError = -1;
		Throwable err = null;

		try {
			saveShareBody(me, item, intent, joinpoint);

			resError = 0;
		} catch (OAuthException e) {
			resError = R.string.error_oauth;
			err = e;
		} catch (JSONException e) {
			resError = R.string.error_json;
			err = e;
		} catch (HttpResponseException e) {
			err = e;
			resError = e.getStatusCode() == HttpStatus.SC_FORBIDDEN ? R.string.error_403
					: R.string.error_json;
		} catch (IOException e) {
			resError = R.string.error_io;
			err = e;
		} catch (ActivityNotFoundException e) {
			resError = R.string.error_no_activity;
			err = e;
		} catch (Exception e) {
			resError = R.string.error_unknown;
			err = e;
		}

		if (resError > 0) {
			Log.e(ehAspect.getClass().getSimpleName(), "Error", err);

			activity.runOnUiThread(new ErrorToast(ehAspect,
					activity, resError));
		}
	}

	/**
	 * Sets RESULT_OK, makes sure file has a share id, then sets or removes the TTL and may fetch a
	 * short URL. When an intent is given, it fills EXTRA_TEXT and starts it.
	 */
	private static final void saveShareBody(ShareLink me, MenuItem item,
			Intent intent, JoinPoint joinpoint) throws Exception {
		Logging.aspectOf()
				.ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(joinpoint);
		Stats.countMenuClick(me.section, R.id.share);
		me.setResult(Activity.RESULT_OK);

		// no share id, create one
		if (TextUtils.isEmpty(me.shareId())) {
			// Upload requests use uploadLink, others getShares. Either result is merged into file,
			// which shareId reads from next, and trash becomes usable.
			if (me.getIntent().getBooleanExtra("want_upload", false)) {
				Utils.mergeJsons(me.file,
						Api.uploadLink(Api.Fields.path.optString(me.file)));
			} else {
				Utils.mergeJsons(me.file,
						Api.getShares(Api.Fields.path.optString(me.file)));
			}
			me.enable(true, me.menu, R.id.trash);
		}

		// expire the link if not infinite
		if (me.spinner.getSelectedItemPosition() > 0) {
			Calendar start = Calendar.getInstance();

			// TTL is in seconds from now to calendar. Thirty days chosen at 10:00 gives 30×86400 +
			// 50340 = 2,642,340, since calendar ends at 23:59.
			long ttl = (me.calendar.getTimeInMillis() - start
					.getTimeInMillis()) / 1000;
			JSONObject setLinkTTL = Api.setLinkTTL(me.shareId(), ttl);
			switch (setLinkTTL.optInt("response_code")) {
			// On a 406 reply, shows the invalid-date message and stops. file keeps its old expiry
			// and the share intent is not started.
			case HttpStatus.SC_NOT_ACCEPTABLE:
				Log.d(TAG, "saveShare() - Response code is 406");

				me.toast(me.getString(R.string.share_link_invalid_date));
				return;
			}

			// expires is written in Api.modifiedFormat, the format onCreate parses back.
			me.file.putOpt("expires", Api.modifiedFormat.format(me.calendar
					.getTime()));
			me.file.put("lives_forever", false);
		} else {
			// Position 0: the TTL is removed and file is marked permanent, with calForever's date
			// as expires.
			Api.removeLinkTTL(me.shareId());
			me.file.put("lives_forever", true);
			me.file.putOpt("expires",
					Api.modifiedFormat.format(me.calForever.getTime()));
		}

		// A short URL is fetched at most once, only when file lacks one and the box is checked.
		if (TextUtils.isEmpty(me.file.optString("url_short"))
				&& me.shortUrl.isChecked()) {
			me.file.putOpt("url_short", Api.shortenLinkTTL(me.shareId()));
		}

		if (intent != null) {
			// Text priority: the download URL if direct is checked and present, else url_short if
			// its box is checked, else url. With direct unchecked and short checked, url_short is
			// sent.
			intent.putExtra(
					Intent.EXTRA_TEXT,
					me.directLink.isChecked() && me.file.has("url_download") ? me.file
							.optString("url_download")
							: (me.shortUrl.isChecked() ? me.file
									.optString("url_short") : me.file
									.optString("url")));
			me.startActivity(intent);
		}
	}

	/**
	 * Disables the short URL box while the direct link is checked, since the direct URL wins in
	 * the shared text.
	 */
	public void direct(View v) {
		JoinPoint point = Factory.makeJP(jpDirect, this, this, v);
		Logging.aspectOf()
				.ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		shortUrl.setEnabled(!directLink.isChecked());
	}

	/**
	 * Same packing as saveShare, with ShareLinkTrashClosure leading to trashProgressWrapped,
	 * trashErrorAdvice and trashBody.
	 */
	@Background
	void trash(MenuItem item) throws JSONException, IOException,
			URISyntaxException {
		JoinPoint point = Factory.makeJP(jpTrash, this, this, item);
		try {
			pt.sapo.mobile.android.sapokit.aspect.Background aspect = pt.sapo.mobile.android.sapokit.aspect.Background
					.aspectOf();
			Object[] state = { this, item, point };
			aspect.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new ShareLinkTrashClosure(
					state));
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	static final void trashProgressWrapped(ShareLink me, MenuItem item,
			JoinPoint joinpoint) {
		IndeterminateProgress aspect = IndeterminateProgress.aspectOf();
		try {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
					aspect, me, true);
			trashErrorWrapped(me, item, joinpoint);
		} finally {
			IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(
					aspect, me, false);
		}
	}

	private static final void trashErrorWrapped(ShareLink me, MenuItem item,
			JoinPoint joinpoint) {
		ErrorHandling ehAspect = ErrorHandling.aspectOf();
		trashErrorAdvice(me, item, joinpoint, ehAspect, me, null);
	}

	/**
	 * Same error mapping as saveShareErrorAdvice, here around trashBody.
	 */
	private static final void trashErrorAdvice(ShareLink me, MenuItem item,
			JoinPoint joinpoint, ErrorHandling ehAspect, Activity activity,
			AroundClosure aroundclosure) {

		int resError = -1;
		Throwable err = null;

		try {
			trashBody(me, item, joinpoint);

			resError = 0;
		} catch (OAuthException e) {
			resError = R.string.error_oauth;
			err = e;
		} catch (JSONException e) {
			resError = R.string.error_json;
			err = e;
		} catch (HttpResponseException e) {
			err = e;
			resError = e.getStatusCode() == HttpStatus.SC_FORBIDDEN ? R.string.error_403
					: R.string.error_json;
		} catch (IOException e) {
			resError = R.string.error_io;
			err = e;
		} catch (ActivityNotFoundException e) {
			resError = R.string.error_no_activity;
			err = e;
		} catch (Exception e) {
			resError = R.string.error_unknown;
			err = e;
		}

		if (resError > 0) {
			Log.e(ehAspect.getClass().getSimpleName(), "Error", err);

			activity.runOnUiThread(new ErrorToast(ehAspect,
					activity, resError));
		}
	}

	private static final void trashBody(ShareLink me, MenuItem item,
			JoinPoint joinpoint) throws Exception {
		Logging.aspectOf()
				.ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(joinpoint);
		// Deletes the link, then disables trash, sets RESULT_OK, strips the link keys from file
		// and closes the screen. If deleteLink throws, none of these later steps run.
		String shareId = me.shareId();

		Api.deleteLink(shareId);
		me.enable(false, me.menu, R.id.trash);
		me.setResult(Activity.RESULT_OK);
		// remove shareid, url and expires
		String[] remove = { "shareid", "expires", "lives_forever", "url_short",
				"url_download", "url" };
		for (String rem : remove) {
			if (me.file.has(rem))
				me.file.remove(rem);
		}
		me.finish();
	}

	/**
	 * Returns "" when file has no shareid, and callers read an empty value as no link yet.
	 */
	String shareId() {
		JoinPoint point = Factory.makeJP(jpShareId, this, this);
		Logging.aspectOf()
				.ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
		return file.optString("shareid");
	}

	/**
	 * Shows a long toast; packed like enable and run through the RunOnUiThread aspect so
	 * saveShareBody can report the invalid date.
	 */
	@RunOnUiThread
	void toast(String msg) {
		JoinPoint point = Factory.makeJP(jpToast, this, this, msg);
		try {
			pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread aspect = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread
					.aspectOf();
			Object[] state = { this, msg, point };
			aspect.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(
					this, new ShareLinkToastClosure(state));
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SoftException(e);
		}
	}

	static final void toastErrorWrapped(ShareLink me, String msg,
			JoinPoint joinpoint) {
		ErrorHandling ehAspect = ErrorHandling.aspectOf();
		toastErrorAdvice(me, msg, joinpoint, ehAspect, me, null);
	}

	/**
	 * Same error mapping as enableErrorHandler, here around toastBody.
	 */
	private static final void toastErrorAdvice(ShareLink me, String msg,
			JoinPoint joinpoint, ErrorHandling ehAspect, Activity activity,
			AroundClosure aroundclosure) {

		int resError = -1;
		Throwable err = null;

		try {
			// lets the checked exceptions below be caught
			if (false) {
				throw (OAuthException) null;
			}
			if (false) {
				throw (JSONException) null;
			}
			if (false) {
				throw (IOException) null;
			}
			toastBody(me, msg, joinpoint);

			resError = 0;
		} catch (OAuthException e) {
			resError = R.string.error_oauth;
			err = e;
		} catch (JSONException e) {
			resError = R.string.error_json;
			err = e;
		} catch (HttpResponseException e) {
			err = e;
			resError = e.getStatusCode() == HttpStatus.SC_FORBIDDEN ? R.string.error_403
					: R.string.error_json;
		} catch (IOException e) {
			resError = R.string.error_io;
			err = e;
		} catch (ActivityNotFoundException e) {
			resError = R.string.error_no_activity;
			err = e;
		} catch (Exception e) {
			resError = R.string.error_unknown;
			err = e;
		}

		if (resError > 0) {
			Log.e(ehAspect.getClass().getSimpleName(), "Error", err);

			activity.runOnUiThread(new ErrorToast(ehAspect,
					activity, resError));
		}
	}

	private static final void toastBody(ShareLink me, String msg,
			JoinPoint joinpoint) {
		Logging.aspectOf()
				.ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(joinpoint);
		Toast.makeText(me, msg, Toast.LENGTH_LONG).show();
	}
}
