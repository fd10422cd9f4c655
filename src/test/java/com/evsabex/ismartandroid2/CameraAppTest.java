/*
 * Drives CameraFullScreenActivity under Robolectric in a 640x360 landscape configuration and
 * checks its effects from outside. These effects are IOCtrl messages and audio states read back
 * from the "IOTCamera" log, view visibility and background pixels, toasts, dialogs, the login
 * request and the scene database. start stores the activity in screen, which view and background
 * read, so each test calls start first. login runs before every test so that the screen finds a
 * stored login. await, sent and lastLog are static and also serve CameraTOTKTest.
 */
package com.evsabex.ismartandroid2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evsabex.ismartandroid2.ui.activity.CameraFullScreenActivity;
import com.evsabex.ismartandroid2.ui.activity.LoginActivity;
import com.guogee.ismartandroid2.manager.SceneManager;
import com.guogee.ismartandroid2.model.Scene;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The camera screen as the launcher opens it, on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraAppTest {
	private Activity screen;

	@Before
	public void login() {
		RuntimeEnvironment.getApplication().getSharedPreferences("CONFIG", Context.MODE_PRIVATE).edit()
				.putString("login_name", "ann").putString("login_password", "secret").commit();
	}

	private Activity start(String password) {
		// These are the three extras that CameraFullScreenActivity copies into its fragment's
		// arguments and passes to connectCamera; setup carries the activity through create, start
		// and resume until it is visible.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraFullScreenActivity.class)
				.putExtra("DID", "UID-1").putExtra("username", "admin").putExtra("password", password);
		screen = Robolectric.buildActivity(CameraFullScreenActivity.class, intent).setup().get();
		return screen;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 50 times. Each round sleeps 100 ms of real time for background threads and
		// advances the paused main looper by 100 ms for posted UI work. A condition therefore gets
		// about five seconds before the final assertTrue fails the test.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The IOCtrl messages of this type that reached the stand-in camera, as hex. */
	static List<String> sent(int type) {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IOTCamera")) {
			// The trailing space keeps a type from matching a longer one, so type 80 would not
			// collect type 800 lines; the text after the five characters of "data=" is kept, in
			// log order.
			if (item.msg.startsWith("IOCtrl ch=0 type=" + type + " ")) {
				sent.add(item.msg.substring(item.msg.indexOf("data=") + 5));
			}
		}
		return sent;
	}

	static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// Returns null when nothing was logged under the tag, so a comparison against expected
		// text fails instead of throwing.
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private int background(int id) {
		// Reads the top-left pixel of the background bitmap, which NATIVE graphics mode fills with
		// real pixels; a background that is not a BitmapDrawable throws ClassCastException.
		return ((BitmapDrawable) view(id).getBackground()).getBitmap().getPixel(0, 0);
	}

	private static void touch(View v, int action) {
		// One pointer at (1, 1) inside the view, with equal down and event times and no meta
		// state.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	@Test
	public void liveViewShowsFramesAndDirectionButtonsSendPtz() throws Exception {
		start("888888");
		final View video = view(R.id.room_top_pic);
		// The video view turning visible is the sign, here, that frames are being shown.
		await(() -> video.getVisibility() == View.VISIBLE);
		int[] buttons = { R.id.camera_control_up, R.id.camera_control_down, R.id.camera_control_left, R.id.camera_control_right };
		for (int id : buttons) {
			view(id).performClick();
		}
		// Four clicks must yield four messages; contains checks each code without fixing their
		// order, and every message must end in the same seven bytes.
		await(() -> sent(4097).size() == 4);
		List<String> ptz = sent(4097);
		for (String code : new String[] { "02", "01", "06", "03" }) {
			assertTrue(ptz.contains(code + "08000000000000"));
		}
	}

	@Test
	public void flipButtonsSendFlipCodesAndSwapBackgrounds() throws Exception {
		start("888888");
		int upDown = R.id.room_camera_video_flip_up_and_down, leftRight = R.id.room_camera_video_flip_left_and_right;
		// Each click toggles one flip, and the colour asserted after each click is that button's
		// on or off background.
		view(upDown).performClick();
		assertEquals(0xFF2E7D32, background(upDown));
		view(leftRight).performClick();
		assertEquals(0xFF00695C, background(leftRight));
		view(upDown).performClick();
		assertEquals(0xFF455A64, background(upDown));
		view(leftRight).performClick();
		assertEquals(0xFF546E7A, background(leftRight));
		List<String> codes = new ArrayList<String>();
		for (String data : sent(880)) {
			// Hex characters 8 and 9 hold the fifth byte of each message, and there is one message
			// per click, in click order.
			codes.add(data.substring(8, 10));
		}
		assertEquals(List.of("01", "03", "02", "00"), codes);
	}

	@Test
	public void screenshotWritesTheFrameAsPng() throws Exception {
		start("888888");
		await(() -> view(R.id.room_top_pic).getVisibility() == View.VISIBLE);
		view(R.id.room_camera_take_picture).performClick();
		// The button stays disabled until the screenshot is done, so awaiting its re-enabling also
		// waits for the file.
		assertFalse(view(R.id.room_camera_take_picture).isEnabled());
		await(() -> view(R.id.room_camera_take_picture).isEnabled());
		// The folder is named after the DID extra; if it was never created, listFiles returns null
		// and the length check throws NullPointerException.
		File[] shots = new File(Environment.getExternalStorageDirectory(), "iSmartAndroid/Camera Screenshot/UID-1").listFiles();
		assertEquals(1, shots.length);
		assertEquals(320, BitmapFactory.decodeFile(shots[0].getPath()).getWidth());
		assertEquals(screen.getString(R.string.take_a_screenshot), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordingTogglesTheCameraRecordingMode() throws Exception {
		start("888888");
		view(R.id.room_camera_recoring).performClick();
		// One click turns recording on and the next turns it off; the two messages differ only in
		// their fifth byte, 01 and then 00.
		assertEquals(0xFFC62828, background(R.id.room_camera_recoring));
		view(R.id.room_camera_recoring).performClick();
		assertEquals(0xFF5D4037, background(R.id.room_camera_recoring));
		assertEquals(List.of("0000000001000000", "0000000000000000"), sent(784));
	}

	@Test
	public void listeningAndPushToTalkSwitchTheCameraAudio() throws Exception {
		start("888888");
		View talk = view(R.id.room_camera_speaking), voice = view(R.id.bt_room_voice);
		// Listening swaps the voice-command button for the push-to-talk button.
		view(R.id.room_camera_listening).performClick();
		assertEquals(View.VISIBLE, talk.getVisibility());
		assertEquals(View.GONE, voice.getVisibility());
		assertEquals("audio ch=0 listening=true speaking=false", lastLog("IOTCamera"));
		// While the talk button is held, listening stops and speaking starts; releasing it returns
		// to listening only.
		touch(talk, MotionEvent.ACTION_DOWN);
		assertEquals("audio ch=0 listening=false speaking=true", lastLog("IOTCamera"));
		touch(talk, MotionEvent.ACTION_UP);
		assertEquals("audio ch=0 listening=true speaking=false", lastLog("IOTCamera"));
		view(R.id.room_camera_listening).performClick();
		assertEquals("audio ch=0 listening=false speaking=false", lastLog("IOTCamera"));
		assertEquals(View.GONE, talk.getVisibility());
		assertEquals(View.VISIBLE, voice.getVisibility());
	}

	@Test
	public void wrongPasswordClosesTheScreen() throws Exception {
		// A password the camera refuses must close the activity within await's time.
		final Activity activity = start("wrong");
		await(activity::isFinishing);
	}

	@Test
	public void tappingTheVideoSwapsControlsAndExitCloses() throws Exception {
		start("888888");
		View panel = view(R.id.room_camera_setting_views), up = view(R.id.camera_control_up);
		// Each tap on the video switches between the settings panel and the direction buttons; the
		// hidden side is INVISIBLE, not GONE.
		view(R.id.room_top_pic).performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, up.getVisibility());
		view(R.id.room_top_pic).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.INVISIBLE, up.getVisibility());
		view(R.id.room_camera_full_screen).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void noStoredLoginOpensLoginActivityWhichStoresIt() {
		// Clearing CONFIG removes the stored login, so start must request LoginActivity for a
		// result.
		RuntimeEnvironment.getApplication().getSharedPreferences("CONFIG", Context.MODE_PRIVATE).edit().clear().commit();
		start("888888");
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
		// The login activity is built from the same intent that the screen sent.
		Activity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
		((EditText) login.findViewById(R.id.login_name)).setText("ann");
		// A name without a password is refused with a toast, and the activity stays open.
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		login.findViewById(R.id.login_button).performClick();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("secret", login.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getString("login_password", null));
		// Handing RESULT_OK back must not make the screen ask for the login again.
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
	}

	private void say(String words) throws InterruptedException {
		// The phrase goes into the system property named by SpeechRecognizer.HEARD before the
		// voice button is pressed. The main looper is idled before and after, so the recognition
		// result and its dialog or toast are handled.
		System.setProperty(SpeechRecognizer.HEARD, words);
		shadowOf(getMainLooper()).idle();
		View voice = view(R.id.bt_room_voice);
		touch(voice, MotionEvent.ACTION_DOWN);
		touch(voice, MotionEvent.ACTION_UP);
		shadowOf(getMainLooper()).idle();
	}

	private Dialog dialog(String message) {
		// Only the most recent dialog is checked, so each spoken phrase is followed by its own
		// dialog check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(R.id.tip_text)).getText().toString());
		return dialog;
	}

	@Test
	public void voiceCommandsSaveAndRunScenes() throws Exception {
		start("888888");
		// No scene named Movie exists yet, so the dialog offers to create it and fills in the name
		// field; btn_sure confirms.
		say("Lights on scene Movie");
		Dialog dialog = dialog("Scene \"Movie\" does not exist yet. Create it with \"Lights on\"?");
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_sence).getVisibility());
		assertEquals("Movie", ((EditText) dialog.findViewById(R.id.wifi_name_edit)).getText().toString());
		dialog.findViewById(R.id.btn_sure).performClick();

		// Lower case and the trailing full stop still match, because punctuation becomes spaces
		// and the scene lookup ignores case. The phrase therefore names the existing Movie scene,
		// and btn_next adds the action to it.
		say("kitchen lights on scene movie.");
		dialog("Save \"kitchen lights on\" to scene \"Movie\"?").findViewById(R.id.btn_next).performClick();
		List<Scene> scenes = SceneManager.getInstance(screen).getScenes();
		// The appended action comes second, after the one saved when the scene was created.
		assertEquals(1, scenes.size());
		assertEquals("kitchen lights on", scenes.get(0).getRooms().get(1).getName());

		// A bare scene name runs the scene: a spoken reply, a toast and one excuteDeviceResult log
		// line per room action.
		say("Movie");
		assertEquals("speaking: OK", lastLog("SpeechSynthesizer"));
		assertEquals("Movie OK", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("iSmart").stream().anyMatch(l -> l.msg.equals("stefan:--excuteDeviceResult--kitchen lights on")));

		// Nothing follows the scene word, so the name is empty; the phrase then falls to a
		// whole-phrase scene lookup, finds no scene and is reported as not understood.
		say("Lights on scene");
		assertEquals("Lights on scene " + screen.getString(R.string.dont_understand), ShadowToast.getTextOfLatestToast());
		// An empty phrase produces the recognizer's own error toast.
		say("");
		assertEquals("You did not speak (10118)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedSceneNamesAreUploadedAsTheLexicon() throws Exception {
		// The scene is saved before start, so the lexicon uploaded as the screen opens already
		// contains it.
		new com.evsabex.ismartandroid2.interaction.AddRoomActionToSceneControl(RuntimeEnvironment.getApplication())
				.saveAction(List.of(new com.guogee.ismartandroid2.model.Room("lights on")), "Party", false);
		start("888888");
		assertEquals("lexicon userword: [{\"name\":\"default\",\"words\":[\"Party\"]}]", lastLog("SpeechRecognizer"));
	}
}
