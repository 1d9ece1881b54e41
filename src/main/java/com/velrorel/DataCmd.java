/*
 * Holds one parsed reply for the socket classes: the cmd, p0 and p1 bytes from a DataHead, a
 * dataType tag, and a body of datalen bytes that WaitTimeSend later copies out to the caller.
 */
package com.velrorel;

public class DataCmd {

    //解析成功的数据区(cmd,p0,p1)标识，主要用于回应
    public byte cmd = 0x00;
    public byte p0 = 0x00;
    public byte p1 = 0x00;
    public int datalen = 0;//数据长度
    public int dataType = 0x00;//标识命令
    public byte[] data;
    public DataCmd()
    {
        data = null;
    }
    public DataCmd(byte mcmd, byte mp0, byte mp1, int mdataType)
    {
        cmd = mcmd;
        p0 = mp0;
        p1 = mp1;
        dataType = mdataType;
    }
    public DataCmd(byte mcmd, byte mp0, byte mp1,int mdataType , int mdatalen, byte[] mdata)
    {
        cmd = mcmd;
        p0 = mp0;
        p1 = mp1;
        dataType = mdataType;
        datalen = mdatalen;
        // Only the first datalen bytes of mdata are copied into a fresh array; with null mdata,
        // data stays null and WaitTimeSend skips the copy-out.
        if (mdata != null)
        {
            data = new byte[datalen];
            System.arraycopy(mdata,0,data,0,datalen);
        }
    }


}
