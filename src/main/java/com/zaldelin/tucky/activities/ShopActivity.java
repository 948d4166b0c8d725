package com.zaldelin.tucky.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.utils.ManageUserPreference;
import com.zaldelin.tucky.utils.Tracker;

/**
 * Shows a shop screen with three buttons, each opening a web address taken from string resources
 * in whatever app handles ACTION_VIEW for it. The screen has a back button in its title bar, and
 * the toolbar up item also goes back. Each time the screen resumes, it is reported to the tracker
 * as "shop".
 */
public class ShopActivity extends AppCompatActivity {

    private ManageUserPreference shared = null;
    private Button ui_btn_buy_tuky = null;
    private Button ui_btn_buy_sticker_pack = null;
    private Button ui_btn_website_home = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tracker.getInstance().setScreen(this, "shop");
    }

    /**
     * Called once from onCreate after the layout is set; every listener opens a different string
     * resource URL through startNavigateur.
     */
    public void initView()
    {
        TextView title = findViewById(R.id.title);
        AppCompatImageButton backButton = findViewById(R.id.btn_back);

        title.setText(R.string.shop_title);
        // The title bar's back button simply finishes this activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        ui_btn_buy_tuky = findViewById(R.id.ui_btn_buy_tuky);
        ui_btn_buy_sticker_pack = findViewById(R.id.ui_btn_buy_sticker_pack);
        ui_btn_website_home = findViewById(R.id.ui_btn_website_home);

        ui_btn_buy_tuky.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNavigateur(getResources().getString(R.string.link_web_site_shop_tucky));
            }
        });
        ui_btn_buy_sticker_pack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNavigateur(getResources().getString(R.string.link_web_site_shop_sticker));
            }
        });
        ui_btn_website_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNavigateur(getResources().getString(R.string.link_web_site_home));
            }
        });
    }

    /**
     * Opens any app that handles ACTION_VIEW for the URL. When no app can handle it, nothing
     * opens.
     */
    public void startNavigateur(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        // ActivityNotFoundException is caught and ignored, so a tap with no browser installed does
        // nothing instead of crashing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * The toolbar's home or up item behaves the same as pressing back; every other item goes to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
