/*
 * Shows the pending downloads held by Downloader as a list and lets the user cancel all of them.
 * The list is filled once in onCreate from a copy of Downloader's collection. Each entry is a
 * JSONObject drawn by a DiscoFileCell, and the empty view replaces the list when there are none.
 * The cancel menu item goes through cancel, which asks for confirmation, then calls
 * Downloader.cancelAll and switches to the empty view.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.DiscoFileCell;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.services.Downloader;
import pt.sapo.android.cloudpt.utils.Stats;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.widget.UIUtils;

public class Downloads extends CommonUI {
    private JSONObject[] contents;

    @InjectView(android.R.id.list)
    ListView lv;

    @InjectView(android.R.id.empty)
    View empty;

    //onCreate Override
    //Creating the list view and fill it
    //@param savedInstatnceState: the instante given by the onCreate
    @Timestamp
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloads);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // toArray copies the collection, so downloads added or finished later are not shown until
        // the activity is created again.
        contents = Downloader.getDownloads().toArray(new JSONObject[] {});
        if (contents != null && contents.length > 0) {
            // The binder casts every row view to DiscoFileCell, so the root of R.layout.file_cell
            // must be that class or binding throws ClassCastException.
            CollectionAdapter<JSONObject> collectionAdapter = new CollectionAdapter<JSONObject>(this, R.layout.file_cell, new CollectionAdapter.ViewBinder<JSONObject>() {
                @Override
                public void setViewValue(int position, View view, JSONObject file) {
                    ((DiscoFileCell) view).setFile(file, position);
                }

            });
            lv.setAdapter(collectionAdapter);
            // The adapter is attached to the list first and then given the array, so the rows
            // appear from that array.
            collectionAdapter.changeCollection(contents);
        } else {
            lv.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }
    }

    //onCreateOptionsMenu Override
    //inflates the menu downloads
    //@ param menu; current menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.downloads, menu);
        return true;
    }

    //onOptionsItemSelected Override
    //counts the clicks on the menu items
    //@param item: current menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection is counted before dispatch, including home and items passed on to the
        // superclass.
        Stats.countMenuClick(section, item.getItemId());

        switch (item.getItemId()) {
            case R.id.cancel:
                // cancel never reads its View argument, so null is enough here.
                cancel(null);
                return true;
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //cancel
    //Creates a dialog that askes the user if he wants to cancel all the downloads
    //@param v: current view
    public void cancel(View v) {
        // Reads the live count from Downloader, not the array taken in onCreate, so downloads that
        // ended since then are taken into account.
        if (Downloader.getDownloads().size() <= 0) {
            Toast.makeText(this, R.string.no_pending_downloads, Toast.LENGTH_LONG).show();

        } else {
            new AlertDialog.Builder(this).setTitle(R.string.cancel_pending_downloads).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    Downloader.cancelAll();
                    // Only the visibility changes: the list is hidden and the empty view shown.
                    Downloads.this.lv.setVisibility(View.GONE);
                    Downloads.this.empty.setVisibility(View.VISIBLE);
                }
            }).setNegativeButton(R.string.no, UIUtils.getDialogDismisser()).show();
        }
    }

}
