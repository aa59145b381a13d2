/*
 * Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable): the served AAR's native
 * GIF decoder can't load under Robolectric, so this plain ImageView shows the GIF resource through
 * the platform's own decoder (its first frame where animation is not supported). Only the members
 * the app calls.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImageResource(int resId) {
        setImageResource(resId);
    }
}
