// Stand-in for AMap navigation's AMapNaviCross (a junction picture): never produced by the stand-in, a type for AMapNaviListener only.
package com.amap.api.navi.model;

public class AMapNaviCross {
}
