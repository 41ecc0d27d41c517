package pt.sapo.android.cloudpt.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * ListAdapter over a RecyclerView.Adapter: creates a view holder per new row (kept as the row's
 * tag) and binds it for each position.
 */
public class RVAdapterWrapper extends BaseAdapter {

	/**
	 * The wrapped adapter is never notified of attach, recycle or data changes; only create and
	 * bind are called.
	 */
	private final RecyclerView.Adapter adapter;

	public RVAdapterWrapper(RecyclerView.Adapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int getCount() {
		return adapter.getItemCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecyclerView.ViewHolder holder;
		if (convertView == null) {
			// Every new row is created with view type 0, so the wrapped adapter's own view types
			// are not used.
			holder = adapter.onCreateViewHolder(parent, 0);
			holder.itemView.setTag(holder);
		} else {
			holder = (RecyclerView.ViewHolder) convertView.getTag();
		}
		// Binding runs for new and recycled rows alike, so a reused holder shows the current
		// position's data.
		adapter.onBindViewHolder(holder, position);
		return holder.itemView;
	}
}
