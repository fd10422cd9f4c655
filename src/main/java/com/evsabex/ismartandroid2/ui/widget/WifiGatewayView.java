/*
 * Draws a cached gateway image at that image's own size and blinks two indicator dots on it once
 * per second. onMeasure and onDraw both fetch the same bitmap from LruCacheManager, keyed by the
 * drawable id turned into a string. onDraw schedules drawLight, which bumps count and invalidates,
 * so the next onDraw flips the dot colour and schedules again; isUpdate keeps one pending callback
 * at a time.
 */
package com.evsabex.ismartandroid2.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evsabex.ismartandroid2.R;
import com.guogee.ismartandroid2.utils.LruCacheManager;

public class WifiGatewayView extends View {

    Paint paint = new Paint();
    int color1 = 0xFFF6B537;
    int color2 = 0xFFCBCBCB;
    /**
     * Blink counter: starting at 1 makes the first frame use color2, and each drawLight run flips
     * the parity and so the colour.
     */
    int count = 1;
    Context mContext;

    public WifiGatewayView(Context context) {
        super(context);
        init(null, 0);
    }

    public WifiGatewayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public WifiGatewayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mContext = getContext();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken straight from the cached image; the measure specs passed in are not
        // consulted.
        Bitmap b = LruCacheManager.getInstance(mContext).get(R.drawable.wifi_gateway + "");
        setMeasuredDimension(b.getWidth(), b.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(LruCacheManager.getInstance(mContext).get(R.drawable.wifi_gateway + ""), 0, 0, null);

        // Dots are placed at 64/347 of the width and 120/175 of the height: with width 694 and
        // height 350, x = 128 and y = 240, and the second dot sits 48 px further right.
        float y = 120f * getHeight() / 175;
        float x = 64f * getWidth() / 347;
        if (count % 2 == 0) {
            paint.setColor(color1);
        } else {
            paint.setColor(color2);
        }
        canvas.drawCircle(x, y, 12f, paint);
        canvas.drawCircle(x + 48, y, 12f, paint);

        // Redraws from other causes find the flag false and queue nothing, so only the redraw
        // requested by drawLight re-arms the timer and the period stays one second.
        if (isUpdate) {
            isUpdate = false;
            postDelayed(drawLight, 1000);
        }
    }


    private boolean isUpdate = true;
    /**
     * Posted to the view's handler; it changes count's parity, re-arms isUpdate and requests the
     * redraw that schedules the next tick.
     */
    Runnable drawLight = new Runnable() {
        @Override
        public void run() {
            count++;
            isUpdate = true;
            invalidate();
        }

    };

}
