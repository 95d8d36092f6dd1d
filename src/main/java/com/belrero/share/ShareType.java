/*
 * Public mutable int codes naming text, image and web-page share kinds.
 */
package com.belrero.share;

/**
 * 设置分享的类型
 * 
 */
public class ShareType {
	public static int SHARE_TEXT = 1;
	public static int SHARE_IMAGE = 2;
	public static int SHARE_WEB_PAGE = 3;
}
