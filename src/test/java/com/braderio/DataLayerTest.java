/*
 * Exercises the client's byte framing, login and data exchanges against loopback sockets, plus its
 * validators, code database and log file. Socket tests start a one-shot responder with serveOnce,
 * which reads the client's request with readFrame and answers with frames built by shortReply,
 * reply or SetNewMiuHeadBuf. The client keeps login and server state in static fields, so each
 * test puts them back in finally. The access tests share the fixed port from accessPort, so two of
 * them cannot listen at once.
 */
package com.braderio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.velrorel.DataHead;
import com.velrorel.lhSocket;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	@Test
	public void framesBuiltHereParseInTheReceiveCode() throws Exception {
		// intToByte and toInt must round-trip negative values; longToByteSn puts the low byte
		// first, so 12 becomes 12 and seven zeros, and str2Bcd packs two decimal digits per byte.
		assertEquals(-5, lhBaseDll.toInt(lhBaseDll.intToByte(-5)));
		assertArrayEquals(new byte[] {12, 0, 0, 0, 0, 0, 0, 0}, lhBaseDll.longToByteSn(12));
		assertArrayEquals(new byte[] {0x12, 0x34}, lhBaseDll.str2Bcd("1234"));
		// Pins GetCRC16 to one value for a common check input, so any change to the checksum
		// breaks this test before it breaks the frames built below.
		assertEquals(0x4B37, lhBaseDll.GetCRC16("123456789".getBytes(StandardCharsets.US_ASCII)));

		byte[] body = {4, 1, 5, 'h', 'i'};
		// A checked short frame is 11 bytes longer than its body, here 5 + 11 = 16; parsed back it
		// must give the ack flag, the whole length, sn 300, p1 from the body's third byte and the
		// closing 0x7f.
		byte[] small = new byte[body.length + 11];
		lhBaseDll.SetNewHeadBuf(small, (byte) 1, (byte) 1, 300, lhBaseDll.GetCRC16(body), body);
		DataHead h = new DataHead();
		h.GetNewHead(small);
		assertEquals(1, h.Ack);
		assertEquals(small.length, h.length);
		assertEquals(300, h.sn);
		assertEquals(5, h.p1);
		assertEquals(0x7f, small[small.length - 1]);

		// A big frame adds 15 bytes (5 + 15 = 20) and carries a 4-byte length, which GetMiuHead
		// reads back along with the body.
		byte[] big = new byte[body.length + 15];
		lhBaseDll.SetNewMiuHeadBuf(big, (byte) 0, (byte) 1, 1, 0, body);
		h = new DataHead();
		h.GetMiuHead(big);
		assertEquals(big.length, h.Miulength);
		assertArrayEquals(body, h.data);
	}

	@Test
	public void reloginThenDataRequestThroughTheSockets() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// saveShare stores the credentials that reloginAccessServer sends; the data listener's
		// port reaches the client only through the DataPort attribute of the login reply.
		lhBaseUserInfo.saveShare(ctx, "1", "13800000001", "secret");
		ServerSocket data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		byte[] frame = shortReply(4, 1, 0, "<BODY><MSG Userid=\"12\" UserType=\"2\" HaveDevice=\"0\" HaveUser=\"0\" HaveServer=\"Yes\""
				+ " ServerId=\"13082812100001148\" AppPort=\"1236\" DataPort=\"" + data.getLocalPort() + "\"/></BODY>");
		ServerSocket access = accessPort();
		Future<byte[]> login = serveOnce(access, false, frame);
		try {
			assertTrue(lhBaseDll.reloginAccessServer(ctx));
			assertTrue(lhBaseUserInfo.IsLogin);
			// A successful relogin sets the static login flag and server address that the data
			// request below depends on.
			assertEquals(lhBaseDll.TestServerIP, lhBaseDll.ServerIP);
			byte[] req = login.get(5, TimeUnit.SECONDS);
			DataHead h = new DataHead();
			h.GetNewHead(req);
			assertEquals(req.length, h.length);
			// The login request carries name#password from byte 10 up to its 4-byte tail, 14 bytes
			// of framing in all.
			assertEquals("13800000001#secret", new String(req, 10, req.length - 14, StandardCharsets.UTF_8));

			// The data reply is a 19-byte big frame whose body is cmd 4, p0 3, status 0 and the
			// text "5" that must end up in out[0]; the client's request for it is 18 bytes.
			byte[] big = new byte[4 + 15];
			lhBaseDll.SetNewMiuHeadBuf(big, (byte) 0, (byte) 1, 1, 0, new byte[] {4, 3, 0, '5'});
			Future<byte[]> count = serveOnce(data, true, big);
			String[] out = new String[1];
			assertTrue(IhornNetClient.SendQuserAllDeviceAlarmNum(out));
			assertEquals("5", out[0]);
			assertEquals(18, count.get(5, TimeUnit.SECONDS).length);
		} finally {
			access.close();
			data.close();
			// Statics are put back so later tests start logged out and with no server address.
			lhBaseUserInfo.IsLogin = false;
			lhBaseDll.ServerIP = "";
		}
	}

	@Test
	public void loginReplyFillingTheLargestFrameIsRead() throws Exception {
		String row = "<UserDevice id=\"7\" DeviceID=\"1001231000000001\" DeviceName=\"Home alarm\"/>";
		String xml = "<BODY>" + row.repeat(30) + "</BODY>";
		// Pads the XML so the frame is exactly 2565 bytes: 9 bytes of frame and 7 of reply head
		// around 2549 bytes of text, one byte per character since it is all ASCII.
		xml = xml.replace("</BODY>", " ".repeat(2565 - 16 - xml.length()) + "</BODY>"); // a 2565-byte frame
		ServerSocket access = accessPort();
		Future<byte[]> login = serveOnce(access, false, shortReply(4, 1, 0, xml));
		try {
			String[] out = new String[1];
			assertTrue(lhNetClient.SendLogin("13800000001", "secret", out));
			// The whole padded text must come back, so a reply of this size is not cut short.
			assertEquals(xml, out[0]);
			login.get(5, TimeUnit.SECONDS);
		} finally {
			access.close();
			lhBaseUserInfo.IsLogin = false;
		}
	}

	@Test
	public void dataReplyInPiecesIsReadWholeAndACutReplyEndsTheReader() throws Exception {
		ServerSocket data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		lhBaseDll.ServerIP = "127.0.0.1";
		lhBaseDll.DBPort = data.getLocalPort();
		byte[] big = new byte[4 + 15];
		lhBaseDll.SetNewMiuHeadBuf(big, (byte) 0, (byte) 1, 1, 0, new byte[] {4, 3, 0, '5'});
		String[] out = new String[1];
		try {
			// the head, then the rest of the body together with the start of a next frame
			byte[] rest = Arrays.copyOfRange(big, 10, big.length + 6);
			System.arraycopy(big, 0, rest, big.length - 10, 6);
			// serveOnce sends the 10-byte head at once and the rest 300 ms later.
			Future<byte[]> pieces = serveOnce(data, true, Arrays.copyOf(big, 10), rest);
			assertTrue(IhornNetClient.SendQuserAllDeviceAlarmNum(out));
			assertEquals("5", out[0]);
			pieces.get(5, TimeUnit.SECONDS);

			// the server goes away after the head: the reader stops instead of spinning until the wait runs out
			Executors.newSingleThreadExecutor().submit(() -> {
				// This responder reads the request, writes only the 10-byte head and closes the
				// socket when it leaves the try block.
				try (Socket c = data.accept()) {
					readFrame(new DataInputStream(c.getInputStream()), true);
					c.getOutputStream().write(big, 0, 10);
				}
				return null;
			});
			Future<Boolean> cut = Executors.newSingleThreadExecutor().submit(() -> IhornNetClient.SendQuserAllDeviceAlarmNum(out));
			// After a second no thread may be inside RecvDataBody; a reader still looping there
			// would show up in the stack dump.
			Thread.sleep(1000);
			for (StackTraceElement[] st : Thread.getAllStackTraces().values())
				for (StackTraceElement e : st)
					assertFalse(e.toString(), e.getMethodName().equals("RecvDataBody"));
			// The cut exchange must end with false well inside the 10-second limit.
			assertFalse(cut.get(10, TimeUnit.SECONDS));
		} finally {
			data.close();
			lhBaseDll.ServerIP = "";
		}
	}

	@Test
	public void commandRepliesReachOnlyTheirOwnRequest() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The test drives lhSocket directly and plays the server on the accepted socket; isLogin
		// is set by hand because no login exchange takes place.
		lhSocket s = lhBaseDll.sclient = new lhSocket();
		s.StartSocket("127.0.0.1", server.getLocalPort());
		try (Socket c = server.accept()) {
			s.isLogin = true;
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream o = c.getOutputStream();
			String[] out = new String[1];
			// the online query gets no answer in time; its answer comes in later
			assertFalse(lhNetClient.SendQuserDeviceOnline("1001231000000001", out));
			// The late answer carries the online query's sn, so the arm request that follows must
			// not take it as its own.
			o.write(reply(readFrame(in, false), 0, ""));
			// The pause lets the stale answer reach the client before the next request goes out.
			Thread.sleep(300);
			// the device refuses the arm command with a message longer than the 20-byte reply buffer
			Future<Boolean> arm = Executors.newSingleThreadExecutor().submit(() -> lhNetClient.SendUserOpea("1001231000000001", "1", "1234", out));
			// The refusal has status 2, which the client must report in out[0] even though the
			// text is longer than its buffer.
			o.write(reply(readFrame(in, false), 2, "wrong control password"));
			assertFalse(arm.get(5, TimeUnit.SECONDS));
			assertEquals("2", out[0]);
		} finally {
			s.StopSocketClient();
			server.close();
		}
	}

	@Test
	public void repliesWithDataAfterTheBodyStillParse() {
		try {
			// Both replies end in a NUL after </BODY>, which the parsers must tolerate.
			lhBaseUserInfo.FanHuiXml = "<BODY><MSG Userid=\"13\" UserType=\"2\" HaveDevice=\"0\" HaveUser=\"0\" HaveServer=\"Yes\""
					+ " ServerId=\"1\" AppPort=\"1236\" DataPort=\"1237\"/></BODY>\0";
			lhBaseUserInfo.SetFanhuiValue();
			assertEquals(13, lhBaseUserInfo.UserId);
			lhBaseUserInfo.SetDeviceFanhuiValue("<BODY><MSG HaveDevice=\"2\"/><UserDevice id=\"1\" DeviceID=\"100123100001\" DeviceName=\"Gate\"/>"
					+ "<UserDevice id=\"2\" DeviceID=\"1001231000000001\" DeviceName=\"Home\"/></BODY>\0");
			// Device IDs of different lengths must each find their own name.
			assertEquals("Home", lhBaseUserInfo.GetDeviceName("1001231000000001"));
			assertEquals("Gate", lhBaseUserInfo.GetDeviceName("100123100001"));
		} finally {
			lhBaseDll.ServerIP = "";
		}
	}

	/**
	 * The login tests expect the client to reach this listener on port 9999; address reuse lets
	 * the next test bind it again while the previous connection is still closing.
	 */
	private static ServerSocket accessPort() throws java.io.IOException {
		ServerSocket access = new ServerSocket();
		access.setReuseAddress(true);
		access.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 9999));
		return access;
	}

	/** A short reply frame: cmd, p0, status, the text's length and the text. */
	private static byte[] shortReply(int cmd, int p0, int status, String text) {
		// Bytes 0 to 2 hold cmd, p0 and status, 3 to 6 the text length from intToByte, then the
		// text; the frame adds 9 bytes without CRC, so "hi" gives a 9-byte reply and an 18-byte
		// frame.
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		byte[] reply = new byte[7 + t.length];
		reply[0] = (byte) cmd;
		reply[1] = (byte) p0;
		reply[2] = (byte) status;
		System.arraycopy(lhBaseDll.intToByte(t.length), 0, reply, 3, 4);
		System.arraycopy(t, 0, reply, 7, t.length);
		byte[] frame = new byte[reply.length + 9];
		lhBaseDll.SetNewHeadBufNoCRC(frame, (byte) 0, (byte) 1, 1, reply);
		return frame;
	}

	/** The reply to a short request frame, with its sn, cmd and p0. */
	private static byte[] reply(byte[] req, int status, String text) {
		// Bytes 7 and 8 of a short request are its cmd and p0, and bytes 4 and 5 its sn; copying
		// the sn is what ties this answer to that request.
		byte[] f = shortReply(req[7], req[8], status, text);
		f[4] = req[4];
		f[5] = req[5];
		return f;
	}

	private static byte[] readFrame(DataInputStream in, boolean big) throws java.io.IOException {
		byte[] head = new byte[6];
		in.readFully(head);
		// Short frames keep the length in bytes 2 and 3, low byte first (0x10 0x00 is 16); big
		// frames keep it in bytes 2 to 5 as read by toInt. The length counts the whole frame, head
		// included, so it must be at least 6.
		int len = big ? lhBaseDll.toInt(Arrays.copyOfRange(head, 2, 6)) : (head[2] & 0xff) | (head[3] & 0xff) << 8;
		// copyOf keeps the head and makes room for the rest, which readFully fills or fails at end
		// of stream.
		byte[] req = Arrays.copyOf(head, len);
		in.readFully(req, 6, len - 6);
		return req;
	}

	/** Answers one request on the socket with the given pieces, 300 ms apart, and hands back the request. */
	private static Future<byte[]> serveOnce(ServerSocket server, boolean big, byte[]... reply) {
		return Executors.newSingleThreadExecutor().submit(() -> {
			try (Socket c = server.accept()) {
				c.setSoTimeout(2000);
				DataInputStream in = new DataInputStream(c.getInputStream());
				byte[] req = readFrame(in, big);
				for (byte[] piece : reply) {
					// Compares by reference, so only the first piece goes out without the 300 ms
					// pause.
					if (piece != reply[0])
						Thread.sleep(300);
					c.getOutputStream().write(piece);
				}
				// Drains the client until it closes or the 2-second read timeout passes, so the
				// responder finishes either way and can return the request.
				try {
					while (in.read() >= 0) {
					}
				} catch (SocketTimeoutException e) {
					// the client keeps the connection open
				}
				return req;
			}
		});
	}

	@Test
	public void emailAndMobileChecks() {
		assertTrue(lhBaseDll.isemail("user@mail.example.com"));
		assertFalse(lhBaseDll.isemail("user@@mail"));
		assertTrue(lhBaseDll.ismob("13800000001"));
		assertFalse(lhBaseDll.ismob("138-0000"));
	}

	@Test
	public void codeLookupThroughTheCopiedDatabase() {
		Context ctx = RuntimeEnvironment.getApplication();
		lhDataDll.helper = new DBSqlConnection(ctx);
		// initCopyDb works through the static helper, which must be set before it runs; an unknown
		// code such as 999 comes back as "No Cid".
		lhDataDll.initCopyDb(ctx);
		try {
			assertEquals("Burglary", lhDataDll.GetCid("130"));
			assertEquals("Arm/Disarm", lhDataDll.GetEventType("441"));
			assertEquals("No Cid", lhDataDll.GetCid("999"));
			// AddLog's second argument lands in the Cbody column of LogList.
			lhDataDll.AddLog("Arm", "Away");
			Cursor c = lhDataDll.helper.getWritableDatabase().query("LogList", new String[] {"id", "Cbody"}, null, null, null, null, null);
			assertTrue(c.moveToFirst());
			assertEquals("Away", c.getString(1));
			c.close();
		} finally {
			// The static helper is closed and cleared so no later test finds an open database.
			lhDataDll.helper.close();
			lhDataDll.helper = null;
		}
	}

	@Test
	public void logLineLandsInTheLogFile() throws Exception {
		// CreateLogDir runs first so the directory exists; the line must come last in the file as
		// date, time, a space and the text, ending in a newline.
		lhLogs.CreateLogDir();
		lhLogs.addLogTxt("Add sub-user 13800000002 ok");
		File f = new File(new File(Environment.getExternalStorageDirectory(), lhLogs.LOG_DIR), lhLogs.LOG_FILE);
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Add sub-user 13800000002 ok\n"));
	}
}
