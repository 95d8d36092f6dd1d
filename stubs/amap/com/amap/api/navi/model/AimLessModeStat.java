// Stand-in for AMap navigation's AimLessModeStat (cruising statistics): never produced by the stand-in, a type for AMapNaviListener only.
package com.amap.api.navi.model;

public class AimLessModeStat {
}
