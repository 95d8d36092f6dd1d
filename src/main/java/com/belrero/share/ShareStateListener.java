/*
 * Receives the outcome of a ShareSDK share started through ShareHelper.
 */
package com.belrero.share;

public interface ShareStateListener {
	public void doSuccessShare();

	public void doErrorShare();

	public void doCancelShare();
}
