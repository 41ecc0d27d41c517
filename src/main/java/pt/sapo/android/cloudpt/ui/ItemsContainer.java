/*
 * Header that summarises the files being copied, read from the hosting activity's intent. Once
 * inflation finishes, the "copy" string-list extra is turned into JSON records. Several records
 * show a stack icon and a count; a single record shows its thumbnail, its name and its size.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Utils;

public class ItemsContainer extends LinearLayout {
    private TextView tv1;
    private TextView tv2;

    private ImageView thumb;

    /**
     * Each constructor ends in init, so the child views exist however the layout is created.
     */
    public ItemsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ItemsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ItemsContainer(Context context) {
        super(context);
        init(context);
    }

    void init(Context context) {
        // file_items is inflated into this LinearLayout itself, and the title, subtitle and icon
        // views are then looked up by the platform ids.
        View.inflate(context, R.layout.file_items, this);

        tv1 = (TextView) findViewById(android.R.id.text1);
        tv2 = (TextView) findViewById(android.R.id.text2);
        thumb = (ImageView) findViewById(android.R.id.icon1);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Requires the view's context to be an Activity whose intent carries a "copy" list of JSON
        // strings.
        ArrayList<JSONObject> files = Utils.jsonDesserializer(((Activity) getContext()).getIntent().getStringArrayListExtra("copy"));

        if (files.size() > 1) {
            thumb.setImageResource(R.drawable.file_stack);
            // E.g. three records display "3 " followed by the localized files string.
            tv1.setText(files.size() + " " + getContext().getString(R.string.files));
            tv2.setText("");
        } else {
            JSONObject file = files.get(0);
            Utils.setThumbnail(thumb, file);
            tv1.setText(Api.fileName(Api.Fields.path.optString(file)));
            // The size is formatted from the record's bytes field.
            tv2.setText(Utils.humanReadableSize(Api.Fields.bytes.optLong(file), true));
        }
    }

}
