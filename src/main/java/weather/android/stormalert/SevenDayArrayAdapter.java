/*
 * Builds one row per Weather item for the seven-day list, with title, value, summary and icon text
 * and images set directly. A background image is loaded by Picasso from the item's resource ID,
 * resized to 250 by 100 pixels, into a CommonImageTarget bound to the row.
 */
package weather.android.stormalert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SevenDayArrayAdapter extends ArrayAdapter<Weather> {
	private final Context context;
	private ArrayList<Weather> values;

	public SevenDayArrayAdapter(Context context, ArrayList<Weather> values) {
		super(context, R.layout.weather_view_seven_day, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and convertView is not reused.
		View rowView = inflater.inflate(R.layout.weather_view_seven_day, parent,
				false);
		TextView title = (TextView) rowView.findViewById(R.id.label);
		TextView value = (TextView) rowView.findViewById(R.id.value);
		TextView summary = (TextView) rowView.findViewById(R.id.summary);
		ImageView icon = (ImageView) rowView.findViewById(R.id.icon);

		Weather obj = values.get(position);

		CommonImageTarget target = new CommonImageTarget(rowView, context);
		// Picasso holds targets only weakly, so tagging the row keeps the target reachable until
		// the image arrives.
		rowView.setTag(target);

		// Background is a boxed number, and intValue gives the drawable resource ID that Picasso
		// loads.
		Picasso.get().load(obj.Background.intValue()).resize(250, 100).into(target);
		title.setText(obj.Title);
		value.setText(obj.Value);
		summary.setText(obj.Summary);
		icon.setImageResource(obj.Icon);
		return rowView;
	}
}
