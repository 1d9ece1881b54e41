// Stand-in for the vendor's cloud, which can't be had here: draws the small pictures the stand-in
// serves as live video and recordings, and encodes them as H.264 Annex-B (4-byte start codes).
package standin;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

final class VideoSource {
    static final int W = 176, H = 144;
    private final H264Encoder enc = H264Encoder.createH264Encoder();
    private final Picture pic = Picture.create(W, H, ColorSpace.YUV420J);
    private final ByteBuffer buf = ByteBuffer.allocate(W * H * 3);
    private final int mark, tint;

    /** mark: how many squares the top row shows (channel or alarm); tint: chroma of the background. */
    VideoSource(int mark, int tint) {
        this.mark = mark;
        this.tint = tint;
    }

    /** Frame n: a bar moving left to right over a tinted background; the first frame starts with SPS and PPS. */
    byte[] frame(int n) {
        byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
        int bar = (n * 8) % W;
        for (int r = 0; r < H; r++)
            for (int c = 0; c < W; c++) {
                int val = c >= bar && c < bar + 16 ? 235 : 40 + r / 2;
                if (r >= 8 && r < 20 && c >= 8 && c < 8 + 16 * mark && (c - 8) % 16 < 12) val = 255;
                y[r * W + c] = (byte) (val - 128);
            }
        for (int i = 0; i < u.length; i++) {
            u[i] = (byte) tint;
            v[i] = (byte) -tint;
        }
        buf.clear();
        ByteBuffer out = enc.encodeFrame(pic, buf).getData();
        byte[] b = new byte[out.remaining()];
        out.get(b);
        return b;
    }
}
