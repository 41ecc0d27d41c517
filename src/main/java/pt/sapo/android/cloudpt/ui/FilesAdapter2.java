/*
 * Drives a file list: each row's JSON record is shown in a DiscoFileCell, and long-press selection
 * is handled through an ActionMode. A long click, or selectAll, switches the ListView to
 * multiple-choice mode and starts SelectMultiple. Each later tap updates the title or ends the
 * mode, and each invalidate rebuilds the menu. Menu items are then enabled from the checked rows,
 * using the is* helpers. Taps outside selection mode, menu actions and shares are passed to the
 * hosting activity. The actionMode field is non-null only while selection is active, and
 * onDestroyActionMode clears both it and the list's checks.
 */
package pt.sapo.android.cloudpt.ui;

import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.DiscoFileCell;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.ArrayList;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.mobile.android.sapokit.common.Log;

public class FilesAdapter2 extends CollectionAdapter<JSONObject> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Host activity; it must also implement AdapterView.OnItemClickListener, since plain taps are
     * cast and forwarded to it.
     */
    private SherlockFragmentActivity context;

    public static enum Mode {
        online, offline, send, picker, player, online_single_picker
    }

    /**
     * Decides which action menu is inflated, which items are enabled, and whether long clicks can
     * start selection at all.
     */
    private Mode adapterMode;
    private ListView lv;
    /**
     * Set by onCreateActionMode and reset to null in onDestroyActionMode; a non-null value is how
     * the click handlers know selection is in progress.
     */
    public ActionMode actionMode;

    public FilesAdapter2(SherlockFragmentActivity context, ListView lv, Mode mode) {
        // Every row is the file_cell layout, cast to DiscoFileCell, which receives the record and
        // its position.
        super(context, R.layout.file_cell,
                new CollectionAdapter.ViewBinder<JSONObject>() {

                    @Override
                    public void setViewValue(int position, View v, JSONObject file) {
                        ((DiscoFileCell) v).setFile(file, position);

                    }

                });
        this.context = context;
        this.lv = lv;
        this.adapterMode = mode;
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
    }

    /**
     * ListView.getCheckedItemIds, used in onItemClick, only reports ids when the adapter declares
     * stable ids.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void changeJson(JSONObject[] json) {
        changeCollection(json);
    }

    public ArrayList<Integer> getCheckedPositions() {
        // The sparse array can keep entries whose value is false for rows that were checked and
        // then unchecked, so only true values are collected; e.g. {2:true, 5:false, 7:true} yields
        // [2, 7].
        SparseBooleanArray positions = lv.getCheckedItemPositions();
        ArrayList<Integer> checkedPositions = new ArrayList<Integer>();

        for (int i = 0; i < positions.size(); i++) {

            if (positions.valueAt(i)) {
                checkedPositions.add(positions.keyAt(i));
            }
        }
        return checkedPositions;
    }

    public boolean isAudioSelected() {
        for (int position : getCheckedPositions()) {
            // A missing mime_type defaults to an empty string, which never matches, so such rows
            // don't count as audio.
            if (contents[position].optString("mime_type", "").startsWith("audio")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one checked row is not a directory.
     */
    public boolean isFileSelected() {
        for (int position : getCheckedPositions()) {
            if (!Api.Fields.is_dir.is(contents[position])) {
                return true;
            }
        }
        return false;
    }

    /* uploads are only possible into a single selected directory that we own */
    public boolean isUploadable2Me() {
        ArrayList<Integer> positions = getCheckedPositions();
        if (positions.size() != 1) {
            return false;
        }
        int position = positions.get(0); // we have only one
        return Api.Fields.is_dir.is(contents[position]) && contents[position].optBoolean("is_owner");
    }

    /**
     * Returns the is_owner flag of the first checked position only; it returns false when nothing
     * is checked.
     */
    public boolean isOwnerSelected() {
        for (int position : getCheckedPositions()) {
            return contents[position].optBoolean("is_owner");
        }
        return false;

    }

    public void clearSelection() {

        // clearChoices resets the check state, but cells already on screen keep their checked
        // look. Each reclaimed view is therefore unchecked by hand, which assumes every cell
        // implements Checkable.
        lv.clearChoices();
        ArrayList<View> views = new ArrayList<View>();

        lv.reclaimViews(views);

        for (View v : views) {
            ((Checkable) v).setChecked(false);
        }
        // Leaving multiple-choice mode means a later long click starts a fresh selection.
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In multiple-choice mode the ListView has already toggled the tapped row before this
        // listener runs, so the count includes this tap. When the last row is unchecked, the count
        // is 0 and the mode ends.
        if (actionMode != null) {
            // dont mess with selections
            int checkedCount = lv.getCheckedItemIds().length;
            if (checkedCount > 0) {
                actionMode.invalidate();
                actionMode.setTitle(context.getString(R.string.selectedm, checkedCount));
            } else {
                actionMode.finish();
            }
        } else {
            ((AdapterView.OnItemClickListener) context).onItemClick(parent, view, position, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // In send and online_single_picker modes a long click never starts selection, but it still
        // returns true, so the event is consumed.
        if (!(adapterMode == Mode.send) && !(adapterMode == Mode.online_single_picker)) {
            if (actionMode == null) {
                lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // The pressed cell starts unchecked when no selection is active, so this checks
                // it.
                lv.setItemChecked(position, !((Checkable) view).isChecked());

                // The callback's onCreateActionMode also assigns actionMode before this assignment
                // returns.
                actionMode = context.startActionMode(new SelectMultiple());
                actionMode.invalidate();
                actionMode.setTitle(R.string.selected);
            } else {
                // While selection is active, a second long click only shows a hint; rows are added
                // by plain taps.
                Toast.makeText(context, R.string.click_more, Toast.LENGTH_LONG).show();
            }
        }

        return true;
    }

    public void selectAll() {
        Log.d("FilesAdapter", "selectAll");
        // Starts the selection mode only if none is active; an existing mode is reused.
        if (actionMode == null) {
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            actionMode = context.startActionMode(new SelectMultiple());

        }
        int count = getCount();

        for (int i = count - 1; i >= 0; i--) {
            lv.setItemChecked(i, true);
        }

        actionMode.invalidate();
        // The title uses the total row count; e.g. 12 rows show the selectedm string formatted
        // with 12.
        actionMode.setTitle(context.getString(R.string.selectedm, count));

    }

    private final class SelectMultiple implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            return true;

        }

        /**
         * Any mode not listed, such as send or online_single_picker, falls back to select_single.
         */
        private int chooseMenu() {
            switch (adapterMode) {
                case offline:
                    return R.menu.select_offline;
                case online:
                    return R.menu.select_single;
                case player:
                    return R.menu.select_delete;
                case picker:
                    return R.menu.file_picker;
                default:
                    return R.menu.select_single;
            }
        }

        /**
         * Items that are absent from the inflated menu are skipped. Disabled icons are dimmed to
         * alpha 64 out of 255, which assumes each found item has an icon.
         */
        void enable(boolean value, Menu menu, int... ids) {
            for (int id : ids) {
                MenuItem item = menu.findItem(id);
                if (item != null) {
                    item.setEnabled(value).getIcon().setAlpha(value ? 255 : 64);
                }
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is cleared and re-inflated on every invalidate, so enabled states are
            // always recomputed from the current checks.
            menu.clear();
            // finally add proper menu

            mode.getMenuInflater().inflate(chooseMenu(), menu);
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null && actionItem.getActionProvider() != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
                actionProvider.setShareHistoryFileName(null);

                actionProvider.setShareIntent(offlineShareIntent());
                actionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                    @Override
                    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                        // Positions are read before mode.finish, because finishing runs
                        // onDestroyActionMode, which clears the checks.
                        ArrayList<Integer> positions = getCheckedPositions();

                        // menu triggered
                        mode.finish();

                        try {
                            ((Files) context).share(intent, positions);
                        } catch (Exception e) {
                            Log.e("FilesAdapter", "Error sharing", e);
                        }
                        return true;
                    }

                });
            }

            // Edit and share need exactly one checked row; in online mode share additionally
            // requires that row to be owned.
            boolean single = getCheckedPositions().size() == 1;

            switch (adapterMode) {
                case online:
                    enable(single, menu, R.id.edit);
                    enable(single && isOwnerSelected(), menu, R.id.share);

                    enable(isAudioSelected(), menu, R.id.play);
                    enable(isFileSelected(), menu, R.id.download, R.id.export);
                    enable(isUploadable2Me(), menu, R.id.upload2me);

                    break;
                // Other modes leave every item enabled as inflated.
                case offline:
                    // In offline mode info is enabled only for exactly one selected copy.
                    enable(single, menu, R.id.info);
                
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The mode ends only when the activity reports the item as handled; the click is
            // consumed either way.
            if (context.onOptionsItemSelected(item)) {
                mode.finish();
            }
            return true;
        }

        // Called when user exits selection mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            clearSelection();
            actionMode = null;
        }
    }

    private Intent offlineShareIntent() {
        // create and setup share intent
        return new Intent(Intent.ACTION_SEND).setType("*/*");
    }

}
