/*
 * Pairs a description with a distance; toString returns only the description, so list adapters
 * display that text.
 */
package weather.android.stormalert;

public class NotificationObject {
	
	public String Description;
	public Long Distance;
	public NotificationObject(String description, Long distance){
		Description = description; 
		Distance = distance;
	}
	@Override
	public String toString(){
		return Description;
	}

}
