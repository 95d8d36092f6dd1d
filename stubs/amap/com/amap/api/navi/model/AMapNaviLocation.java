// Stand-in for AMap navigation's AMapNaviLocation (a navigation position fix): never produced by the stand-in, a type for AMapNaviListener only.
package com.amap.api.navi.model;

public class AMapNaviLocation {
}
