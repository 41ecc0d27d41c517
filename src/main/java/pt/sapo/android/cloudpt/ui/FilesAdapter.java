/*
 * Shows an array of JSON file records in a ListView by wrapping the array in a cursor whose
 * columns follow fieldNames, while also keeping the array in contents for direct lookups. Rows are
 * bound by column index through a custom ViewBinder, or by view id for records flagged as
 * downloading. The adapter makes itself the list's click and long-click listener. A long click
 * switches the list to multiple choice and starts an action mode whose menu and enabled items
 * depend on Mode. Plain clicks outside that mode are forwarded to the activity, which must
 * implement OnItemClickListener.
 */
package pt.sapo.android.cloudpt.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.ArrayList;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.services.MediaPlayerService2;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.db.CursorFromJSONWrapper;

public class FilesAdapter extends SimpleCursorAdapter
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public enum Mode {
		online, offline, send, picker, player, online_single_picker
	}

	// "is_dir" and "thumb_exists" have no view of their own (id 0)
	private static final int[] fieldViews = { android.R.id.icon1, android.R.id.text1,
			android.R.id.text2, R.id.date, 0, 0, R.id.note };

	/**
	 * The order matters: index i here is cursor column i and pairs with fieldViews[i], and the
	 * binders switch on that index (0 icon, 1 path, 2 bytes, 3 modified, 6 playing).
	 */
	private static String[] fieldNames = { "icon", "path", "bytes", "modified",
			"is_dir", "thumb_exists", "playing" };

	/**
	 * Non-null exactly while multiple selection is active; onItemClick uses it to decide between
	 * updating the selection and forwarding the click.
	 */
	public ActionMode actionMode;
	private SherlockFragmentActivity context;
	private final ListView lv;
	private Mode adapterMode;
	/**
	 * All cursor contents in memory.
	 */
	JSONObject[] contents = new JSONObject[0];

	public FilesAdapter(SherlockFragmentActivity ctx,
			ListView list) {
		this(ctx, list, Mode.online);
	}

	public FilesAdapter(SherlockFragmentActivity ctx, 
			ListView list, Mode mode) {

		// The cursor starts as null and is supplied later by changeJson; getView inflates its own
		// layouts by view type.
		super(ctx, mode == Mode.player ? R.layout.media_player_item
				: R.layout.file_cell, null, fieldNames, fieldViews);

		this.context = ctx;
		this.lv = list;
		this.adapterMode = mode;

		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean handled = true;
				boolean is_dir = Api.Fields.is_dir.is(cursor);

				switch (columnIndex) {
				case 0:
					ImageView v = (ImageView) view;
					String path = Api.Fields.path.optString(cursor);
					// In offline and picker modes, image files get a local thumbnail looked up
					// through a media store id; a negative id means no entry, so the generic file
					// icon is used. Errors are logged and the icon is left as it was.
					if (!is_dir && ((adapterMode == Mode.offline) || (adapterMode == Mode.picker)) &&
							Utils.contains(path.toLowerCase(), ".png", ".jpg", ".jpeg")) {
						try{
							long mediaStoreId = Utils.getMediaStoreId(path);
							if(mediaStoreId >= 0L)
								v.setImageBitmap(Utils.getThumbnail(mediaStoreId));
							else
								v.setImageResource(R.drawable.file);
						}catch (Exception e) {
							Log.e("FilesAdapter", "Error getting thumbnail", e);
						}
					}else{
						// Relies on contents and the cursor having the same row order, which
						// changeJson guarantees by building the cursor from the same array.
						Utils.setThumbnail(v, contents[cursor.getPosition()]);
					}
					break;
				case 1:
					((TextView) view).setText(Api.fileName(Api.Fields.path.optString(cursor)));
					break;
				// Directories show an empty size instead of a byte count.
				case 2:
					((TextView) view).setText(is_dir ? "" :
							Utils.humanReadableSize(Api.Fields.bytes.optLong(cursor), true));
					break;
				case 3:
					((TextView) view).setText(Utils.formatDate(Api.Fields.modified.optString(cursor)));
					break;
				// Only the row whose position equals the player service's current index shows the
				// marker; columns 4 and 5 reach default and bind nothing.
				case 6:
					if (adapterMode==Mode.player) {
						boolean playing = cursor.getPosition() == MediaPlayerService2.getCurrent();
						Log.d("MediaPlayerUI.ViewBinder", "playing "+ playing);
						((ImageView) view).setVisibility( playing ? View.VISIBLE : View.GONE );
					}
					break;
				default:
					handled = false;
				}
				return handled;
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The view type is stored as the tag so bindView can choose a binder; recycled views keep
		// the tag of the type they were inflated for.
		if (convertView == null) {
			int layout = R.layout.file_items;
			int type = getItemViewType(position);
			switch(type) {
			case 1: layout = R.layout.download_item;break;
			case 2: layout = R.layout.media_player_item;break;
			}
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
			convertView.setTag(type);
		}

		Cursor c = getCursor();
		// For a position beyond the cursor, the view is returned without being bound.
		if (c != null && c.getCount()>0 && position<c.getCount()) {
			c.moveToPosition(position);
			bindView(convertView, context, c);
		}

		return convertView;
	}

	/**
	 * Type 1 (downloading) rows use a binder keyed by view id over three views; other rows use the
	 * main binder with fieldViews, passing the array index as the column index. The binder's
	 * return value is ignored, so unhandled columns get no default binding.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewBinder binder = getViewBinder();
		int[] froms = fieldViews;
		int type = (Integer) view.getTag();
		switch(type) {
		case 1:
			binder = new ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					JSONObject file = contents[cursor.getPosition()];
					boolean handled = true;
					switch(view.getId()) {
					case android.R.id.icon1: Utils.setThumbnail((ImageView) view, file);break;
					case android.R.id.text1: ((TextView) view).setText(Api.fileName(Api.Fields.path.optString(file)));break;
					// The progress view is found but left untouched here.
					case android.R.id.progress:break;
					default:
						handled = false;
					}
					return handled;
				}
			};
			froms = new int[] { android.R.id.icon1, android.R.id.text1, android.R.id.progress };
			break;
		}


		final int count = froms.length;
		final View[] views = new View[count];
		
		for (int i = 0; i < count; i++) {
			views[i] = view.findViewById(froms[i]);
			binder.setViewValue(views[i], cursor, i);
		}
	}

	/**
	 * The sparse array can hold false entries for items that were unchecked, so only true values
	 * are kept; keys come out in ascending order.
	 */
	public ArrayList<Integer> getCheckedPositions() {
		SparseBooleanArray booleanArray = lv.getCheckedItemPositions();
		ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < booleanArray.size(); i++) {
			if (booleanArray.valueAt(i))
				positions.add(booleanArray.keyAt(i));
		}
		return positions;
	}

	/**
	 * True if any checked record's mime_type starts with "audio"; a missing mime_type counts as
	 * "".
	 */
	public boolean isAudioSelected() {
		for (Integer pos: getCheckedPositions())
			if (contents[pos].optString("mime_type","")
					.startsWith("audio"))
				return true;
		return false;
	}

	public boolean isFileSelected() {
		for (Integer pos: getCheckedPositions())
			if (!Api.Fields.is_dir.is(contents[pos]))
				return true;
		return false;
	}

	/**
	 * True only when exactly one item is checked and it is a directory with is_owner set.
	 */
	public boolean isUploadable2Me() {
		ArrayList<Integer> positions = getCheckedPositions();
		if (positions.size()==1) {
			Integer pos = positions.get(0);
			return Api.Fields.is_dir.is(contents[pos]) &&
					contents[pos].optBoolean("is_owner");
		}
		return false;
	}
	
	/**
	 * The loop returns on its first pass, so only the lowest checked position's is_owner is
	 * considered; with nothing checked the result is false.
	 */
	public boolean isOwnerSelected() {
		for (Integer pos: getCheckedPositions()) {
			return contents[pos].optBoolean("is_owner");
		}
		return false;
	}

	/**
	 * Besides clearing the choice state, each view the list holds is unchecked directly; this cast
	 * requires every row view to implement Checkable. Choice mode NONE then stops taps from
	 * toggling rows.
	 */
	public void clearSelection() {
		lv.clearChoices();
		ArrayList<View> checked = new ArrayList<View>();
		lv.reclaimViews(checked);
		for (View view : checked) {
			((Checkable) view).setChecked(false);
		}
		lv.setChoiceMode(ListView.CHOICE_MODE_NONE);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		if (actionMode != null) {
			// The list has already toggled the tapped item; zero checked items ends the mode,
			// otherwise invalidate reruns onPrepareActionMode to update which items are enabled.
			int selected = lv.getCheckedItemIds().length;
			if (selected > 0) {
				actionMode.invalidate();
				actionMode.setTitle( context.getString(R.string.selectedm, selected) );
			} else
				actionMode.finish();
		} else
			((AdapterView.OnItemClickListener)context).onItemClick(parent, v, pos, id);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
		// Send and single-picker modes never enter multiple selection; the long click is consumed
		// in every mode.
		if (adapterMode != Mode.send && adapterMode != Mode.online_single_picker)
		{
			if (actionMode == null) {
				lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				lv.setItemChecked(pos, !((Checkable) v).isChecked());
				actionMode = context.startActionMode(new SelectMultiple());
				actionMode.setTitle(R.string.selected);
			} else {
				Toast.makeText(context, R.string.click_more, Toast.LENGTH_LONG).show();
			}
		}
		return true;
	}

	/**
	 * Starts selection mode if needed and checks every row; with 5 rows the title shows 5.
	 */
	public void selectAll() {
		Log.d("FilesAdapter", "selectAll");
		if(actionMode==null) {
			lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			actionMode = context.startActionMode(new SelectMultiple());
		}
		int count = getCount();
		for (int i = count-1; i >= 0; i--)
			lv.setItemChecked(i, true);
		actionMode.setTitle(context.getString(R.string.selectedm, count));
	}

	private final class SelectMultiple implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			actionMode = mode;
			menu.clear();
			mode.getMenuInflater().inflate(chooseMenu(), menu);
			return true;
		}

		/**
		 * Modes without a case (online, online_single_picker, send) keep select_single.
		 */
		private int chooseMenu() {
			int menuId = R.menu.select_single;
			switch (adapterMode) {
			case online:
			case online_single_picker:
				break;
			case offline:
				menuId = R.menu.select_offline;
				break;
			case player:
				menuId = R.menu.select_delete;
				break;
			case picker:
				menuId = R.menu.file_picker;
				break;
			}
			return menuId;
		}

		void enable(boolean enable, Menu menu, int... ids) {
			for(int id: ids) {
				MenuItem item = menu.findItem(id);
				// Disabled items stay visible but are dimmed to an icon alpha of 64 of 255; ids
				// absent from the menu are skipped.
				if (item != null)
					item.setEnabled(enable).getIcon().setAlpha(enable ? 255: 64);
			}
		}

		@Override
		public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {

			MenuItem itemShare = menu.findItem(R.id.share);
			if(itemShare != null && itemShare.getActionProvider() != null) {
				ShareActionProvider aProvider = (ShareActionProvider) itemShare.getActionProvider();
				aProvider.setShareHistoryFileName(null);
				aProvider.setShareIntent(offlineShareIntent());
				aProvider.setOnShareTargetSelectedListener
				(new ShareActionProvider.OnShareTargetSelectedListener() {
					@Override
					public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
						// Positions are read before finishing, because finishing runs
						// onDestroyActionMode, which clears the selection.
						ArrayList<Integer> positions = getCheckedPositions();
						mode.finish();
						try{
							((Files)context).share(intent, positions);
						}catch (Exception e) {
							Log.e("FilesAdapter", "Error sharing", e);
						}
						return true;
					}
				});
			}
			switch (adapterMode) {
			case offline:
				// In offline mode, info is enabled only when exactly one item is checked.
				enable(getCheckedPositions().size()==1, menu, R.id.info);
				break;
			// For example, with two items checked where one is an audio file: edit and share are
			// disabled, while play and download are enabled.
			case online: {
				int checked = getCheckedPositions().size();
				// estes condicionam a acção apenas quando sozinhos
				boolean single = checked==1;
				enable(single, menu, R.id.edit);
				enable(single && isOwnerSelected(), menu, R.id.share);
				boolean audio = isAudioSelected();
				enable(audio, menu, R.id.play);
				enable(isFileSelected(), menu, R.id.download);
				enable(isUploadable2Me(), menu, R.id.upload2me);
			}break;

			}

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The mode is finished only when the activity reports it handled the item.
			if( context.onOptionsItemSelected(item) )
				mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			clearSelection();
			actionMode = null;
		}
	}

	/**
	 * contents is assigned before changeCursor so that rebinding triggered by the new cursor
	 * already indexes the new array.
	 */
	public void changeJson(JSONObject[] json) {
		contents = json;
		Cursor c = new CursorFromJSONWrapper(json, fieldNames);
		changeCursor(c);
	}

	private Intent offlineShareIntent() {
		// The wildcard type lets the share provider list any target that accepts ACTION_SEND.
		return new Intent(Intent.ACTION_SEND).setType("*/*");
	}

	@Override
	public int getItemViewType(int position) {
		// A downloading record gets type 1 in any mode; otherwise player mode gives 2 and the rest
		// 0, all below the 3 returned by getViewTypeCount.
		int type = 0;
		if (contents[position].optBoolean("downloading", false)) {
			type = 1;
		} else if(adapterMode == Mode.player) {
			type = 2;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public Object getItem(int position) {
		// Returns the JSON record rather than a cursor row, and null outside the array.
		return position < contents.length && position >= 0 ? contents[position]	: null;
	}

	@Override
	public int getCount() {
		// Counts come from contents, not from the cursor.
		return contents.length;
	}
}
