/*
 * Turns a press on a button into recording states reported to a VoiceRecordStateListener. A press
 * followed by a move enters recording. Later moves switch between dragging inside and being out of
 * bounds, and the release decides between send and cancel. mState, mMoved and mPressTime carry the
 * gesture across touch events and are reset to idle after each release or cancel.
 */
package com.car.control.monitor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

public class VoiceRecordImage extends Button {
    
    private int mState = STATE_IDLE;
    VoiceRecordStateListener mListener;
    private boolean mMoved = false;
    private long mPressTime = 0;
    
    public static final int STATE_IDLE = 1;
    public static final int STATE_ENTER_RECORDING = 2;
    public static final int STATE_OUT_RECORDING = 3;
    public static final int STATE_DRAG_RECORDING = 4;
    public static final int STATE_SEND_RECORDING = 5;
    public static final int STATE_CANCEL_RECORDING = 6;
    
    public interface VoiceRecordStateListener {
        void onStateChanged(int state);
    }
    
    public VoiceRecordImage(Context context) {
        this(context, null);
    }
    
    public VoiceRecordImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private void resetState() {
        mMoved = false;
        updateState(STATE_IDLE, false);
        mPressTime = 0;
    }
    
    /**
     * Repeats of the current state are dropped, and a change with notify false is recorded
     * silently; the listener is optional.
     */
    private void updateState(int state, boolean notify) {
        if (mState != state) {
            mState = state;
            if (notify && null != mListener) {
                mListener.onStateChanged(mState);
            }
        }
    }
    
    /**
     * Horizontal bounds are the view's own, but 50 px of slack is allowed above and below: with
     * height 100, y = 150 is inside and y = 151 is out.
     */
    private boolean isOutOfBounds(int x, int y) {
        if (x < 0 || x > getWidth() || y < -50 || y > getHeight() + 50) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        Log.d("CarAssist_VoiceRecordImage", "action=" + action);
        // A disabled button keeps the default Button handling, and no recording state changes.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mPressTime = System.currentTimeMillis();
            mMoved = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // The first move after a press starts recording. DRAG is recorded without notifying,
            // so the listener hears ENTER and OUT but not a return inside.
            if (!mMoved) {
                mMoved = true;
                updateState(STATE_ENTER_RECORDING, true);
            } else if (mMoved) {
                if (isOutOfBounds(x, y)) {
                    updateState(STATE_OUT_RECORDING, true);
                } else {
                    updateState(STATE_DRAG_RECORDING, false);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            long now = System.currentTimeMillis();
            // A release within 1000 ms of the press cancels even after moving: releasing 800 ms
            // after the press gives CANCEL. A release without movement also cancels; otherwise the
            // last state decides between send and cancel.
            if (now - mPressTime <= 1000) {
                updateState(STATE_CANCEL_RECORDING, true);
            } else if (!mMoved) {
                updateState(STATE_CANCEL_RECORDING, true);
            } else if (mState == STATE_DRAG_RECORDING || mState == STATE_ENTER_RECORDING) {
                updateState(STATE_SEND_RECORDING, true);
            } else if (mState == STATE_OUT_RECORDING) {
                updateState(STATE_CANCEL_RECORDING, true);
            }
            // Runs after the checks above because they read mState; it returns to IDLE without
            // notifying and clears the press time.
            resetState();//MUST at the end of the case
            break;
        case MotionEvent.ACTION_CANCEL:
            // A parent took the touch away: the recording is cancelled, as a release out of bounds.
            updateState(STATE_CANCEL_RECORDING, true);
            resetState();
            break;
        }
        // The event still reaches Button, so normal press feedback and click handling continue.
        return super.onTouchEvent(event);
    }
    
    public void setVoiceRecordStateListener(VoiceRecordStateListener listener) {
        mListener = listener;
    }
    

}
