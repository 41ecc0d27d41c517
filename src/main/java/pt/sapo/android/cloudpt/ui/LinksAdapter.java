/*
 * RecyclerView adapter that shows one row per shared-link JSON record. onCreateViewHolder inflates
 * the links layout, and ViewHolder looks up its four views once. onBindViewHolder then fills them
 * with the record's thumbnail, file name, parent path and visit count.
 */
package pt.sapo.android.cloudpt.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.common.Log;

public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * text1, text2 and the views label receive the name, the parent path and the visit count.
         */
        public TextView tv1, tv2, tv3;
        public ImageView ic1;

        public ViewHolder(View v) {
            super(v);
            ic1 = (ImageView) v.findViewById(android.R.id.icon1);
            tv1 = (TextView) v.findViewById(android.R.id.text1);
            tv2 = (TextView) v.findViewById(android.R.id.text2);

            tv3 = (TextView) v.findViewById(R.id.views);
        }
    }

    /**
     * Held by reference and never copied; it must be non-null, since getItemCount reads its
     * length.
     */
    private JSONObject[] links;

    public LinksAdapter(JSONObject[] links) {
        this.links = links;
    }

    @Override
    public int getItemCount() {
        return links.length;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            JSONObject file = links[position];
            // Records without visits show "0".
            String visits = file.optString("visits", "0");

            String path = Api.Fields.path.optString(file);
            Utils.setThumbnail(holder.ic1, file);

            holder.tv1.setText(Api.fileName(path));
            holder.tv2.setText(Api.filePath(path));
            holder.tv3.setText(visits);
        } catch (Exception e) {
            Log.e("Shares.LinksAdapter", "onBindViewHolder error parsing", e);
        }
    }

    @Override
    public LinksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.links, parent, false);
        return new ViewHolder(v);
    }

}
