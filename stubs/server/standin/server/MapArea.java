// Part of the stand-in server for the app's backend: service outlets, toll stations and fees.
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * mBusiness.do (outlets) and mUtil.do getStation/getCharge; none of them needs a session.
 * Outlets keep BD-09 coordinates (bX lng, bY lat); the app sends its GCJ-02 fix as curX (lng) /
 * curY (lat), which is turned into BD-09 as GCJBDCoordinateConverter.gcj02tobd09 does before the
 * distance is measured. The last fix sent is kept for the distance of the detail reply, whose
 * request carries none.
 */
public class MapArea {
    static final String[] CLASSES = {"A", "B", "C", "E"};

    public static void install(StandInServer s) {
        s.handler("mBusiness.do")
                .on("nearBusiness", req -> {
                    double[] spot = spot(req.param("curX"), req.param("curY"));
                    if (spot == null) return req.fail("定位信息不正确");
                    req.state().lastSpot = spot;
                    String type = req.param("type", ""), search = req.param("search", "").trim();
                    List<JSONObject> found = new ArrayList<>();
                    for (int i = 0; i < req.state().outlets.size(); i++) {
                        JSONObject o = req.state().outlets.getJSONObject(i);
                        if (!type.isEmpty() && !type.equals(o.getString("businessType"))) continue;
                        if (!search.isEmpty() && !o.getString("businessPointName").contains(search)
                                && !o.getString("businessPointAddress").contains(search)) continue;
                        JSONObject c = (JSONObject) o.clone();
                        c.put("meters", meters(spot, o));
                        found.add(c);
                    }
                    found.sort(Comparator.comparingDouble(o -> o.getDoubleValue("meters")));
                    for (JSONObject o : found) o.put("distance", distance(o.remove("meters")));
                    return req.page(req.ok(), found);
                })
                .on("business", req -> {
                    JSONObject o = outlet(req.state().outlets, req.param("hid", ""));
                    if (o == null) return req.fail("网点不存在");
                    JSONObject c = (JSONObject) o.clone();
                    c.put("distance", req.state().lastSpot == null ? "" : distance(meters(req.state().lastSpot, o)));
                    return req.ok().fluentPut("dto", c);
                })
                .on("businessList", req -> req.page(req.ok(), req.state().outlets));

        s.handler("mUtil.do")
                .on("getStation", req -> {
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < req.state().stations.size(); i++) {
                        JSONObject st = req.state().stations.getJSONObject(i), o = new JSONObject(true);
                        o.put("orgaCode", st.getString("orgaCode")); o.put("orgaName", st.getString("orgaName")); o.put("fullName", st.getString("fullName"));
                        list.add(o);
                    }
                    return req.ok().fluentPut("list", list);
                })
                .on("getCharge", req -> {
                    String en = req.param("enCode", ""), ex = req.param("exCode", ""), carType = req.param("carType");
                    if (en.isEmpty()) return req.fail("请选择入站");
                    if (ex.isEmpty()) return req.fail("请选择出站");
                    if (req.state().station(en) == null || req.state().station(ex) == null) return req.fail("收费站不存在");
                    if (en.equals(ex)) return req.fail("入站与出站不能相同");
                    JSONObject o = req.ok();
                    if (carType == null) {
                        for (String c : CLASSES) o.put(c, State.yuan(req.state().toll(en, ex, c)).replaceAll("\\.00$", "") + "元");
                        return o;
                    }
                    long fee = req.state().toll(en, ex, carType);
                    if (fee < 0) return req.fail("车型不正确");
                    return o.fluentPut("message", State.yuan(fee).replaceAll("\\.00$", "") + "元");
                });
    }

    /** The fix as BD-09 {lng, lat}, or null when curX/curY are no numbers. */
    static double[] spot(String curX, String curY) {
        try {
            double lng = Double.parseDouble(curX.trim()), lat = Double.parseDouble(curY.trim()), xPi = Math.PI * 3000.0 / 180.0;
            double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * xPi);
            double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * xPi);
            return new double[]{z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006};
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle metres from the spot to the outlet. */
    static double meters(double[] spot, JSONObject outlet) {
        double lat1 = Math.toRadians(spot[1]), lat2 = Math.toRadians(outlet.getDoubleValue("bY"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(outlet.getDoubleValue("bX") - spot[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** "850m" below a kilometre, else "3.2km". */
    static String distance(Object meters) {
        double m = ((Number) meters).doubleValue();
        return m < 1000 ? Math.round(m) + "m" : String.format(Locale.ROOT, "%.1fkm", m / 1000);
    }

    static JSONObject outlet(JSONArray outlets, String id) {
        for (int i = 0; i < outlets.size(); i++) if (id.equals(outlets.getJSONObject(i).getString("businessPointId"))) return outlets.getJSONObject(i);
        return null;
    }
}
