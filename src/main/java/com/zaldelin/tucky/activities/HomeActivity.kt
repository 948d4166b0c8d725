/*
 * Shows the home screen listing the children stored in the local database and keeps that list
 * current. onCreate registers a local broadcast receiver, builds the views and list adapter, and
 * asks ProviderService to reload the children. The service's child or data update broadcasts then
 * call refreshList, which rereads the DAO and pushes the rows into the adapter. While the activity
 * is resumed and the user is not a guest, a Handler reposts a runnable every minute to request
 * recent data. The screen also warns when free internal storage is low and blocks guests from
 * creating a child.
 */
package com.zaldelin.tucky.activities

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.StatFs
import android.util.Log
import android.view.View
import android.widget.AbsListView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zaldelin.tucky.R
import com.zaldelin.tucky.adapters.ChildrenListAdapter
import com.zaldelin.tucky.components.AppController
import com.zaldelin.tucky.interfaces.DeleteChildCallBack
import com.zaldelin.tucky.models.AppDatabase
import com.zaldelin.tucky.models.Child
import com.zaldelin.tucky.models.User
import com.zaldelin.tucky.providers.ProviderService
import com.zaldelin.tucky.providers.SubscriptionProvider
import com.zaldelin.tucky.utils.Tracker
import com.zaldelin.tucky.utils.isPrefsModeCelsius

class HomeActivity : AppCompatActivity() {

    private var ui_btn_help: ImageView? = null

    private var ui_btn_setting: ImageView? = null

    private var ui_btn_new_child: Button? = null

    private var ui_list_child: ListView? = null

    /**
     * Holds the last result of childDao.all; refreshList replaces it and hands the same reference
     * to the adapter.
     */
    private var mChildList: List<Child>? = null
    private var adapter: ChildrenListAdapter? = null
    /**
     * Created in onCreate and dereferenced with !! in onResume and onPause, so it must exist
     * before either runs. Built with the no-argument constructor, it posts onto the looper of the
     * thread that created it.
     */
    private var mHandler: Handler? = null
    private var delegateDeleted: DeleteChildCallBack? = null

    private var ui_txt_diff_temp: TextView? = null

    /* Runnable to get every minute the latest values of tucky device */
    private val mMinuteRunnable: Runnable = object : Runnable {
        override fun run() {
            val mProviderServiceIntent = Intent(this@HomeActivity, ProviderService::class.java)
            mProviderServiceIntent.action =
                "com.zaldelin.tucky.ProviderService.ACTION_REQUEST_RECENT_CHILDREN_DATA"
            startService(mProviderServiceIntent)
            // Reposting itself makes the request repeat every 60,000 ms until onPause removes it;
            // onResume schedules the first run 10,000 ms after the screen appears.
            mHandler!!.postDelayed(this, (60 * 1000).toLong())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate()")
        setContentView(R.layout.activity_home)

        // Broadcast receiver to catch up events about models change from provider service
        // The goal of this broadcast receiver is to update the UI according to those changes.
        val mBroadcastReceiverFilter = IntentFilter()
        mBroadcastReceiverFilter.addAction("com.zaldelin.tucky.BROADCAST_CHILD_UPDATE")
        mBroadcastReceiverFilter.addAction("com.zaldelin.tucky.BROADCAST_DATA_UPDATE")
        // Registered here and unregistered only in onDestroy, so broadcasts still refresh the list
        // while the activity is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mBroadcastReceiver, mBroadcastReceiverFilter
        )
        SubscriptionProvider.loadAllSubscriptions(this, null)
        // Must be assigned before onResume, which posts to it with !!.
        mHandler = Handler()
        initView()
        // Ask the provider service to reload the children
        val mProviderServiceIntent = Intent(this, ProviderService::class.java)
        mProviderServiceIntent.action = "com.zaldelin.tucky.ProviderService.ACTION_RELOAD_CHILDREN"
        startService(mProviderServiceIntent)

        // freeStorageSize is in megabytes and is recomputed from StatFs on every read, so the
        // check and the log lines each query the file system again; below 100 MB a non-cancelable
        // alert is shown.
        if (freeStorageSize < 100) {
            Log.w(TAG, "Free storage: " + freeStorageSize + "Mo")
            displayLowFreeStorageAlert()
        } else {
            Log.d(TAG, "Free storage: " + freeStorageSize + "Mo")
        }
    }

    override fun onStart() {
        super.onStart()
        Log.i(TAG, "onStart()")
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume()")
        Tracker.getInstance().setScreen(this, "home")

        // For a guest account, we do not have data to refresh from the provider
        if (!User.getInstance().isGuest()) {
            // Resume recursive activity instant data update
            mHandler!!.postDelayed(mMinuteRunnable, 10000)
        }

        // Picks the information text that matches the user's temperature unit preference,
        // re-evaluated on every resume so a change made in settings takes effect on return.
        if (isPrefsModeCelsius()) {
            ui_txt_diff_temp?.setText(R.string.home_rectal_information)
        } else {
            ui_txt_diff_temp?.setText(R.string.home_rectal_information_fahrenheit)
        }

        // Rereading on every resume picks up children added or removed while another activity was
        // in front, for example after CreateChildActivity.
        refreshList()
    }

    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause()")
        // For a guest account, we don't have data to refresh from the provider
        if (!User.getInstance().isGuest()) {
            // Pause recursive activity instant data update
            mHandler!!.removeCallbacks(mMinuteRunnable)
            mHandler!!.removeCallbacks(mReloadChildrenRunnable)
        }
    }

    override fun onStop() {
        super.onStop()
        Log.i(TAG, "onStop()")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy()")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
    }

    override fun onBackPressed() {
        // Sends the whole task to the background instead of finishing, so this activity, its
        // handler and its receiver stay alive.
        moveTaskToBack(true)
    }

    /**
     * Must run before refreshList, because refreshList uses the adapter created here with !!.
     */
    fun initView() {
        ui_btn_help = findViewById(R.id.ui_btn_help)
        ui_btn_setting = findViewById(R.id.ui_btn_setting)
        ui_btn_new_child = findViewById(R.id.ui_btn_new_child)
        ui_list_child = findViewById(R.id.ui_list_child)
        ui_txt_diff_temp = findViewById(R.id.ui_txt_diff_temp)
        val mChildListEmptyView: TextView? = findViewById(R.id.ui_txt_no_child)
        adapter = ChildrenListAdapter(this)
        ui_list_child?.adapter = adapter
        // The ListView shows this text view instead of the rows whenever the adapter reports zero
        // items.
        ui_list_child?.emptyView = mChildListEmptyView
        ui_list_child?.setOnScrollListener(object : AbsListView.OnScrollListener {
            private var totalItem = 0
            private var currentScrollState = 0
            private var currentFirstVisibleItem = 0
            private var currentVisibleItemCount = 0
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                currentScrollState = scrollState
                this.isScrollCompleted()
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                currentFirstVisibleItem = firstVisibleItem
                currentVisibleItemCount = visibleItemCount
                totalItem = totalItemCount
            }

            private fun isScrollCompleted() {
                if (totalItem - currentFirstVisibleItem == currentVisibleItemCount && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                }
            }
        })

        ui_btn_setting?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@HomeActivity, SettingActivity::class.java)
                startActivity(intent)
            }
        })

        ui_btn_help?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@HomeActivity, TutorialActivity::class.java)
                intent.putExtra(
                    "com.e-takescare.tucky.STARTUP_TUTORIAL",
                    false
                )
                startActivity(intent)
                // Passing 0 for both animations disables the transition into the tutorial.
                overridePendingTransition(0, 0)
            }
        })

        ui_btn_new_child?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Guests get a restriction popup, which offers logout, instead of the child
                // creation screen.
                if (User.getInstance().isGuest()) {
                    showDemoModeRestrictionPopup()
                } else {
                    val intent = Intent(this@HomeActivity, CreateChildActivity::class.java)
                    startActivity(intent)
                }
            }
        })
    }

    private fun showDemoModeRestrictionPopup() {
        // The negative button only dismisses the dialog; the positive one logs out through
        // AppController.
        AlertDialog.Builder(this)
            .setTitle(R.string.demo_mode_restriction_title)
            .setMessage(R.string.demo_mode_restriction_child_creation)
            .setNegativeButton(R.string.demo_mode_restriction_back, null)
            .setPositiveButton(R.string.demo_mode_restriction_logout) { _, _ -> AppController.getInstance().logOut() }
            .create()
            .show()
    }

    /* Refresh the list of children from DB */
    fun refreshList() {
        val database = AppDatabase.getInstance(applicationContext)
        val childDao = database.childDao()
        // The DAO query runs synchronously on whichever thread calls refreshList; the shown
        // callers are onResume and the receiver, both on the main thread.
        mChildList = childDao.all
        adapter!!.setList(mChildList)
        // Without this notify the ListView would keep drawing the previous rows even though the
        // adapter holds the new list.
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Suppresses deprecation warnings on the StatFs accessors used below.
     */
    @Suppress("DEPRECATION")
    private val freeStorageSize: Long
        get() {
            val sdDir = Environment.getDataDirectory()
            val stat = StatFs(sdDir.path)
            // Available bytes are block size times free blocks, then divided by 1024 × 1024.
            // Example: 4096-byte blocks × 25,600 free blocks = 104,857,600 bytes, which gives 100
            // MB and just avoids the alert in onCreate.
            val bytesAvailable = stat.blockSizeLong * stat.availableBlocksLong
            return bytesAvailable / (1024 * 1024)
        }

    private fun displayLowFreeStorageAlert() {
        AlertDialog.Builder(this)
            .setTitle(R.string.low_free_storage_alert_title)
            .setMessage(R.string.low_free_storage_alert_msg)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok
            ) { di, _ -> di.dismiss() }
            .create()
            .show()
    }

    /* Runnable asking the provider service to reload the children */
    private val mReloadChildrenRunnable: Runnable = object : Runnable {
        override fun run() {
            val mProviderServiceIntent = Intent(this@HomeActivity, ProviderService::class.java)
            // Sends the same reload action that onCreate sends directly; onPause removes any
            // pending post of it along with the minute runnable.
            mProviderServiceIntent.action = "com.zaldelin.tucky.ProviderService.ACTION_RELOAD_CHILDREN"
            startService(mProviderServiceIntent)
        }
    }

    /* Broadcast receiver refreshing the list on child or data updates */
    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Both registered actions lead to the same full reload from the database; any other
            // action matches no branch and is ignored.
            when (intent.action) {
                "com.zaldelin.tucky.BROADCAST_CHILD_UPDATE" -> refreshList()

                "com.zaldelin.tucky.BROADCAST_DATA_UPDATE" -> refreshList()

            }
        }
    }

    companion object{
        /**
         * Log tag built from the fully qualified class name.
         */
        val TAG = HomeActivity::class.java.name
    }

}
