package weather.android.stormalert;

import java.util.ArrayList;

/**
 * SKU is the product bought, and SKU_Array lists it with the other product IDs.
 */
public class Passport {
	//Lightning data subscription SKU
	public static final String SKU = "lightning_data_subscription_299_08_14_1987"; 
	
	//All of the SKU's
	public static final ArrayList<String> SKU_Array = new ArrayList<String>(){{ 
		add(SKU);
		add("usfbulls_lightning_detection_08141987"); 
		add("lightning_data_storm_alert_081487"); 
	}
	};
	
}
