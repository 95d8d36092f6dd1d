// Stand-in for AMap navigation's AimLessModeCongestionInfo (congestion while cruising): never produced by the stand-in, a type for AMapNaviListener only.
package com.amap.api.navi.model;

public class AimLessModeCongestionInfo {
}
