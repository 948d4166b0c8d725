package com.zaldelin.tucky.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaldelin.tucky.models.Device;
import com.zaldelin.tucky.models.event.Temperature;
import com.zaldelin.tuckysdk.TuckyService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Tools {
    public static final String TAG = "Tools";
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0;

    /**
     * Parses local date-times without a zone, so values are read in the device's default time
     * zone. Only the instance method minutesDiff(String, String) uses it.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Is Bluetooth enabled
     *
     * @param context Application context
     * @return returns true if bluetooth is enabled on device, else returns false.
     */
    public static boolean isBluetoothEnabled(final Context context) {
        // A null adapter means the device has no Bluetooth hardware, which counts as disabled.
        BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return !(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled());

    }

    /**
     * Returns the age as "N ans M mois ", or an empty string if the text is not in yyyy-MM-dd
     * form.
     */
    public String getAge(String _birthDay) {
        Integer years = 0;

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.FRENCH);
            Date date = dateFormat.parse(_birthDay);

            Calendar now = Calendar.getInstance();
            Calendar dob = Calendar.getInstance();
            // Date.getYear() counts from 1900, hence the offset. Its month is zero-based, like
            // Calendar.MONTH.
            dob.set(date.getYear() + 1900, date.getMonth(), date.getDate());
            years = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            Integer months = now.get(Calendar.MONTH) - dob.get(Calendar.MONTH);

            // Takes off one month when this month's birthday has not yet come, then one year when
            // this year's birthday has not yet come, which brings the months back to 0-11.
            if (now.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
                months--;
            }
            if (months < 0) {
                years--;
                months += 12;
            }

            return years.toString() + " ans " + months + " mois ";
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns whole 30-day periods since the given date. For example, 65 days is 5,616,000,000 ms,
     * and dividing by 2,592,000,000 gives 2.
     */
    public static int calculateAge(Date dateOfBirth){

        Date today = new Date();

        // Age in months of 30 days
        long diff = (today.getTime() - dateOfBirth.getTime()) / (30L * 24 * 60 * 60 * 1000);

        return (int) diff;
    }

    /**
     * Returns 64 lowercase hex characters. Text is encoded as UTF-8 before hashing.
     */
    public static String sha256(final String base) {
        try{
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(base.getBytes("UTF-8"));
            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff keeps negative bytes positive. A single digit such as "a" for
                // 0x0a is padded to "0a" so every byte takes two characters.
                final String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns 32 lowercase hex characters, or null if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            BigInteger bigInt = new BigInteger(1,messageDigest);
            // toString(16) drops leading zeros. A digest whose first byte is 0x0f yields 31
            // digits, so one zero is inserted.
            StringBuilder hexString = new StringBuilder(bigInt.toString(16));
            while (hexString.length() < 32) hexString.insert(0, "0");

            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Check if a scanned device is linked to the given child.
     *
     * @param activity Activity to get the current device
     * @param device BluetoothDevice to check
     * @param currentChildID Child ID to check
     * @return Boolean
     */
    public Boolean checkIfCurrentChild(final Activity activity, BluetoothDevice device, String currentChildID) {
        Boolean isCurrentChild = false;
        ManageDevicePreference mDevicePreference = new ManageDevicePreference();
        ArrayList<Device> devices = new ArrayList<Device>();
        devices.addAll(mDevicePreference.getDevices(activity));

        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getIdentifier().equals(device.getAddress())){
                if (devices.get(i).getUserId().equals(currentChildID)){
                    isCurrentChild = true;
                }
            }
        }

        return isCurrentChild;
    }

    /**
     * Returns the status of the last stored device belonging to the child, or 0 if none matches.
     * The stored list is read again on each access.
     */
    public int getCurrentDeviceStatus(final Activity activity, String currentChildID) {
        int currentChildStatus = 0;
        ManageDevicePreference mDevicePreference = new ManageDevicePreference();

        for (int i = 0; i < mDevicePreference.getDevices(activity).size(); i++) {
            if (mDevicePreference.getDevices(activity).get(i).getUserId().equals(currentChildID)){
               currentChildStatus = mDevicePreference.getDevices(activity).get(i).getStatus();
            }
        }
        return  currentChildStatus;
    }

    /**
     * Starts from 0, so an empty list or one with only negative values returns 0. For example,
     * [36.5, 38.2] gives 38.2.
     */
    public float getLastMaxTemperature(List<Temperature> temperatures) {
        float lastMaxTemperature = 0;

        if (temperatures.size() > 0) {
            for (Temperature temperature : temperatures) {
                lastMaxTemperature = Math.max(lastMaxTemperature, temperature.getValue());
            }
        }

        return lastMaxTemperature;
    }

    /**
     * Returns endTime minus startTime in whole minutes, truncated toward zero. For example,
     * 10:00:00 to 10:45:30 gives 45.
     */
    public int minutesDiff(String startTime, String endTime) {
        Date startDate = null;
        Date endDate = null;
        long diffInMillisec = 0;
        try {
            endDate = dateFormat.parse(endTime);
            startDate = dateFormat.parse(startTime);
        } catch (ParseException e){
            e.printStackTrace();
        }
        diffInMillisec = endDate.getTime() - startDate.getTime();


        long diff = diffInMillisec / 60000;

        return (int)diff;
    }

    /**
     * Check if two Date are on the same Day
     *
     * @param dateOne first date to check
     * @param dateTwo second date to check
     */
    public boolean isSameDay(Date dateOne, Date dateTwo) {
        Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("+0000"));
        Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("+0000"));
        cal1.setTime(dateOne);
        cal2.setTime(dateTwo);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * A method to hide keyboard to exit EditTexts
     * @param view A view
     * @param activity An Activity
     */
    public static void setupUIkeyboard(View view, final Activity activity) {

        //Set up touch listener for non-text view views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    // Returning false lets the touch still reach the view's own click handling.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUIkeyboard(innerView, activity);
            }
        }
    }

    /**
     * Hide keyboard method
     * @param activity Current Activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // If nothing has focus, there is no window token to use, so nothing is done.
        View view = activity.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(
                    view.getWindowToken(), 0);
        }
    }

    /**
     * A method to check if some installed apps support Custom Tab
     * @param context Current Context
     * @return An arraylist of Resolves app that support Custom tab.
     */
    public static ArrayList getCustomTabsPackages(Context context) {

        PackageManager pm = context.getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        ArrayList packagesSupportingCustomTabs = new ArrayList();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // Check if this package also resolves the Custom Tabs service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info);
            }
        }
        return packagesSupportingCustomTabs;
    }

    public static void setupHeightCalendar(LinearLayout linearLayout){
        // The layout must sit inside a RelativeLayout; any other parent's params fail this cast.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }else{
            // Height is in pixels here, applied only on API 22 and below.
            params.height = 650;
        }
        linearLayout.setLayoutParams(params);
    }

    /**
     * Get differen between two Dates in Minutes
     * @param startDate Date 1
     * @param endDate Date 2
     */
    public static int minutesDiff(Date startDate, Date endDate) {
        long diff = Math.abs(startDate.getTime() - endDate.getTime());
        return (int) (diff / 60000);
    }

    /**
     * Get differen between two Dates in Seconds
     * @param startDate Date 1
     * @param endDate Date 2
     */
    public static int secondsDiff(Date startDate, Date endDate) {
        long diff = Math.abs(startDate.getTime() - endDate.getTime());
        return (int) (diff / 1000);
    }

    /**
     * Associate a device
     * @param macAddress Device mac address
     */
    public static void associate(final Context mainContext, String macAddress) {
        Intent associationIntent = new Intent(mainContext, TuckyService.class);
        // The action and extra keys must match the strings TuckyService looks for.
        associationIntent.setAction("com.zaldelin.tuckySdk.ACTION_ASSOCIATE_TUCKY");
        associationIntent.putExtra("com.zaldelin.tuckySdk.EXTRA_TUCKY_ADDRESS", macAddress);
        mainContext.startService(associationIntent);
    }

    /**
     * Dissociate a device
     * @param macAddress Device mac address
     */
    public static void dissociate(final Context mainContext, String macAddress) {
        Intent dissociationIntent = new Intent(mainContext, TuckyService.class);
        dissociationIntent.setAction("com.zaldelin.tuckySdk.ACTION_DISSOCIATE_TUCKY");
        dissociationIntent.putExtra("com.zaldelin.tuckySdk.EXTRA_TUCKY_ADDRESS", macAddress);
        mainContext.startService(dissociationIntent);
    }

    /**
     * Set the fever temperature of a device
     * @param macAddress Device mac address
     */
    public static void setFever(final Context mainContext, String macAddress, float temperature) {
        Intent feverIntent = new Intent(mainContext, TuckyService.class);
        feverIntent.setAction("com.zaldelin.tuckySdk.ACTION_SET_FEVER");
        feverIntent.putExtra("com.zaldelin.tuckySdk.EXTRA_TUCKY_ADDRESS", macAddress);
        // Sent as a float extra under its own key, alongside the device address.
        feverIntent.putExtra("com.zaldelin.tuckySdk.EXTRA_TEMPERATURE", temperature);
        mainContext.startService(feverIntent);
    }

    /**
     * Stop Tucky Service
     * @param mainContext Application context
     */
    public static void stopTuckyService(Context mainContext) {
        Intent serviceIntent = new Intent(mainContext, TuckyService.class);
        mainContext.stopService(serviceIntent);
    }

    public static void enableLocationPermission(Activity context) {
        // Request a Permission for Location
        ActivityCompat.requestPermissions(context,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    }

    public static void enableBluetooth(Activity context) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's choice is delivered to onActivityResult with request code 2.
        context.startActivityForResult(enableBtIntent, Const.REQUEST_ENABLE_BT);
    }

    /**
     * Returns true if Bluetooth LE is supported by the device
     *
     * @param context Context to be used
     * @return Returns true if device has Bluetooth LE support.
     */
    public static boolean isBLESupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Checks if the location permission is enabled
     *
     * @param context Application context
     * @return boolean representing permission enabled
     */
    public static boolean isLocationPermissionEnabled(Context context) {
        // Checks coarse location, while enableLocationPermission requests fine location.
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        // Only the GPS provider is checked, and only on API 26 and above. Older versions always
        // report true.
        if (Build.VERSION.SDK_INT >= 26) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            return true;
        }
    }

    public static boolean shouldShowPermissionInformation(Activity context) {
        return ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

}
