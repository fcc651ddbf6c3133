package es.pribetec.remotecontrol.util;

import android.content.Context;

public class ViewUtil {

    /**
     * Pixels for dp density-independent pixels on this display.
     */
    public static int dp2pixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
