/*
 * Buys the lightning data subscription as soon as PurchaseActivity's billing setup succeeds, and
 * reports the outcome to the caller as RESULT_OK after a successful purchase or RESULT_CANCELED
 * otherwise. If setup fails, it shows a toast and closes.
 */
package weather.android.stormalert;

import android.app.Activity;
import android.os.Bundle;

public class PurchasePassportActivity extends PurchaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets cancellation as the default, so leaving before any billing callback reports
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected void dealWithIabSetupFailure() {
		popBurntToast("Sorry purchasing Lightning Data is not available at this current time");
		finish();
	}

	@Override
	protected void dealWithIabSetupSuccess() {

		purchaseItem(Passport.SKU);
	}

	@Override
	protected void dealWithPurchaseSuccess(IabResult result, Purchase purchase) {
		super.dealWithPurchaseSuccess(result, purchase);
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void dealWithPurchaseFailed(IabResult result) {
		super.dealWithPurchaseFailed(result);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

}
