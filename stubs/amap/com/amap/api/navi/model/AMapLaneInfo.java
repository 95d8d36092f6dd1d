// Stand-in for AMap navigation's AMapLaneInfo (a lane hint): never produced by the stand-in, a type for AMapNaviListener only.
package com.amap.api.navi.model;

public class AMapLaneInfo {
}
