// Stand-in for AMap navigation's AMapNaviTrafficFacilityInfo (a traffic facility ahead): never produced by the stand-in, a type for AMapNaviListener only.
package com.amap.api.navi.model;

public class AMapNaviTrafficFacilityInfo {
}
