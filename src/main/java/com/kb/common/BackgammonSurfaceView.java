package com.kb.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * GLES 2.0 view that owns the renderer and turns multi-touch events into per-pointer calls.
 */
public class BackgammonSurfaceView extends GLSurfaceView {

    public BackgammonRenderer mRenderer;

    public BackgammonSurfaceView(Context context) {
        super(context);

        // Must be set before setRenderer; the renderer's native calls require an ES 2.0 context.
        this.setEGLContextClientVersion(2);
        this.setRenderer(mRenderer = new BackgammonRenderer());
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        float mouseX = event.getX(index);
        float mouseY = event.getY(index);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pointer ids are shifted by one, so the core always receives ids of 1 or more.
                this.mRenderer.onTouchDown(id + 1, mouseX, mouseY);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            // Cancel is treated as lift so the core never keeps a touch that has ended.
            case MotionEvent.ACTION_CANCEL:
                this.mRenderer.onTouchUp(id + 1, mouseX, mouseY);
                break;

            // Only the action-index pointer is reported for a move, so other fingers' moves in the
            // same event are not sent.
            case MotionEvent.ACTION_MOVE:
                this.mRenderer.onTouchMove(id + 1, mouseX, mouseY);
                break;
        }
        return true;
    }

    public void QuitApplication() {
        mRenderer.QuitApplication();
        if (NetClient.Instance != null) {
            NetClient.Instance.Destroy();
        }
    }

    public void PauseApplication() {
        mRenderer.PauseApplication();
    }

    public void ResumeApplication() {
        mRenderer.ResumeApplication();
    }
}
