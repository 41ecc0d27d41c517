// Stands in for the Android support library's android.support.v7.widget.RecyclerView (not
// served): only the members the app uses. It is a LinearLayout whose LayoutManager adds one
// child view per adapter item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {

	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		update();
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		update();
	}

	/**
	 * Items appear only when the adapter or manager is set, since this stub's adapter has no
	 * notify calls.
	 */
	private void update() {
		removeAllViews();
		if (layoutManager != null && adapter != null) {
			layoutManager.layout(this, adapter);
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		public abstract int getItemCount();

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public abstract static class LayoutManager {
		abstract void layout(RecyclerView view, Adapter adapter);
	}
}
