package com.tutk.mp4v2;

public class MP4V2 {

    static {
        // A failed load is only printed, so every later native call throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("LocalRecord");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private native int     nativeOpen(String pathName);
    private native boolean nativeSetVideoTrack(int Hmp4, int width, int height);
    private native boolean nativeSetAudioTrack(int Hmp4, int sampleRate, int channel);
    private native void    nativeWriteH264Video(int Hmp4, byte[] h264Data, int nSize, int frameType);
    private native void    nativeWriteH264Audio(int Hmp4, byte[] h264Data, int nSize, int frameCount);
    private native void    nativeClose(int Hmp4);
    private native long    nativeGetVideoTimeStamp(int Hmp4);
    private native long    nativeGetAudioTimeStamp(int Hmp4);

    /**
     * Set by Open and passed through unchecked by every method. It is 0 until Open runs and
     * after Close.
     */
    private int mHandle;

    public void SetVideoTrack(int width, int height) {
        nativeSetVideoTrack(mHandle, width, height);
    }

    public void SetAudioTrack(int samplerate, int channel) {
        nativeSetAudioTrack(mHandle, samplerate, channel);
    }

    public void Open(String pathName) {
        mHandle = nativeOpen(pathName);
    }

    public synchronized void Close() {
        nativeClose(mHandle);
        mHandle = 0;
    }

    /**
     * Video and audio writes and Close are synchronized on this instance so they never overlap.
     * Open and track setup are not synchronized.
     */
    public synchronized void WriteVideo(byte[] videoData, int nSize, int frameType){
        nativeWriteH264Video(mHandle, videoData, nSize, frameType);
    }

    public synchronized void WriteAudio(byte[] audioData, int nSize, int frameCount){
        nativeWriteH264Audio(mHandle, audioData, nSize, frameCount);
    }

    public long GetVideoTimeStamp() {
        return nativeGetVideoTimeStamp(mHandle);
    }

    public long GetAudioTimeStamp() {
        return nativeGetAudioTimeStamp(mHandle);
    }
}
