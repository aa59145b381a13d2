/*
 * Stand-in for ng.max.slideview.SlideView (com.github.MAXDeliveryNG:slideview), which no reachable
 * repository serves: a slide-to-confirm bar with a centred label. The driver drags the round thumb
 * from the start; when it reaches the end and is let go, the listener fires, and the thumb springs
 * back. Only the members the app calls.
 */
package ng.max.slideview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SlideView extends RelativeLayout {

    public interface OnSlideCompleteListener {
        void onSlideComplete(SlideView slideView);
    }

    private final GradientDrawable track = new GradientDrawable();
    private final TextView label;
    private final View thumb;
    private OnSlideCompleteListener listener;
    private float grabX;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        track.setCornerRadius(size / 2f);
        track.setColor(Color.GRAY);
        setBackground(track);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(18);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        GradientDrawable knob = new GradientDrawable();
        knob.setShape(GradientDrawable.OVAL);
        knob.setColor(Color.WHITE);
        knob.setStroke(size / 16, Color.DKGRAY);
        thumb = new View(context);
        thumb.setBackground(knob);
        LayoutParams params = new LayoutParams(size, size);
        params.addRule(CENTER_VERTICAL);
        addView(thumb, params);
    }

    public void setOnSlideCompleteListener(OnSlideCompleteListener listener) {
        this.listener = listener;
    }

    public void setText(CharSequence text) {
        label.setText(text);
    }

    public void setTextColor(int color) {
        label.setTextColor(color);
    }

    public void setSlideBackgroundColor(ColorStateList color) {
        track.setColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float end = getWidth() - thumb.getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a slide.
                if (!isEnabled() || event.getX() > thumb.getX() + thumb.getWidth()) return false;
                grabX = event.getX() - thumb.getTranslationX();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                thumb.setTranslationX(Math.max(0, Math.min(end, event.getX() - grabX)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean done = event.getActionMasked() == MotionEvent.ACTION_UP && thumb.getTranslationX() >= end;
                thumb.setTranslationX(0);
                if (done && listener != null) listener.onSlideComplete(this);
                return true;
            default:
                return false;
        }
    }
}
