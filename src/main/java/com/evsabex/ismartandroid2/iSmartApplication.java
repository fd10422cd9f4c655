/*
 * Publishes the running Application through a static field set in onCreate, so getApp returns null
 * before then, and lazily builds one CameraTOTK shared through the synchronized getCamera.
 */
package com.evsabex.ismartandroid2;

import android.app.Application;

import com.evsabex.ismartandroid2.camera.CameraTOTK;

public class iSmartApplication extends Application {
	private static iSmartApplication app;
	private CameraTOTK camera;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
	}

	public static iSmartApplication getApp() {
		return app;
	}

	public synchronized CameraTOTK getCamera() {
		if (camera == null) {
			camera = new CameraTOTK();
		}
		return camera;
	}
}
