/*
 * Drives a native duplex handle that joins an input and an output device at one sample rate, and
 * hands recorded blocks to a background dispatch thread. create stores the device ids and the
 * handle; start launches the dispatch thread before the native start and stops it again if that
 * start fails. doRecordBuffers queues 320-byte copies, which the thread passes to forRecord one at
 * a time. destroy releases the handle and then stops the thread, while the device-change methods
 * rebuild the handle with one device replaced.
 */
package os.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;

public class AudioDuplex {
	
	protected boolean mCreatedDuplex = false;
	protected boolean mStartedDuplex = false;
	private int mInputDeviceId = 0;
	private int mOutputDeviceId = 0;
	private long mDuplexHandle = 0L;
	private float mDuplexSampleRate = 16000.0f;
	/**
	 * True when the platform stores the high byte first; unit writes each sample's two bytes in
	 * this order.
	 */
	public final static boolean BIG_ENDIAN_BYTE_ORDER = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
	
	private int mPcmBlockSize = 0;

	/* Input PCM source device identifier */
	private int mInDeviceId = 0;
	
	/* Output PCM source device identifier */
	private int mOutDeviceId = 0;
  
  private Thread mRecordDispatchThread = null;
  private volatile boolean mRecordDispatchThreadStarted = false;
  private volatile boolean mRecordDispatchThreadRunning = false;
  /**
   * Created with room for 100 items each time a dispatch thread starts; doRecordBuffers uses
   * offer, so a block is dropped when the queue is full instead of blocking the caller.
   */
  private ArrayBlockingQueue mRecordQueue = null;
	
	public AudioDuplex() {
	}

	public AudioDuplex(float sampleRate) {
		mDuplexSampleRate = sampleRate;
	}

	public boolean create(int inputDeviceId, int outputDeviceId) throws Exception{
		if (!mCreatedDuplex) {
			try {
				mInDeviceId = inputDeviceId;
				mOutDeviceId = outputDeviceId;
				mDuplexHandle = createDuplex(mDuplexSampleRate, mInDeviceId, mOutDeviceId);
			} catch (Exception e) {
				e.printStackTrace();
				mCreatedDuplex = false;
			}
			mCreatedDuplex = mDuplexHandle > 0L;
			return mCreatedDuplex;
		} else {
			throw new Exception("Duplex already created");
		}
	}
	
  /**
   * Holds one recorded block: either separate input and output samples that unit mixes into UNION,
   * or a 320-byte copy of raw bytes.
   */
  class RecordedAudioItem {
    public short[] IN = null;
    public short[] OUT = null;
    public byte[] UNION = new byte[320];
    
    public RecordedAudioItem(short[] in, short[] out) {
      IN = in;
      OUT = out;
      // Two bytes per sample, so 160 samples need 320 bytes; OUT must be at least as long as IN
      // for unit to mix them.
      UNION = new byte[IN.length * 2]; 
    }
    
    public RecordedAudioItem(byte[] in) {
      try {
        // Copies exactly the first 320 bytes; a shorter array makes arraycopy throw before
        // copying, and the catch leaves UNION as a zeroed 320-byte buffer.
        System.arraycopy(in, 0, UNION, 0, 320);
      } catch(Exception e) {
      }
    
    }
    
    /**
     * mixes IN and OUT into UNION as 16-bit samples in native byte order
     */
    public boolean unit() {
      try {
        int index = 0;
        
        // The loop ends early once the dispatch thread is told to stop, leaving the rest of UNION
        // unwritten.
        for(int i = 0; i < IN.length && mRecordDispatchThreadRunning; i ++) {
            // The sum is cast to short, so it wraps instead of clipping: 30000 + 10000 = 40000
            // becomes -25536.
            short sample = (short) (IN[i] + OUT[i]);
            
             // For example, sample 0x1234 is written as 0x34, 0x12 on a little-endian platform and
             // as 0x12, 0x34 on a big-endian one.
             UNION[index] = (AudioDuplex.BIG_ENDIAN_BYTE_ORDER ?  ((byte) ((sample >>> 8) & 0xff)) :  ((byte) (sample & 0xff)));
             UNION[index + 1] = (AudioDuplex.BIG_ENDIAN_BYTE_ORDER ?  ((byte) (sample & 0xff)) : ((byte) ((sample >>> 8) & 0xff)));
             index += 2;
        } 
        return true;
      } catch(Exception e) {
        e.printStackTrace();
        return false;
      }
    }
    
    /**
     * Releases the arrays once forRecord has used UNION; calling unit afterwards fails, and its
     * catch returns false.
     */
    public void clear() {
      IN = null;
      OUT = null;
      UNION = null;
    }
  }
  
  File pcm = null;
  /**
   * When set, stopRecordDispatchThread flushes and closes this stream before stopping the thread.
   */
  FileOutputStream pcmOut = null;

	/**
	 * Does nothing while a thread is marked started. The running flag and a new queue are set
	 * before the thread starts, so blocks offered right away can be queued.
	 */
	private void startRecordDispatchThread() {
	  try {
	    if(!mRecordDispatchThreadStarted) {
	      mRecordDispatchThreadRunning = true;
	      mRecordQueue = new ArrayBlockingQueue(100);
	      mRecordDispatchThread = new Thread() {
          public void run() {
            mRecordDispatchThreadStarted = true;
            try {
              RecordedAudioItem item;
              while(mRecordDispatchThreadRunning) {
                // take waits for a block; the interrupt from stopRecordDispatchThread ends that
                // wait with an exception, which leaves the loop.
                item = (RecordedAudioItem) mRecordQueue.take();
                forRecord(item.UNION);
                item.clear();
                
                Thread.sleep(1);
              }
            } catch ( Exception e) {
              e.printStackTrace();
            } 
            
            // Cleared on every exit, normal or by exception, so a later start can launch a new
            // thread.
            mRecordDispatchThreadStarted = false;
          }
        };
        mRecordDispatchThread.start();
        
        int cnt = 0;
        // Waits through at most 100 one-millisecond pauses for the thread to set its flag; start
        // goes on even if the flag is still unset.
        while(!mRecordDispatchThreadStarted && cnt < 100) {
          cnt ++; //wait briefly for the thread to start
          Thread.sleep(1);
        }
        
        System.err.println("Record audio blocks dispatch thread started.");
	    }
	  } catch(Exception e) {}
	}
	
	/**
	 * Receives each queued 320-byte block on the dispatch thread; override to use it.
	 */
	protected void forRecord( byte[] record) {}
	
	
	/**
	 * Acts only when a thread is marked started. The queue is cleared and the running flag dropped
	 * before the interrupt, so blocks still queued are discarded rather than delivered.
	 */
	private void stopRecordDispatchThread() {
	  
	  try {
      if(mRecordDispatchThreadStarted) {
        if(pcmOut != null) {
        pcmOut.flush();
        pcmOut.close();
        }
        mRecordQueue.clear();
        mRecordDispatchThreadRunning = false;
        mRecordDispatchThread.interrupt();
        
        int cnt = 0;
        while(mRecordDispatchThreadStarted && cnt < 100) {
          cnt ++; //wait briefly for the thread to finish
          Thread.sleep(1);
        }
        
        System.err.println("Record audio blocks dispatch thread stopped.");
      }
    } catch(Exception e) {}
    
	  // Forced false even if the thread has not finished within the wait, so a later start can
	  // launch another thread.
	  mRecordDispatchThreadStarted = false;
	}
	
	public boolean start() throws Exception {
		if (this.isCreated()){
			try {
				// This throw is caught below, so a repeated start returns true without starting
				// anything again.
				if (mStartedDuplex) {
					throw new Exception("Duplex already started");
				} else {
				  startRecordDispatchThread();
				  
					mStartedDuplex = startDuplex(mDuplexHandle);
					if(!mStartedDuplex) {
					  // Keeps the thread in step with the native state: a failed native start
					  // leaves no dispatch thread running.
					  stopRecordDispatchThread();
					}
				}
			} catch(Exception e) {
			}
			return mStartedDuplex;
		} else {
			throw new Exception("Duplex must be created before");
		}
	}

	/**
	 * Stops only the native duplex; the dispatch thread keeps running until destroy stops it.
	 */
	public boolean stop() {
		if (this.isCreated()){
			try {
				if (mStartedDuplex) {
					stopDuplex(mDuplexHandle);
					mStartedDuplex = false;
				}
			} catch(Exception e) {
			}
		}
		return mStartedDuplex;
	}
	
	public boolean isCreated() {
		return mCreatedDuplex && (mDuplexHandle > 0L);
	}
	
	public void destroy() throws Exception {
		if (this.isCreated()) {
			destroyDuplex(mDuplexHandle);
			mDuplexHandle = 0L;
			mCreatedDuplex = false;
		}
		
	    // Runs even when no handle exists, so the dispatch thread is also stopped after a failed
	    // create.
	    stopRecordDispatchThread();
	}
	
	/**
	 * Hands one frame to the native output, and throws if no handle exists.
	 */
	public void writeAudio(byte[] encodedFrame) throws Exception {
		if (this.isCreated()) {
			writeAudioDuplex(mDuplexHandle, encodedFrame);
		} else {
			throw new Exception("Invalid state for the operation");
		}
	}
	
	/**
	 * This overload drops audioRec and calls the five-argument hook, the same hook the overload
	 * below calls.
	 */
	private void callbackEvent(byte[] audio, byte[] audioRec, boolean microphoneSignalState, boolean speakerSignalState,
			float microphoneSignalPeak, float speakerSignalPeak){
		inputEvent(audio, microphoneSignalState, speakerSignalState, 
				microphoneSignalPeak, speakerSignalPeak);
	}
	
	private void callbackEvent(byte[] audio, boolean microphoneSignalState, boolean speakerSignalState,
			float microphoneSignalPeak, float speakerSignalPeak){
		inputEvent(audio, microphoneSignalState, speakerSignalState,
				microphoneSignalPeak, speakerSignalPeak);
	}
	
	private void callbackPlayEvent() {
		playEvent();
	}
	
	/**
	 * Blocks are ignored when null or when no dispatch thread runs; only the first 320 bytes of
	 * each are kept.
	 */
	protected void doRecordBuffers(byte[] in) {
	  try {
      if(in == null) return;
      if(mRecordDispatchThreadRunning) {
        mRecordQueue.offer(new RecordedAudioItem(in));
      }
    } catch(Exception e) {}
	}
	
	
	
	protected void inputEvent(byte[] audio, boolean microphoneSignalState, 
			boolean speakerSignalState, float microphoneSignalPeak,
			float speakerSignalPeak) {
	}
	
	/**
	 * Calls the six-argument hook with audioRec replaced by null.
	 */
	private void _inputEvent(byte[] audio, byte[] audioRec, boolean microphoneSignalState, 
			boolean speakerSignalState, float microphoneSignalPeak,
			float speakerSignalPeak) {
		inputEvent(audio, null, microphoneSignalState, speakerSignalState, 
				microphoneSignalPeak, speakerSignalPeak);
	}
	
	protected void inputEvent(byte[] audio, byte[] audioRec, boolean microphoneSignalState, 
			boolean speakerSignalState, float microphoneSignalPeak,
			float speakerSignalPeak) {
	}
	
	/**
	 * The default writes nothing to audioOut and returns 0; subclasses override it to supply
	 * output audio.
	 */
	protected int getNextAudioFrame(int requestedFrameSize, byte[] audioOut) {
		return 0;
	}

	protected void playEvent() {
	}
	
	/**
	 * Rebuilds the duplex with the new input id and the stored output id. The dispatch thread is
	 * not stopped here, so start keeps using the running thread.
	 */
	public void changeInputDevice(int deviceId) {
		try {
			stop();
			destroyDuplex(mDuplexHandle);
			mDuplexHandle = 0L;
			mCreatedDuplex = false;
			System.err.println("Change in dev [from " + mInDeviceId + ", to " + deviceId + "] start...");
			// If create fails, start is skipped and no handle remains, so later writeAudio calls
			// throw.
			boolean ch = create(deviceId, mOutDeviceId);
			if(ch) {
				ch = start();
			}
			System.err.println("Change in dev [from " + mInDeviceId + ", to " + deviceId + "] end " + ch);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the duplex with the stored input id and the new output id; exceptions are swallowed
	 * without any output.
	 */
	public void changeOutputDevice(int deviceId) {
		try {
			stop();
			destroyDuplex(mDuplexHandle);
			mDuplexHandle = 0L;
			mCreatedDuplex = false;
			System.err.println("Change out dev [from " + mOutDeviceId + ", to " + deviceId + "] start...");
			boolean ch = create(mInDeviceId, deviceId);
			if(ch) {
				ch = start();
			}
			System.err.println("Change out dev [from " + mOutDeviceId + ", to " + deviceId + "] end " + ch);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns 0 when no handle exists or when the native call throws.
	 */
	public float getInputSampleRate() {
		float smp = 0.0f;
		try {
			if (isCreated()) {
				smp = getDuplexInputSampleRate(mDuplexHandle);
			}
		} catch (Exception e) {
		}
		
		return smp;
	}
	
	/**
	 * Returns null when no handle exists or when the native call throws.
	 */
	public byte[] getNoiseBuffer() {
		byte[] noise = null;
		try {
			if (isCreated()) {
				noise = generateNoiseBuffer(mDuplexHandle);
			}
		} catch (Exception e) {
		}
		
		return noise;
	}
	
	public float getOutputSampleRate() {
		float smp = 0.0f;
		try {
			if (isCreated()) {
				smp = getDuplexOutputSampleRate(mDuplexHandle);
			}
		} catch (Exception e) {
		}
		
		return smp;
	}
	
	/* =========================== DUPLEX Management =========================  */
	private native long createDuplex(float sampleRate, int inputDeviceId, int outputDeviceId);

	private native boolean startDuplex(long handle);
	
	private native boolean stopDuplex(long handle);
	
	private native boolean destroyDuplex(long handle);
	
	private native void writeAudioDuplex(long handle, byte[] audio);
	
	private native float getDuplexInputSampleRate(long handle);
	
	private native float getDuplexOutputSampleRate(long handle);
	
	private native byte[] generateNoiseBuffer(long handle);
}
