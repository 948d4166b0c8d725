/*
 * Lists the user's Tucky devices with their cloud subscriptions and opens each device's
 * subscription web page. Each refresh goes through setupData, which reads every entry from the
 * local database and orders it with sortTuckyList: connected children by first name, then
 * disconnected or associated ones, then devices without a child. The result goes to the adapter.
 * Refreshes run on resume, on each local data-update broadcast while resumed, and after
 * SubscriptionProvider reports loaded subscriptions when a new intent reaches the activity. A
 * row's subscribe button ends in showSubscriptionWebPage, which prefers a Custom Tab and otherwise
 * falls back to a plain browser intent.
 */
package com.zaldelin.tucky.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.adapters.CloudSubscriptionAdapter;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.Tucky;
import com.zaldelin.tucky.models.TuckyAndSubscriptions;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.providers.SubscriptionProvider;
import com.zaldelin.tucky.utils.Tools;
import com.zaldelin.tucky.utils.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves as both the adapter's button listener and the provider's callback target, so both routes
 * lead back into this activity's refresh and browser logic.
 */
public class CloudSubscriptionActivity extends AppCompatActivity
        implements CloudSubscriptionAdapter.OnSubscribeButtonClickListener,
        SubscriptionProvider.OnSubscriptionProviderListener {
    private final static String TAG = "CloudSubscriptionActivity";

    /**
     * Created once in onCreate, and setupData replaces its whole list on each refresh, so it must
     * exist before onResume runs.
     */
    private CloudSubscriptionAdapter mTuckyListAdapter;
    /**
     * Shown only while the sorted list is empty.
     */
    private TextView mNoTucky;

    /**
     * Creates layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_subscription);
        TextView headerTitle = findViewById(R.id.title);
        AppCompatImageButton btnBack = findViewById(R.id.btn_back);

        headerTitle.setText(R.string.cloud_subscription_title);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.cloud_subscription_tucky_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(CloudSubscriptionActivity.this));
        mTuckyListAdapter = new CloudSubscriptionAdapter(CloudSubscriptionActivity.this);
        recyclerView.setAdapter(mTuckyListAdapter);
        mNoTucky = findViewById(R.id.cloud_subscription_no_tucky);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Tracker.getInstance().setScreen(this, "cloud_subscription");

        // Register receiver for data update
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaldelin.tucky.BROADCAST_DATA_UPDATE");
        // Paired with the unregister in onPause, so updates arrive only while the screen is in the
        // foreground; the setupData call below catches up on anything broadcast while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);

        setupData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent is delivered when the activity is brought back to the front; the reload
        // asks SubscriptionProvider for fresh subscriptions, and the display is refreshed later
        // through OnSubscriptionsLoaded.
        Log.i(TAG, "Back to app");

        // Update subscriptions of the Tucky list
        SubscriptionProvider.loadAllSubscriptions(this, this);
    }

    @Override
    public void onSubscribeButtonClick(TuckyAndSubscriptions tuckyAndSubscriptions) {
        showSubscriptionWebPage(tuckyAndSubscriptions);
    }

    /**
     * Whatever thread the provider calls back on, runOnUiThread moves the refresh to the main
     * thread where adapter and views may be touched; the passed Tucky is not used because
     * everything is reloaded from the database.
     */
    @Override
    public void OnSubscriptionsLoaded(Tucky tucky) {
        // Update display
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupData();
            }
        });
    }

    /**
     * Receiver for broadcast events.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Any broadcast on the registered data-update action triggers a full reload; the intent's
        // extras are not read.
        @Override
        public void onReceive(Context context, Intent intent) {
            setupData();
        }
    };

    /*********************************************************************************************************
     *                                                TOOLS                                                  *
     ********************************************************************************************************/
    /**
     * Setup data : load Tucky list.
     */
    private void setupData() {
        // The queries run synchronously on the calling thread, which for every caller here is the
        // main thread.
        List<TuckyAndSubscriptions> tuckyList = AppDatabase.getInstance(this).tuckyAndSubscriptionsDao().getAll();
        List<TuckyAndSubscriptions> sortedTuckyList = sortTuckyList(tuckyList);
        mTuckyListAdapter.setTuckyList(sortedTuckyList);
        // Every row is rebound because the list is replaced wholesale rather than diffed.
        mTuckyListAdapter.notifyDataSetChanged();

        // Show no tuckyList message if list is empty
        mNoTucky.setVisibility(sortedTuckyList.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sort Tucky list : connected first, ordered by first name of children, then disconnected, then those
     * without an associated child
     */
    private List<TuckyAndSubscriptions> sortTuckyList(List<TuckyAndSubscriptions> originalList) {
        // The three buckets are concatenated at the end, so the order between groups is fixed;
        // sorting applies only within the first two, and entries without a child keep database
        // order.
        List<TuckyAndSubscriptions> connectedList = new ArrayList<>();
        List<TuckyAndSubscriptions> disconnectedList = new ArrayList<>();
        List<TuckyAndSubscriptions> noChildList = new ArrayList<>();
        AppDatabase database = AppDatabase.getInstance(this);

        for (TuckyAndSubscriptions tuckyAndSubscriptions : originalList) {
            if (tuckyAndSubscriptions.getAssociateChildId() == null) {
                noChildList.add(tuckyAndSubscriptions);
            } else {
                // Requires a stored child and at least one connection for every associated child
                // id; each entry costs two queries.
                Child associateChild = database.childDao().get(tuckyAndSubscriptions.getAssociateChildId());
                Connection lastConnection = database.connectionDao().getLast(associateChild.getId());

                // DISCONNECTED and ASSOCIATED share the second group; an entry whose last status
                // is none of these three goes into neither list.
                if (lastConnection.getStatus() == ConnectionStatus.CONNECTED) {
                    connectedList.add(tuckyAndSubscriptions);
                } else if (lastConnection.getStatus() == ConnectionStatus.DISCONNECTED || lastConnection.getStatus() == ConnectionStatus.ASSOCIATED) {
                    disconnectedList.add(tuckyAndSubscriptions);
                }
            }
        }

        // Each comparison reads both children's information from the database and compares first
        // names with String.compareTo, which is case-sensitive: "zoe" sorts after both "Zack" and
        // "Alice".
        Collections.sort(connectedList, new Comparator<TuckyAndSubscriptions>() {
            @Override
            public int compare(TuckyAndSubscriptions object1, TuckyAndSubscriptions object2) {
                ChildInformation childInfo1 = database.childInformationDao().get(object1.getAssociateChildId());
                ChildInformation childInfo2 = database.childInformationDao().get(object2.getAssociateChildId());
                return childInfo1.getFirstName().compareTo(childInfo2.getFirstName());
            }
        });

        // Same first-name ordering as the connected group.
        Collections.sort(disconnectedList, new Comparator<TuckyAndSubscriptions>() {
            @Override
            public int compare(TuckyAndSubscriptions object1, TuckyAndSubscriptions object2) {
                ChildInformation childInfo1 = database.childInformationDao().get(object1.getAssociateChildId());
                ChildInformation childInfo2 = database.childInformationDao().get(object2.getAssociateChildId());
                return childInfo1.getFirstName().compareTo(childInfo2.getFirstName());
            }
        });

        List<TuckyAndSubscriptions> sortedList = new ArrayList<>();
        sortedList.addAll(connectedList);
        sortedList.addAll(disconnectedList);
        sortedList.addAll(noChildList);

        return sortedList;
    }

    /**
     * Display subscription web page in Chrome Custom Tabs if available, or default browser
     * @param tuckyAndSubscriptions TuckyAndSubscriptions
     */
    private void showSubscriptionWebPage(TuckyAndSubscriptions tuckyAndSubscriptions) {
        // The serial number is formatted into the URL string resource, so each Tucky opens its own
        // subscription page.
        Uri url = Uri.parse(getString(R.string.url_web_subscribe, tuckyAndSubscriptions.getSerialNumber()));
        if (Tools.getCustomTabsPackages(this).isEmpty()) {
            // No Chrome custom tabs package available, use a default web browser
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(url);
            startActivity(intent);
        } else {
            // Chrome custom tabs package is available, use it
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setSecondaryToolbarColor(Color.WHITE)
                    .setShowTitle(false)
                    .setStartAnimations(this, 0, 0)
                    .setExitAnimations(this, 0, 0)
                    .build();
            // The toolbar uses the app's primary color and the page title is hidden; the tab opens
            // over this activity.
            customTabsIntent.launchUrl(this, url);
        }
    }
}
