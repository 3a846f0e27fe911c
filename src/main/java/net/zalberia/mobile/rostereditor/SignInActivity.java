/*
 * Offers the yearly supporter pass and a way into Google sign-in. On the first resume it fetches
 * that product's details in a loading task, then bindProductDetails fills in the price, the
 * optional feature name and the buttons. Signed-in users get a button to the supporter tab of the
 * about screen. Others get a sign-in button that launches the sign-in intent, whose result comes
 * back through onActivityResult to handleSignInResult.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import util.AppUtils;

import app.settings2.SkuId;

import app.roster.RosterException;

import app.roster.RosterTextUtils;

public class SignInActivity extends ZalbeRiaActivity {

	/**
	 * Taken from the "sign-in-feature" extra; when it is empty, its label is hidden.
	 */
	private String featureName;

	/**
	 * Makes loadProducts run its query once per activity instance, even though onResumeFragments
	 * fires on every resume.
	 */
	private boolean productsRequested = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Same request code that launchSignInIntent uses; results for other codes are ignored
			// here.
			case 8010:
				handleSignInResult(data);
				break;
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		loadProducts();
	}

	private void loadProducts() {
		if (productsRequested) {
			return;
		}
		productsRequested = true;
		LoadingDialogFragment loading = LoadingDialogFragment.newInstance("Getting products...");
		loading.setTask(new LoadingTask<Void, Void, Void>(loading) {
			private SkuDetails details;

			// Any errors are shown first, but the views are bound either way.
			@Override protected void onTaskComplete() {
				showErrorIfFailed();
				bindProductDetails(details);
			}

			// Asks for a single product id. details stays null if the result list is empty or if
			// the query throws a RosterException, whose entries become the task's errors.
			@Override protected Void doInBackground(Void... params) {
				try {
					List<SkuId> ids = new ArrayList<>();
					ids.add(SkuId.ANDROID_SUPPORTER_PASS_YEARLY_001);
					List<SkuDetails> result = getSupporterPassUtils().querySkuDetails(ids);
					if (!result.isEmpty()) {
						details = result.get(0);
					}
				} catch (RosterException re) {
					setFailed(true);
					getErrors().addAll(re.getEntries());
				}
				return null;
			}
		});
		loading.show(getSupportFragmentManager(), "loading-dialog");
	}

	private void bindProductDetails(SkuDetails product) {
		TextView featureNameText = findViewById(R.id.feature_name_view);
		TextView featureNameLabel = findViewById(R.id.feature_label_view);
		// Only the label's visibility is switched; the text view gets text only when a name is
		// present.
		if (RosterTextUtils.isEmpty(featureName)) {
			featureNameLabel.setVisibility(View.GONE);
		} else {
			featureNameText.setText(featureName);
            featureNameLabel.setVisibility(View.VISIBLE);
		}
		TextView priceText = findViewById(R.id.price_text_view);
		priceText.setText(AppUtils.formatPrice(this, product));
		// Exactly one of the two containers is made visible, chosen by the saved sign-in state at
		// the moment of binding.
		if (AppUtils.isSignedIn(this)) {
            findViewById(R.id.change_sign_in_container).setVisibility(View.VISIBLE);
			Button aboutAccountButton = findViewById(R.id.about_account_button);
			aboutAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The about screen takes over and this activity closes.
					showAboutActivity(AboutActivity.AboutTab.SUPPORTER, true);
					finish();
				}
			});
		} else {
			findViewById(R.id.google_sign_in_container).setVisibility(View.VISIBLE);
			SignInButton signInButton = findViewById(R.id.sign_in_button);
			signInButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					startSignInIfAllowed();
				}
			});
		}
		TextView playStoreCredit = findViewById(R.id.play_store_credit);
		playStoreCredit.setVisibility(View.VISIBLE);

		// HTML credit tip; the LinkMovementMethod set below makes its link tappable.
		String credit = "Tip: You can earn Play Store credit with<br><a href=\"https://play.google.com/store/apps/details?id=com.google.android.apps.paidtasks\" style=\"color: #EEE64A19;\">Google Opinion Rewards</a>";
		playStoreCredit.setText(AppUtils.fromHtml(credit));
		playStoreCredit.setMovementMethod(LinkMovementMethod.getInstance());

		Button privacyPolicyButton = findViewById(R.id.privacy_policy_button);
		privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				openUrl("https://app.example?tab=privacy");
			}
		});
		Button refundPolicyButton = findViewById(R.id.refund_policy_button);
		refundPolicyButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
                openUrl("https://app.example?faq=supporterPass");
			}
		});

		Button goBackButton = findViewById(R.id.go_back_button);
		goBackButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
	}

	private void handleSignInResult(Intent intent) {
		// With no result intent there is nothing to read, so the screen stays as it is.
		if (null == intent) {
			return;
		}
		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
		// On success the ID token is stored on the application and the account is saved, and only
		// then does the activity open the supporter page and close.
		if (result.isSuccess()) {
			GoogleSignInAccount account = result.getSignInAccount();
			getZalbeRiaApplication().setOpenIdToken(account.getIdToken());
			AppUtils.saveSignInAccount(this, account);
			showAboutActivity(AboutActivity.AboutTab.SUPPORTER, true);
            finish();
		} else {
			// Any failure clears the saved sign-in. A user cancel ends silently, and every other
			// status shows a dialog with its message and code.
			AppUtils.clearSignIn(this);
			Status status = result.getStatus();
			int code = status.getStatusCode();
			switch (code) {
				case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
					return;
			}
			new AlertDialog.Builder(this).setMessage("Failed to sign in with Google. Please try again later.\n\n" + status.getStatusMessage() + " (Code " + status.getStatusCode() + ")").setPositiveButton("OK", null).show();
		}
	}

	private void startSignInIfAllowed() {
		// Does nothing when AppUtils reports that sign-in is unavailable.
		if (AppUtils.isSignInAvailable(this)) {
			launchSignInIntent();
		}
	}

	private void launchSignInIntent() {
		Intent intent = Auth.GoogleSignInApi.getSignInIntent(getGoogleApiClient());
		startActivityForResult(intent, 8010);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When restoreSavedRoster returns true, reading the extras and setting up the layout are
		// both skipped.
		if (restoreSavedRoster(savedInstanceState)) {
			return;
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String featureName = extras.getString("sign-in-feature");
			this.featureName = featureName;
		}

		setupLayout(R.layout.activity_sign_in);
	}
}
