package com.zaldelin.tucky.fragments;

import android.app.DialogFragment;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.interfaces.TuckyChildLinkerCallBack;
import com.zaldelin.tucky.utils.SdkBridge;
import com.zaldelin.tuckysdk.Scanner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class used to show a DialogFragment Which is used to link a Tucky to a Child
 */
public class TuckyChildLinkerFragment extends DialogFragment {
    /** Tag for logcat*/
    private static final String TAG = "TuckyChildLinker";

    /** Contains Find tuckys and a link to the number of time it has been found */
    private HashMap<String,Integer> foundTucky = null;

    /** Tucky Scanner */
    private Scanner scanner;

    /** Buttons */
    private Button ui_btn_link;
    private Button ui_btn_cancel;

    /** Return a new instance of TuckyChildLinkerFragment */
    public static TuckyChildLinkerFragment newInstance() {
        Log.v(TAG,"newInstance");
        return new TuckyChildLinkerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG,"onCreate");

        // Initialize the bluetoothManager
        BluetoothManager bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG,"onCreateView");
        // Show Dialog without title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_tucky_child_linker,container,false);
        // Get all Buttons
        ui_btn_link = view.findViewById(R.id.ui_btn_link);
        ui_btn_cancel = view.findViewById(R.id.ui_btn_cancel);

        // Setup link button
        ui_btn_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start the Tucky Scanner
                startScan();
            }
        });

        // Setup cancel button
        ui_btn_cancel.setOnClickListener(new View.OnClickListener() {
            // Cancel stops any scan and reports to the host activity. The host must implement
            // TuckyChildLinkerCallBack, or the cast throws ClassCastException.
            @Override
            public void onClick(View v) {
                // Stop the scanning if scanning
                stopScan();
                // Notify the context that the linking operation was canceled
                ((TuckyChildLinkerCallBack)getActivity()).onLinkerCancel();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG,"onResume");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v(TAG,"onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(TAG,"onDetach");
        // Scanning stops when the dialog leaves its activity, and the found map is dropped. The
        // next startScan creates a new one.
        stopScan();
        foundTucky = null;
    }

    /** Start  to scan for tuckys */
    private void startScan()
    {
        // Check if scanner is initialized
        if(scanner == null) {
            // The scanner is created on first use and reused by later scans.
            scanner = new Scanner(getActivity());
        }

        // Stop Scanning if the scanner is already scanning
        if (scanner.isScanning()) {
            // An ongoing scan is cancelled first, so only one scan runs at a time.
            scanner.cancel();
        }

        scanner.scan(new Scanner.ScanCallback() {
            @Override
            public void onSuccess(Set<String> foundItems) {
                // Fill the hashMap of found tucky to save everywhere the tucky is found
                for (String address : foundItems) {
                    // Each find adds one to the address's count. A Set holds no duplicates, so
                    // one result counts an address once.
                    foundTucky.put(address, foundTucky.containsKey(address) ? foundTucky.get(address) + 1 : 1);
                }
                analyseFoundTucky();
            }

            @Override
            public void onError(int error) {
                // Each listed code is passed to the host activity, except 3, which is only logged.
                // Every error, listed or not, dismisses the dialog.
                switch (error) {
                    case Scanner.ERROR_BLE_NOT_SUPPORTED:
                        ((TuckyChildLinkerCallBack) getActivity()).showNoBleSupportPopup();
                        break;

                    case Scanner.ERROR_LOCATE_PERMISSION_DENIED:
                        ((TuckyChildLinkerCallBack) getActivity()).requireLocationPermission();
                        break;

                    case Scanner.ERROR_BLE_DISABLED:
                        ((TuckyChildLinkerCallBack) getActivity()).enableBluetooth();
                        break;

                    case Scanner.ERROR_LOCATION_DISABLED:
                        ((TuckyChildLinkerCallBack) getActivity()).enableLocation();
                        break;

                    case Scanner.ERROR_SCAN_CANCELED:
                        Log.e("Test","Canceled");
                        break;
                }
                dismiss();
            }
        });

        // Change ui_btn_link text to scanning
        ui_btn_link.setText(getResources().getString(R.string.tucky_connection_scan));
        // The button stays disabled until stopScan enables it again.
        ui_btn_link.setEnabled(false);
        // Reset the foundTucky map
        foundTucky = new HashMap<>();
    }

    /** Stop to scan for tuckys */
    private void stopScan()
    {
        // scanner is null until the first startScan, so cancel is guarded.
        if(scanner != null) {
            scanner.cancel();
        }

        // Change ui_btn_link text to associate
        ui_btn_link.setText(getResources().getString(R.string.tucky_connection_associate));
        ui_btn_link.setEnabled(true);
    }

    /** Get One of the best item found */
    private void analyseFoundTucky()
    {
        Log.v(TAG,"analyseFoundTucky");
        // Get all tuckys already associated
        List<String> associateBles = SdkBridge.INSTANCE.getAssociatedTuckysAddresses();

        // Remove all BLE addresses already had tie with the owner
        for (String address : associateBles) {
            // Addresses already tied to a child are removed, so they are never offered again.
            if (foundTucky.containsKey(address)) {
                foundTucky.remove(address);
            }
        }

        // Get the best ble found (best because the tucky has been found several times)
        String bestBLE = "";
        // Set the bestBle NB to the minimum
        int bestBleNbFound = Integer.MIN_VALUE;
        // Iterate on every find ble to get the best one because the best ble is the one we have found the most
        for (Map.Entry<String,Integer> item : foundTucky.entrySet()) {
            // The strict > keeps the first entry among equal counts. HashMap iteration order is
            // not defined. For example, with {A:1, B:1} the pick is whichever key comes first,
            // since 1 > Integer.MIN_VALUE.
            if (item.getValue() > bestBleNbFound) {
                bestBleNbFound = item.getValue();
                bestBLE = item.getKey();
            }
        }

        // If the best ble is set notify the context the user have selected a tucky
        if (!bestBLE.equals("")) {
            ((TuckyChildLinkerCallBack) getActivity()).onTuckySelected(bestBLE);
        }
        // Else the best ble is not set then get the first item in the foundTucky map
        else if (foundTucky.size() > 0) {
            ((TuckyChildLinkerCallBack) getActivity()).onTuckySelected((String) foundTucky.keySet().toArray()[0]);
        }
        // If the foundTucky map is empty then notify the context that no tucky as been found
        else {
            // Nothing is left after filtering, so the button is reset and the host is told no
            // Tucky was found.
            stopScan();
            ((TuckyChildLinkerCallBack) getActivity()).onTuckyNotFound();
        }
    }
}
