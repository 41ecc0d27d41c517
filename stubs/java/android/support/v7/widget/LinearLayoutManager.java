// Stands in for the Android support library's android.support.v7.widget.LinearLayoutManager (not
// served): lays every adapter item out as a child view of a vertical list.
package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	@SuppressWarnings("unchecked")
	@Override
	void layout(RecyclerView view, RecyclerView.Adapter adapter) {
		view.setOrientation(LinearLayout.VERTICAL);
		// Binds every item at once, while the real manager recycles views.
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(view, 0);
			adapter.onBindViewHolder(holder, i);
			view.addView(holder.itemView);
		}
	}
}
