package com.evsabex.ismartandroid2.ui.widge;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.guogee.ismartandroid2.utils.GLog;
import com.guogee.ismartandroid2.utils.LruCacheManager;
import com.evsabex.ismartandroid2.R;

public class CameraImageView extends ImageView {

    private int normalResource = 0;        // image resource id

    private int width;                    // this views width

    private int height;                 //this views height

    /**
     * Built while width and height are still 0, so it stays empty until onMeasure sets the draw
     * area.
     */
    private Rect rect = new Rect(0, 0, width, height);

    private boolean isCamera = false;
    Paint mPaint;
    private int paintWidth;
    private int paintHeight;
    private Context context;
    private String imgPath;
    private Bitmap bitmap;
    private Bitmap lastBitmap;


    public CameraImageView(Context context) {
        super(context);
        mPaint = new Paint();
        this.context = context;
        normalResource = R.drawable.zq_public_switch_btn_c;
    }

    public CameraImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);

        normalResource = a.getResourceId(R.styleable.CustomButton_srcImage, R.drawable.zq_public_switch_btn_c);
        a.recycle();
    }


    public CameraImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        mPaint = new Paint();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);

        normalResource = a.getResourceId(R.styleable.CustomButton_srcImage, R.drawable.zq_public_switch_btn_c);

        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            paintWidth = bitmap.getWidth();
            paintHeight = bitmap.getHeight();
        }

        a.recycle();

    }

    /**
     * set the image resource to use.
     *
     * @param normalResource the resource to use
     */
    public void setImageResource(int normalResource, int bitMapWidthGui) {
        this.normalResource = normalResource;
        bitmap = null;
        invalidate();
    }

    @Override
    public void setImageResource(int normalResource) {
        this.normalResource = normalResource;
        // Dropping the bitmap makes onDraw reload it from the cache under the new id.
        bitmap = null;
        invalidate();
    }

    public void setImagePath(String path) {
        imgPath = path;
        bitmap = LruCacheManager.getInstance(context).get(imgPath);
        isCamera = false;
        if (bitmap != null) {
            paintWidth = bitmap.getWidth();
            paintHeight = bitmap.getHeight();
            // The resource id is cleared only on a cache hit, so getBitmap then looks up by path.
            normalResource = 0;
        }
    }

    /**
     * 确定 图像显示的大小
     */
    public void setImageSize(int w, int h) {
        // Clears both sources, so getBitmap returns null and onMeasure keeps these sizes.
        imgPath = "";
        normalResource = 0;
        paintWidth = w;
        paintHeight = h;
    }


    /**
     * 设置显示的图片
     *
     * @param bm 摄像头获取的图片
     */
    public void setBitmap(Bitmap bm) {
        if (bm != null) {
            // Draws use a private mutable copy, because onDraw recycles the previously drawn
            // copy once a new bitmap replaces it; the caller's bitmap is never recycled here.
            bitmap = bm.copy(Bitmap.Config.ARGB_8888,true);
            isCamera = true;
            GLog.i("LZP", "  22   width:" + bitmap.getWidth() + "  hight:" + bitmap.getHeight());
        }else{
            bitmap=null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        mPaint.setFlags(Paint.FILTER_BITMAP_FLAG);          //增加图像的平滑度
        if (bitmap == null||bitmap.isRecycled()) {
            bitmap = getBitmap();
            isCamera = false;
        }

        // With neither a camera frame nor an image source there is nothing to draw.
        if (bitmap != null) canvas.drawBitmap(bitmap, null, rect, mPaint);
        // recycle the previously drawn bitmap once it has been replaced
        if(lastBitmap!=null&&!lastBitmap.isRecycled()){
            // The same bitmap drawn twice in a row is kept, so a redraw never frees what it just
            // drew.
            if(!lastBitmap.equals(bitmap)){
            lastBitmap.recycle();}
        }
        // Remembered so the next draw with a different bitmap can recycle this one. Only camera
        // copies are, since cached images are shared.
        lastBitmap=isCamera?bitmap:null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // get the paint size of the bitmap
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            paintWidth = bitmap.getWidth();
            paintHeight = bitmap.getHeight();
        }

        ScaleType scaleType = this.getScaleType();

        // get the current measurement mode
        // get the size available
        int layoutWidth = ((ViewGroup.MarginLayoutParams) this.getLayoutParams()).width;
        int layoutHeight = ((ViewGroup.MarginLayoutParams) this.getLayoutParams()).height;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        /*
         * determine the width this view will request
         */
        switch (widthMode) {
            case MeasureSpec.UNSPECIFIED:
                width = paintWidth;
                break;

            case MeasureSpec.AT_MOST:
                // Under wrap_content, an image narrower than the limit keeps its own width;
                // otherwise the limit is used.
                if (layoutWidth == ViewGroup.LayoutParams.WRAP_CONTENT && paintWidth < widthSize) {
                    width = paintWidth;
                } else {
                    width = widthSize;
                }
                break;

            case MeasureSpec.EXACTLY:
                width = widthSize;
                break;
        }

        /*
         * determine the height this view will request
         */
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        switch (heightMode) {
            case MeasureSpec.UNSPECIFIED:
                if (width < paintWidth) {
                    // Keeps the aspect ratio, e.g. a 400x300 image at width 200 gives height 150.
                    height = (int) (((float) paintHeight / (float) paintWidth) * width);
                } else {
                    height = paintHeight;
                }
                break;

            case MeasureSpec.AT_MOST:
                if (layoutHeight == ViewGroup.LayoutParams.WRAP_CONTENT && paintHeight < heightSize) {
                    height = paintHeight;
                } else {
                    height = heightSize;
                }
                break;

            case MeasureSpec.EXACTLY:
                height = heightSize;
                break;
        }

        // CENTER_CROP only scales up: an 800-wide view and a 400x300 image give w_rate 2, so the
        // area becomes 800x600.
        if (scaleType == ScaleType.CENTER_CROP) {
            float w_rate = (float) width / paintWidth;
            float h_rate = (float) height / paintHeight;
            // view is wider than the image: scale the image up to the view width
            if (w_rate > 1.0f)
            {
                paintHeight = (int) (paintHeight * w_rate);
                paintWidth = width;
            }
        }

        // center the image inside the view
        int paintX = (width - paintWidth) / 2;
        int paintY = (height - paintHeight) / 2;
        int w = paintWidth + paintX;
        int h = paintHeight + paintY;

        // An image wider than the view is pinned to the top-left and scaled to the view width,
        // e.g. 1000x500 into width 500 gives a 500x250 area.
        if (paintWidth > width) {
            paintX = 0;
            paintY = 0;
            w = width;
            h = (int) (((float) paintHeight / (float) paintWidth) * width);
        }

        rect.set(paintX, paintY, w, h);
        setMeasuredDimension(width, height);
    }

    private Bitmap getBitmap() {
        String cacheKey = "";
        if (normalResource != 0) {
            // Resource ids and image paths share one cache, keyed by string.
            cacheKey = normalResource + "";
        } else {
            cacheKey = imgPath;
            // With neither a resource nor a path there is nothing to load.
            if (cacheKey.isEmpty()) return null;
        }

        return LruCacheManager.getInstance(context).get(cacheKey);
    }

    public interface CustomerOnClickListener {
        public void onClick(View view);
    }

}
