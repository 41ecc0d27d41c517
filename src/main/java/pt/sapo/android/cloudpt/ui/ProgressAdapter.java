/*
 * Binds an array of JSON file objects to download_item rows. changeJson keeps the array and wraps
 * it in a cursor over the icon, path and progress fields. The view binder then looks up each row's
 * JSON object by cursor position, so the array and the cursor must stay in the same order.
 */
package pt.sapo.android.cloudpt.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.DiscoProgressBar;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.db.CursorFromJSONWrapper;

@Deprecated
public class ProgressAdapter extends SimpleCursorAdapter {

	/**
	 * Cursor columns, matched in order to the icon1, text1 and progress view ids passed to the
	 * superclass.
	 */
	private static final String[] fieldNames = { "icon", "path", "progress" };
	private JSONObject[] contents;

	@SuppressWarnings("deprecation")
	public ProgressAdapter(Context ctx) {
		// Starts with a null cursor, so no row is bound before changeJson is called.
		super(ctx, R.layout.download_item, null, fieldNames, new int[] {
				android.R.id.icon1, android.R.id.text1, android.R.id.progress });
		setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				JSONObject file = contents[cursor.getPosition()];
				switch (view.getId()) {
				case android.R.id.icon1:
					Utils.setThumbnail((ImageView) view, file);
					break;
				case android.R.id.text1:
					((TextView) view).setText(Api.fileName(Api.Fields.path
							.optString(file)));
					break;
				case android.R.id.progress:
					((DiscoProgressBar) view).setFile(file);
					break;
				default:
					// Any other view id falls back to the adapter's default binding.
					return false;
				}
				return true;
			}
		});

	}

	public void changeJson(JSONObject[] files) {
		// Set before changeCursor, because the new cursor can trigger binding that indexes this
		// array.
		contents = files;
		changeCursor(new CursorFromJSONWrapper(files, fieldNames));
	}

}
