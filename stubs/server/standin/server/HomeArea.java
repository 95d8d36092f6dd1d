// Part of the stand-in server for the app's backend: home banners, news and the release file.
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * activity.do queryActivity (banners of a type), mMessage.do rollMessage / list / show (the
 * seeded news: NewsMDL entries whose url is relative to the API root, and each article as an HTML
 * page), the seed's plain pages (agreements, privacy policy...) at their paths, the images the
 * seed names under img/ (generated solid PNGs), and the release file at the release url. None of
 * them needs a session.
 */
public class HomeArea {
    public static void install(StandInServer s) {
        s.handler("activity.do").on("queryActivity", req -> {
            String type = req.param("type", "").trim();
            if (type.isEmpty()) return req.fail("请指定活动类型");
            JSONArray list = new JSONArray();
            for (int i = 0; i < req.state().activities.size(); i++) {
                JSONObject a = req.state().activities.getJSONObject(i);
                if (type.equals(a.getString("type"))) list.add(new JSONObject(true).fluentPut("image", req.url(a.getString("image"))).fluentPut("url", a.getString("url")));
            }
            return req.ok().fluentPut("list", list);
        });

        s.handler("mMessage.do")
                .on("rollMessage", req -> req.ok().fluentPut("list", news(req, null)))
                .on("list", req -> {
                    String hid = req.param("hid", "").trim();
                    if (hid.isEmpty()) return req.fail("请选择栏目");
                    return req.ok().fluentPut("list", news(req, hid));
                })
                .on("show", req -> {
                    JSONObject n = article(req.state(), req.param("mid", "").trim());
                    if (n == null) return new StandInServer.Raw(404, "text/html;charset=UTF-8", page("文章不存在", "", "<p>该文章不存在或已删除。</p>").getBytes(StandardCharsets.UTF_8));
                    return StandInServer.Raw.html(page(n.getString("messageTitle"), n.getString("submitTimeStr"), n.getString("body")));
                });

        // The plain pages the app opens by URL (agreements, privacy policy, usage notes, the card query page).
        for (String path : s.state().seed.getJSONObject("pages").keySet()) {
            s.handler(path).any(req -> {
                JSONObject p = req.state().seed.getJSONObject("pages").getJSONObject(req.path);
                return StandInServer.Raw.html(page(p.getString("title"), "", p.getString("body")));
            });
        }

        // Banners are wide, news pictures small; the colour follows the name.
        s.handler("img/*").any(req -> {
            for (JSONArray items : new JSONArray[]{req.state().activities, req.state().news}) {
                for (int i = 0; i < items.size(); i++) {
                    String image = items.getJSONObject(i).getString("image");
                    if (image == null || image.isEmpty() || !StandInServer.normalize(image).equals(req.path)) continue;
                    boolean banner = items == req.state().activities;
                    return StandInServer.Raw.bytes("image/png", State.png(banner ? 750 : 200, banner ? 300 : 150, 0x3060A0 | req.path.hashCode() & 0x3F3F3F));
                }
            }
            return new StandInServer.Raw(404, "text/plain;charset=UTF-8", "no such image".getBytes(StandardCharsets.UTF_8));
        });

        s.handler("app/*").any(req -> {
            State.Release r = req.state().release;
            if (!req.path.equals(StandInServer.normalize(r.url))) return new StandInServer.Raw(404, "text/plain;charset=UTF-8", "no such file".getBytes(StandardCharsets.UTF_8));
            return StandInServer.Raw.bytes("application/vnd.android.package-archive", apk(r));
        });
    }

    /** The news of category hid, or the rolling ones (hid null), newest first, as NewsMDL entries. */
    static List<JSONObject> news(Req req, String hid) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < req.state().news.size(); i++) {
            JSONObject n = req.state().news.getJSONObject(i);
            if (hid == null ? !n.getBooleanValue("roll") : !hid.equals(n.getString("hid"))) continue;
            JSONObject o = new JSONObject(true);
            o.put("mid", n.getString("mid")); o.put("messageTitle", n.getString("messageTitle")); o.put("content", n.getString("content"));
            o.put("submitTimeStr", n.getString("submitTimeStr"));
            o.put("image", n.getString("image") == null || n.getString("image").isEmpty() ? "" : req.url(n.getString("image")));
            o.put("url", "mMessage.do?method=show&mid=" + n.getString("mid"));
            list.add(o);
        }
        list.sort(Comparator.comparing((JSONObject o) -> o.getString("submitTimeStr")).reversed());
        return list;
    }

    static JSONObject article(State st, String mid) {
        for (int i = 0; i < st.news.size(); i++) if (st.news.getJSONObject(i).getString("mid").equals(mid)) return st.news.getJSONObject(i);
        return null;
    }

    static String page(String title, String date, String body) {
        String t = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + t + "</title></head><body style=\"font-family:sans-serif;padding:0 12px;color:#333\"><h3>" + t + "</h3>"
                + (date.isEmpty() ? "" : "<p style=\"color:#888\">" + date + "</p>") + body + "</body></html>";
    }

    /** A small package: a zip holding the release's version. */
    static byte[] apk(State.Release r) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("assets/release.txt"));
            zip.write(("versionName=" + r.versionName + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
