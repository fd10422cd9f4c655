package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.tutk.Logger.Glog;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the camera SDK's client of one camera session (the SDK and the network camera
 * can't be had here). Its far end is StandInCamera, beside it. States, frames and IOCtrl replies
 * reach every registered listener from this client's own thread. Session states: 1 connecting,
 * 2 connected; channel states: 1 connecting, 2 connected, 5 wrong password.
 */
public class Camera {
	private static final String TAG = "IOTCamera";
	/** Milliseconds between two generated frames of a live view. */
	private static final int FRAME_INTERVAL = 200;

	private final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, TAG);
		t.setDaemon(true);
		return t;
	});
	private final Set<Integer> channels = ConcurrentHashMap.newKeySet();
	private final Map<Integer, ScheduledFuture<?>> shows = new ConcurrentHashMap<Integer, ScheduledFuture<?>>();
	private volatile StandInCamera device;
	private boolean listening;
	private boolean speaking;
	private volatile String account;
	private volatile String password;

	public static void init() {
		Glog.I(TAG, "init");
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		listeners.remove(listener);
	}

	public void connect(String uid) {
		connect(uid, null);
	}

	public void connect(final String uid, String ip) {
		worker.execute(() -> {
			sessionInfo(1);
			device = new StandInCamera(this, uid);
			sessionInfo(2);
		});
	}

	public void start(final int channel, String account, final String password) {
		this.account = account;
		this.password = password;
		worker.execute(() -> {
			channelInfo(channel, 1);
			if (device != null && device.password.equals(password)) {
				channels.add(channel);
				channelInfo(channel, 2);
			} else {
				channelInfo(channel, 5);
			}
		});
	}

	public boolean isSessionConnected() {
		return device != null;
	}

	/** The account and password that start was last given. */
	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}

	public int getMSID() {
		StandInCamera d = device;
		return d == null ? -1 : d.sid;
	}

	public void startShow(final int channel, boolean audio, boolean video, boolean decode) {
		if (shows.containsKey(channel)) {
			return;
		}
		final int[] count = { 0 };
		shows.put(channel, worker.scheduleAtFixedRate(() -> {
			if (device != null && channels.contains(channel)) {
				Bitmap frame = frame(count[0]++);
				for (IRegisterIOTCListener l : listeners) {
					l.receiveFrameData(this, channel, frame);
				}
			}
		}, 0, FRAME_INTERVAL, TimeUnit.MILLISECONDS));
	}

	/** A plain generated picture: a colour that changes with each frame and a bar moving across it. */
	private static Bitmap frame(int n) {
		Bitmap bmp = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(40 + n * 12 % 160, 90, 200 - n * 12 % 160));
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		int x = n * 16 % 320;
		new Canvas(bmp).drawRect(x, 60, x + 40, 120, paint);
		return bmp;
	}

	public void stopShow(int channel) {
		ScheduledFuture<?> show = shows.remove(channel);
		if (show != null) {
			show.cancel(false);
		}
	}

	public void stop(int channel) {
		stopShow(channel);
		channels.remove(channel);
	}

	public void disconnect() {
		for (Integer channel : shows.keySet()) {
			stop(channel);
		}
		channels.clear();
		StandInCamera d = device;
		device = null;
		if (d != null) {
			d.close();
		}
	}

	public void sendIOCtrl(int channel, int type, byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b));
		}
		Glog.I(TAG, "IOCtrl ch=" + channel + " type=" + type + " data=" + hex);
		StandInCamera d = device;
		if (d != null) {
			d.ioCtrl(type, data);
		}
	}

	/** Runs what the stand-in camera does next on this client's thread, after a network's delay. */
	void later(Runnable task) {
		worker.schedule(task, 100, TimeUnit.MILLISECONDS);
	}

	/** Hands a reply of the stand-in camera to the listeners. */
	void reply(final int channel, final int type, final byte[] data) {
		later(() -> {
			for (IRegisterIOTCListener l : listeners) {
				l.receiveIOCtrlData(this, channel, type, data);
			}
		});
	}

	public void startListening(int channel, boolean record) {
		listening = true;
		audio(channel);
	}

	public void stopListening(int channel) {
		listening = false;
		audio(channel);
	}

	public void startSpeaking(int channel) {
		speaking = true;
		audio(channel);
	}

	public void stopSpeaking(int channel) {
		speaking = false;
		audio(channel);
	}

	private void audio(int channel) {
		Glog.I(TAG, "audio ch=" + channel + " listening=" + listening + " speaking=" + speaking);
	}

	private void sessionInfo(int state) {
		for (IRegisterIOTCListener l : listeners) {
			l.receiveSessionInfo(this, state);
		}
	}

	private void channelInfo(int channel, int state) {
		for (IRegisterIOTCListener l : listeners) {
			l.receiveChannelInfo(this, channel, state);
		}
	}
}
