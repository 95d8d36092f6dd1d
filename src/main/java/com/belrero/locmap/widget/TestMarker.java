/*
 * Collects a context, an icon resource id and a map point through a chained builder, then turns
 * them into AMap MarkerOptions on demand. The built object copies the builder's values when build
 * is called, so later builder changes do not affect it.
 */
package com.belrero.locmap.widget;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

public class TestMarker {
    private int myIconId;
    private LatLng myPoint;
    private Context myContext;

    public int getMyIconId() {
        return myIconId;
    }

    public LatLng getMyPoint() {
        return myPoint;
    }
    /**
     * Copies whatever the builder holds. A field that was never set stays 0 or null.
     */
    private TestMarker(MyMarkerBuilder builder) {
        this.myIconId = builder.mIconId;
        this.myPoint = builder.mPoint;
        this.myContext = builder.mContext;
    }

    public MarkerOptions getMyMarkerOption() {
        MarkerOptions mo = new MarkerOptions();
        // Decodes the icon bitmap from resources on every call. This needs a valid resource id and
        // the context supplied to the builder.
        mo.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(myContext.getResources(),myIconId) ));
        mo.position(myPoint);
        return mo;
    }

    public static class MyMarkerBuilder {
        private LatLng mPoint;
        private int mIconId;
        private Context mContext;

        public MyMarkerBuilder(Context mContext) {
            this.mContext = mContext;
        }

        public MyMarkerBuilder addIcon(int iconId) {
            this.mIconId = iconId;
            return this;
        }

        public MyMarkerBuilder addPoint(LatLng point) {
            this.mPoint = point;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * produce several markers.
         */
        public TestMarker build(){
            return new TestMarker(this);
        }
    }
}
