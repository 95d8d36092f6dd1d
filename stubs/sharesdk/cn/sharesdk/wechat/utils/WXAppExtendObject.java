// Stand-in for ShareSDK's WXAppExtendObject: the app-extend media object of a WeChat message.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
}
