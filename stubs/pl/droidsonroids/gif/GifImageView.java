// Stand-in for android-gif-drawable's GifImageView (the served AAR needs a native library that
// cannot load on the JVM): a plain ImageView; the GifDrawable it is given animates itself.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
