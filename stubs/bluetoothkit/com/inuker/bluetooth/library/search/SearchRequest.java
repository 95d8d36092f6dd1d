// Stand-in for BluetoothKit's SearchRequest: the list of BLE scan periods (ms) a search runs through.
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.List;

public class SearchRequest {
    private final List<Integer> leDurations;

    private SearchRequest(List<Integer> leDurations) {
        this.leDurations = leDurations;
    }

    public List<Integer> getLeDurations() {
        return leDurations;
    }

    public static class Builder {
        private final List<Integer> leDurations = new ArrayList<>();

        /** Adds {@code times} BLE scans of {@code duration} ms each. */
        public Builder searchBluetoothLeDevice(int duration, int times) {
            for (int i = 0; i < times; i++) leDurations.add(duration);
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(new ArrayList<>(leDurations));
        }
    }
}
