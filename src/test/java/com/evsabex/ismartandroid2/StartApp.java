package com.evsabex.ismartandroid2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.evsabex.ismartandroid2.ui.activity.CameraFullScreenActivity;
import com.evsabex.ismartandroid2.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, not a test: Robolectric is the host here. Opens the launcher activity for the
 * camera given by -Duid, -Daccount and -Dpassword as a user would (logging in with that account
 * when asked), lets the stand-in camera stream for a few seconds, writes the screen to
 * target/screen.png and shows the log. Run by name, as README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		String account = System.getProperty("account", "admin");
		String password = System.getProperty("password", "888888");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraFullScreenActivity.class)
				.putExtra("DID", System.getProperty("uid", "DEMO-000001-CAMERA")).putExtra("username", account)
				.putExtra("password", password);
		ActivityController<CameraFullScreenActivity> app = Robolectric.buildActivity(CameraFullScreenActivity.class, intent).setup();
		ShadowActivity.IntentForResult asked = shadowOf(app.get()).getNextStartedActivityForResult();
		if (asked != null) {
			Activity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
			((EditText) login.findViewById(R.id.login_name)).setText(account);
			((EditText) login.findViewById(R.id.login_password)).setText(password);
			login.findViewById(R.id.login_button).performClick();
			shadowOf(app.get()).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
		}
		for (int i = 0; i < 20 && !app.get().isFinishing(); i++) {
			Thread.sleep(200);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		View screen = app.get().getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png" + (app.get().isFinishing() ? " (the screen has closed)" : ""));
	}
}
