/*
 * Keeps an in-memory list of Tucky devices mirrored to the database, and turns device events
 * (connection changes, battery, position, temperature, alerts) into database records and app
 * update signals. initialize must run first, because until then database is null and every DAO
 * call is skipped through safe calls. Association and connection changes go through newConnection,
 * which saves the device, logs a Connection record for its child, notifies the app, and starts or
 * cancels a delayed long-disconnection alert. Tucky objects in tuckyList are shared and changed in
 * place by every method here.
 */
package com.zaldelin.tucky.utils

import android.content.Context
import com.zaldelin.tucky.components.AppController
import com.zaldelin.tucky.models.AppDatabase
import com.zaldelin.tucky.models.Tucky
import com.zaldelin.tucky.models.enums.AlertType
import com.zaldelin.tucky.models.enums.ConnectionStatus
import com.zaldelin.tucky.models.enums.Position
import com.zaldelin.tucky.models.enums.TemperatureColor
import com.zaldelin.tucky.models.event.Alert
import com.zaldelin.tucky.models.event.Connection
import com.zaldelin.tucky.models.event.Temperature
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object SdkBridge {

    /** Delay in minutes before a long disconnection alert is raised */
    private var LONG_DISCONNECTION_DELAY: Long = 15

    /**
     * Lookups by address take the first match; associate and cache append only when no entry has
     * that address.
     */
    private val tuckyList: MutableList<Tucky> = mutableListOf()
    private var database: AppDatabase? = null
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
    /**
     * One thread runs every long-disconnection alert, so alerts fire away from the caller's
     * thread.
     */
    private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    fun getAssociatedTuckyCount() = tuckyList.count { it.isAssociated }
    fun getAssociatedTuckysAddresses() = tuckyList.filter { it.isAssociated }.map { it.address }




    /**
     * Replaces the cache with the stored devices; objects already in the list, and any timers they
     * hold, are no longer reachable through it.
     */
    fun initialize(applicationContext: Context) {
        database = AppDatabase.getInstance(applicationContext)
        tuckyList.clear()
        tuckyList.addAll(database?.tuckyDao()?.all ?: mutableListOf())
        dateFormat.timeZone = TimeZone.getTimeZone("+0000")
    }

    /**
     * For an associated device, sets DISCONNECTED and saves, then connect sets CONNECTING and
     * saves again; the unchanged isAssociated flag is returned so callers can act on it.
     */
    fun loadAssociate(tucky: Tucky): Boolean {
        if (tucky.isAssociated) {
            tucky.status = Tucky.Status.DISCONNECTED
            database?.tuckyDao()?.update(tucky)
            connect(tucky)
        }
        return tucky.isAssociated
    }

    /**
     * A null childId sends no signal.
     */
    private fun notifyApp(childId: String?) {
        childId?.let{ AppController.getInstance().signalDataUpdateFor(childId)}
    }

    private fun disconnect(tucky:Tucky){
        tucky.status= Tucky.Status.DISCONNECTING
        database?.tuckyDao()?.update(tucky)
    }

    private fun connect(tucky: Tucky) {
        tucky.status= Tucky.Status.CONNECTING
        database?.tuckyDao()?.update(tucky)
    }

    /**
     * A null device is ignored; otherwise the incoming copy replaces the cached one before the
     * status is handled.
     */
    fun onNewConnection(tucky: Tucky?, connectionStatus: ConnectionStatus) {
        tucky?.let { newConnection(cache(it), connectionStatus) }
    }

    /** Puts the copy the app changed in place of the cached one, keeping the cached timer. */
    private fun cache(tucky: Tucky): Tucky {
        // If address AA sits at index 2, set returns the old object and its timer moves to the new
        // copy, so a later disable can still cancel it.
        val index = tuckyList.indexOfFirst { it.address == tucky.address }
        if (index < 0) tuckyList.add(tucky)
        else tucky.longDisconnectionTimeout = tuckyList.set(index, tucky).longDisconnectionTimeout
        return tucky
    }

    /**
     * Only a device with a child gets a Connection record and a notification. DISCONNECTED arms
     * the timer when a child is set; ASSOCIATED, DISSOCIATED and CONNECTED cancel it; other
     * statuses leave it running.
     */
    private fun newConnection(tucky: Tucky, connectionStatus: ConnectionStatus) {
        database?.tuckyDao()?.update(tucky)
        tucky.associateChildId?.let{
            val connection = Connection(Date(), it, connectionStatus, false)
            database?.connectionDao()?.save(connection)
            notifyApp(it)
        }
        when (connectionStatus) {
            ConnectionStatus.DISCONNECTED -> if (tucky.associateChildId != null)
                enableLongDisconnectionTimeout(tucky)
            ConnectionStatus.ASSOCIATED, ConnectionStatus.DISSOCIATED, ConnectionStatus.CONNECTED ->
                disableLongDisconnectionTimeout(tucky)
            else -> {
            }
        }
    }

    /**
     * An unknown address is inserted and takes the id the database returns. A device bound to
     * another child is left unchanged with no signal; the same child again re-runs connect and
     * logs another ASSOCIATED record.
     */
    fun associate(childId: String, tuckyAddress: String){
        var tucky  = tuckyList.find{ it.address == tuckyAddress}
        if(tucky == null){
            tucky= Tucky(tuckyAddress)
            val id = database?.tuckyDao()?.insert(tucky)
            id?.let { tucky.id = it }
            tuckyList.add(tucky)
        }
        if (tucky.associateChildId == null || tucky.associateChildId == childId) {
            tucky.associateChildId = childId
            connect(tucky)
            newConnection(tucky, ConnectionStatus.ASSOCIATED)
        }
    }

    /**
     * newConnection runs while associateChildId is still set, so the DISSOCIATED record goes to
     * this child and the timer is cancelled; only then is the child cleared, DISCONNECTING
     * overwritten with UNKNOWN, and the device saved. Only the first device bound to childId is
     * handled.
     */
    fun dissociate(childId:String){
        tuckyList.find { childId == it.associateChildId }?.let{ tucky->
            disconnect(tucky)
            newConnection(tucky, ConnectionStatus.DISSOCIATED)
            tucky.status= Tucky.Status.UNKNOWN
            tucky.associateChildId = null
            database?.tuckyDao()?.update(tucky)
            notifyApp(childId)
        }
    }

    /**
     * Marks and saves each device as DISCONNECTING; no Connection record or notification is
     * produced.
     */
    fun disconnectAll(){
        tuckyList.forEach {
            disconnect(it)
        }
    }

    /**
     * Device status is not changed here; each connected, associated device gets a DISCONNECTED
     * record and an armed timer before its address is passed to action.
     */
    fun disconnectAllConnectedAndAssociated(action:(String)-> Unit){
        tuckyList.forEach {
            if(it.status == Tucky.Status.CONNECTED && it.associateChildId !=null){
                newConnection(it, ConnectionStatus.DISCONNECTED)
                action(it.address)
            }
        }
    }

    fun forAllLoadAssociate(action: (Boolean, String) -> Unit){
        tuckyList.forEach {
            action(loadAssociate(it), it.address)
        }
    }

    /**
     * Only an existing battery row for the child is updated; if none exists nothing is saved, yet
     * the app is still notified whenever the device has a child.
     */
    fun updateBattery(tucky: Tucky?, batteryLevel: Int) {
        val battery = database?.childBatteryDao()?.get(tucky?.associateChildId)
        battery?.let {
            it.value = batteryLevel
            it.date = Date()
            it.isSent = false
            database?.childBatteryDao()?.save(it)
        }
        notifyApp(tucky?.associateChildId)
    }


    fun updateDeviceInfo(
            context: Context, tucky: Tucky
    ) {
        // Caches and saves the device before sending the fever threshold to it.
        database?.tuckyDao()?.update(cache(tucky))
        try {
            var temperatureToSet = database
                    ?.childInformationDao()
                    ?.get(tucky.associateChildId)
                    ?.feverAlertTemperature

            // Falls back to 38.4 when there is no information row or no stored threshold.
            if (temperatureToSet == null) {
                temperatureToSet = 38.4f
            }
            Tools.setFever(context, tucky.address, temperatureToSet)
        } catch (e: Exception) {
            if (e is IllegalStateException) {

            }
        }
    }

    /**
     * Nothing is stored unless both the position and information rows exist. An alert is raised
     * only on a change into prone with alerts enabled; two prone reports in a row give one alert,
     * since the second sees prone stored.
     */
    fun updatePosition(tucky: Tucky?, bodyPosition: Int, applicationContext: Context){
        val childId = tucky?.associateChildId
        val position = database?.childPositionDao()?.get(childId)
        val information = database?.childInformationDao()?.get(childId)

        if(position!=null && information != null) {
            val previousPosition = position.value
            val currentPosition = Position.fromInt(bodyPosition)

            if (currentPosition == Position.POSITION_DECUBITUS_PRONE
                    && previousPosition != Position.POSITION_DECUBITUS_PRONE
                    && information.isEnablePositionAlert) {
                Alert.createAndShow(applicationContext,
                        childId,
                        Date(),
                        AlertType.POSITION,
                        false)
            }
            position.value = currentPosition
            position.date = Date()
            position.isSent=false
            database?.childPositionDao()?.save(position)
        }
        notifyApp(tucky?.associateChildId)
    }

    /**
     * Cancels any earlier timer first, so each device has at most one pending alert; newAlert runs
     * LONG_DISCONNECTION_DELAY minutes later on the scheduler thread.
     */
    private fun enableLongDisconnectionTimeout(tucky: Tucky) {
        disableLongDisconnectionTimeout(tucky)
        tucky.longDisconnectionTimeout = scheduler.schedule(Runnable {
            newAlert(tucky, Date(), AlertType.LONG_BLE_DISCONNECTION)
        }, LONG_DISCONNECTION_DELAY, TimeUnit.MINUTES)
    }

    private fun disableLongDisconnectionTimeout(tucky: Tucky) {
        tucky.longDisconnectionTimeout?.let {
            // true interrupts the alert task if it is already running.
            it.cancel(true)
            tucky.longDisconnectionTimeout = null
        }
    }

    /**
     * Readings from a null device or one without a child are dropped.
     */
    fun newTemperature(tucky: Tucky?, date: Date, value: Float, color: TemperatureColor){
        tucky?.let{
            val childId = it.associateChildId
            if (childId != null) {
                val temperature = Temperature(date, childId, value, color, false)
                database?.temperatureDao()?.save(temperature)
                // Reported once for each stored reading.
                Tracker.getInstance().sendTuckyUsed(it.serialNumber)
                notifyApp(childId)
            }
        }
    }

    /**
     * Uses the application context, because the call can come from the scheduler thread, where no
     * caller context exists.
     */
    fun newAlert(tucky: Tucky?, date: Date, type:AlertType){
        tucky?.let{
            val childId = it.associateChildId
            if (childId != null) {
            Alert.createAndShow(
                    AppController.getInstance().applicationContext,
                    childId, date, type, false)
            }
        }
    }

}
