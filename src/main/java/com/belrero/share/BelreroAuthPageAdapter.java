/*
 * Hides the ShareSDK logo on the authorization page as it is created.
 */
package com.belrero.share;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class BelreroAuthPageAdapter extends AuthorizeAdapter {

	@Override
	public void onCreate() {
		hideShareSDKLogo();
	}
}
