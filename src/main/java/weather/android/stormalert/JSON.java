package weather.android.stormalert;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reads a JSON object from a URL.
 */
public class JSON {
	public static JSONObject getStringContent(String url) throws Exception {
		return new JSONObject(new String(Utilities.readUrl(url), StandardCharsets.UTF_8));
	}
}
