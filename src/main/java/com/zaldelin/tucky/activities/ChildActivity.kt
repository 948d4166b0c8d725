/*
 * Shows one child's data for a chosen day and keeps it current. reload() reads every value for
 * mChildId and the day held in mCalendar from AppDatabase into the m* fields. draw() and
 * drawContent() then paint those fields into the banner, the timeline or graph fragment, the child
 * bar and the drawer. New data comes from three sources: a poll of ProviderService every minute, a
 * manual or automatic day refresh whose result returns through ProviderResultReceiver, and
 * broadcasts; each ends in reload followed by a redraw. Device association, Bluetooth and location
 * prompts, and manual event creation are handled here too, and any change to mCalendar must go
 * through setDay so the cached fields match the shown date.
 */
package com.zaldelin.tucky.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zaldelin.tucky.R
import com.zaldelin.tucky.cells.Banner
import com.zaldelin.tucky.cells.ChildBar
import com.zaldelin.tucky.cells.ChildBarClickListeners
import com.zaldelin.tucky.fragments.CreateEventFragment
import com.zaldelin.tucky.fragments.EventTypeSelectorFragment
import com.zaldelin.tucky.fragments.GraphFragment
import com.zaldelin.tucky.fragments.TimelineFragment
import com.zaldelin.tucky.fragments.TuckyChildLinkerFragment
import com.zaldelin.tucky.interfaces.TuckyChildLinkerCallBack
import com.zaldelin.tucky.models.AppDatabase
import com.zaldelin.tucky.models.Child
import com.zaldelin.tucky.models.ChildBattery
import com.zaldelin.tucky.models.ChildInformation
import com.zaldelin.tucky.models.ChildPosition
import com.zaldelin.tucky.models.Day
import com.zaldelin.tucky.models.Tucky
import com.zaldelin.tucky.models.User
import com.zaldelin.tucky.models.enums.AlertType
import com.zaldelin.tucky.models.enums.CommentType
import com.zaldelin.tucky.models.enums.ConnectionStatus
import com.zaldelin.tucky.models.enums.DayStatus
import com.zaldelin.tucky.models.enums.TemperatureColor
import com.zaldelin.tucky.models.event.Alert
import com.zaldelin.tucky.models.event.Comment
import com.zaldelin.tucky.models.event.Connection
import com.zaldelin.tucky.models.event.Temperature
import com.zaldelin.tucky.providers.ProviderResultReceiver
import com.zaldelin.tucky.providers.ProviderService
import com.zaldelin.tucky.providers.SubscriptionProvider
import com.zaldelin.tucky.services.TuckyConnectionNotificationService
import com.zaldelin.tucky.utils.Const
import com.zaldelin.tucky.utils.IconHelper
import com.zaldelin.tucky.utils.Tools
import com.zaldelin.tucky.utils.Tracker
import com.zaldelin.tucky.utils.findMaxTemperature
import com.zaldelin.tucky.utils.isPrefsModeCelsius

import java.io.Serializable
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Each of these components calls back into this one activity: the device linker dialog, the swipe
 * layout, the provider result receiver and both event fragments.
 */
class ChildActivity : AppCompatActivity(), TuckyChildLinkerCallBack, SwipeRefreshLayout.OnChildScrollUpCallback, SwipeRefreshLayout.OnRefreshListener, ProviderResultReceiver.Receiver, EventTypeSelectorFragment.OnEventTypeSelectorFragmentListener, CreateEventFragment.OnCreateEventFragmentListener {
    override fun onEventTypeSelectorCancel() {
        //Do Nothing
    }

    private var ui_btn_back: ImageView? = null
    private var ui_btn_back_text: TextView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var drawer: DrawerLayout? = null
    private var ui_btn_drawer: ImageView? = null
    private var ui_btn_setting: AppCompatImageButton? = null
    private var ui_btn_help: AppCompatImageButton? = null
    private var ui_btn_menu: AppCompatImageButton? = null
    private var ui_tx_name_child_drawer: TextView? = null
    private var ui_tx_age_child_drawer: TextView? = null
    private var ui_tx_weight_size_child_drawer: TextView? = null
    private var ui_btn_agenda_drawer: Button? = null
    private var ui_btn_graph_drawer: Button? = null
    private var ui_btn_params_drawer: Button? = null
    private var ui_btn_test_alert: Button? = null
    private var ui_btn_home_drawer: Button? = null
    private var ui_switch_alert_position: SwitchCompat? = null

    /**
     * Set in onCreate before the first reload; the DAO calls return their results directly and the
     * fields below store them.
     */
    private lateinit var mDatabase: AppDatabase
    /**
     * Wraps a Handler; onStart attaches this activity as its receiver and onStop detaches it, so
     * onReceiveResult is wired only between those two calls.
     */
    private var mReceive: ProviderResultReceiver? = null
    /**
     * Runs both the periodic recent-data request and the delayed auto refresh; onStop removes both
     * runnables from it.
     */
    private var mHandler: Handler? = null

    /**
     * Null when no device is associated with the child, and this decides whether the link button
     * and child bar offer association or dissociation.
     */
    private var mTucky: Tucky? = null
    private var mChild: Child? = null
    private var mChildInformation: ChildInformation? = null
    private var mDay: Day? = null
    private var mChildBattery: ChildBattery? = null
    private var mChildPosition: ChildPosition? = null
    private var mLastTemperature: Temperature? = null
    /**
     * Highest reading among the last three hours' temperatures, computed in reload and passed only
     * to the banner.
     */
    private var mMaxTemperatureInLast3Hours: Temperature? = null
    private var mLastConnection: Connection? = null
    /**
     * This list and the two below are limited to the selected day's start and end dates.
     */
    private var mTemperatureList: List<Temperature>? = null
    private var mConnectionList: List<Connection>? = null
    private var mCommentList: List<Comment>? = null

    /**
     * Taken from the "child" intent extra; it is the key for every DAO query and is compared with
     * the child id carried by update broadcasts.
     */
    private var mChildId: String? = null

    private var child_bar: ChildBar? = null

    private var banner: Banner? = null
    private var timelineFragment: TimelineFragment? = null
    private var graphFragment: GraphFragment? = null
    /**
     * True while the graph fragment is visible; drawContent and canChildScrollUp both branch on
     * it.
     */
    private var isGraph: Boolean = false
    private var ui_rl_content_child: RelativeLayout? = null

    private var ui_txt_date: TextView? = null

    private var eventTypeSelector: EventTypeSelectorFragment? = null
    private var createEventFragment: CreateEventFragment? = null
    private var ui_rl_content_tools: View? = null

    private var ui_btn_link_tucky: Button? = null
    private var tuckyChildLinker: TuckyChildLinkerFragment? = null

    // Background color according to temperature
    private var mBackgroundDrawableId = R.drawable.bg_gradient_grey

    /**
     * The displayed day; reload reads its YEAR, MONTH and DAY_OF_MONTH fields, so after any change
     * setDay must run to load matching data.
     */
    private var mCalendar = Calendar.getInstance()
    private var ui_img_arrow_left: ImageView? = null
    private var ui_img_arrow_right: ImageView? = null
    private val hourFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
    /**
     * Full date style in the default locale, used for the date label that opens the calendar.
     */
    private val dateFormat = DateFormat.getDateInstance(DateFormat.FULL)

    private var calendarView: CalendarView? = null
    private var ui_ln_container_calendarView: LinearLayout? = null
    /**
     * Changed only by switchCalendar, never by datePicker.
     */
    private var isCalendar: Boolean = false

    /**
     * Used only to re-enable the test alert button, so onStop, which cancels mHandler callbacks,
     * does not cancel that re-enable.
     */
    val handler = Handler()
    private var iconHelper: IconHelper? = null

    // Requests the recent child data every minute
    private val mRunnable: Runnable = object : Runnable {
        override fun run() {
            val now_intent = Intent(this@ChildActivity, ProviderService::class.java)
            now_intent.action = "com.zaldelin.tucky.ProviderService.ACTION_REQUEST_RECENT_CHILD_DATA"
            now_intent.putExtra("com.zaldelin.tucky.ProviderService.EXTRA_CHILD_ID", mChildId)
            startService(now_intent)

            // The first run is posted 10 s after onStart and each run reposts itself 60 s later,
            // so requests continue until onStop removes the callback.
            if (mHandler != null) {
                mHandler!!.postDelayed(this, 60 * 1000L)
            }
        }
    }

    /**
     * One receiver object serves two registrations: the context-wide one from
     * registerBroadcastReceiver for association status, and the local one from onStart for child
     * and data updates.
     */
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.e(TAG, "receiver: $action")
            val tuckyAddress = intent.getStringExtra("com.zaldelin.tuckySdk.EXTRA_TUCKY_ADDRESS")
            when (action) {
                "com.zaldelin.tuckySdk.ACTION_NEW_ASSOCIATION_STATUS" -> {
                    // Only an association status of 0 records the association; a missing extra
                    // reads as -1 and is ignored.
                    if (intent.getIntExtra("com.zaldelin.tuckySdk.EXTRA_ASSOCIATION_STATUS", -1) == 0) {
                        // Both the current child and the device address extra must be present
                        // here, since the !! operators throw otherwise.
                        TuckyConnectionNotificationService.getInstance().associate(mChild?.id!!, tuckyAddress!!)
                    }
                }
                "com.zaldelin.tucky.BROADCAST_CHILD_UPDATE", "com.zaldelin.tucky.BROADCAST_DATA_UPDATE" -> {
                    val childId = intent.getStringExtra("com.zaldelin.tucky.EXTRA_CHILD_ID")
                    // Updates for other children are ignored; a matching one re-reads the database
                    // and repaints everything, for example a data update for this child while the
                    // timeline shows refreshes both the list and the header colour.
                    if (mChildId == childId) {
                        reload()
                        draw()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_child)

        mChildId = intent.getStringExtra("child")
        mDatabase = AppDatabase.getInstance(applicationContext)
        mReceive = ProviderResultReceiver(Handler())
        mHandler = Handler()

        Tools.setupUIkeyboard(findViewById<View>(R.id.ui_parent_layout), this)

        // Views and fragments must be found before setToday, because setDay writes the date label
        // and calendar and drawContent updates the fragments; mDatabase is already set because
        // setDay calls reload.
        initView()
        initDrawer()
        setToday()
        // This registration lasts until onDestroy, unlike the update registration in onStart,
        // which ends in onStop.
        registerBroadcastReceiver()
    }

    fun registerBroadcastReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.zaldelin.tuckySdk.ACTION_NEW_ASSOCIATION_STATUS")
        ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStart() {
        super.onStart()

        // From here on, results of the day reload started by onRefresh reach onReceiveResult.
        mReceive?.setReceiver(this)

        // The first recent-data request waits 10 seconds; mRunnable then repeats every minute.
        mHandler?.postDelayed(mRunnable, 10 * 1000L)

        val filter = IntentFilter()
        filter.addAction("com.zaldelin.tucky.BROADCAST_CHILD_UPDATE")
        filter.addAction("com.zaldelin.tucky.BROADCAST_DATA_UPDATE")
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter)
        // Reloading on every start picks up changes made while the activity was stopped, such as
        // edits saved from UpdateChildActivity opened by the drawer.
        reload()
        draw()

    }

    override fun onResume() {
        super.onResume()

        Tracker.getInstance().setScreen(this, "child")
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
        mReceive?.setReceiver(null)

        // Polling and any pending auto refresh both stop while the activity is not visible, and
        // stopRefresh clears any spinner left running.
        mHandler?.removeCallbacks(mRunnable)
        mHandler?.removeCallbacks(mRefreshRunnable)

        stopRefresh()
    }

    override fun onBackPressed() {
        // Back first collapses an expanded event type selector, then hides an open event form, and
        // leaves the activity only when neither is open; both closing cases also hide the tools
        // overlay.
        if (this.eventTypeSelector?.isExpanded == true) {
            this.eventTypeSelector?.collapse()
            this.ui_rl_content_tools?.visibility = View.GONE
        } else if (this.createEventFragment?.isShow == true) {
            this.createEventFragment?.hide()
            this.ui_rl_content_tools?.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    fun initView() {
        // Any NullPointerException while wiring the header buttons is swallowed, so the fragment
        // and layout setup after the try block still runs.
        try {
            ui_btn_help = findViewById<AppCompatImageButton>(R.id.ui_btn_help)
            ui_btn_setting = findViewById<AppCompatImageButton>(R.id.ui_btn_setting)
            ui_btn_menu = findViewById<AppCompatImageButton>(R.id.ui_btn_menu)

            ui_btn_menu?.setOnClickListener {
                if (drawer?.isDrawerOpen(Gravity.START) == true) {
                    drawer?.closeDrawer(Gravity.START)
                } else {
                    drawer?.openDrawer(Gravity.START)
                }
            }

            ui_btn_help?.setOnClickListener {
                val i = Intent(this@ChildActivity, TutorialActivity::class.java)
                i.putExtra("com.e-takescare.tucky.STARTUP_TUTORIAL", false)
                startActivity(i)
                overridePendingTransition(0, 0)
            }

            ui_btn_setting?.setOnClickListener {
                val i = Intent(this@ChildActivity, SettingActivity::class.java)
                startActivity(i)
            }

            ui_btn_back = findViewById<ImageView>(R.id.btn_back)
            ui_btn_back_text = findViewById<TextView>(R.id.btn_back_text)

            ui_btn_back?.setOnClickListener {
                finish()
            }

            ui_btn_back_text?.setOnClickListener {
                finish()
            }
            ui_btn_back_text?.setText(R.string.home_title)

        } catch (e: NullPointerException) {
        }

        // The non-null cast requires the layout to hold a TimelineFragment with this id in the
        // platform fragment manager, otherwise onCreate fails; mChild is still null here, so
        // reload passes the child again later.
        timelineFragment = fragmentManager.findFragmentById(R.id.ui_timeline) as TimelineFragment
        timelineFragment?.setChild(mChild)
        timelineFragment?.view?.visibility = View.VISIBLE

        graphFragment = fragmentManager.findFragmentById(R.id.ui_graph) as GraphFragment
        graphFragment?.view?.visibility = View.INVISIBLE

        // The event fragments come from the support fragment manager with nullable casts, so a
        // missing fragment only turns the related actions into no-ops.
        eventTypeSelector = supportFragmentManager.findFragmentById(R.id.event_type_selector) as EventTypeSelectorFragment?
        eventTypeSelector?.collapse()

        createEventFragment = supportFragmentManager.findFragmentById(R.id.create_event_fragment) as CreateEventFragment?
        createEventFragment?.view?.visibility = View.INVISIBLE

        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.ui_swipe_layout)
        swipeRefreshLayout?.setOnChildScrollUpCallback(this)
        swipeRefreshLayout?.setOnRefreshListener(this)
        swipeRefreshLayout?.setColorSchemeColors(resources.getColor(R.color.tuckyBlue),
                resources.getColor(R.color.tuckyOrange))
        // Guests cannot pull to refresh; mRefreshRunnable also skips its automatic refresh for
        // them.
        if (User.getInstance().isGuest) {
            swipeRefreshLayout?.isEnabled = false
        }

        ui_txt_date = findViewById<TextView>(R.id.ui_txt_date)

        ui_img_arrow_left = findViewById<ImageView>(R.id.ui_img_arrow_left)
        ui_img_arrow_right = findViewById<ImageView>(R.id.ui_img_arrow_right)

        ui_btn_link_tucky = findViewById<Button>(R.id.ui_btn_link_tucky)
        banner = findViewById<Banner>(R.id.banner)
        banner?.setPictureClickListener(object : Banner.OnClickCallback {
            override fun onPictureClicked() {
                if (!"etormProduction".contains("laPom", true)) {
                    finish()
                }
            }
        })

        ui_switch_alert_position = findViewById<SwitchCompat>(R.id.ui_switch_position_alert)
        // Each toggle, whether made by the user or by drawDrawer setting isChecked, stores the
        // flag on the current child information and saves it.
        ui_switch_alert_position?.setOnCheckedChangeListener { buttonView, isChecked ->
            mChildInformation?.isEnablePositionAlert = isChecked
            mDatabase.childInformationDao()?.save(mChildInformation)
        }
        ui_rl_content_child = findViewById<RelativeLayout>(R.id.ui_rl_content_child)

        // Hidden until datePicker or switchCalendar shows it.
        calendarView = findViewById<CalendarView>(R.id.calendarView)
        calendarView?.visibility = View.GONE

        iconHelper = IconHelper()
        child_bar = findViewById<ChildBar>(R.id.child_bar)
        // The child bar asks this activity whether a device is linked, and its buttons reach the
        // same view switch, association and event selector actions as the drawer and link button.
        child_bar?.setChildBarClickListeners(object : ChildBarClickListeners {
            override fun onChangeViewClicked(changeForGraph: Boolean) {
                if (changeForGraph) showGraph()
                else showAgenda()
            }

            override fun isDeviceConnected(): Boolean {
                return mTucky != null
            }

            override fun onDeviceConnectionAction() {
                if (mTucky == null) {
                    //associate tucky
                    associate()
                } else {
                    //dissociate tucky
                    dissociate()
                }
            }

            override fun onAddViewClicked() {
                // The add button toggles the event type selector open or closed.
                if (eventTypeSelector?.isExpanded == true) {
                    eventTypeSelector?.collapse()
                } else {
                    eventTypeSelector?.expand()
                }
            }
        })
        // Same choice as the child bar's connection action: associate when no device is linked,
        // otherwise ask to dissociate.
        ui_btn_link_tucky?.setOnClickListener {
            if (mTucky == null) {
                //associate tucky
                associate()
            } else {
                //dissociate tucky
                dissociate()
            }
        }

        // Each arrow moves mCalendar by one day and reloads through setDay.
        ui_img_arrow_left?.setOnClickListener {
            previousDay()
        }

        ui_img_arrow_right?.setOnClickListener {
            nextDay()
        }

        ui_txt_date?.setOnClickListener {
            datePicker()
        }
    }

    fun initDrawer() {
        drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // With a null toolbar the toggle has no toolbar icon to drive; syncState aligns it with
        // whether the drawer is currently open.
        val toggle = ActionBarDrawerToggle(
                this, /* host Activity */
                drawer, /* DrawerLayout object */
                null, /* no toolbar */
                R.string.menu_open, /* "open drawer" description for accessibility */
                R.string.menu_close  /* "close drawer" description for accessibility */
        )
        drawer?.setDrawerListener(toggle)
        toggle.syncState()

        ui_tx_name_child_drawer = findViewById<TextView>(R.id.ui_tx_name_child_drawer)
        ui_tx_age_child_drawer = findViewById<TextView>(R.id.ui_tx_age_child_drawer)
        ui_tx_weight_size_child_drawer = findViewById<TextView>(R.id.ui_tx_weight_size_child_drawer)
        ui_btn_agenda_drawer = findViewById<Button>(R.id.ui_btn_agenda_drawer)
        ui_btn_graph_drawer = findViewById<Button>(R.id.ui_btn_graph_drawer)
        ui_btn_params_drawer = findViewById<Button>(R.id.ui_btn_params_drawer)
        ui_btn_home_drawer = findViewById<Button>(R.id.ui_btn_home_drawer)

        ui_btn_test_alert = findViewById<Button>(R.id.ui_btn_test_alert)

        ui_btn_drawer = findViewById<ImageView>(R.id.ui_btn_drawer)

        ui_rl_content_tools = findViewById<View>(R.id.ui_rl_content_tools)
        ui_btn_drawer?.setOnClickListener {
            if (drawer?.isDrawerOpen(Gravity.START) == true) {
                drawer?.closeDrawer(Gravity.START)
            } else {
                drawer?.openDrawer(Gravity.START)
            }
        }

        ui_btn_home_drawer?.setOnClickListener {
            finish()
        }

        // Passes the child id under the same "child" key that this activity reads in onCreate.
        ui_btn_params_drawer?.setOnClickListener {
            val intent = Intent(this@ChildActivity, UpdateChildActivity::class.java)
            intent.putExtra("child", mChildId)
            startActivity(intent)
        }

        ui_btn_graph_drawer?.setOnClickListener {
            showGraph()
        }

        ui_btn_agenda_drawer?.setOnClickListener {
            showAgenda()
        }

        ui_btn_test_alert?.setOnClickListener {
            // The button stays disabled for 2000 ms after each tap, so taps in that window create
            // no extra test alerts.
            ui_btn_test_alert?.isEnabled = false
            Alert.createAndShow(applicationContext, mChildId, Date(), AlertType.TEST, false)
            handler.postDelayed({ ui_btn_test_alert?.isEnabled = true }, 2000L)
        }
    }

    fun showAgenda() {
        // Switching to the timeline makes drawContent use the temperature gradient again as
        // background.
        isGraph = false
        timelineFragment?.view?.visibility = View.VISIBLE
        graphFragment?.view?.visibility = View.INVISIBLE
        drawContent()
        // The button for the view now shown is disabled so only the other view can be picked, and
        // the drawer closes after each switch.
        ui_btn_agenda_drawer?.isEnabled = false
        ui_btn_graph_drawer?.isEnabled = true
        drawer?.closeDrawer(Gravity.START)
    }

    fun showGraph() {
        // Switching to the graph makes drawContent clear the content background to transparent.
        isGraph = true
        graphFragment?.view?.visibility = View.VISIBLE
        timelineFragment?.view?.visibility = View.INVISIBLE
        drawContent()
        ui_btn_agenda_drawer?.isEnabled = true
        ui_btn_graph_drawer?.isEnabled = false
        drawer?.closeDrawer(Gravity.START)
    }

    fun bannerPictureClicked() {
        finish()
    }

    fun datePicker() {
        // The calendar is seeded with the displayed day before it is shown.
        calendarView?.date = mCalendar.time.time
        // CalendarView and Calendar both count months from 0, so the month goes straight into
        // mCalendar; picking a day loads it through setDay and hides the calendar.
        calendarView?.setOnDateChangeListener { view, year, month, dayOfMonth ->
            mCalendar.set(Calendar.YEAR, year)
            mCalendar.set(Calendar.MONTH, month)
            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            setDay()
            calendarView?.visibility = View.GONE
        }
        // Tapping the date label toggles the calendar between shown and hidden.
        if (calendarView?.visibility == View.VISIBLE) {
            calendarView?.visibility = View.GONE
        } else {
            calendarView?.visibility = View.VISIBLE
        }
    }

    /**
     * isCalendar keeps its own state, separate from the visibility toggled by datePicker.
     */
    fun switchCalendar() {
        // Worked case: when datePicker has shown the calendar while isCalendar is false, this
        // first hides it, then shows it again and sets isCalendar to true, so the calendar stays
        // visible.
        if (calendarView?.visibility == View.VISIBLE) {
            calendarView?.visibility = View.GONE
        }
        if (!isCalendar) {
            Log.d(TAG, "calendarView visible")
            calendarView?.visibility = View.VISIBLE
            isCalendar = true
        } else {
            Log.d(TAG, "calendarView gone")
            calendarView?.visibility = View.GONE
            isCalendar = false
        }

    }

    private fun showDeviceScanningDialog() {
        // A new linker dialog is created for each attempt; onTuckySelected and onLinkerCancel
        // dismiss it and clear the field.
        tuckyChildLinker = TuckyChildLinkerFragment.newInstance()
        tuckyChildLinker?.show(fragmentManager, "tuckyChildLinker.show()")
    }

    override fun enableBluetooth() {
        Tools.enableBluetooth(this)
    }

    override fun requireLocationPermission() {
        Tools.enableLocationPermission(this)
    }

    override fun onTuckySelected(tuckyAddress: String) {
        Log.d(TAG, "onLinkerTuckyFound($tuckyAddress)")
        // Subscriptions are reloaded and the drawer closed before the chosen address is handed to
        // Tools.associate.
        SubscriptionProvider.loadAllSubscriptions(this, null)
        drawer?.closeDrawer(Gravity.START)
        // dismissAllowingStateLoss avoids the exception a plain dismiss would throw after the
        // activity state has been saved.
        tuckyChildLinker?.dismissAllowingStateLoss()
        tuckyChildLinker = null
        Tools.associate(this, tuckyAddress)
    }

    override fun onLinkerCancel() {
        Log.d(TAG, "onLinkerCancel")
        tuckyChildLinker?.dismissAllowingStateLoss()
        tuckyChildLinker = null
    }

    override fun onTuckyNotFound() {
        AlertDialog.Builder(this@ChildActivity, R.style.AlertPopUp)
                .setPositiveButton(android.R.string.ok, null)
                .setTitle(R.string.tucky_connection_not_found_title)
                .setMessage(R.string.tucky_connection_not_found_msg)
                .create()
                .show()
    }

    fun setToday() {
        // Replaces mCalendar with the current date and time, then loads that day.
        mCalendar = Calendar.getInstance()
        setDay()
    }

    fun setDay() {
        // Clears the spinner of an earlier day before reload reads the data for the new mCalendar
        // value.
        stopRefresh()
        reload()
        val date = mCalendar.time
        calendarView?.setDate(date.time, false, true)
        ui_txt_date?.text = dateFormat.format(mCalendar.time)
        // A day that is not yet SYNC gets an automatic refresh 10 seconds later; any earlier
        // pending refresh is removed first, so stepping quickly through days leaves only the last
        // day's refresh queued.
        if (mDay?.status !== DayStatus.SYNC) {
            mHandler?.removeCallbacks(mRefreshRunnable)
            mHandler?.postDelayed(mRefreshRunnable, 10 * 1000L)
        }
        // Only the content is redrawn; the background keeps the colour chosen by the last
        // drawHeader.
        drawContent()
    }

    fun nextDay() {
        // Adding to DAY_OF_WEEK moves the date by whole days and rolls month and year, so 31
        // December plus 1 gives 1 January of the next year.
        mCalendar.add(Calendar.DAY_OF_WEEK, 1)
        setDay()
    }

    fun previousDay() {
        mCalendar.add(Calendar.DAY_OF_WEEK, -1)
        setDay()
    }

    private fun draw() {
        // drawHeader runs first because it sets mBackgroundDrawableId, which drawContent applies
        // in timeline mode.
        drawHeader()
        drawContent()
        drawAssociateButton()
        drawDrawer()
    }

    private fun drawHeader() {
        // The banner returns the colour class for the current temperature state; each branch tints
        // the link button text, the drawer button and the event selector and picks the matching
        // gradient.
        val temperatureColor = banner?.setData(mChildInformation, mTucky, mLastTemperature, mMaxTemperatureInLast3Hours, mLastConnection, mChildBattery, mChildPosition, isPrefsModeCelsius())
        when (temperatureColor) {
            TemperatureColor.GREEN -> {
                ui_btn_link_tucky?.setTextColor(resources.getColor(R.color.colorGreen))
                mBackgroundDrawableId = R.drawable.bg_gradient_green
                ui_btn_drawer?.setImageResource(R.drawable.btn_drawer_green)
                eventTypeSelector?.setColor(TemperatureColor.GREEN)
            }
            TemperatureColor.RED -> {
                ui_btn_link_tucky?.setTextColor(resources.getColor(R.color.colorRed))
                mBackgroundDrawableId = R.drawable.bg_gradient_red
                ui_btn_drawer?.setImageResource(R.drawable.btn_drawer_red)
                eventTypeSelector?.setColor(TemperatureColor.RED)
            }
            TemperatureColor.ORANGE -> {
                ui_btn_link_tucky?.setTextColor(resources.getColor(R.color.colorOrange))
                mBackgroundDrawableId = R.drawable.bg_gradient_orange
                ui_btn_drawer?.setImageResource(R.drawable.btn_drawer_orange)
                eventTypeSelector?.setColor(TemperatureColor.ORANGE)
            }
            else -> {
                ui_btn_link_tucky?.setTextColor(resources.getColor(R.color.colorGrey))
                mBackgroundDrawableId = R.drawable.bg_gradient_grey
                ui_btn_drawer?.setImageResource(R.drawable.btn_drawer_gris)
                eventTypeSelector?.setColor(TemperatureColor.UNSTABLE)
            }
        }
    }

    private fun drawContent() {
        if (mDay != null) {
            if (isGraph) {
                // Graph mode receives only the day and temperatures on a transparent background;
                // timeline mode also receives comments and connections on the temperature
                // gradient.
                graphFragment?.update(mDay, mTemperatureList)
                ui_rl_content_child?.setBackgroundColor(resources.getColor(android.R.color.transparent))
            } else {
                timelineFragment?.update(mDay, mTemperatureList, mCommentList, mConnectionList)
                ui_rl_content_child?.background = resources.getDrawable(mBackgroundDrawableId)

            }
        } else {
            // Nothing is drawn while no day is loaded.
            Log.w(TAG, "mDay not set ?!")
        }
    }

    private fun drawAssociateButton() {
        // The child bar refreshes itself through isDeviceConnected, which reads mTucky as set by
        // the latest reload.
        child_bar?.updateView()

        if (mTucky == null) {
            ui_btn_link_tucky?.text = resources.getString(R.string.child_activity_btn_tucky_associate)
        } else {
            ui_btn_link_tucky?.text = resources.getString(R.string.child_activity_btn_dissociate)
        }
    }

    private fun drawDrawer() {
        ui_tx_name_child_drawer?.text = mChildInformation?.firstName
        // The age is handled as a number of months: 27 gives 27 / 12 = 2 years and 27 % 12 = 3
        // months, and a negative value leaves the previous age text unchanged.
        val age = Tools.calculateAge(mChildInformation?.birthDate)
        if (age >= 0) {
            val years = age / 12
            val months = age % 12
            // A zero part becomes an empty string, so an age of 12 shows only the years text
            // followed by a space.
            val yearsString = if (years == 0)
                ""
            else
                this@ChildActivity.resources.getQuantityString(R.plurals.menu_years,
                        years, years)
            val monthsString = if (months == 0)
                ""
            else
                this@ChildActivity.resources.getQuantityString(R.plurals.menu_months,
                        months, months)
            ui_tx_age_child_drawer?.text = "$yearsString $monthsString"
        }
        // The weight and size line is written only when weight is not 0 and size is not 0;
        // otherwise the label keeps whatever text it had.
        if (mChildInformation?.weight != 0f) {
            if (mChildInformation?.size != 0) {
                ui_tx_weight_size_child_drawer?.text = mChildInformation?.weight.toString() + " kg - " + mChildInformation?.size.toString() + " cm"
            }
        }

        // Setting isChecked fires the switch's change listener when the value changes, which saves
        // mChildInformation again.
        ui_switch_alert_position?.isChecked = mChildInformation?.isEnablePositionAlert == true
    }

    override fun canChildScrollUp(parent: SwipeRefreshLayout, child: View?): Boolean {
        // In graph mode this returns false, so a pull always starts a refresh; in timeline mode a
        // pull refreshes only once the timeline cannot scroll further up.
        return if (!isGraph) {
            if (timelineFragment != null) timelineFragment!!.canScrollUp() else false
        } else {
            false
        }
    }

    override fun onRefresh() {
        // A manual pull cancels the pending automatic refresh so the same day is not requested
        // twice.
        mHandler?.removeCallbacks(mRefreshRunnable)

        val intent = Intent(this, ProviderService::class.java)
        intent.action = "com.zaldelin.tucky.ProviderService.ACTION_RELOAD_DAY"
        intent.putExtra("com.zaldelin.tucky.ProviderService.EXTRA_CHILD_ID", mChildId)
        // The values are those reload took from mCalendar, with the month counted from 0 as
        // Calendar does; the Serializable cast selects a putExtra overload that accepts a nullable
        // value.
        intent.putExtra("com.zaldelin.tucky.ProviderService.EXTRA_YEAR", mDay?.year as Serializable?)
        intent.putExtra("com.zaldelin.tucky.ProviderService.EXTRA_MONTH", mDay?.month as Serializable?)
        intent.putExtra("com.zaldelin.tucky.ProviderService.EXTRA_DAY", mDay?.dayOfMonth as Serializable?)
        // The receiver carries the service result back to onReceiveResult, which reloads, redraws
        // and hides the spinner.
        intent.putExtra("com.zaldelin.tucky.ProviderService.EXTRA_RECEIVER", mReceive)
        startService(intent)
    }

    fun autoRefresh() {
        // Runs on the layout's message queue, turns the spinner on and sends the same request as a
        // manual pull.
        swipeRefreshLayout?.post {
            swipeRefreshLayout?.isRefreshing = true
            onRefresh()
        }
    }

    fun stopRefresh() {
        swipeRefreshLayout?.isRefreshing = false
    }

    private val mRefreshRunnable = Runnable {
        // Guests get no automatic refresh, matching the pull gesture disabled for them in
        // initView.
        if (User.getInstance().isGuest) {
            return@Runnable
        }
        autoRefresh()
    }

    fun associate() {
        showDeviceScanningDialog()
    }

    fun dissociate() {
        // Nothing changes until the user confirms; on yes the link is removed through Tools and
        // the notification service, which needs a non-null mChildId.
        AlertDialog.Builder(this)
                .setTitle(R.string.tucky_update_step_disconnecting)
                .setMessage(R.string.tucky_disconnecting_confirmation)
                .setPositiveButton(android.R.string.yes) { dialog, which ->
                    Tools.dissociate(this@ChildActivity, mTucky?.address)
                    TuckyConnectionNotificationService.getInstance().dissociate(mChildId!!)

                    // When the last known connection is not CONNECTED, including when none is
                    // stored, the notification service is also reloaded.
                    if (mLastConnection?.status !== ConnectionStatus.CONNECTED) {
                        TuckyConnectionNotificationService.getInstance().reloadTuckyService()
                    }
                }
                .setNegativeButton(android.R.string.no) { dialog, which -> dialog.dismiss() }
                .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // location permission request
            Tools.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION -> {
                // An empty result array ends handling here without reaching the super call.
                if (grantResults.isEmpty()) return
                // Three outcomes: when a rationale should be shown, the popup offers a retry; when
                // permission is now granted, association restarts; otherwise the popup offers the
                // app settings screen.
                if (Tools.shouldShowPermissionInformation(this)) {
                    showPermissionDeniedPopup(false)
                } else if (Tools.isLocationPermissionEnabled(applicationContext)) {
                    associate()
                } else {
                    showPermissionDeniedPopup(true)
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the context-wide registration from onCreate; the local registration was already
        // removed in onStop.
        unregisterReceiver(mBroadcastReceiver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // bluetooth enable request
        if (requestCode == Const.REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            associate()
        }
    }

    override fun showNoBleSupportPopup() {
        val builder = AlertDialog.Builder(this)
        // The empty OK handler only closes the dialog.
        builder.setPositiveButton(android.R.string.ok) { dialog, which -> }
        builder.setMessage(R.string.tucky_connection_no_ble_msg)
        builder.setTitle(R.string.tucky_connection_no_ble_title)
        builder.create().show()
    }

    private fun showPermissionDeniedPopup(showSettings: Boolean) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.tucky_connection_location_permission_denied_title)
        builder.setMessage(R.string.tucky_connection_location_permission_denied_msg)
        builder.setNegativeButton(R.string.tucky_connection_location_permission_denied_sure, null)
        // showSettings picks the positive button: open the app's settings page, or ask for the
        // permission again.
        if (showSettings) {
            builder.setPositiveButton(R.string.tucky_connection_location_permission_denied_settings
            ) { dialog, which -> showPermissionSettings() }
        } else {
            builder.setPositiveButton(R.string.tucky_connection_location_permission_denied_retry
            ) { dialog, which -> Tools.enableLocationPermission(this@ChildActivity) }
        }
        builder.create().show()
    }

    private fun showPermissionSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package URI points the settings screen at this app's own details page.
        val uri = Uri.fromParts("package", applicationContext.packageName, null)
        intent.data = uri
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING)
    }


    override fun enableLocation() {
        // Uses the AppCompat dialog builder and cannot be cancelled by back or an outside tap, so
        // the user must choose either opening location settings or dismissing.
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setMessage(R.string.tucky_connection_location_disabled_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.tucky_connection_location_disabled_yes
                ) { dialog, id -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                .setNegativeButton(R.string.tucky_connection_location_disabled_no
                ) { dialog, id -> dialog.cancel() }
        builder.create().show()
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        // resultCode and resultData are not read; every result reloads, repaints and ends the
        // spinner.
        reload()
        draw()
        stopRefresh()
    }

    fun reload() {
        // Each call re-queries every value for mChildId and the day in mCalendar, replacing all
        // cached fields.
        mChild = mDatabase.childDao()?.get(mChildId)
        timelineFragment?.setChild(mChild)

        // finish() does not end this method; the remaining queries still run with the same id.
        if (mChild == null) {
            finish()
        }

        mChildInformation = mDatabase.childInformationDao().get(mChildId)
        mChildBattery = mDatabase.childBatteryDao().get(mChildId)
        mChildPosition = mDatabase.childPositionDao().get(mChildId)
        mLastTemperature = mDatabase.temperatureDao().getLast(mChildId)
        mLastConnection = mDatabase.connectionDao().getLast(mChildId)
        mTucky = mDatabase.tuckyDao().getWithAssociateChild(mChildId)

        mDay = mDatabase.dayDao().get(mChildId, mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH))
        // A day without a stored row is created as NO_SYNC and saved, so mDay is set after every
        // reload and setDay schedules an automatic refresh for such a day.
        if (mDay == null) {
            mDay = Day(mChildId, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH), DayStatus.NO_SYNC)
            mDatabase.dayDao().save(mDay)
        }

        // The three lists all use the day's start and end dates as their bounds.
        mTemperatureList = mDatabase.temperatureDao().getAllBetween(mChildId,
                mDay?.startDate, mDay?.endDate)

        // This query takes no day bounds, so the header maximum does not follow the selected day.
        val temperatureLast3hours = mDatabase.temperatureDao().getLast3hours(mChildId)
        mMaxTemperatureInLast3Hours = findMaxTemperature(temperatureLast3hours)

        mConnectionList = mDatabase.connectionDao().getAllBetween(mChildId,
                mDay?.startDate, mDay?.endDate)

        mCommentList = mDatabase.commentDao().getAllBetween(mChildId,
                mDay?.startDate, mDay?.endDate)
    }

    override fun onEventTypeSelected(commentType: CommentType) {
        // The chosen type opens the event form, whose confirmed input arrives in
        // onCreateEventValidate.
        this.createEventFragment?.show(commentType)
    }

    override fun onEventTypeSelectorExpand() {
        //Do Nothing
    }

    override fun onCreateEventValidate(type: CommentType, content: String, date: Date) {
        // The comment is saved locally, and after reload and draw it appears in the timeline when
        // its date falls within the displayed day.
        val comment = Comment(date, mChildId, type, content, false)
        mDatabase.commentDao().save(comment)

        reload()
        draw()
    }

    override fun onCreateEventCancel() {
        //Do Nothing
    }

    companion object {
        /**
         * The fully qualified class name serves as the log tag.
         */
        private val TAG = ChildActivity::class.java.name

        // Request code for the application permission settings screen
        private const val REQUEST_PERMISSION_SETTING = 1
    }
}
