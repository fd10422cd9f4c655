/*
 * Downloads files from a camera over separate AV channels and hands the data to registered
 * listeners. startDownload runs ThreadDownload on a given channel and passes each received frame
 * to every listener's getDownload. startMultiDownload runs ThreadMultiDownload, which drains
 * mRequestQuene one DownloadInfo at a time: it sends a download request, waits until
 * receiveIOCtrlData gets the reply carrying a channel, starts an AV client on it, writes the
 * frames to store_path and calls getFinish on success. Each worker reads frames until one carries
 * the end flag, then blocks until a start method notifies it; stopDownload ends both and
 * unregisters from the camera.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.Logger.Glog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

public class LargeDownloadManager implements IRegisterIOTCListener{	
	private static String TAG = "LargeDownloadManager";
	/**
	 * A copy-on-write list lets the worker threads iterate while other threads add or remove
	 * listeners without a lock.
	 */
	private CopyOnWriteArrayList<LargeDownloadListener> listeners = new CopyOnWriteArrayList<LargeDownloadListener>();
	private ThreadDownload mThreadDownload;
	private ThreadMultiDownload mThreadMultiDownload;
	
	private Camera mCamera = null;
	
	/**
	 * Callers fill this with Enqueue and then call startMultiDownload to have the worker drain it.
	 */
	public RequestQuene mRequestQuene = new RequestQuene();
	/**
	 * mLock wakes the single-channel worker, mLockReady hands the download reply to the multi
	 * worker, and mLockMulti wakes that worker for newly queued requests.
	 */
	private Object mLock = new Object();
	
	private Object mLockReady = new Object();
	private Object mLockMulti = new Object();
	
	/**
	 * Camera channel named in each download request; the AV channel for the data arrives in the
	 * reply.
	 */
	private int mCameraChannel = -1;
	
	private ArrayList<String> mDownloadList = new ArrayList<String>();
	
	public LargeDownloadManager(Camera cam, int camChannel){
		mCamera = cam;
		mCameraChannel = camChannel;
		mCamera.registerIOTCListener(this);
	}
	
	public void startDownload(int channel, LargeDownloadListener l){
		// Later calls only wake the existing worker, which keeps the channel it was created with,
		// so a different channel argument has no effect.
		if(mThreadDownload == null){
			mThreadDownload = new ThreadDownload(channel);
			mThreadDownload.start();
		}else{
			synchronized (mLock) {
				mLock.notifyAll();
			}
		}
		
		// Duplicates are skipped so a listener hears each frame once.
		if(listeners.contains(l) == false){
			listeners.add(l);
		}
	}
	
	/**
	 * The first call starts the worker; later calls wake it to drain newly queued requests. It
	 * registers again for the download responses that stopDownload stopped.
	 */
	public void startMultiDownload(LargeDownloadListener l){
		mCamera.registerIOTCListener(this);
		if(mThreadMultiDownload == null){
			mThreadMultiDownload = new ThreadMultiDownload();
			mThreadMultiDownload.start();
		}else{
			synchronized (mLockMulti) {
				mLockMulti.notifyAll();
			}
		}
		
		if(listeners.contains(l) == false){
			listeners.add(l);
		}
	}
	
	public void stopDownload(){
		if(mThreadDownload != null){
			// Stopping the client and interrupting end a blocked read or wait, after which the
			// loop sees mIsRunning false and exits; nulling the field lets the next start create a
			// new thread.
			mThreadDownload.stopThread();
			mThreadDownload.interrupt();
			mThreadDownload = null;
		}
		
		if(mThreadMultiDownload != null){
			mThreadMultiDownload.stopThread();
			mThreadMultiDownload.interrupt();
			mThreadMultiDownload = null;
		}
		
		// Download replies stop arriving until startMultiDownload registers again; startDownload
		// does not re-register.
		mCamera.unregisterIOTCListener(this);
	}
	
	public void unregisterLargeDownload(LargeDownloadListener l){
		if(listeners.contains(l) == true){
			listeners.remove(l);
		}
	}
	
	public void addItem(String item){
		mDownloadList.add(item);
	}
	
	/**
	 * Synchronized FIFO of request and store paths; Dequeue returns null instead of throwing when
	 * empty.
	 */
	public class RequestQuene {
		
		LinkedList<DownloadInfo> ReqList = new LinkedList<DownloadInfo>();
		 
		public class DownloadInfo{
			public String req_path;
			public String store_path;
			
			public DownloadInfo(String req, String path){
				req_path = req;
				store_path = path;
			}
		}
		
		public synchronized boolean isEmpty() {
			return ReqList.isEmpty();
		}
		 
		public synchronized void Enqueue(String req_path, String store_path) {
			ReqList.addLast(new DownloadInfo(req_path, store_path));
		}
		 
		public synchronized DownloadInfo Dequeue() {
			return ReqList.isEmpty() ? null : ReqList.removeFirst();
		} 
		
		public synchronized void removeAll(){
			if (ReqList.isEmpty() == false) {
				ReqList.clear();
			}
		}
	}
	
	private class ThreadDownload extends Thread {
		private int ch = -1;
		private int avIndex = -1;
		/**
		 * One-element arrays serve as output parameters for avClientStart2.
		 */
		private int bResend[] = new int[1];
		private int nServType[] = new int[1];
		private boolean mIsRunning = false;
		
		public ThreadDownload(int channel){
			ch = channel;
		}
		
		public void stopThread() {
			mIsRunning = false;
			if(avIndex >= 0){
				AVAPIs.avClientStop(avIndex);
			}
		}
		
		@Override
		public void run() {
			mIsRunning = true;
			
			// A negative channel ends the thread before any client is started.
			if(ch < 0){
				return;
			}
			
			// The client is started once per thread; each cycle after a notify reuses avIndex.
			avIndex = AVAPIs.avClientStart2(mCamera.getMSID(), mCamera.getAccount(), mCamera.getPassword(), 30, nServType, ch, bResend);
			
			while(mIsRunning){
				if(avIndex >= 0){
					mCamera.sendIOCtrl(0, 0x7F000002, AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(ch));
					
					// Byte 12 of the frame info is read as the start flag and byte 13 as the end
					// flag.
					byte[] buf = new byte[256*1024];
					int nReadSize = 0;
					int[] pFrmNo = new int[1];
					int[] pFrmSize = new int[1];
					int[] pFrmInfoBufSize = new int[1];
					byte[] frmInfoBuf = new byte[16];
					int[] pnIOType = new int[1];
					boolean isEnd = false;
					boolean isStart = true;
					boolean isDownloadStart = false;
					
					while(isEnd == false && mIsRunning){
						nReadSize = AVAPIs.avRecvFrameData2(avIndex, buf, buf.length, pFrmNo, pFrmSize, frmInfoBuf, frmInfoBuf.length, pFrmInfoBufSize, pnIOType);
						
						Glog.I(TAG, "nReadSize = " + nReadSize);
						
						if(nReadSize > 0){
							int startFlag = frmInfoBuf[12];
							int endFlag = frmInfoBuf[13];
							Glog.I(TAG, "END = " + endFlag + "START = " + startFlag + " " + pnIOType[0]);
							
							if(isDownloadStart == false){
								if(startFlag == 1){
									isDownloadStart = true;
								}else{
									// continue also skips the 200 ms sleep, so frames before the
									// start flag are drained without delay.
									continue;
								}
							}
							
							if(pnIOType[0] == 0 && startFlag == 1){
								String path = new String(buf, 0, 72);
								Glog.I(TAG, "path = " + path);
							}
							
							// isEnd changes here only when listeners exist; the endFlag check
							// below ends the loop either way.
							if (listeners.size() > 0) {
								isStart = startFlag == 1;
								isEnd = endFlag == 1;
								
								for (LargeDownloadListener l : listeners) {
									l.getDownload(buf, nReadSize, isStart, isEnd);
								}
							}
							
							if(endFlag == 1){
								isEnd = true;
							}
						}
						
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}else{
					Glog.I(TAG, "client start err " + avIndex);
				}
				
				synchronized (mLock) {
					try {
						// After a file ends or the client failed to start, the thread sleeps until
						// startDownload notifies or stopDownload interrupts.
						mLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
	}
	
	private class ThreadMultiDownload extends Thread {
		private int ch = -1;
		private int avIndex = -1;
		private int bResend[] = new int[1];
		private int nServType[] = new int[1];
		private boolean mIsRunning = false;
		/**
		 * Once set, later requests reuse avIndex and no new client is started, even if a reply
		 * names another channel.
		 */
		private boolean mChannelStarted = false;
		private String store_path;
		/**
		 * Stays true until the last frame is written, and after it when a write failed; stopThread
		 * deletes the file at store_path while it is still true.
		 */
		private boolean mIsCorrupt = true;
		private RequestQuene.DownloadInfo mDownloadInfo;
		
		public void stopThread() {
			mIsRunning = false;
			if(avIndex >= 0){
				AVAPIs.avClientStop(avIndex);
			}
			if(mIsCorrupt == true && store_path != null){
				File f = new File(store_path);
				if(f.exists() == true){
					f.delete();
				}
			}
		}
		
		public void setChannel(int channel){
			ch = channel;
		}
		
		@Override
		public void run() {
			mIsRunning = true;
			
			while(mIsRunning){
				if(mRequestQuene.isEmpty() == false){
					mDownloadInfo = mRequestQuene.Dequeue();
					
					// wait for the download response to deliver the channel; the request is sent
					// while holding the lock, so the response can't notify before the wait
					synchronized (mLockReady) {
						//write request
						mCamera.sendIOCtrl(0, 0x7F000004, AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(mCameraChannel, mDownloadInfo.req_path, (byte)0));
						try {
							mLockReady.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// With no client yet and ch still negative, avIndex stays -1 and this dequeued
					// request is passed over with no file written.
					if(mChannelStarted == false){
						if(ch >= 0){
							avIndex = AVAPIs.avClientStart2(mCamera.getMSID(), mCamera.getAccount(), mCamera.getPassword(), 30, nServType, ch, bResend);
						}
					}
					
					if(avIndex >= 0){
						mChannelStarted = true;
						
						mCamera.sendIOCtrl(0, 0x7F000002, AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(ch));
						
						byte[] buf = new byte[256*1024];
						int nReadSize = 0;
						int[] pFrmNo = new int[1];
						int[] pFrmSize = new int[1];
						int[] pFrmInfoBufSize = new int[1];
						byte[] frmInfoBuf = new byte[16];
						int[] pnIOType = new int[1];
						boolean isEnd = false;
						boolean isDownloadStart = false;
						boolean isWriteFailed = false;
						
						FileOutputStream fout = null;
						// Reset for each request, so a stopThread during this download deletes the
						// partial file.
						mIsCorrupt = true;
						
						store_path = mDownloadInfo.store_path;
						File f = new File(store_path);
						
						try {
							// If opening fails fout stays null, the first write throws into the
							// catch below, and the request ends without getFinish.
							fout = new FileOutputStream(f.getPath());
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						}
						
						while(isEnd == false && mIsRunning){
							nReadSize = AVAPIs.avRecvFrameData2(avIndex, buf, buf.length, pFrmNo, pFrmSize, frmInfoBuf, frmInfoBuf.length, pFrmInfoBufSize, pnIOType);
							
							Glog.I(TAG, "nReadSize = " + nReadSize);
							
							if(nReadSize > 0){
								int startFlag = frmInfoBuf[12];
								int endFlag = frmInfoBuf[13];
								Glog.I(TAG, "END = " + endFlag + "START = " + startFlag + " " + pnIOType[0]);
								
								if(isDownloadStart == false){
									if(startFlag == 1){
										isDownloadStart = true;
									}else{
										continue;
									}
								}
								
								try{
									if(startFlag == 1){
										// the first frame carries a 72-byte path header
										String path = new String(buf, 0, 72);
										Glog.I(TAG, "path = " + path);
										
										// A 1000-byte first frame writes 928 bytes starting at
										// offset 72.
										nReadSize -= 72;
										fout.write(buf, 72, nReadSize);
									}else{
										fout.write(buf, 0, nReadSize);
									}
									
								}catch(Exception e){
									isWriteFailed = true;
									e.printStackTrace();
								}
								
								// Only the last frame of a file written whole marks it complete;
								// listeners then receive the request path.
								if(endFlag == 1){
									mIsCorrupt = isWriteFailed;
									isEnd = true;
									
									if(listeners.size() > 0 && !isWriteFailed){
										for (LargeDownloadListener l : listeners) {
											l.getFinish(mDownloadInfo.req_path);
										}
									}
								}
							}
							
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						try {
							if(fout != null){
								fout.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}else{
					synchronized (mLockMulti) {
						try {
							// Checking again under the lock avoids sleeping on requests queued
							// after the outer check.
							if(mRequestQuene.isEmpty()) mLockMulti.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Replies from any other camera reaching this listener are ignored.
		if(mCamera != camera){
			return;
		}
		
		switch(avIOCtrlMsgType){
			case 0x7F000005:{
				// The channel is read as a little-endian int at offset 4 and the purpose from byte
				// 8; only purpose 0, the value the multi worker puts last in its request, is acted
				// on.
				int ch = Packet.byteArrayToInt_Little(data,4);
				byte perpose = data[8];
				Glog.I(TAG, "DOWNLOAD_FILE_RESP " + ch + " perpose " + perpose);
				if(perpose == 0){
					if(mThreadMultiDownload != null){
						// The channel is set before the notify, so the worker reads the new ch
						// once it wakes.
						mThreadMultiDownload.setChannel(ch);
					}

					synchronized (mLockReady) {
						mLockReady.notifyAll();
					}
				}
			}break;
		}
		
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
			byte[] buf, int length, int pFrmInfoBuf, byte[] frameInfo,
			boolean isIframe, int codecId) {

	}
}
