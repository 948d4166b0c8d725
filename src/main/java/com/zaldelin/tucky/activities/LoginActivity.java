/*
 * Drives sign-in from the start screen, either through a web login opened in a Custom Tab or
 * through a guest mode with no account. Creating the activity clears any current user session, and
 * both buttons hide themselves behind a spinner while work is pending. A web login first asks
 * AuthProvider for the login URI and opens it in the tab. The redirect then comes back through
 * onNewIntent, whose data AuthProvider checks before a full data request starts and the tutorial
 * opens. Guest mode loads local guest data and goes straight to the home screen.
 */
package com.zaldelin.tucky.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.providers.AuthProvider;
import com.zaldelin.tucky.providers.OnAnalyseRedirectUriListener;
import com.zaldelin.tucky.providers.OnGetLoginUriListener;
import com.zaldelin.tucky.providers.ProviderService;
import com.zaldelin.tucky.utils.GuestMode;
import com.zaldelin.tucky.utils.Tracker;

public class LoginActivity extends AppCompatActivity {

	/**
	 * Log tag shared by the login and redirect callbacks.
	 */
	private static String TAG = "LoginActivity";

	/**
	 * Built once in onCreate with no start or exit animations; openLoginUri reuses it for every
	 * login attempt.
	 */
	private CustomTabsIntent customTabsIntent;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on the main looper,
	 * which lets the failure popup be shown from any callback thread.
	 */
	private Handler handler;
	private ProgressBar spinner = null;
	private Button connectButton = null;
	private Button demoButton = null;
	private View connectLayout = null;
	private View demoLayout = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		spinner = findViewById(R.id.ui_start_spinner);

		connectLayout = findViewById(R.id.ui_start_layout_connect);
		connectButton = findViewById(R.id.ui_start_btn_connect);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		demoLayout = findViewById(R.id.ui_start_layout_demo);
		demoButton = findViewById(R.id.ui_start_btn_demo);
		demoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guest();
			}
		});

		// The toolbar uses the app's primary colour, the secondary toolbar is opaque white
		// (0xffffffff), and zero animation resources turn off the tab's slide transitions.
		customTabsIntent = new CustomTabsIntent.Builder()
				.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
				.setSecondaryToolbarColor(0xffffffff)
				.setShowTitle(false)
				.setStartAnimations(this, 0, 0)
				.setExitAnimations(this, 0, 0)
				.build();

		handler = new Handler();

		// Showing this screen resets the tracked user id and logs out the stored user, so reaching
		// it always starts from a signed-out state.
		Tracker.getInstance().setUserId();
		User.getInstance().logout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tracker.getInstance().setScreen(this, "start");
	}

	/**
	 * Flow: the spinner replaces both buttons, then AuthProvider reports back asynchronously with
	 * either a URI to open or a failure.
	 */
	public void login() {

		showSpinner();

		AuthProvider.getLoginUri(this, new OnGetLoginUriListener() {
			@Override
			public void onFailure() {
				// On failure the buttons come back and an error dialog is posted to the
				// main-thread handler, because dialogs must be created on the UI thread.
				hideSpinner();
				handler.post(new Runnable(){
					@Override
					public void run(){
						showPopup(getResources().getString(R.string.cloud_error_content),getResources().getString(R.string.cloud_error_title));
					}
                });
			}

			@Override
			public void onSuccess(Uri uri) {
				Log.i(TAG, "Login uri: " + uri);
				openLoginUri(uri);

				/*hide loading after 1s*/
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideSpinner();
					}
				}, 1000);
			}
		});
	}

	/**
	 * The 300 ms delay keeps the spinner visible briefly before guest login, guest data loading
	 * and navigation to home, all of which run on the main thread.
	 */
	public void guest(){

		showSpinner();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				User.getInstance().loginGuest();
				GuestMode.loadData(getApplicationContext());
				showHome();
			}
		}, 300);

	}

	private void openLoginUri(Uri uri) {
		customTabsIntent.launchUrl(this, uri);
	}

	/**
	 * The login redirect arrives as a new intent to this running activity, and its data URI is
	 * handed to AuthProvider for validation.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		AuthProvider.analyseRedirectUri(this, intent.getData(), new OnAnalyseRedirectUriListener() {
			@Override
			public void onSuccess() {
				// start ProviderService to request all data
				Intent providerIntent = new Intent(LoginActivity.this, ProviderService.class);
				providerIntent.setAction("com.zaldelin.tucky.ProviderService.ACTION_REQUEST_ALL");
				// A successful login triggers a request for all data through ProviderService
				// before the tutorial is shown; cancel and failure only log, leaving the user on
				// this screen.
				LoginActivity.this.startService(providerIntent);

				showTutorial();
			}

			@Override
			public void onCancel() {
				Log.i(TAG, "analyseRedirectUri cancel");
				}

			@Override
			public void onFailure() {
				Log.w(TAG, "analyseRedirectUri failure");
			}
		});
	}

	/**
	 * Back sends the whole task to the background instead of finishing, so the user cannot leave
	 * login by going back to an earlier screen.
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	private void showTutorial(){
		Intent intent = new Intent(LoginActivity.this, TutorialActivity.class);
		// NEW_TASK with CLEAR_TASK empties the back stack, so login is no longer reachable with
		// back once the tutorial opens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The startup flag is true here; SettingActivity opens the same tutorial with it set to
		// false.
		intent.putExtra("com.e-takescare.tucky.STARTUP_TUTORIAL", true);
		startActivity(intent);
		overridePendingTransition(0,0);
	}

	private void showHome(){
		Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
		// Same back-stack clearing as showTutorial, used after guest login.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		overridePendingTransition(0,0);
	}

	private void showPopup(String msg, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setNegativeButton(R.string.cloud_error_back, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
            }
        });
		builder.setMessage(msg);
		builder.setTitle(title);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Wrapped in runOnUiThread so it can be called from AuthProvider callbacks on any thread;
	 * showSpinner and hideSpinner toggle the same three views in opposite directions.
	 */
	private void showSpinner(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				spinner.setVisibility(View.VISIBLE);
				spinner.setEnabled(true);

				connectLayout.setVisibility(View.GONE);
				demoLayout.setVisibility(View.GONE);
			}
		});
	}

	private void hideSpinner(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				spinner.setVisibility(View.GONE);
				spinner.setEnabled(false);

				connectLayout.setVisibility(View.VISIBLE);
				demoLayout.setVisibility(View.VISIBLE);
			}
		});
	}
}
