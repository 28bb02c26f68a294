/*
 * Byte constants shared by the codec wrappers, with audio codec types in one group and video
 * format codes in another.
 */
package os.coders;

public interface CodecsDefs {
	//Audio codecs
	public static final byte G722_7KHZ = 1;
	public static final byte G722_14KHZ = 2;

	//Video codecs constants
	public static final byte BF_RGB24 = 0;
	public static final byte BF_RGB32 = 1;
	public static final byte BF_YV12 = 2;
	public static final byte BF_I420 = 3;
	public static final byte BF_YVU9 = 4;
	public static final byte BF_YUY2 = 5;
	public static final byte BF_YVYU = 6;
	public static final byte BF_VP71 = 7;
}
