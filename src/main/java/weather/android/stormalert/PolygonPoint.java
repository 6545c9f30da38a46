/*
 * Holds a list of map coordinates with a title and message, all package-private fields set by the
 * constructor.
 */
package weather.android.stormalert;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class PolygonPoint {
	List<LatLng> LatLngList;
	String Title;
	String Message;
	public PolygonPoint(List<LatLng> ll, String title, String message){
		LatLngList = ll;
		Title = title;
		Message = message;
	} 
}
