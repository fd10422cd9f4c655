/*
 * Wraps a native AAC encoder loaded from the fdk_aac library. init stores the native handle,
 * Encode passes data through it, and release frees it; a handle of -1 marks failure.
 */
package com.tutk.fdk;

public class AACEnc {

    static {
        try {
            // A load failure is ignored here, so the first native call would throw
            // UnsatisfiedLinkError instead.
            System.loadLibrary("fdk_aac");
        } catch (UnsatisfiedLinkError e) {
            //nop
        }
    }

    private native int  nativeInitial(int mbps, int channels);
    private native int  nativeEncode(int Handle, byte[] input, int insize, byte[] output);
    private native void nativeDeInitial(int Handle);

    private int mHandle;

    public boolean init(int mbps, int channels) {
        mHandle = nativeInitial(mbps, channels);
        return mHandle != -1;
    }

    public void release() {
        if (mHandle!=-1) {
            nativeDeInitial(mHandle);
        }
    }

    public int Encode(byte[] input, int insize, byte[] output) {
        if (mHandle==-1) {
            return -1;
        }
        return nativeEncode(mHandle, input, insize, output);
    }

}
