// Stand-in for AMap navigation's AMapServiceAreaInfo (a service area ahead): never produced by the stand-in, a type for AMapNaviListener only.
package com.amap.api.navi.model;

public class AMapServiceAreaInfo {
}
