/*
 * Pairs a road id with a map id and an x/y position, all as Strings, for storage through xUtils.
 */
package com.belrero.gxetc.model;

import com.lidroid.xutils.db.annotation.Id;

public class SimpleMapRoadOldMDL {
    /**
     * roadoldid is the xUtils id column, so each stored row has one map entry per road id.
     */
    @Id()
    private String roadoldid;
    private String mapid;
    private String x;
    private String y;

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }

    public String getRoadoldid() {
        return roadoldid;
    }

    public void setRoadoldid(String roadoldid) {
        this.roadoldid = roadoldid;
    }

    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }

    public String getMapid() {
        return mapid;
    }

    public void setMapid(String mapid) {
        this.mapid = mapid;
    }

}
