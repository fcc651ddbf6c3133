// Stand-in for android-gif-drawable's GifDrawable, for the tests and the launcher only: the real
// class decodes with a native library built for Android devices, which a JVM can't load. This one
// shows the GIF's first frame through BitmapFactory. The app itself still depends on the real AAR.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, BitmapFactory.decodeResource(res, id));
    }
}
