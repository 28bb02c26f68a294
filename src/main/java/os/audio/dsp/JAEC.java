package os.audio.dsp;

/**
 * Class for access to DSP native library.
 */
public class JAEC {

    /**
     * Audio constants: 16000 samples per second with 160-sample frames gives 10 ms per frame.
     */
    public static final int SAMPLE_FREQ = 16000;
    public static final int FRAME_SIZE = 160;
    public static final int NUMBER_OF_MICS = 1;
    /**
     * Static handle, so every JAEC object shares one native instance; creating or deleting through
     * any object affects all of them.
     */
    private static long mHandle = 0;


    /**
     * Constructor.
     */
    private JAEC() {
        try {
            // Constructing a new wrapper destroys any native instance left by an earlier one, so
            // callers must call create() again afterwards.
            if (mHandle != 0) {
                destroyAEC(mHandle);
                mHandle = 0;
            }
        } catch (Exception ex) {
        }
    }

    /*
     * Get instance of native AEC.
     */
    public static JAEC getAECControl() {
        return new JAEC();
    }


    /**
     * Initialize native AEC.
     * @return native instance handle.
     */
    private native long createAEC();

    /**
     * Process data frame.
     * @param aHandle native instance handle
     * @param aMicFrame byte array with microphone data.
     * @param aSpkFrame byte array with speaker data.
     */
    private native void processFrameAEC(long aHandle,
            byte[] aMicFrame, byte[] aSpkFrame);

    /**
     * Destroy instance this native AEC.
     * @param aHandle AEC instance handle
     */
    private native void destroyAEC(long aHandle);

    /**
     * Return mic signal state.
     * @param aHandle native instance handle
     * @return microphone level state 
     */
    private native boolean getMicSignalDetectedAEC(long aHandle);

    /**
     * Return speaker signal state.
     * @param aHandle native instance handle
     * @return speaker level state 
     */
    private native boolean getSpkSignalDetectedAEC(long aHandle);

    /**
     * Return microphone level
     * @param aHandle native instance handle
     * @return microphone level in DB
     */
    private native float getMicLevelDBAEC(long aHandle);

    /**
     * Return speaker level
     * @param aHandle native instance handle
     * @return speaker level in DB
     */
    private native float getSpkLevelDBAEC(long aHandle);


    /**
     * Create native AEC instance.
     * @return true if successful
     */
    public boolean create() {
        // Repeated calls reuse the existing native instance instead of allocating a second one.
        if (mHandle != 0) {
            return true;
        }
        mHandle = createAEC();
        // A zero handle from the native side means creation failed; every public accessor treats
        // zero as "no instance".
        return (mHandle != 0);
    }

    /**
     * Destroy AEC.
     */
    public void delete() {
        try {
            if (mHandle != 0) {
                destroyAEC(mHandle);
                // Reset to zero so a second delete() or later frame calls become no-ops rather
                // than using a freed handle.
                mHandle = 0;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Process data frame.
     * @param aMic microphone frame
     * @param aSpk speaker frame
     */
    public final void processFrame(byte[] aMic, byte[] aSpk) {
        try {
            // Frames passed before create() or after delete() are dropped silently, and native
            // exceptions are swallowed.
            if (mHandle != 0) {
                processFrameAEC(mHandle, aMic, aSpk);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Get microphone signal state
     * @return microphone signal state
     */
    public final boolean getMicSignalDetected() {
        return (mHandle != 0) ? getMicSignalDetectedAEC(mHandle) : false;
    }

    /**
     * Get speaker signal state
     * @return speaker signal state
     */
    public final boolean getSpkSignalDetected() {
        return (mHandle != 0) ? getSpkSignalDetectedAEC(mHandle) : false;
    }

    /**
     * Get microphone level
     * @return microphone level in DB
     */
    public final float getMicLevelDB() {
        // Without a native instance the level reads as 0, not as a very low dB value.
        return (mHandle != 0) ? getMicLevelDBAEC(mHandle) : 0;
    }

    /**
     * Get spaker level
     * @return spaker level in DB
     */
    public final float getSpkLevelDB() {
        return (mHandle != 0) ? getSpkLevelDBAEC(mHandle) : 0;
    }
}
