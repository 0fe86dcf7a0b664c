// Plain stand-in for the AnyThink ad SDK: the solid placeholder that stands where an ad would show.
package com.anythink.core.api;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class Placeholder {
    public static TextView text(Context context, String word, int textColor, int background) {
        TextView view = new TextView(context);
        view.setText(word);
        view.setTextColor(textColor);
        view.setBackgroundColor(background);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
