/*
 * Shows the settings screen: the user's email and names, the app version, links to web pages,
 * logout, the tutorial, the updater and cloud subscription screens, the alert sound, and a
 * temperature unit choice. Every choice made here is saved in the private "USER" shared
 * preferences, under the keys "ringtone" and "temperature_mode". How the alert sound is picked
 * depends on the Android version. From Android 8 it opens the system settings for one notification
 * channel. Below that it opens the ringtone picker and saves the result in onActivityResult under
 * request code 5. Web links open in a Custom Tab when some installed browser supports one, and in
 * any browser otherwise.
 */
package com.zaldelin.tucky.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.utils.Tracker;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        TextView title = findViewById(R.id.title);
        AppCompatImageButton backButton = findViewById(R.id.btn_back);

        title.setText(R.string.user_setting_title);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Name and email come from the User singleton once, at creation; later changes to the user
        // do not refresh these fields.
        User user = User.getInstance();

		((TextView) findViewById(R.id.ui_settings_email)).setText(user.getEmail());
		((TextView) findViewById(R.id.ui_settings_first_name)).setText(user.getFirstname());
		((TextView) findViewById(R.id.ui_settings_last_name)).setText(user.getLastname());

        ((TextView) findViewById(R.id.ui_settings_version)).setText(getAppVersionName());
        // If the layout has no shop button, findViewById returns null and the resulting
        // NullPointerException is swallowed, so the rest of the screen still sets up.
        try {
        findViewById(R.id.ui_settings_btn_shop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWebPage(getString(R.string.link_web_site_shop));
            }
        });

        }catch (NullPointerException e){}

        Button logoutButton = findViewById(R.id.ui_settings_btn_logout);

        // The same button quits guest mode or logs out depending on User.isGuest; both labels lead
        // to AppController.logOut.
        logoutButton.setText(User.getInstance().isGuest() ? getString(R.string.user_settings_btn_quit_guest_mode) : getString(R.string.user_settings_btn_logout));

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController.getInstance().logOut();
            }
        });


        findViewById(R.id.ui_settings_term_of_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWebPage(getResources().getString(R.string.link_web_site_legal));
            }
        });

		findViewById(R.id.ui_settings_btn_ringtone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Android version >= 8
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					final Intent notificationIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
							.putExtra(Settings.EXTRA_CHANNEL_ID, "alerts_notification_channel")
							.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					startActivity(notificationIntent);
				}

				// Android version < 8
				else {
					//get sharedpreference
					String sharedName = SettingActivity.this.getSharedPreferences("USER", MODE_PRIVATE).getString("ringtone", Settings.System.DEFAULT_RINGTONE_URI.toString());

					//start default android picker for ringtone, with shared parameter (selected value)
					Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
					// Silent and default entries are offered; choosing silent returns a null URI,
					// which onActivityResult saves as an empty string.
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.user_settings_btn_change_ringtone));
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(sharedName));
					// Request code 5 is the value onActivityResult checks before saving the
					// ringtone.
					startActivityForResult(intent, 5);
				}
			}
		});

        findViewById(R.id.ui_settings_btn_udpate_tucky).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, UpdateTuckyActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.ui_settings_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				Intent intent = new Intent(SettingActivity.this, TutorialActivity.class);
				intent.putExtra("com.e-takescare.tucky.STARTUP_TUTORIAL", false);
				startActivity(intent);
				overridePendingTransition(0,0);
            }
        });

        findViewById(R.id.ui_settings_btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWebPage(getResources().getString(R.string.link_web_site_help));
            }
        });

        findViewById(R.id.ui_settings_btn_cloud_subscription).setVisibility(View.VISIBLE);
        findViewById(R.id.ui_settings_btn_cloud_subscription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, CloudSubscriptionActivity.class);
                startActivity(intent);
            }
        });

        final RadioGroup settings_switch_temperature = findViewById(R.id.ui_settings_switch_temperature);

        settings_switch_temperature.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                SharedPreferences.Editor editor = SettingActivity.this.getSharedPreferences("USER", MODE_PRIVATE).edit();
                // Saves the checked RadioButton's view id itself, not a unit code, so the stored
                // value only makes sense against this layout's ids.
                editor.putInt("temperature_mode", checkedId);
                editor.apply();
            }
        });

        // Because the listener is already attached, this initial check also fires it and writes
        // the current value back; R.id.celsius is used when nothing is stored yet.
        settings_switch_temperature.check(SettingActivity.this.getSharedPreferences("USER", MODE_PRIVATE).getInt("temperature_mode", R.id.celsius));
    }

	@Override
	protected void onResume() {
		super.onResume();
		Tracker.getInstance().setScreen(this, "settings");
	}

	// When the user has chosen a ringtone
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores cancelled pickers and results for any other request code, so a cancelled pick
		// keeps the previous ringtone.
		if (resultCode == RESULT_OK && requestCode == 5) {

			//create value for sharedpreference
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			String ringtoneName = uri != null ? uri.toString() : "";

			//save in shared preference
			SharedPreferences.Editor editor = SettingActivity.this.getSharedPreferences("USER", MODE_PRIVATE).edit();
			editor.putString("ringtone", ringtoneName);
			editor.apply();
		}
	}

    /**
     * Returns the installed package's versionName, or an empty string if the package lookup fails.
     */
    private String getAppVersionName(){
        String vers = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            vers = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return vers;
    }

     /*
      Show an webpage ( with a Custom Chrome tab if possible or in another browser if not )
     */
    private void showWebPage(String url){
        Uri webpage = Uri.parse(url);
        // Example: when no installed browser exposes the Custom Tabs service, the list is empty
        // and the URL goes to a plain ACTION_VIEW intent, which any browser can handle.
        if (getCustomTabsPackages().isEmpty()){
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(webpage);
            startActivity(intent);

        }else{

            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(SettingActivity.this, R.color.colorPrimary))
                    .setSecondaryToolbarColor(0xffffffff)
                    .setShowTitle(false)
                    .setStartAnimations(SettingActivity.this, 0, 0)
                    .setExitAnimations(SettingActivity.this, 0, 0)
                    .build();

            customTabsIntent.launchUrl(this, webpage);
        }
    }

    /**
     * Finds activities that can view an http URL, then keeps only those whose package also answers
     * the Custom Tabs service action; the returned list holds ResolveInfo entries and is used here
     * only for its size.
     */
    public ArrayList getCustomTabsPackages() {
        // Any http URL works here; it only serves to find apps that handle web links.
        String url = "http://www.example.com";

        PackageManager pm = getPackageManager();
        Intent baseIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(url));

        List<ResolveInfo> resolvedActivityList =
                pm.queryIntentActivities(baseIntent, 0);

        ArrayList packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(
                    "android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info);
            }
        }
        return packagesSupportingCustomTabs;
    }


}
