package os.audio.dsp;

public class JLevelMeter {

    /**
     * One static handle shared by all JLevelMeter objects; each new meter replaces the previous
     * native instance.
     */
    private static long mLevelMeterHandle = 0;


    /*
     * Constructor
     */
    private JLevelMeter() throws Exception {
        // The old native instance is freed before a new one is made, so a handle held by an
        // earlier meter object stops being valid.
        if (mLevelMeterHandle != 0) { // Destroy old one
            destroyLevelMeterLM(mLevelMeterHandle);
            mLevelMeterHandle = 0;
        }
        mLevelMeterHandle = createLevelMeterLM();
        if (mLevelMeterHandle == 0) {
            // Thrown so that getLevelMeter() can return null instead of an object with a zero
            // handle.
            throw new Exception("Failed to create JLevelMeter native side");
        }
    }

    /*
     * Get instance of native LevelMeter.
     */
    public static JLevelMeter getLevelMeter() {
        // Returns null when the native side cannot be created; callers must check for it.
        JLevelMeter levelMeter = null;
        try {
            levelMeter = new JLevelMeter();
        } catch (Exception e) {
            e.printStackTrace();
            levelMeter = null;
        }
        return levelMeter;
    }

    /**
     * Initialize native LevelMeter.
     * @return native instance handle.
     */
    private native long createLevelMeterLM();

    /**
     * Destroy instance of native LevelMeter.
     * @param aLevelMeterHandle LevelMeter instance handle
     */
    private native long destroyLevelMeterLM(long aLevelMeterHandle);

    /**
     * Release JLevelMeter resources
     */
    public void destroyLevelMeter() {
        try {
            if (mLevelMeterHandle != 0) {
                destroyLevelMeterLM(mLevelMeterHandle);
                // Cleared after freeing so repeated calls, and later queries, see no instance.
                mLevelMeterHandle = 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Processes and check audio frame for signal detection.
     * @param aLevelMeterHandle native LevelMeter instance handle
     * @param aAudioFrame processed audio frame data
     * @return signal detection flag
     */
    private native boolean getSignalActivityLM(long aLevelMeterHandle, byte[] aAudioFrame);

    /**
     * Processes and check audio frame for signal detection
     * @param aAudioFrame audio data for check and processing
     * @return signal detection flag
     */
    public boolean getSignalActivity(byte[] aAudioFrame) {
        boolean signalExist = false;

        try {
            // A null frame or missing instance reports no signal without reaching native code.
            signalExist = (((mLevelMeterHandle != 0) && (aAudioFrame != null)) ?
                            getSignalActivityLM(mLevelMeterHandle, aAudioFrame) : false);
        } catch (Exception e) {
            signalExist = false;
        }

        return signalExist;
    }

    /**
     * Returns peak database level of processed audio frames.
     * @param aLevelMeterHandle native LevelMeter instance handle
     * @return peak level as float value
     */
    private native float getPeakLevelDBLM(long aLevelMeterHandle);

    /**
     * Returns peak level
     * @return peak level as float value
     */
    public float getPeakLevel() {
        float level = 0.0f;

        try {
            // Reads 0.0 when there is no instance or the native call throws.
            level = (((mLevelMeterHandle != 0) ? getPeakLevelDBLM(mLevelMeterHandle) : level));
        } catch (Exception e) {
            level = 0.0f;
        }

        return level;
    }

    /**
     * Returns noise database level of processed audio frames.
     * @param aLevelMeterHandle LevelMeter instance handle
     * @return  noise level as float value
     */
    private native float getNoiseLevelDBLM(long aLevelMeterHandle);

    /**
     * Returns noise level
     * @return noise
     */
    public float getNoiseLevel() {
        float level = 0.0f;

        try {
            level = (((mLevelMeterHandle != 0) ? getNoiseLevelDBLM(mLevelMeterHandle) : level));
        } catch (Exception e) {
            level = 0.0f;
        }
        return level;
    }
}
