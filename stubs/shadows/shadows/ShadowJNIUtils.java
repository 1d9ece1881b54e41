// Stands in for the camera SDK behind com.prirodex.hnsdk.JNIUtils (libHNSDK, which talks to a
// real device). Robolectric routes the class's natives here (robolectric.properties:
// instrumentedPackages, shadows). Natives not written here return 0 / null.
package shadows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.prirodex.hn_demo.utils.EventInfor;
import com.prirodex.hnsdk.EventCallback;
import com.prirodex.hnsdk.JNIUtils;
import com.prirodex.hnsdk.UserData;

import android.view.Surface;

/**
 * A camera that is always there: open registers (65537), start_play_rt plays (131073) and then
 * reports its size in the registered UserData (524289). Events go synchronously to the callback
 * registered with reg_callback, for the ids its mask covers, until unreg or close.
 */
@Implements(value = JNIUtils.class, isInAndroidSdk = false)
public class ShadowJNIUtils {
	public static final int WIDTH = 640;
	public static final int HEIGHT = 480;

	private EventCallback callback;
	private UserData userData;
	private int mask;
	private int streams;
	private SequenceEncoder recording;
	/** When set, start_play_rt refuses the stream (-1, no events), as a camera that can't send it. */
	public static boolean refuseStream;

	private void fire(int event_id) {
		if (callback != null && (event_id & mask) != 0)
			callback.csst_smss_callback_t(event_id, 0, userData);
	}

	@Implementation
	protected int csst_smss_reg_callback(int event_id, EventCallback event, UserData user_data) {
		mask = event_id;
		callback = event;
		userData = user_data;
		return 0;
	}

	@Implementation
	protected int csst_smss_unreg_callback(int event_id) {
		callback = null;
		return 0;
	}

	@Implementation
	protected int csst_smss_open(int transport, String server_id, String server_ip, int server_port,
			String client_id, String token) {
		fire(EventInfor.EVENT_SIGNALLING_REGISTER_SUCCESS);
		return 0;
	}

	@Implementation
	protected int csst_smss_start_play_rt(String device_id, String subject, Surface surf, int type,
			String user_name, int mport, String ip, int port) {
		if (refuseStream)
			return -1;
		fire(EventInfor.EVENT_PALY_RT_INIT_SUCCESS);
		if (userData != null) {
			userData.setWidth(WIDTH);
			userData.setHeight(HEIGHT);
		}
		fire(EventInfor.EVENT_NOTIFY_VIDEO_RESOLUTION_CHANGED);
		return ++streams;
	}

	@Implementation
	protected int csst_smss_snapshot(int rt_id, String pic_url) {
		try {
			ImageIO.write(new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB), "jpg", new File(pic_url));
		} catch (IOException e) {
			fire(131104);
			return -1;
		}
		fire(131088);
		return 0;
	}

	@Implementation
	protected int csst_smss_start_record(int rt_id, String avi_url) {
		try {
			recording = SequenceEncoder.createSequenceEncoder(new File(avi_url), 25);
			recording.encodeNativeFrame(Picture.create(WIDTH, HEIGHT, ColorSpace.RGB));
		} catch (IOException e) {
			recording = null;
			fire(131136);
			return -1;
		}
		return 0;
	}

	@Implementation
	protected void csst_smss_stop_record(int rt_id) {
		try {
			if (recording != null)
				recording.finish();
		} catch (IOException e) {
			fire(131136);
		}
		recording = null;
	}

	@Implementation
	public void csst_smss_close() {
		callback = null;
	}
}
