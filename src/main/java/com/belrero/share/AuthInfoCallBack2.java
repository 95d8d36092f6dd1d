package com.belrero.share;

/**
 * AuthInfoCallBack that is also told when the user cancels the authorisation.
 */
public interface AuthInfoCallBack2 extends AuthInfoCallBack {
	void doOnCancle();
}
