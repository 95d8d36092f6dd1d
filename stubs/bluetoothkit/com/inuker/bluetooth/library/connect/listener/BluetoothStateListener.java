// Stand-in for BluetoothKit's BluetoothStateListener: told when Bluetooth is switched on or off.
package com.inuker.bluetooth.library.connect.listener;

public interface BluetoothStateListener {
    void onBluetoothStateChanged(boolean openOrClosed);
}
