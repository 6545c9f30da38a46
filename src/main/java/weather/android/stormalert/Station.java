/*
 * Plain holder filled by the constructor; the coordinates are boxed Doubles, so they can hold
 * null, and no field is checked.
 */
package weather.android.stormalert;

/**
 * A radar site from res/raw/stations.json.
 */
public class Station {
	public String StationId;
	public String City;
	public String State;
	public Double Latitude;
	public Double Longitude;
	public String StationType;

	public Station(String id, String city, String state, Double lat, Double lng, String type) {
		StationId = id;
		City = city;
		State = state;
		Latitude = lat;
		Longitude = lng;
		StationType = type;
	}
}
