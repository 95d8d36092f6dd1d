// Stand-in for AMap TBT's TrafficFacilityInfo (a traffic facility ahead): never produced by the stand-in, a type for AMapNaviListener only.
package com.autonavi.tbt;

public class TrafficFacilityInfo {
}
