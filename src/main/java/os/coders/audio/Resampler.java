/*
 * Owns a native resampler handle. The constructor throws when creation returns 0. resample
 * forwards the data and input rate under the instance lock, returning null once the handle is
 * destroyed. destroy frees the handle once and zeroes it.
 */
package os.coders.audio;

import os.OSManager;

public class Resampler {
	private long mHandle = 0;

	private native long resamplerCreate();

	private native void resamplerDestroy(long handle);
	private native byte[] doProceed(long handle, byte[] source, int inSampleRate);

	public Resampler() throws Exception {
		mHandle = resamplerCreate();
		if (mHandle == 0)
			throw new Exception("Cannot create resample object");
		OSManager.log("Resampler <init> handle " + mHandle);
	}

    public byte[] resample(byte[] source, int inSampleRate) throws Exception {
     synchronized (this) {
        if(mHandle!=0){
            return doProceed(mHandle, source, inSampleRate);
        } else return null;
    }}
	public void destroy() {
		synchronized (this) {
			if (mHandle != 0) {
			    resamplerDestroy(mHandle);
			    OSManager.log("Resampler <destroy> handle " + mHandle);
				mHandle = 0;
			}
		}
	}
}
