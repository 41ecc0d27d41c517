/*
 * List fragment that shows the user's shared links through a LinksAdapter wrapped in
 * RVAdapterWrapper. setData stores the records and rebuilds the adapter. A tap outside selection
 * mode fetches the link's share details and opens ShareLink with the merged record. A long press
 * enters a multiple-choice ActionMode with shares_menu, where edit and share are enabled only for
 * exactly one checked row. Context is set in onAttach and listView in onActivityCreated, so
 * selection handling works only after both have run.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;

public class LinksFragment extends SherlockListFragment implements AdapterView.OnItemLongClickListener {
    /**
     * Row order matches the list positions, so checked positions index straight into this array.
     */
    private JSONObject[] data;
    private RVAdapterWrapper adapter;

    private SherlockFragmentActivity context;

    private ListView listView;
    /**
     * Non-null only while selection mode is active; it is cleared in onDestroyActionMode and in
     * finishActionMode.
     */
    private ActionMode actionMode;

    public void setData(JSONObject[] data) {
        this.data = data;
        updateUi();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = getSherlockActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pager_list, container, false);
        TextView tv = (TextView) root.findViewById(android.R.id.empty);
        tv.setText(R.string.share_empty);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = getListView();
        listView.setOnItemLongClickListener(LinksFragment.this);
    }

    @RunOnUiThread
    void updateUi() {
        // A fresh adapter is created on every data change instead of updating the old one.
        adapter = new RVAdapterWrapper(new LinksAdapter(data));
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // As in the files list, the tapped row has already been toggled; a count of 0 ends the
        // mode.
        if (actionMode != null) {
            // dont mess with selections
            int checkedCount = getCheckedPositions().size();
            if (checkedCount > 0) {
                actionMode.invalidate();
                actionMode.setTitle(context.getString(R.string.selectedm, checkedCount));
            } else {
                actionMode.finish();
            }
        } else {
            try {
                // Errors from fetching or merging the share details are only printed, and nothing
                // opens.
                edit(position);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    @Background
    public void edit(int position) throws JSONException, IOException, URISyntaxException {
        ArrayList<String> jsons = new ArrayList<String>();
        // The stored record and the share details fetched for its path go to Utils.mergeJsons; the
        // record is then serialized as the only element of the "copy" list.
        Utils.mergeJsons(data[position], Api.getShares(Api.Fields.path.optString(data[position])));
        jsons.add(data[position].toString());
        // Started through the activity with request code 1, so the result is delivered to the
        // activity.
        context.startActivityForResult(new Intent(getActivity(), ShareLink.class).putStringArrayListExtra("copy", jsons), 1);
    }

    public void editChecked() throws IOException, JSONException, URISyntaxException {
        // Uses the first checked position; at least one row must be checked.
        edit(getCheckedPositions().get(0));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (actionMode == null) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setItemChecked(position, !((Checkable) view).isChecked());

            actionMode = context.startActionMode(new SelectMultiple());
            actionMode.setTitle(R.string.selected);
        } else {
            Toast.makeText(context, R.string.click_more, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    public ArrayList<Integer> getCheckedPositions() {
        SparseBooleanArray positions = listView.getCheckedItemPositions();
        // Delegates the filtering of the checked entries to Utils.sparseBooleanReduce.
        return Utils.sparseBooleanReduce(positions);

    }

    public void clearSelection() {
        listView.clearChoices();
        // Each reclaimed cell is unchecked by hand, since clearChoices does not redraw the cells
        // already shown; every cell must implement Checkable.
        ArrayList<View> views = new ArrayList<>();

        listView.reclaimViews(views);

        for (View v : views) {
            ((Checkable) v).setChecked(false);
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    public void finishActionMode() {
        if (actionMode != null) {
            // finish also triggers onDestroyActionMode, which clears the selection.
            actionMode.finish();
            actionMode = null;
        }
    }

    private final class SelectMultiple implements ActionMode.Callback {


        void enable(boolean value, Menu menu, int... ids) {
            for (int id : ids) {
                MenuItem item = menu.findItem(id);
                if (item != null) {
                    item.setEnabled(value).getIcon().setAlpha(value ? 255 : 64);
                }
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            // Unlike the files list, the menu is inflated only once, when the mode is created;
            // onPrepareActionMode then only toggles items.
            menu.clear();
            mode.getMenuInflater().inflate(R.menu.shares_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // just check edit item and share url 
            int currentChecked = getCheckedPositions().size();
            enable(currentChecked == 1, menu, R.id.edit, R.id.share);

            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null && actionItem.getActionProvider() != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
                actionProvider.setShareHistoryFileName(null);
                // The share text comes from the url field of the first checked record.
                actionProvider.setShareIntent(Utils.createShareIntent(data[getCheckedPositions().get(0)].optString("url")));
                actionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                    @Override
                    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                        // Starts the chosen share target directly and then closes selection mode.
                        context.startActivity(intent);
                        mode.finish();
                        return true;
                    }

                });
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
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

}
