/*
 * Wraps ShareSDK for this app through one shared instance whose constructor initializes the SDK
 * with the app key. Each share method fills a platform-specific ShareParams, attaches a listener
 * that forwards success, error or cancel to shareStateListener, and calls share. The login methods
 * attach the shared listener field, which builds an AuthUserMDL from the platform's stored user
 * data and pushes it to both auth callbacks. The QQ text share and all WeChat shares first check
 * that the client app is installed, and judgeEmpty checks arguments mostly by how many were
 * passed. Callbacks read the listener fields when the result arrives, so a listener should be set
 * before a share or login is triggered.
 */
package com.belrero.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.List;

public class ShareHelper {
	/**
	 * Package name that isAvilible looks for before any WeChat or Moments share.
	 */
	private static final String WE_CHAT_PACKAGENAME = "com.tencent.mm";
	/**
	 * Set once by getInstance; later calls return this instance whatever context or key they pass.
	 */
	public static ShareHelper shareHelper;
	/**
	 * judgeEmpty passes exactly this many arguments without looking at their values.
	 */
	private static final int SHARE_IMAGE_MIN_LEN = 2;
	/**
	 * From this many arguments up, judgeEmpty requires every argument to be non-empty; counts of 3
	 * and counts below 2 fail.
	 */
	private static final int SHARE_WEB_MIN_LEN = 4;
	// 授权回调
	private PlatformActionListener listener = new PlatformActionListener() {

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {

			// Values come from the platform's local database, which the SDK has filled by the time
			// onComplete runs.
			AuthUserMDL authUserMDL = new AuthUserMDL();
			authUserMDL.platformName = platform.getName();
			authUserMDL.uid = platform.getDb().getUserId();
			authUserMDL.gender = platform.getDb().getUserGender();
			authUserMDL.userPhotoUrl = platform.getDb().getUserIcon();
			authUserMDL.nickName = platform.getDb().getUserName();
			// Both callbacks get the same three calls in the same order: the model, the user id,
			// then the exported auth data.
			if (authInfoCallBack != null) {
				authInfoCallBack.doGetAuthUserMdl(authUserMDL);
				authInfoCallBack.doGetUserID(platform.getDb().getUserId());
				authInfoCallBack.doGetAuthInfo(platform.getDb().exportData());
			}
			if (authInfoCallBack2 != null) {
				authInfoCallBack2.doGetAuthUserMdl(authUserMDL);
				authInfoCallBack2.doGetUserID(platform.getDb().getUserId());
				authInfoCallBack2.doGetAuthInfo(platform.getDb().exportData());
			}
			System.out.println("++++++" + authUserMDL.toString());

		}

		@Override
		public void onError(Platform platform, int action, Throwable error) {
			// The message may be null for some errors and is passed on unchanged.
			if (authInfoCallBack != null)
				authInfoCallBack.doErrorMessageInfo(error.getMessage());
			if (authInfoCallBack2 != null)
				authInfoCallBack2.doErrorMessageInfo(error.getMessage());
			System.out.println("++++++" + error.getMessage());
		}

		@Override
		public void onCancel(Platform platform, int action) {
			// Only authInfoCallBack2 hears about a cancel. authInfoCallBack receives nothing in
			// that case.
			System.out.println("++++onCancel");
			if (authInfoCallBack2 != null)
				authInfoCallBack2.doOnCancle();

		}
	};

	/**
	 * Public and also settable through setAuthInfoCallBack. Read by listener and by authorize.
	 */
	public AuthInfoCallBack authInfoCallBack;// 接口回调
	public AuthInfoCallBack2 authInfoCallBack2;// 接口回调
	/**
	 * 是否需要发送分享结果的回调接口
	 */
	public ShareStateListener shareStateListener;

	/**
	 * Runs only when the singleton is still null, so ShareSDK.initSDK runs once until the process
	 * ends.
	 */
	private ShareHelper(Context context, String share_sdk_key) {
		ShareSDK.initSDK(context, share_sdk_key);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文
	 * @param share_sdk_key
	 *            ----ShareSDK的应用Key
	 * @return
	 */
	public synchronized static ShareHelper getInstance(Context context,
			String share_sdk_key) {
		// The method is synchronized, so two threads cannot both see null and initialize the SDK
		// twice.
		if (shareHelper == null) {
			shareHelper = new ShareHelper(context, share_sdk_key);
		}
		return shareHelper;
	}

	/*
	 * 分享到QQ
	 */
	public void shareByQQ(Context context, String content) {
		// Bypasses ShareSDK. It sends a plain-text ACTION_SEND intent straight to QQ's
		// JumpActivity, so shareStateListener is never called for this overload.
		if (isAvilible(context, "com.tencent.mobileqq")) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.tencent.mobileqq",
					"com.tencent.mobileqq.activity.JumpActivity"));
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, content);
			context.startActivity(intent);
		} else {
			errorToast(context, "请安装QQ客户端");
		}
	}

	/***
	 * QQ分享图文
	 * 
	 * @param context
	 * @param title
	 *            标题
	 * @param titleUrl
	 *            标题的超链接
	 * @param text
	 *            描述
	 * @param imageUrl
	 *            网络图片路径
	 */
	public void shareByQQ(Context context, String title, String titleUrl,
			String text, String imageUrl) {
		// With four arguments judgeEmpty requires each of them to be non-empty. Otherwise it shows
		// a toast and logs, and nothing is shared.
		if (judgeEmpty(context, title, titleUrl, text, imageUrl)) {
			QQ.ShareParams sp = new QQ.ShareParams();
			sp.setTitle(title);// 标题
			sp.setTitleUrl(titleUrl);
			sp.setText(text);
			sp.setImageUrl(imageUrl);
			Platform qq = ShareSDK.getPlatform(QQ.NAME);
			// The callbacks read shareStateListener when they fire, so they use whatever listener
			// is set at that moment.
			qq.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					if (shareStateListener != null)
						shareStateListener.doSuccessShare();
				}

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					if (shareStateListener != null)
						shareStateListener.doErrorShare();
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					if (shareStateListener != null)
						shareStateListener.doCancelShare();
				}
			});
			qq.share(sp);
		}

	}

	/***
	 * QQ空间分享图文
	 * 
	 * @param context
	 * @param title
	 *            标题
	 * @param titleUrl
	 *            标题链接
	 * @param text
	 *            描述
	 * @param address
	 *            图片地址
	 * @param site
	 *            分享应用名称
	 * @param siteUrl
	 *            应用的下载连接
	 */
	public void shareByQQZone(Context context, String title, String titleUrl,
			String text, String address, String site, String siteUrl) {
		// No install check and no validation happen here. An empty text falls back to the title,
		// and an image is set only when address is non-empty.
		QZone.ShareParams sp = new QZone.ShareParams();
		sp.setTitle(title);
		sp.setTitleUrl(titleUrl);
		// 判断是否有描述
		if (!TextUtils.isEmpty(text)) {
			sp.setText(text);
		} else {
			sp.setText(title);
		}
		// 判断是否有图片地址
		if (!TextUtils.isEmpty(address)) {
			sp.setImageUrl(address);
		}
		sp.setSite(site);
		sp.setSiteUrl(siteUrl);
		Platform qzone = ShareSDK.getPlatform(QZone.NAME);
		qzone.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {
				if (shareStateListener != null)
					shareStateListener.doSuccessShare();
			}

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				if (shareStateListener != null)
					shareStateListener.doErrorShare();
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				if (shareStateListener != null)
					shareStateListener.doCancelShare();
			}
		});
		qzone.share(sp);
	}

	/* 分享文字到新浪微博 */
	public void shareBySinaWeib(Context context, String content) {
		SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		sp.setText(content);
		Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
		weibo.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {
				if (shareStateListener != null)
					shareStateListener.doSuccessShare();
			}

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				if (shareStateListener != null)
					shareStateListener.doErrorShare();
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				if (shareStateListener != null)
					shareStateListener.doCancelShare();
			}
		});
		// Clears the stored Weibo account before sharing. The image overload below keeps and
		// reuses it.
		weibo.removeAccount(true);
		weibo.SSOSetting(true);
		weibo.share(sp);// 执行分享
	}

	/* 分享文字-图片到新浪微博 */
	public void shareBySinaWeib(Context context, String content, String imgPath) {
		SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		sp.setText(content);
		// imgPath is set as an image URL here, while the Tencent image overload sets it as a local
		// path.
		sp.setImageUrl(imgPath);
		Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
		weibo.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {
				if (shareStateListener != null)
					shareStateListener.doSuccessShare();
			}

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				if (shareStateListener != null)
					shareStateListener.doErrorShare();
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				if (shareStateListener != null)
					shareStateListener.doCancelShare();
			}
		});
		weibo.share(sp);// 执行图片分享
	}

	/* 分享文字到腾讯微博 */
	public void shareByTencentWeib(Context context, String content) {
		// Neither Tencent overload checks installation or validates content.
		TencentWeibo.ShareParams sp = new TencentWeibo.ShareParams();
		sp.setText(content);
		Platform weibo = ShareSDK.getPlatform(TencentWeibo.NAME);
		weibo.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {
				if (shareStateListener != null)
					shareStateListener.doSuccessShare();
			}

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				if (shareStateListener != null)
					shareStateListener.doErrorShare();
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				if (shareStateListener != null)
					shareStateListener.doCancelShare();
			}
		});
		weibo.share(sp);// 执行分享
	}

	/* 分享文字-图片到腾讯微博 */
	public void shareByTencentWeib(Context context, String content,
			String imgPath) {
		TencentWeibo.ShareParams sp = new TencentWeibo.ShareParams();
		sp.setText(content);
		sp.setImagePath(imgPath);
		Platform weibo = ShareSDK.getPlatform(TencentWeibo.NAME);
		weibo.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {
				if (shareStateListener != null)
					shareStateListener.doSuccessShare();
			}

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				if (shareStateListener != null)
					shareStateListener.doErrorShare();
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				if (shareStateListener != null)
					shareStateListener.doCancelShare();
			}
		});
		weibo.share(sp);// 执行图文分享
	}

	/*
	 * 分享到微信好友 分享文字
	 */
	public void shareByWeChat(Context context, String content) {
		// No content check is done, so empty content still reaches share.
		if (isAvilible(context, WE_CHAT_PACKAGENAME)) { // 先判断微信客户端是否安装

			Wechat.ShareParams sp = new Wechat.ShareParams();
			sp.setShareType(1);// 1为文字分享
			sp.setText(content);// 分享内容

			Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
			wechat.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					if (shareStateListener != null)
						shareStateListener.doSuccessShare();
				}

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					if (shareStateListener != null)
						shareStateListener.doErrorShare();
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					if (shareStateListener != null)
						shareStateListener.doCancelShare();
				}
			});

			wechat.share(sp);// 执行分享
		} else {
			Toast.makeText(context, "请安装微信客户端", Toast.LENGTH_SHORT).show();
		}
	}

	// 分享标题和文字到微信好友
	public void shareByWeChat(Context context, String title, String content) {
		// The title is passed as given. Neither title nor content is checked.
		if (isAvilible(context, WE_CHAT_PACKAGENAME)) {
			Wechat.ShareParams sp = new Wechat.ShareParams();
			sp.setShareType(1); // 文字分享
			sp.setTitle(title);
			sp.setText(content);// 分享内容
			Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
			wechat.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					if (shareStateListener != null)
						shareStateListener.doSuccessShare();
				}

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					if (shareStateListener != null)
						shareStateListener.doErrorShare();
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					if (shareStateListener != null)
						shareStateListener.doCancelShare();
				}
			});

			wechat.share(sp);// 执行分享
		} else {
			Toast.makeText(context, "请安装微信客户端", Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 分享文字和图片到微信好友
	 * 
	 * @param isLocalImage 图片是网络连接还是本地路径，true为本地路径
	 */
	public void shareByWeChat(Context context, String content, String imgPath,
			boolean isLocalImage) {
		if (isAvilible(context, WE_CHAT_PACKAGENAME)) { // 先判断微信客户端是否安装
			// With exactly two arguments judgeEmpty returns true without inspecting them. For
			// example, content "" and imgPath "" still go on to share.
			if (judgeEmpty(context, content, imgPath)) {
				Wechat.ShareParams sp = new Wechat.ShareParams();
				sp.setShareType(2);// 2为图片分享
				sp.setText(content);// 分享内容
				// true means imgPath is a file on the device; false means it is treated as a
				// network URL.
				if (isLocalImage) {
					sp.setImagePath(imgPath);
				} else {
					sp.setImageUrl(imgPath);
				}

				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);

				wechat.setPlatformActionListener(new PlatformActionListener() {
					@Override
					public void onComplete(Platform arg0, int arg1,
							HashMap<String, Object> arg2) {
						if (shareStateListener != null)
							shareStateListener.doSuccessShare();
					}

					@Override
					public void onError(Platform arg0, int arg1, Throwable arg2) {
						if (shareStateListener != null)
							shareStateListener.doErrorShare();
					}

					@Override
					public void onCancel(Platform arg0, int arg1) {
						if (shareStateListener != null)
							shareStateListener.doCancelShare();
					}
				});

				wechat.share(sp);// 执行图文分享
			}
		} else {
			Toast.makeText(context, "请安装微信客户端", Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 分享文字和图片,标题到微信好友（多用于网页分享）
	 * 
	 * @param isLocalImage 图片是网络连接还是本地路径，true为本地路径
	 */
	public void shareByWeChat(Context context, String title, String content,
			String url, String imgPath, boolean isLocalImage) {
		if (isAvilible(context, WE_CHAT_PACKAGENAME)) { // 先判断微信客户端是否安装
			// Title, url and imgPath are required and content is optional. On failure, judgeEmpty
			// runs only for its toast and log, its result is ignored, and the method returns.
			if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)
					|| TextUtils.isEmpty(imgPath)) {
				// The logged index is the first empty argument among all four, zero-based. For
				// example, ("t", "", "u", "") logs index 1, the optional content.
				judgeEmpty(context, title, content, url, imgPath);
				return;
			}
			Wechat.ShareParams sp = new Wechat.ShareParams();
			// Type 4 is passed as a literal. The web-page constant in ShareType holds a different
			// number.
			sp.setShareType(4);// 网页分享必须是4
			// A missing description falls back to the title, so the text is never empty here.
			if (TextUtils.isEmpty(content)) {
				sp.setText(title);
			} else {
				sp.setText(content);
			}
			sp.setTitle(title);
			if (isLocalImage) {
				sp.setImagePath(imgPath);
			} else {
				sp.setImageUrl(imgPath);
			}
			sp.setUrl(url);
			Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
			wechat.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					if (shareStateListener != null)
						shareStateListener.doSuccessShare();
				}

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					if (shareStateListener != null)
						shareStateListener.doErrorShare();
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					if (shareStateListener != null)
						shareStateListener.doCancelShare();
				}
			});

			wechat.share(sp);// 执行图文分享
		} else {
			Toast.makeText(context, "请安装微信客户端", Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 分享文字和图片到朋友圈
	 * 
	 * @param isLocalImage 图片是网络连接还是本地路径，true为本地路径
	 */
	public void shareByWeChatMoment(Context context, String content,
			String imgPath, boolean isLocalImage) {
		// Unlike the friend image overload, nothing is validated here. Empty content or imgPath is
		// passed straight to the SDK.
		if (isAvilible(context, WE_CHAT_PACKAGENAME)) { // 先判断微信客户端是否安装
			WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
			sp.setShareType(2);// 2为图片分享
			sp.setText(content);
			if (isLocalImage) {
				sp.setImagePath(imgPath);
			} else {
				sp.setImageUrl(imgPath);
			}
			Platform moments = ShareSDK.getPlatform(WechatMoments.NAME);
			moments.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					if (shareStateListener != null)
						shareStateListener.doSuccessShare();
				}

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					if (shareStateListener != null)
						shareStateListener.doErrorShare();
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					if (shareStateListener != null)
						shareStateListener.doCancelShare();
				}
			});

			moments.share(sp);// 执行图文分享
		} else {
			Toast.makeText(context, "请安装微信客户端", Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 分享文字和图片,标题到朋友圈（多用于网页分享）
	 * 
	 * @param isLocalImage 图片是网络连接还是本地路径，true为本地路径
	 */
	public void shareByWeChatMoment(Context context, String title, String url,
			String content, String imgPath, boolean isLocalImage) {
		if (isAvilible(context, WE_CHAT_PACKAGENAME)) {
			if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)
					|| TextUtils.isEmpty(imgPath)) {
				// The arguments follow this method's parameter order, so a logged index 2 means
				// content.
				judgeEmpty(context, title, url, content, imgPath);
				return;
			}
			WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
			sp.setShareType(4);// 4为网页分享

			if (!TextUtils.isEmpty(content)) {
				sp.setText(content);
			} else {
				sp.setText(title);
			}
			sp.setTitle(title);
			sp.setUrl(url);

			if (isLocalImage) {
				sp.setImagePath(imgPath);
			} else {
				sp.setImageUrl(imgPath);
			}

			Platform moments = ShareSDK.getPlatform(WechatMoments.NAME);
			moments.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					if (shareStateListener != null)
						shareStateListener.doSuccessShare();
				}

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					if (shareStateListener != null)
						shareStateListener.doErrorShare();
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					if (shareStateListener != null)
						shareStateListener.doCancelShare();
				}
			});

			moments.share(sp);// 执行图文分享
		} else {
			Toast.makeText(context, "请安装微信客户端", Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 纯文字分享到朋友圈 标题+描述
	 * 
	 * @param title -- 内容标题 content -- 内容描述
	 */
	public void shareByWeChatMoment(Context context, String title,
			String content) {
		// Title and content are both unchecked; only installation is verified.
		if (isAvilible(context, WE_CHAT_PACKAGENAME)) {
			WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
			sp.setShareType(1);// 1为文字分享
			sp.setTitle(title);// 内容标题
			sp.setText(content);// 内容描述

			Platform moments = ShareSDK.getPlatform(WechatMoments.NAME);
			moments.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					if (shareStateListener != null)
						shareStateListener.doSuccessShare();
				}

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					if (shareStateListener != null)
						shareStateListener.doErrorShare();
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					if (shareStateListener != null)
						shareStateListener.doCancelShare();
				}
			});
			moments.share(sp);
		} else {
			Toast.makeText(context, "请安装微信客户端", Toast.LENGTH_SHORT).show();
		}
	}

	// 发送文本短信
	public void shareBySMS(Context context, String content) {
		// Empty or null content skips the SDK entirely and only shows a failure toast.
		if (!TextUtils.isEmpty(content)) {
			Platform.ShareParams sp = new Platform.ShareParams();
			sp.setText(content);
			// The platform is looked up by the name string "ShortMessage" and a context, unlike
			// the other shares, which use a class NAME constant.
			Platform sms = ShareSDK.getPlatform(context, "ShortMessage");
			sms.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					if (shareStateListener != null)
						shareStateListener.doSuccessShare();
				}

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					if (shareStateListener != null)
						shareStateListener.doErrorShare();
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					if (shareStateListener != null)
						shareStateListener.doCancelShare();
				}
			});
			sms.share(sp);
		} else
			errorToast(context, "分享失败");
	}

	/* 新浪微博授权登录 */
	public void loginBySina() {
		// Calls authorize() directly rather than going through the private authorize helper, so
		// any stored account is kept and no early user id is pushed.
		Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
		weibo.SSOSetting(false);
		weibo.setPlatformActionListener(listener);
		weibo.authorize();
	}

	/* qq授权登陆 */
	public void loginByQQ(Context context) {
		Platform platform = ShareSDK.getPlatform(QQ.NAME);
		// The result arrives later in listener.onComplete, onError or onCancel.
		authorize(context, platform);
	}

	/* qq退出登陆 */

	public void logoutByQQ() {
		Platform platform = ShareSDK.getPlatform(QQ.NAME);
		removeAuthorize(platform);
	}

	/* 微信授权登陆 */
	public void loginByWeiX(Context context) {

		Platform platform = ShareSDK.getPlatform(Wechat.NAME);
		authorize(context, platform);
	}

	/* 微信退出登陆 */
	public void logoutByWeiX() {
		Platform platform = ShareSDK.getPlatform(Wechat.NAME);
		removeAuthorize(platform);
	}

	/* 微博退出登陆 */
	public void logoutBySina() {
		Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
		removeAuthorize(platform);
	}

	/* 删除授权 */
	public void removeAuthorize(Platform platform) {

		// Removes the stored account only when the platform reports valid authorization; otherwise
		// this does nothing.
		if (platform.isAuthValid()) {
			platform.removeAccount(true);
		}
	}

	/* 授权登陆第三方 */
	private void authorize(Context context, Platform platform) {
		// When the platform already holds a valid session, its account is removed first. If a user
		// id can still be read afterwards, it is pushed to both callbacks immediately, before the
		// new request.
		if (platform.isValid()) {
			platform.removeAccount();
			String userId = platform.getDb().getUserId();
			if (!TextUtils.isEmpty(userId)) {

				if (authInfoCallBack != null)
					authInfoCallBack.doGetUserID(userId);
				if (authInfoCallBack2 != null)
					authInfoCallBack2.doGetUserID(userId);

			}
		}
		// The listener must be attached before showUser, because the result is delivered only
		// through it.
		platform.setPlatformActionListener(listener);
		platform.SSOSetting(false);
		// showUser(null) requests the current user's profile and authorizes first if needed. The
		// outcome reaches listener, which fills AuthUserMDL.
		platform.showUser(null);
	}

	// 判断手机有没有安装某程序
	public boolean isAvilible(Context context, String packageName) {
		// 获取packagemanager
		final PackageManager packageManager = context.getPackageManager();
		// 获取所有已安装程序的包信息
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		for (int i = 0; i < pinfo.size(); i++) {
			// The match ignores case, so a name differing only in letter case also counts as
			// installed.
			if (pinfo.get(i).packageName
					.equalsIgnoreCase(packageName))
				return true;
		}
		return false;
	}

	/* 设置回调借口 */
	public void setAuthInfoCallBack(AuthInfoCallBack callback) {
		this.authInfoCallBack = callback;
	}

	/* 设置回调借口2 */
	public void setAuthInfoCallBack2(AuthInfoCallBack2 callback) {
		this.authInfoCallBack2 = callback;
	}

	// 错误提示框
	private void errorToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	// 判断分享内容时候达标
	private boolean judgeEmpty(Context context, String... s) {
		// Decides mostly by argument count. With 0 or 1 arguments it fails, with 2 it passes
		// unchecked, with 3 it fails as a web share, and with 4 or more it checks each one.
		if (s.length < SHARE_WEB_MIN_LEN) {
			if (s.length < SHARE_IMAGE_MIN_LEN) {
				errorToast(context, "分享失败");
				Log.e("ShareHelper", "分享图文失败,参数有误");
				return false;
			} else if (s.length == SHARE_IMAGE_MIN_LEN)
				return true;
			else {
				errorToast(context, "分享失败");
				Log.e("ShareHelper", "分享网页失败,参数有误");
				return false;
			}
		} else {
			// Stops at the first null or empty argument, so only one toast and log line appear per
			// call.
			for (int i = 0; i < s.length; i++) {
				if (TextUtils.isEmpty(s[i])) {
					errorToast(context, "分享失败");
					Log.e("ShareHelper", "分享失败,分享内容的第" + i + "参数为空");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 停止分享服务
	 * 
	 * @param context
	 */
	public void stopShareHelper(Context context) {
		// The singleton is not cleared, so a later getInstance returns the same instance without
		// calling initSDK again.
		ShareSDK.stopSDK(context);
	}

	/**
	 * Replaces any earlier listener. Shares already in flight report to the new one, and null
	 * silences them.
	 */
	public void setShareStateListener(ShareStateListener shareStateListener) {
		this.shareStateListener = shareStateListener;
	}
}
