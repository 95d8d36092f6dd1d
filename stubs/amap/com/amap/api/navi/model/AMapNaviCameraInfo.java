// Stand-in for AMap navigation's AMapNaviCameraInfo (a road camera ahead): never produced by the stand-in, a type for AMapNaviListener only.
package com.amap.api.navi.model;

public class AMapNaviCameraInfo {
}
