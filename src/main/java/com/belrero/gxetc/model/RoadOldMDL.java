/*
 * Describes one expressway record for storage through the xUtils database layer and for passing
 * between components via Java serialization. Every attribute, including counts, mileage and
 * coordinates, is kept as a String exactly as received. toString gathers all of them into one
 * readable line.
 */
package com.belrero.gxetc.model;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

public class RoadOldMDL implements Serializable {
    /**
     * The xUtils Id annotation marks roadoldid as the identifying column of the stored row. Any
     * lookup or update by id goes through this field, so two objects with the same roadoldid
     * describe the same stored record.
     */
    @Id()
    private String roadoldid;        //高速公路ID
    private String roadoldcode;        //高速公路别名
    private String shortname;        //高速公路简称
    private String startend;        //高速公路起点和终点
    /**
     * Mileage is a String, so any arithmetic on it needs parsing first, and a non-numeric value
     * fails at that point rather than when it is set.
     */
    private String miles;            //高速公路里程
    private String status;            //高速公路状态
    private String iconfile;        //高速公路图标
    private String newcode;            //高速公路编码
    private String remark;            //高速公路备注
    /**
     * Both coordinates are Strings, so a caller that plots them has to parse them into numbers and
     * deal with null or malformed text.
     */
    private String coor_x;            //x轴
    private String coor_y;            //y轴
    private String cctvnumber;        //摄像头图标
    /**
     * Because seq is a String, comparing it as text orders "10" before "9". A numeric ordering
     * needs it parsed as a number.
     */
    private String seq;                //路的排序
    private String areano;            //地区编号
    private String direction1;        //方向1
    private String direction2;        //方向2
    private String picurl;            //路的截路图
    /**
     * This count and constructcount below are also Strings, so a value such as "3" must be parsed
     * before it can be summed or compared.
     */
    private String eventcount;        //该条路的事件数量
    private String constructcount;    //该条路施工数量
    /**
     * distance is only ever set from outside through setDistance. Nothing in this class computes
     * it from coor_x and coor_y.
     */
    private String distance;            //当前越是距离

    public String getRoadoldid() {
        return roadoldid;
    }

    public void setRoadoldid(String roadoldid) {
        this.roadoldid = roadoldid;
    }

    public String getRoadoldcode() {
        return roadoldcode;
    }

    public void setRoadoldcode(String roadoldcode) {
        this.roadoldcode = roadoldcode;
    }

    public String getShortname() {
        return shortname;
    }

    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

    public String getStartend() {
        return startend;
    }

    public void setStartend(String startend) {
        this.startend = startend;
    }

    public String getMiles() {
        return miles;
    }

    public void setMiles(String miles) {
        this.miles = miles;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIconfile() {
        return iconfile;
    }

    public void setIconfile(String iconfile) {
        this.iconfile = iconfile;
    }

    public String getNewcode() {
        return newcode;
    }

    public void setNewcode(String newcode) {
        this.newcode = newcode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCoor_x() {
        return coor_x;
    }

    public void setCoor_x(String coor_x) {
        this.coor_x = coor_x;
    }

    public String getCoor_y() {
        return coor_y;
    }

    public void setCoor_y(String coor_y) {
        this.coor_y = coor_y;
    }

    public String getCctvnumber() {
        return cctvnumber;
    }

    public void setCctvnumber(String cctvnumber) {
        this.cctvnumber = cctvnumber;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getAreano() {
        return areano;
    }

    public void setAreano(String areano) {
        this.areano = areano;
    }

    public String getDirection1() {
        return direction1;
    }

    public void setDirection1(String direction1) {
        this.direction1 = direction1;
    }

    public String getDirection2() {
        return direction2;
    }

    public void setDirection2(String direction2) {
        this.direction2 = direction2;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getEventcount() {
        return eventcount;
    }

    public void setEventcount(String eventcount) {
        this.eventcount = eventcount;
    }

    public String getConstructcount() {
        return constructcount;
    }

    public void setConstructcount(String constructcount) {
        this.constructcount = constructcount;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        // Concatenates all twenty fields in declaration order, each quoted in single quotes. A
        // field that was never set prints as 'null', which makes missing data visible in logs.
        return "RoadOldMDL{" +
                "roadoldid='" + roadoldid + '\'' +
                ", roadoldcode='" + roadoldcode + '\'' +
                ", shortname='" + shortname + '\'' +
                ", startend='" + startend + '\'' +
                ", miles='" + miles + '\'' +
                ", status='" + status + '\'' +
                ", iconfile='" + iconfile + '\'' +
                ", newcode='" + newcode + '\'' +
                ", remark='" + remark + '\'' +
                ", coor_x='" + coor_x + '\'' +
                ", coor_y='" + coor_y + '\'' +
                ", cctvnumber='" + cctvnumber + '\'' +
                ", seq='" + seq + '\'' +
                ", areano='" + areano + '\'' +
                ", direction1='" + direction1 + '\'' +
                ", direction2='" + direction2 + '\'' +
                ", picurl='" + picurl + '\'' +
                ", eventcount='" + eventcount + '\'' +
                ", constructcount='" + constructcount + '\'' +
                ", distance='" + distance + '\'' +
                '}';
    }
}
