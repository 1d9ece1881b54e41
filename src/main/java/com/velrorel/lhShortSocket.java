/*
 * Runs the same request/reply scheme as lhAccessSocket for the long frame layout, whose 32-bit
 * length sits at offsets 2–5. The receive thread treats whatever has arrived as the start of a
 * frame and takes the total length from it. It then blocks until the rest is read, joins both
 * parts and decodes them with DataHead.GetMiuHead. Ack 0 replies are queued as DataCmd objects,
 * which SendDataToNewServer waits on. dataMaxlen and YuLen pass state from RecvDataHead to
 * recvMixData, so those two must run in that order on one thread.
 */
package com.velrorel;

import android.util.Log;

import com.braderio.lhBaseDll;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class lhShortSocket {
    private InputStream cmdInputStream = null;
    private OutputStream cmdOutputStream = null;
    private Socket cmdSocket = null;
    /**
     * Cleared by CloseCmdSocket, or by the receive thread after its first delivered frame;
     * volatile so the loop sees the change.
     */
    private volatile boolean bCommandThreadRuning = false;//接收线程运行标志
    /**
     * Total frame length that RecvDataHead reads from offsets 2–5 of the first chunk.
     */
    public int dataMaxlen = 0x00;
    /**
     * Bytes still to read after the first chunk: dataMaxlen minus that chunk's size. For example,
     * a 1000-byte frame whose first chunk is 300 bytes leaves 700.
     */
    public int YuLen = 0x00;
    public boolean socketValue = true;//判断读取是否完成
    public boolean socketFlag = true; // true 找帧头，false 不是帧头
    public int socketLen = 0; //读取的数据长度
    /**
     * Also the largest dataMaxlen that recvMixData accepts before it closes the connection.
     */
    private int maxTempSize = 520000;
    byte[] sockerecvbufTemp;
    //数据的最大长度
    private int maxSize = 2569;

    /**
     * Written by the receive thread and polled by WaitTimeSend on the sending thread; replies are
     * taken in arrival order, not matched to requests.
     */
    public Queue<DataCmd> NetSendReturnDataHead = new ConcurrentLinkedQueue<DataCmd>();


    public boolean StartSocket(String ip, int port) {
        // Connects before returning and starts the receive thread; it returns false if resolving
        // or connecting fails.
        boolean t = false;
        try {
            cmdSocket = new Socket(ip, port);
            cmdInputStream = cmdSocket.getInputStream();
            cmdOutputStream = cmdSocket.getOutputStream();
            if (cmdSocket.isConnected()) {
                bCommandThreadRuning = true;
                new Thread(new CommandThreadA()).start();
                t= true;
            }
        } catch (UnknownHostException e) {
            t = false;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            t= false;
        }
        return t;
    }


    /**
     * 读取socket收过来的数据并解析大包报文头,返回值为是否读到数据
     *
     * @param is
     * @param recvBuf
     * @return
     */
    private boolean recvData(InputStream is, byte[] recvBuf) {
        // Treats one available() chunk as a complete long frame with no reassembly. The chunk must
        // contain the whole frame; otherwise the copy in GetMiuHead throws and the connection is
        // closed.
        boolean t = false;
        try {
            int readCount = 0; // 已经成功读取的字节的个数
            int count = is.available();
            if (count > 0) {
                byte[] b = new byte[count];
                while (readCount < count) {
                    readCount += is.read(b, readCount, count - readCount);
                }
                socketValue = true;
                DataHead dh = new DataHead();
                dh.GetMiuHead(b);
                t = doData(dh);
            } else t = false;
        } catch (Exception e) {


            e.printStackTrace();
            Log.d("test", "recvData Exception");
            t = false;
            CloseCmdSocket();
        }
        return t;
    }

    /**
     * 读取socket收过来的头数据和数据区数据并分发,返回值为是否读到头数据
     *
     * @param is
     * @return
     */
    private boolean recvMixData(InputStream is) {
        // Returns true once a frame has been handed to doData, and also when the body read fails.
        // Returns false when nothing has arrived yet, or on an error, which closes the socket.
        boolean t = false;
        try {
            //读取头数据
            byte[] head = RecvDataHead(is);
            if (head == null) {
                Log.d("lhShortSocket", "head null");
                return false;
            }

            // Rejects a negative length, one above maxTempSize (520000), and one smaller than the
            // chunk already read, which makes YuLen negative.
            if (dataMaxlen < 0 || dataMaxlen > maxTempSize || YuLen < 0) {
                Log.d("lhShortSocket", "length invalid dataMaxlen=" + dataMaxlen);
                CloseCmdSocket();
                return false;
            }

            //读取body数据
            byte[] body = RecvDataBody(is, YuLen);
            if (body == null) {
                Log.d("lhShortSocket", "body null");
                return true;
            }
            Log.d("lhShortSocket", "dataMaxlen=" + dataMaxlen);
            byte[] data = new byte[dataMaxlen];
            // templen is the size of the first chunk; with dataMaxlen 1000 and YuLen 700, 300 head
            // bytes and then 700 body bytes fill the 1000-byte frame.
            int templen = dataMaxlen - YuLen;
            System.arraycopy(head, 0, data, 0, templen);
            System.arraycopy(body, 0, data, templen, body.length);
            DataHead dh = new DataHead();
            dh.GetMiuHead(data);
            t = doData(dh);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("test", "recvData Exception");
            t = false;
            CloseCmdSocket();
        }
        return t;
    }


    /**
     * 读取头数据
     *
     * @param is
     */
    public byte[] RecvDataHead(InputStream is) {
        // Reads whatever available() reports as the start of a frame; returns null when nothing
        // has arrived or the read fails.
        byte[] b = null;
        try {
            int readCount = 0; // 已经成功读取的字节的个数
            int count = is.available();//等待读取的个数
            if (count > 0) {
                Log.d("test", "count=" + count);
                b = new byte[count];
                while (readCount < count) {
                    readCount += is.read(b, readCount, count - readCount);
                }
                //获取数据包总个数
                if (count > 5) {
                    byte[] btemp = new byte[4];
                    btemp[0] = b[5];
                    btemp[1] = b[4];
                    btemp[2] = b[3];
                    btemp[3] = b[2];
                    int Templength = 0x00;
                    try {
                        Templength = lhBaseDll.byteToInt(btemp);
                    } catch (DataTranslateException e) {
                        e.printStackTrace();
                    }
                    dataMaxlen = Templength;
                    YuLen = dataMaxlen - count;
                }
            }
        } catch (Exception e) {
            Log.d("test", "recvData Exception");
            b = null;
        }
        return b;
    }

    /**
     * 读取数据区数据
     *
     * @param is
     * @param len
     * @return
     */
    public byte[] RecvDataBody(InputStream is, int len) {
        // Fills exactly len bytes, so the next frame's bytes stay in the stream. End of stream or
        // any read error returns null, which recvMixData treats as finished.
        byte[] data = new byte[len];
        int tmplen = 0;
        while (tmplen < len) {
            try {
                //至少等 1 个字节，最多读到本帧结束
                int count = Math.min(Math.max(is.available(), 1), len - tmplen);
                int n = is.read(data, tmplen, count);
                if (n < 0)
                    throw new IOException("closed");
                tmplen += n;
            } catch (Exception e) {
                data = null;
                break;
            }
        }
        return data;
    }

    private boolean getFrameDataNew(byte[] TempBuf, int Len, byte[] recvBuf) {
        byte Temphead = 0x00;
        byte[] btemp = new byte[4];
        int Templength = 0x00;
        if (socketValue) {
            if (sockerecvbufTemp == null) {
                sockerecvbufTemp = new byte[maxTempSize];
            }
            // Same append rule as lhAccessSocket but with a 520000-byte buffer: an append that
            // would pass maxTempSize drops everything buffered.
            int tttemp = socketLen + Len;
            if (tttemp > maxTempSize) {
                socketLen = 0;
                sockerecvbufTemp = new byte[maxTempSize];
                return false;
            }
            System.arraycopy(TempBuf, 0, sockerecvbufTemp, socketLen, Len);
            socketLen += Len;
        }
        if (socketLen == 0)
            return false;

        socketValue = false;
        if (socketFlag) {
            int i = 0;
            boolean found = false;
            for (i = 0; i <= socketLen; i++) {
                if (sockerecvbufTemp[i] == 128) {
                    found = true;
                    if (i == 0)
                        break;
                    else {
                        int tempj = maxTempSize - i;
                        for (int v = 0; v < tempj; v++) {
                            sockerecvbufTemp[v] = sockerecvbufTemp[v + i];
                        }
                        socketLen = maxTempSize - i;
                        break;
                    }
                }
            }

            if (!found) {
                sockerecvbufTemp = new byte[maxTempSize];
                Log.e("test", "\u627e\u4e0d\u5230\u5e27\u5934"+i);
                socketLen = 0;
                return false;
            }

            if (socketLen < 4) {
                socketFlag = true;
                return false;
            }
            Temphead = sockerecvbufTemp[0];
            // The 32-bit frame length is taken from offsets 5 down to 2, in the same order as
            // DataHead.getPacketMiuLen.
            btemp[0] = sockerecvbufTemp[5];
            btemp[1] = sockerecvbufTemp[4];
            btemp[2] = sockerecvbufTemp[3];
            btemp[3] = sockerecvbufTemp[2];
            try {
                Templength = lhBaseDll.byteToInt(btemp);
            } catch (DataTranslateException e) {
                e.printStackTrace();
            }
        }

        if (Temphead == 128) {
            System.arraycopy(sockerecvbufTemp, 0, recvBuf, 0, Templength);
            if (socketLen >= Templength) {
                int tempj = maxTempSize - Templength;
                for (int v = 0; v < tempj; v++) {
                    sockerecvbufTemp[v] = sockerecvbufTemp[v + Templength];
                }
                socketLen -= Templength;
                if (socketLen > 0){
                    Log.e("test", "\u5269\u4f59\u6570\u636e\u957f\u5ea6:" + socketLen);
                }

            } else {
                sockerecvbufTemp = new byte[maxTempSize];
                socketLen = 0;
            }
            socketFlag = true;
            return true;
        } else  // 不是数据帧头  找帧头
        {
            socketFlag = true;
        }
        return false;
    }

    /**
     * 分发数据
     *
     * @param head
     * @return
     */
    private boolean doData(DataHead head) {
        // Only frames with Ack 0 are queued. The result is always true, so recvMixData reports
        // success and the receive loop ends even when a frame is dropped.
        switch (head.Ack) {
            case 0x00: {
                //回复
                doDataAnser(head);
            }
            break;
            default: {

            }
            break;
        }
        return true;
    }

    private boolean doDataAnser(DataHead head) {
        switch (head.Ack) {
            case 0x00:      //打印标准回应
            {
                // datalen comes from the full 32-bit Miulength, while data was copied using the
                // 16-bit length. The two agree for frames up to 32767 bytes; for example, 1000
                // gives 985 on both sides.
                DataCmd dd = new DataCmd(head.cmd, head.p0, head.p1, 0x00, head.Miulength -15 , head.data);
                NetSendReturnDataHead.offer(dd);
            }
            break;
            default: {
            }
            break;
        }
        return true;
    }

    //关闭command连接
    public void CloseCmdSocket() {
        // Stops the loop first. The streams are null until StartSocket has connected, so calling
        // this earlier throws NullPointerException.
        bCommandThreadRuning = false;
        try {
            cmdInputStream.close();
            cmdOutputStream.close();
            cmdSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 大包发送数据
     *
     * @param datalen    发送數據长度
     * @param data       发送数据
     * @param readArray  回应数据
     * @return
     */
    public boolean SendDataToNewServer(byte[] data, int datalen, byte flag, byte port, byte cmd, byte p0, byte p1, byte[] readArray, byte[] readArrayLen) {
        // The body is cmd, p0, p1 plus the first datalen bytes of data. SetNewMiuHeadBuf lays out
        // an 18+datalen packet around it, with 0 passed where SendData passes a CRC. Port 0x02
        // returns right after the write; any other port waits for a reply.
        int len = 18 + datalen;
        byte[] sendBuf = new byte[len];
        byte[] dataBuf = new byte[datalen + 3];
        dataBuf[0] = cmd;
        dataBuf[1] = p0;
        dataBuf[2] = p1;
        if (datalen > 0) {
            lhBaseDll.ArrayCopy(data, 0, datalen, dataBuf, 3);
        }
        lhBaseDll.SetNewMiuHeadBuf(sendBuf, flag, port, (byte) 0x01, 0, dataBuf);//0x02 连续发包

        try {
            Log.v("test","\u5199\u5165\u8fc7\u53bb\u5927\u5305\u6570\u636esendBuf len="+len);
            Log.v("test", "dataArray:"+ Arrays.toString(sendBuf));
            cmdOutputStream.write(sendBuf, 0, len);
            cmdOutputStream.flush();

            if (port == 0x02)//表示是连续包不用等待返回
                return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        DataCmd dh = new DataCmd();
        return WaitTimeSend(dh, readArray,readArrayLen);
    }


    /**
     * 等待回应发送
     *
     * @param dh
     * @param readArray
     * @return
     */
    private boolean WaitTimeSend(DataCmd dh, byte[] readArray,byte[] readArrayLen) {
        // Polls every 20 ms for up to 200 tries. For a reply with data, it writes the intToByte
        // form of datalen into readArrayLen and copies datalen bytes into readArray, so readArray
        // must hold the largest reply. Returns false only when the tries run out.
        boolean t = true;
        int Num = 0;
        for (; Num < 200; Num++) {
            try {
                DataCmd cmd = NetSendReturnDataHead.poll();
                if (cmd != null) {
                    if (cmd.data != null){
                        byte[] temp = lhBaseDll.intToByte(cmd.datalen);
                        System.arraycopy(temp, 0, readArrayLen, 0, temp.length);
                        System.arraycopy(cmd.data, 0, readArray, 0, cmd.datalen);
                    }
                    break;
                }
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        if (Num >= 200) {
            t = false;
        }
        return t;
    }

    /**
     * Receive loop: each pass calls recvMixData and sleeps 20 ms when nothing was delivered. A
     * pass that finds the first bytes blocks in RecvDataBody until the frame is complete. The loop
     * stops after the first delivered frame or when the flag is cleared.
     */
    class CommandThreadA implements Runnable {
        public void run() {
            Log.d("access", " Recv miu data");

            while (bCommandThreadRuning) {
                if (recvMixData(cmdInputStream)) {
                    bCommandThreadRuning = false;
                    continue;
                }
                try {
                    Thread.sleep(20);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
