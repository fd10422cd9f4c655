/*
 * Downloads files from a camera by name over a separate AV channel. Callers add names to
 * mRequestQuene and call startDownload; ThreadSendRequest sends one request at a time and waits on
 * mLockReady. The device's response reaches receiveIOCtrlData, which on the first valid channel
 * starts ThreadStartChannel to open the AV client. That thread and each later response send a
 * client-ready message and notify mLockReady, waking the sender for the next name and waking
 * ThreadDownload, which reads frames while download_list holds entries and passes them to the
 * listener. stopDownload stops all three threads and unregisters from the camera.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.Logger.Glog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SingleDownloadManager implements IRegisterIOTCListener {
    private static String TAG = "SingleDownloadManager";

    /**
     * Keeps requests in order by waiting on mLockReady after each send, so the next name goes out
     * only after a response or a channel start notifies.
     */
    private class ThreadSendRequest extends Thread
    {
        /**
         * stopThread only clears this flag; a thread blocked in wait also needs the interrupt from
         * stopDownload, which is caught, after which the loop sees false and ends.
         */
        private boolean mIsRunning = false;

        public void stopThread() {
            mIsRunning = false;
        }

        public void run() {
            mIsRunning = true;
            while (mIsRunning) {
                if (!mRequestQuene.isEmpty()) {
                    String req = mRequestQuene.Dequeue();

                    Glog.I(TAG, "send req = " + req);

                    // Sent while holding mLockReady, so a response can't notify before the wait.
                    synchronized(mLockReady) {
                        // Sends on session channel 0 a download-request payload built from
                        // mCameraChannel and the dequeued name.
                        mCamera.sendIOCtrl(0, 0x7F000004, AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(mCameraChannel, req, (byte) 0));
                        try {
                            mLockReady.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    synchronized (mLockRequest) {
                        try {
                            // Emptiness is rechecked under the lock before waiting. Enqueue
                            // notifies nothing, so callers enqueue and then call startDownload,
                            // whose notifyAll on mLockRequest wakes this wait.
                            if (mRequestQuene.isEmpty()) mLockRequest.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Started at most once per manager by receiveIOCtrlData, because mThreadStartChannel is never
     * reset to null there.
     */
    private class ThreadStartChannel extends Thread
    {
        private int ch = -1;
        private int avIndex = -1;
        /**
         * One-element arrays that avClientStart2 fills as output values.
         */
        private int[] bResend = new int[1];
        private int[] nServType = new int[1];
        private boolean mIsRunning = false;


        public ThreadStartChannel(int _ch) {
            ch = _ch;
        }

        public void run() {
            mIsRunning = true;
            // Only positive channel numbers open a session. receiveIOCtrlData already passes only
            // channel > 0.
            if (ch > 0) {
                avIndex = AVAPIs.avClientStart2(mCamera.getMSID(), mCamera.getAccount(), mCamera.getPassword(), 30, nServType, ch, bResend);
                Glog.I(TAG, "avClientStart2 " + avIndex + " resend =  " + bResend[0]);

                // A negative index ends the thread without setting the channel fields or
                // waking any thread waiting on mLockReady.
                if (avIndex < 0) return;

                // The index and channel are published before ThreadDownload starts, because
                // ThreadDownload copies them only once at the start of run.
                mChannel = ch;
                mAVIndex = avIndex;

                mIsChannelStart = true;

                // tell the device the client is ready to receive on this channel
                mCamera.sendIOCtrl(0,
                        0x7F000002,
                        AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(ch));

                synchronized (mLockReady) {
                    mLockReady.notifyAll();
                }

                // Guarded so only one download thread exists until stopDownload clears it.
                if (mThreadDownload == null) {
                    mThreadDownload = new ThreadDownload();
                    mThreadDownload.start();
                }
            }
        }
    }

    /**
     * ThreadDownload reads frames only while this list is non-empty; nothing in this class adds or
     * removes entries.
     */
    public List<String> download_list = new ArrayList<>();

    private class ThreadDownload extends Thread
    {
        private int ch = -1;
        private int avIndex = -1;
        private int[] bResend = new int[1];
        private int[] nServType = new int[1];
        private boolean mIsRunning = false;


        /**
         * Clears the flag and stops the AV client on the index copied at the start of run.
         */
        public void stopThread()
        {
            mIsRunning = false;

            if (avIndex >= 0) {
                AVAPIs.avClientStop(avIndex);
            }
        }


        public void run() {
            mIsRunning = true;

            // Copied once, so later changes to mAVIndex are not seen by this thread.
            avIndex = mAVIndex;
            ch = mChannel;

            while (mIsRunning) {
                if (avIndex >= 0) {

                    while (download_list.size() > 0 && mIsRunning) {
                        // A fresh 262144-byte buffer for each frame, so a listener keeping an
                        // earlier buffer is not overwritten by the next read.
                        byte[] bBuf = new byte[1024 * 256];
                        int[] pFrmNo = new int[1];
                        int[] pFrmSize = new int[1];
                        int[] pFrmInfoBufSize = new int[1];
                        byte[] bFrameInfo = new byte[16];
                        int[] pnIOType = new int[1];

                        int nReadSize = -1;
                        // Retries until the read is non-negative; a result of 0 ends the retry but
                        // is not delivered. Each attempt, successful or not, sleeps 200 ms, so at
                        // most about five frames per second are read.
                        while (nReadSize < 0 && mIsRunning) {
                            nReadSize = AVAPIs.avRecvFrameData2(avIndex, bBuf, bBuf.length, pFrmNo, pFrmSize, bFrameInfo, bFrameInfo.length, pFrmInfoBufSize, pnIOType);

                            Glog.I(TAG, "nReadSize = " + nReadSize);
                            if (nReadSize > 0 && mListener != null) {
                                mListener.getDownload(bBuf, nReadSize);
                            }

                            try {
                                sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }

                // Waits for the next ready signal once the list is empty or the index is
                // negative.
                synchronized (mLockReady) {
                    try {
                        mLockReady.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    private ThreadDownload mThreadDownload;
    private ThreadSendRequest mThreadSendRequest;
    private ThreadStartChannel mThreadStartChannel;

    public RequestQuene mRequestQuene = new RequestQuene();

    /**
     * Shared by the send thread, the channel-start thread, the download thread and
     * receiveIOCtrlData to signal that a channel is ready.
     */
    private Object mLockReady = new Object();
    private Object mLockRequest = new Object();
    private int mCameraChannel = -1;
    private int mChannel = -1;
    private int mAVIndex = -1;
    private Camera mCamera;
    /**
     * Only ever set to true, so after the first start every later response takes the
     * resend-and-notify branch.
     */
    private boolean mIsChannelStart = false;

    private SingelDownloadListener mListener;
    /**
     * Registration here is what routes camera responses to receiveIOCtrlData; stopDownload undoes
     * it.
     */
    public SingleDownloadManager(Camera camera, int ch) {
        mCamera = camera;
        mCameraChannel = ch;
        mCamera.registerIOTCListener(this);
    }

    public void setSingelDownloadListener(SingelDownloadListener listener) {
        mListener = listener;
    }


    /**
     * Creates the send thread on the first call only; every call wakes it in case it is idle on an
     * empty queue.
     */
    public void startDownload() {
        if (mThreadSendRequest == null) {
            mThreadSendRequest = new ThreadSendRequest();
            mThreadSendRequest.start();
        }

        synchronized (mLockRequest) {
            mLockRequest.notifyAll();
        }
    }

    /**
     * Each thread reference is nulled, so a later startDownload creates a new send thread; after
     * unregistering, responses no longer reach this manager.
     */
    public void stopDownload() {

        if (mThreadSendRequest != null) {
            mThreadSendRequest.stopThread();
            mThreadSendRequest.interrupt();
            mThreadSendRequest = null;
        }

        if (mThreadDownload != null) {
            mThreadDownload.stopThread();
            mThreadDownload.interrupt();
            mThreadDownload = null;
        }

        if (mThreadStartChannel != null) {
            // ThreadStartChannel has no stop flag, so an interrupt is the only signal it gets.
            mThreadStartChannel.interrupt();
            mThreadStartChannel = null;
        }

        mCamera.unregisterIOTCListener(this);
    }

    /**
     * Frames are still read after this, but getDownload is no longer called.
     */
    public void unregisterSingleDownload() {
        mListener = null;
    }



    /**
     * Only IOCtrl data is used; the frame, session and channel callbacks are left empty.
     */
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
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameSize, byte[] frameInfo, boolean isIframe, int codecId) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        int serviceType;
        int channel;

        // Callbacks from other cameras sharing the listener list are ignored.
        if (mCamera != camera) return;

        // download file response: bytes 4..7 hold the channel, byte 8 the service type
        if (avIOCtrlMsgType == 0x7F000005) {

            // Little-endian: bytes 03 00 00 00 at offsets 4 to 7 give channel 3.
            channel = Packet.byteArrayToInt_Little(data, 4);
            serviceType = data[8];

            Glog.I(TAG, "DOWNLOAD FILE RESP " + channel + " " + serviceType);


            if (channel > 0 && mCamera != null) {
                if (mIsChannelStart == false) {
                    // A second response that arrives while the start thread is still running finds
                    // the flag false and the thread set, so it sends nothing and notifies no one.
                    if (mThreadStartChannel == null) {
                        mThreadStartChannel = new ThreadStartChannel(channel);
                        mThreadStartChannel.start();
                    }
                }
                else {
                    // Later responses resend client-ready for the new channel and wake both the
                    // send thread and the download thread.
                    mCamera.sendIOCtrl(0,
                            0x7F000002,
                            AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(channel));

                    synchronized (mLockReady) {
                        mLockReady.notifyAll();
                    }
                }

            }
        }

    }

    /**
     * FIFO of file names; each method locks the queue instance, so the send thread and callers can
     * use it concurrently.
     */
    public class RequestQuene {
        LinkedList<String> ReqList = new LinkedList<String>();

        // 檢查 List 是否為空
        public synchronized boolean isEmpty() {
            return ReqList.isEmpty();
        }

        // 將一個元素加到串列的最後
        public synchronized void Enqueue(String str) {
            ReqList.addLast(str);
        }

        // 將串列的第一個元素抽離，並回傳此元素
        public synchronized String Dequeue() {
            return ReqList.isEmpty() ? null : ReqList.removeFirst();
        }

        // 將串列清空
        public synchronized void removeAll() {
            if (ReqList.isEmpty() == false)
                ReqList.clear();
        }
    }
}
