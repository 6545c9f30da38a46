/*
 * Base for screens that sell through the store helper. onCreate starts the helper's asynchronous
 * setup and routes the outcome to one of two abstract hooks. purchaseItem launches a purchase
 * whose result goes to dealWithPurchaseFailed, which toasts the store's message, or to
 * dealWithPurchaseSuccess. The helper is released in onDestroy.
 */
package weather.android.stormalert;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;

/**
 * Sets up billing with the store and buys one item; subclasses decide what each outcome does.
 */
public abstract class PurchaseActivity extends AppCompatActivity {
	/**
	 * Request code passed with the purchase flow to tag its reply to this activity.
	 */
	private static final int PURCHASE_REQUEST = 10001;

	/**
	 * Created in onCreate, so it is null until then.
	 */
	IabHelper billingHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		billingHelper = new IabHelper(this);
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					dealWithIabSetupSuccess();
				} else {
					dealWithIabSetupFailure();
				}
			}
		});
	}

	protected abstract void dealWithIabSetupSuccess();

	protected abstract void dealWithIabSetupFailure();

	protected void purchaseItem(String sku) {
		billingHelper.launchPurchaseFlow(this, sku, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isFailure()) {
					dealWithPurchaseFailed(result);
				} else {
					dealWithPurchaseSuccess(result, purchase);
				}
			}
		});
	}

	/**
	 * Stores the purchase as queryPlayStoreForPurchases does.
	 */
	protected void dealWithPurchaseSuccess(IabResult result, Purchase purchase) {
		// A single-item list lets one purchase reuse the batch store call.
		Utilities.storePurchases(this, Collections.singletonList(purchase));
	}

	protected void dealWithPurchaseFailed(IabResult result) {
		popBurntToast(result.getMessage());
	}

	protected void popBurntToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		billingHelper.dispose();
	}
}
