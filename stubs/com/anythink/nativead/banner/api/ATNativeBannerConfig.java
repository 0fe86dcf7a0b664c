// Plain stand-in for the AnyThink ad SDK: how a native banner looks.
package com.anythink.nativead.banner.api;

public class ATNativeBannerConfig {
    public ATNativeBannerSize bannerSize;
    public boolean isCtaBtnShow;
    public int ctaBgColor;
    public int ctaColor;
    public int titleColor;
    public boolean isCloseBtnShow;
}
