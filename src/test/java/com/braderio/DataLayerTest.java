package com.braderio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.velrorel.DataHead;

import java.io.DataInputStream;
import java.io.File;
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
		assertEquals(-5, lhBaseDll.toInt(lhBaseDll.intToByte(-5)));
		assertArrayEquals(new byte[] {12, 0, 0, 0, 0, 0, 0, 0}, lhBaseDll.longToByteSn(12));
		assertArrayEquals(new byte[] {0x12, 0x34}, lhBaseDll.str2Bcd("1234"));
		assertEquals(0x4B37, lhBaseDll.GetCRC16("123456789".getBytes(StandardCharsets.US_ASCII)));

		byte[] body = {4, 1, 5, 'h', 'i'};
		byte[] small = new byte[body.length + 11];
		lhBaseDll.SetNewHeadBuf(small, (byte) 1, (byte) 1, 300, lhBaseDll.GetCRC16(body), body);
		DataHead h = new DataHead();
		h.GetNewHead(small);
		assertEquals(1, h.Ack);
		assertEquals(small.length, h.length);
		assertEquals(300, h.sn);
		assertEquals(5, h.p1);
		assertEquals(0x7f, small[small.length - 1]);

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
		lhBaseUserInfo.saveShare(ctx, "1", "13800000001", "secret");
		ServerSocket data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		byte[] xml = ("<BODY><MSG Userid=\"12\" UserType=\"2\" HaveDevice=\"0\" HaveUser=\"0\" HaveServer=\"Yes\""
				+ " ServerId=\"13082812100001148\" AppPort=\"1236\" DataPort=\"" + data.getLocalPort() + "\"/></BODY>")
				.getBytes(StandardCharsets.UTF_8);
		byte[] reply = new byte[7 + xml.length];
		reply[0] = 4;
		reply[1] = 1;
		System.arraycopy(lhBaseDll.intToByte(xml.length), 0, reply, 3, 4);
		System.arraycopy(xml, 0, reply, 7, xml.length);
		byte[] frame = new byte[reply.length + 9];
		lhBaseDll.SetNewHeadBufNoCRC(frame, (byte) 0, (byte) 1, 1, reply);
		ServerSocket access = new ServerSocket();
		access.setReuseAddress(true);
		access.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 9999));
		Future<byte[]> login = serveOnce(access, false, frame);
		try {
			assertTrue(lhBaseDll.reloginAccessServer(ctx));
			assertTrue(lhBaseUserInfo.IsLogin);
			assertEquals(lhBaseDll.TestServerIP, lhBaseDll.ServerIP);
			byte[] req = login.get(5, TimeUnit.SECONDS);
			DataHead h = new DataHead();
			h.GetNewHead(req);
			assertEquals(req.length, h.length);
			assertEquals("13800000001#secret", new String(req, 10, req.length - 14, StandardCharsets.UTF_8));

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
			lhBaseUserInfo.IsLogin = false;
			lhBaseDll.ServerIP = "";
		}
	}

	/** Answers one request on the socket with the given frame and hands back the request. */
	private static Future<byte[]> serveOnce(ServerSocket server, boolean big, byte[] reply) {
		return Executors.newSingleThreadExecutor().submit(() -> {
			try (Socket c = server.accept()) {
				c.setSoTimeout(2000);
				DataInputStream in = new DataInputStream(c.getInputStream());
				byte[] head = new byte[6];
				in.readFully(head);
				int len = big ? lhBaseDll.toInt(Arrays.copyOfRange(head, 2, 6)) : (head[2] & 0xff) | (head[3] & 0xff) << 8;
				byte[] req = Arrays.copyOf(head, len);
				in.readFully(req, 6, len - 6);
				c.getOutputStream().write(reply);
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
		lhDataDll.initCopyDb(ctx);
		try {
			assertEquals("Burglary", lhDataDll.GetCid("130"));
			assertEquals("Arm/Disarm", lhDataDll.GetEventType("441"));
			assertEquals("No Cid", lhDataDll.GetCid("999"));
			lhDataDll.AddLog("Arm", "Away");
			Cursor c = lhDataDll.helper.getWritableDatabase().query("LogList", new String[] {"id", "Cbody"}, null, null, null, null, null);
			assertTrue(c.moveToFirst());
			assertEquals("Away", c.getString(1));
			c.close();
		} finally {
			lhDataDll.helper.close();
			lhDataDll.helper = null;
		}
	}

	@Test
	public void logLineLandsInTheLogFile() throws Exception {
		lhLogs.CreateLogDir();
		lhLogs.addLogTxt("Add sub-user 13800000002 ok");
		File f = new File(new File(Environment.getExternalStorageDirectory(), lhLogs.LOG_DIR), lhLogs.LOG_FILE);
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Add sub-user 13800000002 ok\n"));
	}
}
