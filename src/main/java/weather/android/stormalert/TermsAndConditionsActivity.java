/*
 * Two click listeners decide the first-start path; only Accept writes a preference, and both
 * buttons finish this screen.
 */
package weather.android.stormalert;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The terms on first start: Accept stores atc and opens the main screen, Decline closes.
 */
public class TermsAndConditionsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// commit writes before returning, so the stored atc is true before the main screen
				// starts.
				PreferenceManager.getDefaultSharedPreferences(TermsAndConditionsActivity.this).edit().putBoolean("atc", true).commit();
				startActivity(new Intent(TermsAndConditionsActivity.this, MainActivity.class));
				finish();
			}
		});
		findViewById(R.id.decline_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing is stored, so atc keeps its previous value.
				finish();
			}
		});
	}
}
