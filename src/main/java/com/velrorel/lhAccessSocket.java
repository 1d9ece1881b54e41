/*
 * Runs a request/reply exchange over one TCP connection using the short frame layout. StartSocket
 * connects and starts a receive thread. That thread appends whatever bytes have arrived to
 * sockerecvbufTemp and cuts out frames that begin and end with 0x7f. Each frame is decoded with
 * DataHead.GetNewHead, and replies with Ack 0 are queued as DataCmd objects. SendData and
 * SendDataToNewAccess write a request, then poll that queue for about four seconds. The receive
 * thread stops after the first frame it delivers, so each StartSocket yields one reply.
 */
package com.velrorel;

import android.util.Log;

import com.braderio.lhBaseDll;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class lhAccessSocket {
    private InputStream cmdInputStream	= null;
    private OutputStream cmdOutputStream = null;
    private Socket cmdSocket = null;
    /**
     * Read by the receive thread on every pass and cleared by CloseCmdSocket or by that thread
     * itself; volatile so a clear made on another thread is seen.
     */
    private volatile boolean bCommandThreadRuning = false;//接收线程运行标志
    /**
     * Set by recvData before each new batch so getFrameDataNew appends it; getFrameDataNew clears
     * it once the bytes are buffered.
     */
    public boolean socketValue = true;//判断读取是否完成
    /**
     * When true, getFrameDataNew scans for 0x7f and moves it to offset 0 first; it is set false
     * only when a head is already in place but the frame's bytes are not all present.
     */
    public boolean socketFlag = true; // true 找帧头，false 不是帧头
    /**
     * Count of valid bytes at the front of sockerecvbufTemp.
     */
    public int socketLen= 0; //读取的数据长度
    /**
     * Capacity of the reassembly buffer; an append that would exceed it throws away everything
     * buffered.
     */
    private int maxTempSize = 52000;
    /**
     * Created on first use and replaced with a new zeroed array whenever the parser resets.
     */
    byte[] sockerecvbufTemp;
    //数据的最大长度
    private int maxSize = 2569;

    /**
     * Filled by the receive thread and drained by WaitTimeSend on the sending thread; the
     * concurrent queue lets both use it without locking. Replies are not matched to requests, so
     * the waiter takes whatever is at the head.
     */
    public Queue<DataCmd> NetSendReturnDataHead = new ConcurrentLinkedQueue<DataCmd>();

    public boolean StartSocket(String ip, int port)
    {
        // The Socket constructor connects before returning, so isConnected is true on success; a
        // failure to resolve or connect returns false and starts no thread.
        boolean t = false;
        try {
            cmdSocket = new Socket(ip,port);
            cmdInputStream = cmdSocket.getInputStream();
            cmdOutputStream = cmdSocket.getOutputStream();
            if(cmdSocket.isConnected())
            {
                Log.v("test", "time2----0");
                bCommandThreadRuning = true;
                new Thread(new CommandThreadA()).start();
                t = true;
            }
        } catch (UnknownHostException e) {
            t = false;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            t = false;
        }
        return t;
    }

    /**
     * 读取socket收过来的数据，写到recvBuf,返回值为是否解析出完整的一帧
     * @param is
     * @param recvBuf
     * @return
     */
    private boolean recvData(InputStream is,byte[] recvBuf)
    {
        // Reads exactly the byte count available() reports, so it never waits for data. The bytes
        // go to getFrameDataNew, and only when a whole frame has been copied into recvBuf is it
        // decoded and queued. Any exception closes the connection, which also ends the receive
        // loop.
        boolean t = false;
        try {
            int readCount = 0; // 已经成功读取的字节的个数
            int count = is.available();

            if (count > 0) {
                byte[] b= new byte[count];
                while (readCount < count) {
                    readCount += is.read(b, readCount, count - readCount);
                }
                // Marks fresh input so getFrameDataNew appends b before parsing.
                socketValue =true;
                Log.v("readCount", String.format("%d", readCount));
                boolean getFrameFlag = getFrameDataNew(b, readCount, recvBuf);
                if (getFrameFlag)
                {
                    DataHead dh = new DataHead();
                    dh.GetNewHead(recvBuf);
                    doData(dh);
                    t = true;
                }
                else
                    t = false;
            }
            else t = false;

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("test", "recvData Exception");
            t = false;
            CloseCmdSocket();

        }
        return t;
    }

    /**
     * 解帧 判断是否有头标识
     * @param TempBuf 收到的第大buf
     * @param Len  buf长度
     * @param recvBuf  out 数据区
     * @return
     */
    private boolean getFrameDataNew(byte[] TempBuf, int Len, byte[] recvBuf) {
        // Takes at most one frame per call: it appends TempBuf, resynchronises on a 0x7f head,
        // reads the 16-bit length at offsets 2–3 and checks that the byte at length-1 is also
        // 0x7f. Bytes left over wait in the buffer until the next call that brings new data.
        byte Temphead = 0x00;
        byte[] btemp = new byte[2];
        short Templength = 0x00;
        if (socketValue)
        {
            if (sockerecvbufTemp == null)
            {
                sockerecvbufTemp = new byte[maxTempSize];
            }
            int tttemp = socketLen + Len;
            // For example, socketLen 51990 plus Len 20 gives 52010, which exceeds 52000, so both
            // the buffered and the new bytes are dropped.
            if (tttemp > maxTempSize)
            {
                socketLen = 0;
                sockerecvbufTemp = new byte[maxTempSize];
                return false;
            }
            System.arraycopy(TempBuf, 0, sockerecvbufTemp, socketLen, Len);
            socketLen += Len;
        }
        if (socketLen == 0)
            return false;

        // Cleared once the bytes are buffered; recvData sets it again before each new batch.
        socketValue = false;
        if (socketFlag)     //帧头不是正确的帧头
        {
            int i = 0;
            boolean found = false;
            // Moves the first 0x7f and everything after it to offset 0 and shrinks socketLen by
            // the skipped count; for example, a head at index 3 with socketLen 20 leaves 17 bytes.
            for (i = 0; i <= socketLen; i++)
            {
                if (sockerecvbufTemp[i] == 0x7f)
                {
                    found = true;
                    if (i == 0)
                        break;
                    else
                    {
                        int tempj = maxTempSize - i;
                        for (int v = 0; v < tempj; v++)
                        {
                            sockerecvbufTemp[v] = sockerecvbufTemp[v + i];
                        }
                        socketLen -= i;
                        break;
                    }
                }
            }

            // No head byte anywhere, so the whole buffer is discarded.
            if (!found)
            {
                sockerecvbufTemp = new byte[maxTempSize];
                Log.e("test", "\u627e\u4e0d\u5230\u5e27\u5934"+i);
                socketLen = 0;
                return false;
            }
        }

        // Fewer than four bytes cannot hold the head and the length, so it waits for more;
        // socketFlag stays true, so the next call rescans.
        if (socketLen < 4)
        {
            socketFlag = true;
            return false;
        }
        Temphead = sockerecvbufTemp[0];
        btemp[0] = sockerecvbufTemp[3];
        btemp[1] = sockerecvbufTemp[2];
        try {
            Templength = lhBaseDll.byteToShort(btemp);
        } catch (DataTranslateException e) {
            e.printStackTrace();
        }

        // A declared length above maxSize (2569) discards the buffered bytes.
        if (Templength > maxSize)
        {
            socketFlag = true;
            sockerecvbufTemp = new byte[maxTempSize];
            return  false;
        }
        byte Tempbottom = 0x00;
        // The tail byte is read only when the whole declared frame is buffered; otherwise
        // Tempbottom stays 0 and the frame counts as incomplete. For example, length 14 with 20
        // bytes buffered checks index 13.
        if (Templength > 1 && Templength <= socketLen)
            Tempbottom = sockerecvbufTemp[Templength - 1];
        if (Temphead == 0x7f)
        {
            if (Tempbottom == 0x7f)
            {
                // Copies exactly Templength bytes, so recvBuf must hold maxSize bytes, as the
                // receive thread's tmpBuf does.
                System.arraycopy(sockerecvbufTemp, 0, recvBuf, 0, Templength);
                if (socketLen >= Templength)
                {
                    // Shifts the rest down by Templength; for example, socketLen 30 and a 14-byte
                    // frame leave 16 bytes starting at offset 0.
                    int tempj = maxTempSize - Templength;
                    for (int v = 0; v < tempj; v++)
                    {
                        sockerecvbufTemp[v] = sockerecvbufTemp[v + Templength];
                    }
                    socketLen -= Templength;
                    if (socketLen > 0)
                        Log.e("test", "\u5269\u4f59\u6570\u636e\u957f\u5ea6:" + socketLen);
                } else
                {
                    sockerecvbufTemp = new byte[maxTempSize];
                    socketLen = 0;
                }
                socketFlag = true;
                return true;
            } else  //没有收到完整数据包
            {
                // When more than Templength bytes are buffered but the tail is not 0x7f, that span
                // is dropped and the next call rescans. Otherwise socketFlag false makes the next
                // call parse from offset 0 again once more bytes arrive.
                if (socketLen > Templength)
                {
                    int tempj = maxTempSize - Templength;
                    for (int v = 0; v < tempj; v++)
                    {
                        sockerecvbufTemp[v] = sockerecvbufTemp[v + Templength];
                    }
                    socketLen -= Templength;
                    socketFlag = true;

                } else
                {
                    Log.e("test", "\u6536\u5230\u4e0d\u5b8c\u6574\u6570\u636e");
                    socketFlag = false;
                }
            }
        } else  // 不是数据帧头  找帧头
        {
            socketFlag = true;
        }
        return false;
    }

    /**
     * 分发数据
     * @param head
     * @return
     */
    private boolean doData(DataHead head)  {
        // Only frames with Ack 0 reach the reply queue; others are dropped, and the result is
        // always true.
        switch(head.Ack)
        {
            case 0x00:
            {
                //回复
                doDataAnser(head);
            }
            break;
            default:
            {

            }
            break;
        }
        return true;
    }

    private boolean doDataAnser(DataHead head){
        switch(head.Ack)
        {
            case 0x00:      //打印标准回应
            {
                // The body length is the frame length minus 9, which matches the bytes GetNewHead
                // copied into data, starting with cmd, p0 and p1; a 14-byte frame queues 5 bytes.
                DataCmd dd = new DataCmd(head.cmd,head.p0,head.p1,0x00,head.length-9,head.data);
                NetSendReturnDataHead.offer(dd);
            }
            break;
            default:
            {
            }
            break;
        }
        return true;
    }
    //关闭command连接
    public void CloseCmdSocket() {
        // Clears the run flag first so the receive loop ends. The streams are null until
        // StartSocket has connected, so calling this earlier throws NullPointerException. An
        // IOException while closing the input stream skips closing the output stream and the
        // socket.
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
     * 发送数据
     *
     * @param datalen    发送數據长度
     * @param data       发送数据
     * @param readArray  回应数据
     * @return
     */
    public boolean SendData(byte[] data, int datalen, byte flag, byte port, byte cmd, byte p0, byte p1, byte[] readArray, byte[] readArrayLen){
        // The body is cmd, p0, p1 and then the first datalen bytes of data. A CRC16 is computed
        // over that body, and SetHeadBuf lays out a 14+datalen packet, so 11 bytes surround the
        // datalen+3 body. Port 0x02 returns right after the write; any other port waits for a
        // reply.
        int len = 14 + datalen;
        byte[] sendBuf = new byte[len];
        byte[] dataBuf = new byte[datalen + 3];
        dataBuf[0] = cmd;
        dataBuf[1] = p0;
        dataBuf[2] = p1;
        if (datalen > 0) {
            lhBaseDll.ArrayCopy(data, 0, datalen, dataBuf, 3);
        }
        int tempcrc = lhBaseDll.GetCRC16(dataBuf);
        lhBaseDll.SetHeadBuf(sendBuf,flag,port,(byte) 0x01, tempcrc,dataBuf);

        try {
            cmdOutputStream.write(sendBuf,0,len);
            cmdOutputStream.flush();
            if (port == 0x02)//表示是连续包不用等待返回
                return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        DataCmd dh = new DataCmd();
        return  WaitTimeSend(dh,readArray,readArrayLen);
    }
    /**
     * 发送数据
     *
     * @param datalen    发送數據长度
     * @param data       发送数据
     * @param readArray  回应数据
     * @return
     */
    public boolean SendDataToNewAccess(byte[] data, int datalen, byte flag, byte port, byte cmd, byte p0, byte p1, byte[] readArray, byte[] readArrayLen){
        // Same as SendData except that SetNewHeadBuf lays out the packet; the reply is still read
        // with the short-frame parser.
        int len = 14 + datalen;
        byte[] sendBuf = new byte[len];
        byte[] dataBuf = new byte[datalen + 3];
        dataBuf[0] = cmd;
        dataBuf[1] = p0;
        dataBuf[2] = p1;
        if (datalen > 0) {
            lhBaseDll.ArrayCopy(data, 0, datalen, dataBuf, 3);
        }
        int tempcrc = lhBaseDll.GetCRC16(dataBuf);
        lhBaseDll.SetNewHeadBuf(sendBuf,flag,port,(byte) 0x01, tempcrc,dataBuf);

        try {
            cmdOutputStream.write(sendBuf,0,len);
            cmdOutputStream.flush();
            if (port == 0x02)//表示是连续包不用等待返回
                return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        DataCmd dh = new DataCmd();
        return  WaitTimeSend(dh,readArray,readArrayLen);
    }
    /**
     * 等待回应发送
     * @param dh
     * @param readArray
     * @return
     */
    private boolean WaitTimeSend(DataCmd dh, byte[] readArray,byte[] readArrayLen) {
        // Polls the queue every 20 ms for up to 200 tries, about 4 s. For a reply with data, it
        // writes the intToByte form of datalen into readArrayLen and copies datalen bytes into
        // readArray, so both arrays must be large enough. A reply without data still ends the wait
        // with true; false means only that the tries ran out.
        boolean t = true;
        int Num = 0;
        for(;Num <200;Num++)
        {
            try {
                DataCmd cmd = NetSendReturnDataHead.poll();
                if(cmd != null)
                {
                    if(cmd.data != null)
                    {
                        byte[] temp = lhBaseDll.intToByte(cmd.datalen);
                        Log.v("\u957f\u5ea6", "\u957f\u5ea6" + cmd.datalen);
                        System.arraycopy(temp, 0, readArrayLen, 0, temp.length);
                        System.arraycopy(cmd.data,0,readArray,0,cmd.datalen);
                    }
                    break;
                }
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt cuts that sleep short but still counts as a try, and polling
                // continues.
                e.printStackTrace();
            }

        }
        if(Num >= 200)
        {
            t = false;
        }
        return t;
    }
    /**
     * Receive loop: it calls recvData every 20 ms until a frame is delivered or the flag is
     * cleared. tmpBuf is maxSize bytes, the largest frame getFrameDataNew accepts.
     */
    class CommandThreadA implements Runnable {

        private byte[] tmpBuf = new byte[maxSize];
        public void run()
        {
            Log.d("access","access Recv data");
            while(bCommandThreadRuning) {
                if(recvData(cmdInputStream, tmpBuf))
                {
                    // Ends the thread after the first delivered frame; a later reply needs
                    // StartSocket to start another thread.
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
