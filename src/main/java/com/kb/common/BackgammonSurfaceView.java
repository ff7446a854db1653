/*
 * Hosts an OpenGL ES 2 surface that owns the renderer, turns Android touch events into its down,
 * up and move calls, and passes quit, pause and resume on to it.
 */
package com.kb.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class BackgammonSurfaceView extends GLSurfaceView {

    public BackgammonRenderer mRenderer;

    public BackgammonSurfaceView(Context context) {
        super(context);

        this.setEGLContextClientVersion(2);
        this.setRenderer(mRenderer = new BackgammonRenderer());
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        int action = event.getActionMasked();
        // For down and up, only the pointer that changed is reported. Ids are shifted by one, so
        // the first finger (id 0) reaches the core as 1.
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        float mouseX = event.getX(index);
        float mouseY = event.getY(index);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                this.mRenderer.onTouchDown(id + 1, mouseX, mouseY);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                this.mRenderer.onTouchUp(id + 1, mouseX, mouseY);
                break;

            // Cancel is treated as a lift of every pointer so the core never keeps a touch that
            // has ended.
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < event.getPointerCount(); i++)
                    this.mRenderer.onTouchUp(event.getPointerId(i) + 1, event.getX(i), event.getY(i));
                break;

            // A move carries every pointer, so each finger's move is sent.
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++)
                    this.mRenderer.onTouchMove(event.getPointerId(i) + 1, event.getX(i), event.getY(i));
                break;
        }
        // Returning true for every event keeps the rest of each gesture coming to this view.
        return true;
    }

    /**
     * The core quits before the network client is destroyed.
     */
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
