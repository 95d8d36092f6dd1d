// Stand-in for ShareSDK: hands out one Platform object per platform name for the process; no network, no real accounts.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
    private static final Map<String, Platform> platforms = new HashMap<>();

    /** Nothing to set up: the platforms need no key here. */
    public static void initSDK(Context c, String key) {
    }

    public static void stopSDK(Context c) {
    }

    public static Platform getPlatform(Context c, String name) {
        return getPlatform(name);
    }

    public static synchronized Platform getPlatform(String name) {
        Platform p = platforms.get(name);
        if (p == null) {
            switch (name) {
                case QQ.NAME: p = new QQ(); break;
                case QZone.NAME: p = new QZone(); break;
                case SinaWeibo.NAME: p = new SinaWeibo(); break;
                case TencentWeibo.NAME: p = new TencentWeibo(); break;
                case Wechat.NAME: p = new Wechat(); break;
                case WechatMoments.NAME: p = new WechatMoments(); break;
                default: p = new Platform(name);
            }
            platforms.put(name, p);
        }
        return p;
    }
}
