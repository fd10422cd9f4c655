package com.evsabex.ismartandroid2.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evsabex.ismartandroid2.camera.AbstractCamera;
import com.evsabex.ismartandroid2.iSmartApplication;
import com.evsabex.ismartandroid2.ui.fragment.CameraFullScreenFragment;

/**
 * Full-screen host of CameraFullScreenFragment for the camera given by the extras "DID",
 * "username" and "password".
 */
public class CameraFullScreenActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = new Bundle();
		for (String key : new String[] { "DID", "username", "password" }) {
			args.putString(key, getIntent().getStringExtra(key));
		}
		// The fragment is created first, so that it takes the camera's connection states.
		if (savedInstanceState == null) {
			CameraFullScreenFragment fragment = new CameraFullScreenFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		}
		AbstractCamera camera = iSmartApplication.getApp().getCamera();
		camera.initCameraParams(this);
		camera.connectCamera(args.getString("DID"), args.getString("username"), args.getString("password"));
	}
}
