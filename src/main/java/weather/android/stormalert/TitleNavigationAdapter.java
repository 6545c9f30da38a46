/*
 * Adapts a list of SpinnerNavItem places to rows showing the item's icon resource and title; the
 * same row view serves both the closed spinner and its drop-down.
 */
package weather.android.stormalert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The action-bar location list: an icon and a title per place.
 */
public class TitleNavigationAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<SpinnerNavItem> spinnerNavItem;

	public TitleNavigationAdapter(Context context, ArrayList<SpinnerNavItem> spinnerNavItem) {
		this.context = context;
		this.spinnerNavItem = spinnerNavItem;
	}

	@Override
	public int getCount() {
		return spinnerNavItem.size();
	}

	@Override
	public Object getItem(int index) {
		// Returns the SpinnerNavItem itself; callers cast it back.
		return spinnerNavItem.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and a new one is inflated only when none is given; each field
		// is then overwritten.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_title_navigation, parent, false);
		}
		SpinnerNavItem item = spinnerNavItem.get(position);
		((ImageView) convertView.findViewById(R.id.imgIcon)).setImageResource(item.icon);
		((TextView) convertView.findViewById(R.id.txtTitle)).setText(item.title);
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
