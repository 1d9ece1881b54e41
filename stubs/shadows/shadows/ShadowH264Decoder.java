// Stands in for the native decoder behind xm.eye.preview.H264Decoder (libffmpeg + libDecoder),
// which cannot load on this host. Robolectric routes the class's natives here (robolectric.properties:
// instrumentedPackages, shadows); decoding is handed on to org.jcodec:jcodec.
package shadows;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.Frame;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import xm.eye.preview.H264Decoder;

/**
 * The contract H264View relies on: one NAL unit per call, starting with its 4-byte start code;
 * SPS/PPS state is kept between calls. When a picture comes out: the 4th argument gets the
 * width, the 5th the height, out gets RGB_565 little-endian (only if it fits), and 0 is
 * returned. Any unit without a picture returns -1.
 */
@Implements(value = H264Decoder.class, isInAndroidSdk = false)
public class ShadowH264Decoder {
	private org.jcodec.codecs.h264.H264Decoder decoder = new org.jcodec.codecs.h264.H264Decoder();
	private byte[][] planes;

	@Implementation
	protected int initDecoderLib() {
		decoder = new org.jcodec.codecs.h264.H264Decoder();
		planes = null;
		return 0;
	}

	@Implementation
	protected int uninitDecoderLib() {
		planes = null;
		return 0;
	}

	@Implementation
	protected int decodeData(byte[] in, int in_len, byte[] out, int[] width_height, int[] returnInfo) {
		if (in_len <= 4)
			return -1;
		ByteBuffer nal = ByteBuffer.wrap(Arrays.copyOfRange(in, 4, in_len));
		Frame frame;
		try {
			if ((in[4] & 0x1f) == 7) {
				SeqParameterSet sps = H264Utils.readSPS(ByteBuffer.wrap(in, 5, in_len - 5));
				int mbH = (sps.picHeightInMapUnitsMinus1 + 1) * (sps.frameMbsOnlyFlag ? 1 : 2);
				planes = new byte[3][(sps.picWidthInMbsMinus1 + 1) * 16 * mbH * 16];
			}
			if (planes == null)
				return -1;
			frame = decoder.decodeFrameFromNals(Collections.singletonList(nal), planes);
		} catch (RuntimeException e) {
			return -1;
		}
		if (frame == null)
			return -1;
		int w = frame.getCroppedWidth(), h = frame.getCroppedHeight();
		width_height[0] = w;
		returnInfo[0] = h;
		if (out.length >= w * h * 2) {
			Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
			ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
			byte[] p = rgb.getPlaneData(0);
			int o = 0;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int i = ((y + frame.getStartY()) * frame.getWidth() + x + frame.getStartX()) * 3;
					int c = ((p[i] + 128) >> 3) << 11 | ((p[i + 1] + 128) >> 2) << 5 | (p[i + 2] + 128) >> 3;
					out[o++] = (byte) c;
					out[o++] = (byte) (c >> 8);
				}
			}
		}
		return 0;
	}
}
