package pt.sapo.android.cloudpt.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Generic Implementation of Adapter for Collection Objects. Quite similar to ArrayAdapter, but backed by a typed array.
 * 
 * @param <A>
 *            The Type of the Collection
 * 
 */
public class CollectionAdapter<A>
		extends BaseAdapter
{

	/**
	 * Left null until changeCollection is called; getCount treats null as an empty list.
	 */
	A[] contents;
	int containerLayout;
	LayoutInflater layoutInflater;

	public static interface ViewBinder<T>
	{
		/**
		 * Called when the adapter has created or reused a view for an item, so the value can be bound to it
		 */
		public void setViewValue(int position, View view, T value);
	}

	ViewBinder<A> viewBinder;

	/**
	 * Creates a CollectionAdapter with an empty collection.
	 * 
	 * @param context
	 *            Context in which the adapter will operate.
	 * @param containerLayout
	 *            a Layout that will be inflated into a View
	 */
	public CollectionAdapter(Context context, int containerLayout, ViewBinder<A> viewBinder)
	{
		this.containerLayout = containerLayout;
		this.viewBinder = viewBinder;
		this.layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Changes the collection on the Adapter
	 * 
	 * @param content
	 *            Data Collection that will be used
	 */
	public void changeCollection(A[] content)
	{
		// The array is kept as given rather than copied, so later edits to it show up only after
		// another notifyDataSetChanged.
		this.contents = content;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return contents == null ? 0 : contents.length;
	}

	@Override
	public A getItem(int position)
	{
		// Returns null for an out-of-range position instead of throwing.
		return (position >= 0 && position < this.getCount()) ? contents[position] : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids change whenever the collection changes.
		return position;
	}

	/**
	 * Given a position will call the Adapter's viewBinder to build the final view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		if (convertView == null)
		{
			// Passing false uses the parent only for the view's layout params; the list
			// adds it itself.
			view = layoutInflater.inflate(containerLayout, parent, false);
		}
		else
		{
			view = convertView;
		}
		// Reflect the per-item enabled state when not all items are enabled
		if (!areAllItemsEnabled())
		{
			// Set every time, because a recycled view may still carry the enabled state of its
			// previous item.
			view.setEnabled(isEnabled(position));
		}
		if (viewBinder != null)
		{
			// Indexes the array directly, so position must be below getCount.
			viewBinder.setViewValue(position, view, contents[position]);
		}
		return view;
	}

}
