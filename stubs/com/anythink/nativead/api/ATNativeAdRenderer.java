// Plain stand-in for the AnyThink ad SDK: the app's renderer, which builds a native ad's view from its content.
package com.anythink.nativead.api;

import android.view.View;

public interface ATNativeAdRenderer {
    /**
     * The real renderer interface instead creates a view from a context and a network firm id,
     * then fills it from the ad's content.
     */
    View createView(String title, String text, String callToAction);
}
