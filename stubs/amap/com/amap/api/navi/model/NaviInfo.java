// Stand-in for AMap navigation's NaviInfo (guidance data): never produced by the stand-in, a type for AMapNaviListener only.
package com.amap.api.navi.model;

public class NaviInfo {
}
