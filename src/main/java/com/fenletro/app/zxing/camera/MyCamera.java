/*
 * Camera subclass that keeps a device's name, UID, account and password alongside a random
 * per-instance UUID, and registers itself as its own IOTC listener when built. Both connect
 * overrides delegate to Camera and then record the UID they were given, so getUID reports the last
 * one connected. Every listener callback here has an empty body.
 */
package com.fenletro.app.zxing.camera;

import android.graphics.Bitmap;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.UUID;

public class MyCamera extends Camera implements IRegisterIOTCListener{
	
	
	private String mName;			//设备名称
	private String mUID; 			//UID
	private String mAcc;			//帐号
	private String mPwd;				//密码
	public int LastAudioMode;
	
	/**
	 * Generated once per object, so two instances for the same UID still report different ids.
	 */
	private UUID mUUID = UUID.randomUUID();
	
	public MyCamera(String name, String uid, String ac, String password) {
		this.mName = name;
		this.mUID = uid;
		this.mAcc = ac;
		this.mPwd = password;
		// The object hears its own camera's events from construction on, though the callbacks
		// below do nothing with them.
		registerIOTCListener(this);
	}
	
	@Override
	public void connect(String uid){
		super.connect(uid);
		// Set after super.connect returns, so if that call throws the previous UID is kept.
		mUID = uid;
	}
	
	@Override
	public void connect(String uid,String outerip){
		super.connect(uid,outerip);
		mUID = uid;
	}
	

	public String getUUID(){ 
		return mUUID.toString(); 
	}
	
	public void setName(String name){
		mName = name;
	}
	
	public String getUID(){
		return mUID;
	}
	
	public String getPassword(){
		return mPwd;
	}
	
	public void setPassword(String password){
		mPwd = password;
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmInfoBuf, byte[] frameInfo, boolean isIframe, int codecId) {

	}

	
}
