// Stand-in for ShareSDK's Platform: sign-in and share complete at once for the device's local user, reported on the main thread.
package cn.sharesdk.framework;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String name;
    /** This process's value for the local user on this platform; user ids are built from it. */
    private final String localValue = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private final PlatformDb db = new PlatformDb();
    private final Handler main = new Handler(Looper.getMainLooper());
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Single sign-on through the platform's app: no such app here, so it makes no difference. */
    public void SSOSetting(boolean disable) {
    }

    /** True: the platform can be used (this stand-in has every platform). */
    public boolean isValid() {
        return true;
    }

    public boolean isAuthValid() {
        return db.getUserId() != null && !db.getUserId().isEmpty();
    }

    public void removeAccount() {
        db.clear();
    }

    public void removeAccount(boolean removeCookie) {
        db.clear();
    }

    public void authorize() {
        signIn(ACTION_AUTHORIZING);
    }

    /** account null: the signed-in (local) user's own profile. */
    public void showUser(String account) {
        signIn(ACTION_USER_INFOR);
    }

    public void share(ShareParams params) {
        complete(ACTION_SHARE, new HashMap<String, Object>(params.values));
    }

    private void signIn(int action) {
        String userId = name + "_" + localValue;
        db.put("userID", userId);
        db.put("openid", userId);
        if ("Wechat".equals(name)) db.put("unionid", "union_" + localValue);
        db.put("nickname", Build.MODEL + "@" + name);
        db.put("icon", "android.resource://android/" + android.R.drawable.sym_def_app_icon);
        db.put("token", UUID.randomUUID().toString());
        complete(action, new HashMap<String, Object>(db.values));
    }

    private void complete(final int action, final HashMap<String, Object> res) {
        main.post(() -> {
            if (listener != null) listener.onComplete(this, action, res);
        });
    }

    /** What a share sends; each setter fills one field. */
    public static class ShareParams {
        final Map<String, Object> values = new HashMap<>();

        public void setText(String text) {
            values.put("text", text);
        }

        public void setTitle(String title) {
            values.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            values.put("titleUrl", titleUrl);
        }

        public void setUrl(String url) {
            values.put("url", url);
        }

        public void setImageUrl(String imageUrl) {
            values.put("imageUrl", imageUrl);
        }

        public void setImagePath(String imagePath) {
            values.put("imagePath", imagePath);
        }

        public void setShareType(int shareType) {
            values.put("shareType", shareType);
        }

        public void setSite(String site) {
            values.put("site", site);
        }

        public void setSiteUrl(String siteUrl) {
            values.put("siteUrl", siteUrl);
        }
    }
}
