package weather.android.stormalert;

/**
 * One row of a forecast list: label, value, icon and background drawables, summary.
 */
public class Weather {
	public String Title;
	public String Value;
	public int Icon;
	public Integer Background;
	public String Summary;

	public Weather(String Title, String Value, int Icon, Integer Background, String Summary) {
		this.Title = Title;
		this.Value = Value;
		this.Icon = Icon;
		this.Background = Background;
		this.Summary = Summary;
	}
}
