// Stand-in for BluetoothKit's BluetoothClient: runs each search on Android's BLE scanner and reports devices found.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Only searching and Bluetooth on/off state are in this stub; BluetoothKit's BluetoothClient also
 * connects to devices and reads, writes and subscribes to characteristics.
 */
public class BluetoothClient {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Search current;
    private final Map<BluetoothStateListener, BroadcastReceiver> stateReceivers = new HashMap<>();

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager m = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    public boolean isBleSupported() {
        return adapter() != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter a = adapter();
        return a != null && a.isEnabled();
    }

    /** Tells the listener when Bluetooth is switched on (true) or off (false). */
    public void registerBluetoothStateListener(final BluetoothStateListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    listener.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                }
            }
        };
        stateReceivers.put(listener, receiver);
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        BroadcastReceiver receiver = stateReceivers.remove(listener);
        if (receiver != null) context.unregisterReceiver(receiver);
    }

    /** Cancels any running search, then scans for each of the request's durations in turn. */
    public void search(SearchRequest request, SearchResponse response) {
        stopSearch();
        current = new Search(request, response);
        response.onSearchStarted();
        current.run();
    }

    public void stopSearch() {
        Search s = current;
        current = null;
        if (s != null) {
            s.stopScan();
            s.response.onSearchCanceled();
        }
    }

    private class Search extends ScanCallback implements Runnable {
        final Iterator<Integer> durations;
        final SearchResponse response;
        BluetoothLeScanner scanner;

        /**
         * Only BLE scan periods are run here; BluetoothKit's search requests can also hold
         * classic-discovery periods, which this stub's SearchRequest cannot express.
         */
        Search(SearchRequest request, SearchResponse response) {
            this.durations = request.getLeDurations().iterator();
            this.response = response;
        }

        /** Starts the next scan period, or ends the search when none is left or no scanner is there. */
        @Override
        public void run() {
            stopScan();
            if (current != this) return;
            BluetoothAdapter a = adapter();
            BluetoothLeScanner s = a != null && a.isEnabled() ? a.getBluetoothLeScanner() : null;
            if (s != null && durations.hasNext()) {
                try {
                    s.startScan(this);
                    scanner = s;
                    main.postDelayed(this, durations.next());
                    return;
                } catch (SecurityException e) {
                    BluetoothLog.w("BLE scan refused: " + e.getMessage());
                }
            }
            current = null;
            response.onSearchStopped();
        }

        void stopScan() {
            main.removeCallbacks(this);
            if (scanner != null) {
                try {
                    scanner.stopScan(this);
                } catch (RuntimeException ignored) {
                }
                scanner = null;
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult r) {
            if (current != this) return;
            byte[] record = r.getScanRecord() != null ? r.getScanRecord().getBytes() : null;
            response.onDeviceFounded(new SearchResult(r.getDevice(), r.getRssi(), record));
        }

        @Override
        public void onScanFailed(int errorCode) {
            BluetoothLog.w("BLE scan failed: " + errorCode);
            main.removeCallbacks(this);
            scanner = null;
            run();
        }
    }
}
