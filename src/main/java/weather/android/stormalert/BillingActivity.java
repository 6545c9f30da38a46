/*
 * Shows the subscription screen and starts the purchase screen for a result; the returned result
 * code picks which toast appears.
 */
package weather.android.stormalert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * "Activate Lightning": what the subscription gives and a button that buys it through
 * PurchasePassportActivity. Back returns to the main screen.
 */
public class BillingActivity extends AppCompatActivity {
	/**
	 * Ties the purchase screen's reply in onActivityResult to the launch from the button.
	 */
	private static final int PURCHASE_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing);
		findViewById(R.id.purchase_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(BillingActivity.this, PurchasePassportActivity.class), PURCHASE_REQUEST);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK counts as activated; RESULT_CANCELED or any other code gets the other
		// message.
		if (requestCode == PURCHASE_REQUEST) {
			Toast.makeText(this, resultCode == Activity.RESULT_OK ? "Lightning is activated"
					: "Lightning was not activated", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the main screen explicitly and finishes, rather than popping back.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
