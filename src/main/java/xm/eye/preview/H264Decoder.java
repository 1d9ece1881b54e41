/*
 * Java binding to native H.264 decoding: a static block loads two native libraries, and three
 * native methods handle setup, decoding and teardown.
 */
package xm.eye.preview;

public class H264Decoder {

	static {
		// A load failure is silently ignored, so the native methods then throw
		// UnsatisfiedLinkError when called.
		try {
			System.loadLibrary("ffmpeg");
			System.loadLibrary("Decoder");
			
		} catch (UnsatisfiedLinkError e) {
		}
	}

	public native int initDecoderLib();
	
	public native int uninitDecoderLib();
	
	public native int decodeData(byte[] in, int in_len, byte[] out, int[] width_height, int[] returnInfo);
	
}
