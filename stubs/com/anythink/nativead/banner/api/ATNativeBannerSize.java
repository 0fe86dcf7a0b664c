// Plain stand-in for the AnyThink ad SDK: the size of a native banner.
package com.anythink.nativead.banner.api;

public enum ATNativeBannerSize {
    /**
     * Only the automatic size is declared here; the real enum also has fixed banner sizes.
     */
    BANNER_SIZE_AUTO
}
