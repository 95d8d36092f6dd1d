// Stand-in for ShareSDK's AuthorizeAdapter: hook for the sign-in page, which this stand-in never shows.
package cn.sharesdk.framework.authorize;

public class AuthorizeAdapter {
    public void onCreate() {
    }

    /** The page this stand-in never shows has no logo to hide. */
    public void hideShareSDKLogo() {
    }
}
