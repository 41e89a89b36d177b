/*
 * Draws a voice-input indicator: a filled circle whose radius follows the input volume, and an
 * outline ring that keeps expanding while speech is active, both centred horizontally at three
 * quarters of the view height. When not speaking and in process mode, it also draws a ring with a
 * 60-degree highlight that turns 5 degrees per frame. Animation runs as a loop: onDraw posts
 * MSG_REFRESH_VOICE with a 50 ms delay, the handler calls postInvalidate, and onDraw runs again.
 * setSpeeching, setProcess and setVolume change the shared radius and mode fields and request a
 * redraw. setImageView must be called before the first draw, because onDraw sets that image
 * without a null check.
 */
package com.car.control.iflytek;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.car.control.R;

public class VolumeView extends View {

    private static final String TAG = "CarSvc_VolumeView";
    private static final int MSG_REFRESH_VOICE = 1;

    private Paint mPaint;
    private Bitmap mBitmapRecorder;
    private ImageView mImageView;

    /**
     * Pixels the outline ring grows per frame; init sets it to 1 dp.
     */
    private int SPEED = 1;
    /**
     * Base radius in pixels: the smallest fill radius and the size the outline ring restarts from.
     */
    private int mRadius = 20;
    private boolean mSpeeching;
    private boolean mProcess = false;
    private int mProcessAngle = 0;

    /**
     * Current radii in pixels: onDraw animates the stroke radius and setVolume sets the fill
     * radius, and setSpeeching resets both.
     */
    private int mCurrentStrokeRadius;
    private int mCurrentFillRadius;

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation: 13 dp at density
     * 1.5 gives 19.5 + 0.5 = 20 px.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    @SuppressWarnings("deprecation")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case MSG_REFRESH_VOICE:
                postInvalidate();
                break;
            default:
                break;
            }
        }
    };

    public VolumeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VolumeView(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mBitmapRecorder = BitmapFactory.decodeResource(getResources(), R.drawable.recorder);
        // The starting radii come from the recorder bitmap, 2 dp inside its half-width; mRadius is
        // then replaced by a fixed 20 dp below, and setSpeeching and setVolume use that value from
        // then on.
        mRadius = mBitmapRecorder.getWidth() / 2 - dip2px(getContext(), 2);
        mCurrentStrokeRadius = mRadius;
        mCurrentFillRadius = mRadius;

        SPEED = dip2px(getContext(), 1.0f);
        mRadius = dip2px(getContext(), 20.0f);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        int width = getWidth();
        int height = getHeight();
        int circleCenterX = width / 2;
        // The circle sits at 3/4 height: a 200 px tall view centres it at y = 150.
        int circleCenterY = (int) (height * 3.0f / 4.0f);

        // While speaking, the ring grows by SPEED each frame, and any queued refresh is replaced
        // by one 50 ms away, so repeated draws keep a single pending frame.
        if (mSpeeching) {
            mCurrentStrokeRadius = mCurrentStrokeRadius + SPEED;
            mImageView.setImageResource(R.drawable.recorder_ing);
            mHandler.removeMessages(MSG_REFRESH_VOICE);
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_VOICE, 50);
        } else {
            mImageView.setImageResource(R.drawable.recorder);

            // Process mode draws a full ring in one colour with a 60-degree arc over it, starting
            // at mProcessAngle, 13 dp outside the base radius.
            if (mProcess) {
                int marginPx = dip2px(getContext(), 13);
                RectF rectF = new RectF(circleCenterX - mRadius - marginPx, circleCenterY
                        - mRadius - marginPx, circleCenterX + mRadius + marginPx, circleCenterY
                        + mRadius + marginPx);

                mPaint.setColor(getContext().getResources().getColor(R.color.process_b));
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(dip2px(getContext(), 3));
                canvas.drawArc(rectF, mProcessAngle, 360, false, mPaint);

                mPaint.setColor(getContext().getResources().getColor(R.color.process_stroke));
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(dip2px(getContext(), 3));
                canvas.drawArc(rectF, mProcessAngle, 60, false, mPaint);

                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_VOICE, 50);
                // Advances 5 degrees a frame and wraps to 0 once past 360, so the values 0 to 360
                // make one turn of 73 frames.
                mProcessAngle = mProcessAngle + 5;
                if (mProcessAngle > 360) {
                    mProcessAngle = 0;
                }

            } else {
                // Neither speaking nor processing: any pending refresh is dropped, so the view
                // stops redrawing.
                mHandler.removeMessages(MSG_REFRESH_VOICE);
            }
        }

        // The fill circle and the outline are drawn in every mode, on top of the process ring.
        mPaint.setColor(getContext().getResources().getColor(R.color.volume_fill));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(dip2px(getContext(), 1));
        canvas.drawArc(new RectF(circleCenterX - mCurrentFillRadius, circleCenterY
                - mCurrentFillRadius, circleCenterX + mCurrentFillRadius, circleCenterY
                + mCurrentFillRadius), 0, 360, true, mPaint);

        mPaint.setColor(getContext().getResources().getColor(R.color.volume_stroke));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dip2px(getContext(), 1));
        canvas.drawArc(new RectF(circleCenterX - mCurrentStrokeRadius, circleCenterY
                - mCurrentStrokeRadius, circleCenterX + mCurrentStrokeRadius, circleCenterY
                + mCurrentStrokeRadius), 0, 360, false, mPaint);

        // Once the outline reaches half the view width, it restarts from mRadius, giving a
        // repeating ripple.
        if (mCurrentStrokeRadius >= width / 2) {
            mCurrentStrokeRadius = mRadius;
        }

    }

    public void setImageView(ImageView img) {
        mImageView = img;
    }

    public void setProcess(boolean process) {
        mProcess = process;
        postInvalidate();
    }

    /**
     * Both radii restart from mRadius on every call; starting speech turns process mode off, while
     * stopping it leaves mProcess as it was.
     */
    public void setSpeeching(boolean speeching) {
        mCurrentStrokeRadius = mRadius;
        mCurrentFillRadius = mRadius;
        mSpeeching = speeching;
        if (speeching) {
            mProcess = false;
        }
        postInvalidate();
    }

    /**
     * Maps volume 0..30 logarithmically onto mRadius..100 dp and ignores other values; at density
     * 1, volume 5 gives 80 * ln 6 / ln 31 + 20 ≈ 61.7, stored as 61. A louder value jumps straight
     * up, while a quieter one only shrinks the fill by 2 px per call, never below mRadius.
     */
    public void setVolume(int volume) {
        if (volume >= 0 && volume <= 30) {
            float newRadius = (float) (((dip2px(getContext(), 100) - mRadius) * Math.log(volume + 1) / Math
                    .log(31)) + mRadius);
            if (newRadius < mCurrentFillRadius) {
                mCurrentFillRadius = mCurrentFillRadius - 2;
                if (mCurrentFillRadius < mRadius) {
                    mCurrentFillRadius = mRadius;
                }
            } else {
                mCurrentFillRadius = (int) newRadius;
            }
            postInvalidate();
        }
    }
}
