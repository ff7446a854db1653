/*
 * Runs a native scene engine from a GLSurfaceView renderer. Surface creation triggers
 * StartApplication, which passes package, screen and locale data to native init, and each frame
 * updates then renders the native scene. Touch input is queued onto the GL thread. The disposed
 * flag, set by QuitApplication and cleared by StartApplication, stops drawing and touch
 * forwarding.
 */
package com.kb.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import com.kb.mob.Application;
import com.kb.notifications.LocalNotification;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Set only by QuitApplication and cleared only by StartApplication.
	 */
	public boolean disposed =false;
	public void onSurfaceCreated(GL10 gl, EGLConfig config){
		// A recreated surface re-runs the whole startup and replaces NetClient.Instance.
		StartApplication();
	}


	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
		if(disposed)return;
		// Update precedes render, so each frame draws the state just advanced.
		Native.ShellUpdateScene(NativeManager.Instance);
		Native.ShellRenderScene();

	}
	
	public void onTouchDown(final MotionEvent touchDownEvent)
	{
		if(disposed)return;
		
		if(Backgammon.mGLView != null){
			// The event is read inside the runnable, so Native.TouchEvent runs on the same thread
			// as onDrawFrame.
			Backgammon.mGLView.queueEvent(new Runnable() {
				public void run() {
					int pointerIndex = touchDownEvent.getActionIndex();
					int pointerID = touchDownEvent.getPointerId(pointerIndex);
					float x = touchDownEvent.getX(pointerIndex);
					float y = touchDownEvent.getY(pointerIndex);
					// Type 0 marks a press, and pointer ids shift by one, so Android id 0 reaches
					// native code as 1.
					Native.TouchEvent(NativeManager.Instance, 0, pointerID + 1, x, y);
				}});
		}
		
	}
	public void onTouchUp(final MotionEvent touchUpEvent)
	{
		if(disposed)return;
		if(Backgammon.mGLView != null){
			Backgammon.mGLView.queueEvent(new Runnable() {
				public void run() {
					int pointerIndex = touchUpEvent.getActionIndex();
					int pointerID = touchUpEvent.getPointerId(pointerIndex);
					float x = touchUpEvent.getX(pointerIndex);
					float y = touchUpEvent.getY(pointerIndex);
					// Type 2 marks a release, with the same plus-one id.
					Native.TouchEvent(NativeManager.Instance, 2, pointerID + 1, x, y);
				}});
		}
		
	}	
	
	
	public void onTouchMove(final MotionEvent touchMoveEvent){
		if(disposed)return;
		if(Backgammon.mGLView != null){
			Backgammon.mGLView.queueEvent(new Runnable() {
				public void run() {
					// Only the pointer at the action index is sent as type 1.
					int pointerIndex = touchMoveEvent.getActionIndex();
					int pointerID = touchMoveEvent.getPointerId(pointerIndex);
					float x = touchMoveEvent.getX(pointerIndex);
					float y = touchMoveEvent.getY(pointerIndex);
					Native.TouchEvent(NativeManager.Instance, 1, pointerID + 1, x, y);
				}});
		}
		
	}
	
	public void StartApplication(){
		disposed = false;
		NetClient.Instance = new NetClient();
		LocalNotification.clearNotifications();
		
		
		PackageInfo packageInfo = null;
		try{
			packageInfo =  Utils.context.getPackageManager().getPackageInfo(Utils.context.getPackageName(), 0);
		}catch (PackageManager.NameNotFoundException e) {
			Log.e("", e.toString());
			return;
		}
		
		
		// Language code only, for example "en" rather than "en_US".
		String lang = Locale.getDefault().getLanguage();
		
		
		Native.ShellInitApplication(NativeManager.Instance, Utils.context.getAssets(), Utils.GetAppPath(Utils.context), Utils.GetCachePath(Utils.context), Utils.GetAppName(Utils.context),
				Application.application.screenWidth, Application.application.screenHeight, Application.application.screenWidthPt, Application.application.screenHeightPt, Utils.GetVersion(Utils.context), packageInfo.applicationInfo.sourceDir,
				Application.application.isTablet, Application.application.isWideScreen, lang);
	
		
	}
	
	public void QuitApplication(){
		Log.e("","Quit Application");
		disposed = true;
		Native.ShellQuitApplication(NativeManager.Instance);
	}
	
	public void PauseApplication(){
		Log.e("", "Pause Application");
		Native.ShellResignActive(NativeManager.Instance);
		// Resign active before entering background; ResumeApplication runs the mirror order.
		Native.ShellEnterBackground(NativeManager.Instance);
		LocalNotification.registerNotifications();
	}
	
	public void ResumeApplication(){
		Log.e("","Resume Application");
		Native.ShellEnterForeground(NativeManager.Instance);
		Native.ShellBecomeActive(NativeManager.Instance);
		LocalNotification.clearNotifications();
	}
	
	public DemoRenderer getDemoRenderer(){
		return this;
	}
}
