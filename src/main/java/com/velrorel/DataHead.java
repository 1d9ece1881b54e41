/*
 * Decodes one received frame from a byte array into public fields. GetHead and GetNewHead read the
 * short layout: Ack at offset 1, a 16-bit length at 2–3, sn at 4–5, SumACk at 6, then cmd, p0, p1
 * and the body from offset 7. GetMiuHead reads the long layout, with a 32-bit length at 2–5 and
 * cmd, p0, p1 and the body from offset 15. The socket classes build a fresh DataHead for every
 * frame.
 */
package com.velrorel;

import android.util.Log;

import com.braderio.lhBaseDll;

public class DataHead {

    public byte head = (byte)0x7f;          // 1 报文头标识
    public byte Ack = 0x00;             // 1 应答标识
    public short length = 0x00;            // 2 长度
    public int Miulength = 0x0;
    public short sn = 0x00;                // 2 协议序列号
    public byte SumACk = 0x00;          // 1
    public byte cmd = 0x00;             // 1          标识命令
    public byte p0 = 0x00;              // 1          标识参数0
    public byte p1 = 0x00;              // 1          标识参数1
    public byte[] data;         // x   其长度是标识中定义的长度消息体


    public void GetHead(byte[] avHeadBuf)
    {
        getPacketport(avHeadBuf);
        getPacketLen(avHeadBuf);
        getPacketSn(avHeadBuf);
        SumACk = avHeadBuf[6];
        // The body is the length-9 bytes from offset 7, so cmd, p0 and p1 are its first three
        // bytes; for example, length 14 gives a 5-byte body.
        if (length >= 9)
        {
            data  = new byte[length-9];
            System.arraycopy(avHeadBuf,7,data,0,length-9);
        }
        if (length >= 14)
        {
            cmd= avHeadBuf[7];           //1          标识命令
            p0 = avHeadBuf[8];           //1          标识参数0
            p1 = avHeadBuf[9];
        }

    }
    public void GetNewHead(byte[] avHeadBuf)
    {
        getPacketport(avHeadBuf);
        getPacketLen(avHeadBuf);
        getPacketSn(avHeadBuf);
        SumACk = avHeadBuf[6];
        if (length >= 9)
        {
            data  = new byte[length-9];
            System.arraycopy(avHeadBuf,7,data,0,length-9);
            // Unlike GetHead, cmd, p0 and p1 are set from length 9 upward, so the buffer must
            // reach offset 9 even when length is exactly 9.
            cmd= avHeadBuf[7];           //1          标识命令
            p0 = avHeadBuf[8];           //1          标识参数0
            p1 = avHeadBuf[9];
        }
        if (length >= 14)
        {
            cmd= avHeadBuf[7];           //1          标识命令
            p0 = avHeadBuf[8];           //1          标识参数0
            p1 = avHeadBuf[9];
        }

    }

   //获取应答码
    public void getPacketport(byte[] buf) {
        Ack= buf[1];
    }
    //获取报文长度
    public void getPacketLen(byte[] buf) {
           // Offsets 3 and then 2 are handed to byteToShort; if the conversion throws, length
           // keeps its previous value.
           byte[] btemp = new byte[2];
           btemp[0] = buf[3];
           btemp[1] = buf[2];
           try {
               length = lhBaseDll.byteToShort(btemp);
           } catch (DataTranslateException e) {
               e.printStackTrace();
           }
    }

    //获取大包报文长度
    public void getPacketMiuLen(byte[] buf) {
        byte[] btemp = new byte[4];
        btemp[0] = buf[5];
        btemp[1] = buf[4];
        btemp[2] = buf[3];
        btemp[3] = buf[2];
        try {
            Miulength = lhBaseDll.byteToInt(btemp);
            // Keeps only the low 16 bits, so a Miulength of 40000 leaves length at -25536 while
            // Miulength itself stays 40000.
            length = (short) Miulength;
        } catch (DataTranslateException e) {
            e.printStackTrace();
        }
    }
    //获取报文Sn(序号)
    public void getPacketSn(byte[] buf) {
        byte[] btemp = new byte[2];
        btemp[0] = buf[5];
        btemp[1] = buf[4];
        try {
            sn = lhBaseDll.byteToShort(btemp);
        } catch (DataTranslateException e) {
            e.printStackTrace();
        }
    }

    //获取大包报文头
    public void GetMiuHead(byte[] avHeadBuf)
    {
        getPacketport(avHeadBuf);
        getPacketMiuLen(avHeadBuf);
        SumACk = avHeadBuf[14];
        Log.v("test", "miu length:" + length);
        // With length 18 the body is the 3 bytes at offsets 15–17, the same bytes that go to cmd,
        // p0 and p1.
        if (length >= 18)
        {
            cmd= avHeadBuf[15];           //1          标识命令
            p0 = avHeadBuf[16];           //1          标识参数0
            p1 = avHeadBuf[17];
        }
        if (length >= 18)
        {
            data  = new byte[length-15];
            System.arraycopy(avHeadBuf,15,data,0,length-15);
        }
    }

}
