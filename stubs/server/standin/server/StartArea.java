// Part of the stand-in server for the app's backend: the start area.
package standin.server;

import com.alibaba.fastjson.JSONObject;

/** mAppUpgrade.do check: the client's appVersion against the seeded release. */
public class StartArea {
    public static void install(StandInServer s) {
        s.handler("mAppUpgrade.do").on("check", req -> {
            State.Release r = req.state().release;
            String version = req.param("appVersion", "").trim();
            if (!version.matches("\\d+(\\.\\d+)*.*")) return req.fail("版本号不正确");
            boolean newest = State.compareVersions(version, r.versionName) >= 0;
            boolean required = State.compareVersions(version, r.minVersion) < 0;
            JSONObject o = req.ok();
            o.put("isNewest", String.valueOf(newest));
            o.put("needUpdate", String.valueOf(!newest && required));
            o.put("versionName", r.versionName);
            o.put("url", req.url(r.url));
            o.put("message", newest ? "已是最新版本" : "发现新版本 " + r.versionName);
            return o;
        });
    }
}
