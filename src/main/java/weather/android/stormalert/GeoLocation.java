/*
 * Public mutable fields set once by the constructor; no range checks are made.
 */
package weather.android.stormalert;

/**
 * A point in degrees.
 */
public class GeoLocation {
	public double Latitude;
	public double Longitude;

	public GeoLocation(double latitude, double longitude) {
		Latitude = latitude;
		Longitude = longitude;
	}
}
