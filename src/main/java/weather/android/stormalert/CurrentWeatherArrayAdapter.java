/*
 * Adapts a list of Weather objects into rows showing the Title, the Value and the Icon drawable
 * resource.
 */
package weather.android.stormalert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of current conditions: label, value and icon.
 */
public class CurrentWeatherArrayAdapter extends ArrayAdapter<Weather> {
	private final Context context;
	/**
	 * This is the same list given to the superclass, so getView reads the rows the adapter counts.
	 */
	private final ArrayList<Weather> values;

	public CurrentWeatherArrayAdapter(Context context, ArrayList<Weather> values) {
		super(context, R.layout.weather_view, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; convertView is not reused.
		View rowView = LayoutInflater.from(context).inflate(R.layout.weather_view, parent, false);
		Weather obj = values.get(position);
		((TextView) rowView.findViewById(R.id.label)).setText(obj.Title);
		((TextView) rowView.findViewById(R.id.value)).setText(obj.Value);
		((ImageView) rowView.findViewById(R.id.icon)).setImageResource(obj.Icon);
		return rowView;
	}
}
