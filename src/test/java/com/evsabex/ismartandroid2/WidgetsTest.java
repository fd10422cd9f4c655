/*
 * Draws QRCodeUtil images, CameraImageView and WifiGatewayView into real bitmaps under
 * Robolectric's native graphics and checks chosen pixels and sizes. draw() measures and lays out a
 * view with the given measure specs, then renders it into a bitmap of the measured size.
 * imageView() builds a CameraImageView whose srcImage attribute points at the wifi_gateway
 * drawable. QR images are read back with the ZXing decoder, and saved files are reopened with
 * BitmapFactory.
 */
package com.evsabex.ismartandroid2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.evsabex.ismartandroid2.ui.widge.CameraImageView;
import com.evsabex.ismartandroid2.ui.widget.WifiGatewayView;
import com.fenletro.app.zxing.util.QRCodeUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.guogee.ismartandroid2.utils.LruCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** QRCodeUtil, CameraImageView and WifiGatewayView, drawn for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
	/**
	 * This is the colour found inside the wifi_gateway image and inside WifiGatewayView's
	 * background.
	 */
	private static final int GATEWAY = 0xFF263238;
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Copies the bitmap's ARGB pixels into a ZXing luminance source and decodes them as a QR code.
	 * The decoder throws when it finds no code, which fails the test.
	 */
	private static String read(Bitmap qr) throws Exception {
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	@Test
	public void qrCodesAreMadeWithAndWithoutLogoAndSaved() throws Exception {
		// Empty text gives no image at all.
		assertNull(QRCodeUtil.createQRImage("", 300, 300, null));
		Bitmap plain = QRCodeUtil.createQRImage("DEMO-000001-CAMERA", 300, 300, null);
		assertEquals(300, plain.getWidth());
		assertEquals("DEMO-000001-CAMERA", read(plain));
		Bitmap logo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		logo.eraseColor(Color.RED);
		Bitmap withLogo = QRCodeUtil.createQRImage("DEMO-000001-CAMERA", 500, 500, logo);
		// scaled to a fifth of the width, 100 px, in the centre
		assertEquals(Color.RED, withLogo.getPixel(205, 295));
		assertTrue(withLogo.getPixel(250, 195) != Color.RED && withLogo.getPixel(305, 250) != Color.RED);
		assertEquals("DEMO-000001-CAMERA", read(withLogo));

		// The bitmap overload writes the file under iSmartAndroid on external storage, and the
		// file reopens at its 300 px width.
		assertTrue(QRCodeUtil.savePicture(context, plain, "qr.jpg"));
		File saved = new File(Environment.getExternalStorageDirectory(), "iSmartAndroid/qr.jpg");
		assertEquals(300, BitmapFactory.decodeFile(saved.getPath()).getWidth());
		assertTrue(QRCodeUtil.savePicture(context, saved.getPath(), "qr.jpg"));
		// Index 1 is the second broadcast sent, which is expected to be the media scan for the
		// second save.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals("file://" + saved.getPath(), scan.getDataString());
	}

	/**
	 * createBitmap throws on a width or height of 0, so each view given here must measure to a
	 * non-zero size.
	 */
	private static Bitmap draw(View view, int widthSpec, int heightSpec) {
		view.measure(widthSpec, heightSpec);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap out = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(out));
		return out;
	}

	private CameraImageView imageView(int width, int height) {
		CameraImageView view = new CameraImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.srcImage, "@drawable/wifi_gateway").build());
		view.setLayoutParams(new ViewGroup.MarginLayoutParams(width, height));
		return view;
	}

	@Test
	public void cameraImageViewShowsResourceFileAndCameraImagesSizedAndCentred() throws Exception {
		int wrap = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
		// An AT_MOST spec of 1000 lets the view take the image's own size, 347 by 175, with (173,
		// 87) near its centre.
		Bitmap own = draw(imageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), wrap, wrap);
		assertEquals(347, own.getWidth());
		assertEquals(175, own.getHeight());
		assertEquals(GATEWAY, own.getPixel(173, 87));

		int exact = View.MeasureSpec.EXACTLY;
		// At 694 by 400 the 347 by 175 image is centred and not scaled. Its top-left corner sits
		// at about (173.5, 112.5), so (175, 114) falls just inside it and (170, 110) falls
		// outside, where the pixel is transparent.
		Bitmap centred = draw(imageView(694, 400), View.MeasureSpec.makeMeasureSpec(694, exact), View.MeasureSpec.makeMeasureSpec(400, exact));
		assertEquals(GATEWAY, centred.getPixel(175, 114));
		assertEquals(0, centred.getPixel(170, 110));

		Bitmap narrow = draw(imageView(200, 200), View.MeasureSpec.makeMeasureSpec(200, exact), View.MeasureSpec.makeMeasureSpec(200, exact));
		assertEquals(GATEWAY, narrow.getPixel(199, 99));
		assertEquals(0, narrow.getPixel(100, 102));

		Bitmap green = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		File file = new File(context.getCacheDir(), "green.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			green.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		CameraImageView fileView = imageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The image from the file replaces the resource image, and with wrap specs the view takes
		// the file's 40 by 20 size.
		fileView.setImagePath(file.getPath());
		Bitmap fromFile = draw(fileView, wrap, wrap);
		assertEquals(40, fromFile.getWidth());
		assertEquals(Color.GREEN, fromFile.getPixel(20, 10));

		CameraImageView video = imageView(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// A 320 by 180 camera frame is drawn into the 80 by 40 image size, so its centre pixel
		// (40, 20) shows the frame's colour.
		video.setImageSize(80, 40);
		Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLUE);
		video.setBitmap(frame);
		Bitmap shown = draw(video, View.MeasureSpec.makeMeasureSpec(80, exact), View.MeasureSpec.makeMeasureSpec(40, exact));
		assertEquals(Color.BLUE, shown.getPixel(40, 20));
	}

	@Test
	public void cameraImageViewFromCodeOrClearedDrawsAndCameraFramesLeaveCachedImages() {
		int exact = View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY);
		// A view made from code, with no srcImage, must measure and draw without throwing. No
		// pixel is checked.
		CameraImageView plain = new CameraImageView(context);
		plain.setLayoutParams(new ViewGroup.MarginLayoutParams(80, 80));
		draw(plain, exact, exact);

		CameraImageView view = imageView(80, 80);
		draw(view, exact, exact);
		// Drawing the resource image leaves it in LruCacheManager under the drawable id as text.
		// The check after setBitmap shows that replacing the image doesn't recycle that cached
		// bitmap.
		Bitmap cached = LruCacheManager.getInstance(context).get(String.valueOf(R.drawable.wifi_gateway));
		Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLUE);
		view.setBitmap(frame);
		assertEquals(Color.BLUE, draw(view, exact, exact).getPixel(40, 20));
		assertFalse(cached.isRecycled());

		// A null bitmap after an image size has been set must still draw.
		view.setImageSize(80, 40);
		view.setBitmap(null);
		draw(view, exact, exact);
	}

	@Test
	public void wifiGatewayViewBlinksItsDotsEachSecond() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The view is put in an activity's content so its timed updates run on the main looper,
		// which idleFor advances.
		WifiGatewayView view = new WifiGatewayView(activity);
		activity.setContentView(view);
		// An UNSPECIFIED spec lets the view choose its own size, which is 347 wide.
		int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		Bitmap first = draw(view, any, any);
		assertEquals(347, first.getWidth());
		assertEquals(GATEWAY, first.getPixel(5, 5));
		// At first the dots at (64, 120) and (112, 120) both have colour 0xFFCBCBCB.
		assertEquals(0xFFCBCBCB, first.getPixel(64, 120));
		assertEquals(0xFFCBCBCB, first.getPixel(112, 120));
		// After one second the dot at (64, 120) changes to 0xFFF6B537. After another second the
		// dot at (112, 120) has 0xFFCBCBCB.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0xFFF6B537, draw(view, any, any).getPixel(64, 120));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0xFFCBCBCB, draw(view, any, any).getPixel(112, 120));
	}
}
