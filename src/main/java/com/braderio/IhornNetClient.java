/*
 * Client calls that each build a '#'-joined UTF-8 payload, send it with a three-byte command code
 * through lhBaseDll.SendDataNewServer to lhBaseDll.ServerIP and lhBaseDll.DBPort, and decode the
 * reply. Every method takes the same path: encode the payload, send into a fixed-size read buffer,
 * check the send result, check the status byte at read[2], then turn the bytes after the first
 * three into a UTF-8 string. The result goes back through FanHuiStr[0] and the Boolean return. On
 * success these are the decoded text and true; otherwise they are an error code as text and false.
 * The methods keep no instance state, and only getParentList reads shared state
 * (lhBaseUserInfo.HostListId).
 */
package com.braderio;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class IhornNetClient {

    //获取用户关注的设备列表
    //功能：获取用户关注设备列表的最新接口
    //输入：密钥	任务标识	版本号	用户ID	返回值
    //返回：密钥#任务标识#0#用户ID#序列号#解析字符串|……|解析字符串  //用#分割
    //解析字符串：获取用户关注的设备列表   返回：设备ID#最新网络报警编号#设备报警总数 ;
    public static Boolean GetDeviceList(String UserAppInfo, String[] FanHuiStr) {
        Boolean Rtn = false;

        // The buffer length is also the upper bound the reported reply length is checked against
        // below. A reported length above 25600 is therefore answered with "4" rather than copied.
        byte[] read = new byte[25600];
        String datastr = UserAppInfo;
        byte[] data = null;
        int datalen = 0;

        //字符串转换成字节
        try {
            // If encoding threw, data would stay null and datalen 0, and the request would still
            // be sent with an empty payload.
            data = datastr.getBytes("UTF8");
            datalen = data.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Every method here sends main command 4. The other two bytes vary per request, although
        // SendQuserMessageNum, SendQuserMessageListByAppid and sendQuserParentList all send 6 and
        // 8.
        byte mMStype = 4; //主指令
        byte mStype = 5;
        byte mps = 1;

        // Receives the reply length as four bytes, which lhBaseDll.toInt converts to an int after
        // the send.
        byte[] readlen = new byte[4];
        //通过网络发送信息
        int rtn;
        // Only rtn == 1 is treated as a completed exchange; any other value is reported as "-1".
        rtn = lhBaseDll.SendDataNewServer(lhBaseDll.ServerIP, lhBaseDll.DBPort, data, datalen, mMStype, mStype, mps, read, readlen);

        //判断发送成功后，处理数据
        if (rtn == 1) {           //接收数据正确，需要判断数据内容是否正确
            // read[2] is read as the server's status byte. Only 0 leads to decoding the text that
            // starts at index 3.
            if (read[2] == 0) {
                int datalenint;
                datalenint = lhBaseDll.toInt(readlen); //获取接收数据长度
                // Both bounds are needed. At least 3 keeps the copy length from going negative,
                // and at most read.length keeps arraycopy inside the buffer. For example, a
                // reported length of 40 copies read[3] through read[39], which is 37 bytes. A
                // length of exactly 3 gives an empty string and true.
                if (datalenint >= 3 && datalenint <= read.length) {
                    datalenint = datalenint - 3;   //去除密钥、任务、正确标识这三字节长度
                    byte[] destData = new byte[datalenint];
                    // Skips the three leading bytes, so destData holds only the reply text.
                    System.arraycopy(read, 3, destData, 0, datalenint);
                    try {
                        String tempStr = new String(destData, "UTF-8");
                        FanHuiStr[0] = tempStr;
                        Log.v("test","获取设备列表数据="+tempStr);
                    } catch (UnsupportedEncodingException e) {
                        Rtn = false;
                        e.printStackTrace();
                    }
                    Rtn = true;
                }
                else
                {//所以接收到的数据都是含有长度字节的数据，当数据长度小于3 个字节时,则不正确
                    FanHuiStr[0] = "4";    //接收数据内容不正确
                    Rtn = false;
                }
            } else {
                // Java bytes are signed, so the code text is the signed decimal value. Status 5
                // gives "5", while a byte of 200 gives "-56".
                int intnum = read[2];
                FanHuiStr[0] = String.valueOf(intnum);
                Rtn = false;
            }
        }else {
            FanHuiStr[0] = "-1";    //发送失败
            Rtn = false;
        }
        return Rtn;
    }

    //获取用户关注的所有主机状态报警数量接口
    //功能：获取用户关注的所有主机状态报警数量
    //输入：密钥	任务标识	版本号	用户ID	获取APP用户ID	返回值
    //返回：密钥#任务标识#0#用户ID#序列号#解析字符串|……|解析字符串  //用#分割
    //解析字符串：返回：设备状态id&返回数据
    public static Boolean SendQuserAllDeviceAlarmNum( String[] FanHuiStr) {
        Boolean Rtn = false;

        byte[] read = new byte[20];
        byte[] data = null;
        int datalen = 0;

        byte mMStype = 4; //主指令
        byte mStype = 3;
        byte mps = 4;

        byte[] readlen = new byte[4];
        //通过网络发送信息
        int rtn;
        // Passes the null data straight through; what SendDataNewServer does with a null array is
        // up to that method.
        rtn = lhBaseDll.SendDataNewServer(lhBaseDll.ServerIP, lhBaseDll.DBPort, data, datalen, mMStype, mStype, mps, read, readlen);

        //判断发送成功后，处理数据
        if (rtn == 1) {           //接收数据正确，需要判断数据内容是否正确
            if (read[2] == 0) {
                int datalenint;
                datalenint = lhBaseDll.toInt(readlen); //获取接收数据长度
                // The bound here is the 20-byte buffer. A reported length of 21 is answered with
                // "4" even when the status is 0.
                if (datalenint >= 3 && datalenint <= read.length) {
                    datalenint = datalenint - 3;   //去除密钥、任务、正确标识这三字节长度
                    byte[] destData = new byte[datalenint];
                    System.arraycopy(read, 3, destData, 0, datalenint);
                    try {
                        String tempStr = new String(destData, "UTF-8");
                        FanHuiStr[0] = tempStr;
                        Log.v("test","获取报警列表数目="+tempStr);
                    } catch (UnsupportedEncodingException e) {
                        Rtn = false;
                        e.printStackTrace();
                    }
                    Rtn = true;
                }
                else
                {//所以接收到的数据都是含有长度字节的数据，当数据长度小于3 个字节时,则不正确
                    FanHuiStr[0] = "4";    //接收数据内容不正确
                    Rtn = false;
                }
            } else {
                // Any nonzero status is passed back as its signed value, and false is returned.
                int intnum = read[2];
                FanHuiStr[0] = String.valueOf(intnum);
                Rtn = false;
            }
        }else {
            FanHuiStr[0] = "-1";    //发送失败
            Rtn = false;
        }
        return Rtn;
    }


    //获取用户关注的所有主机状态报警列表接口
    //功能：获取用户关注的所有主机状态报警列表
    //输入：密钥	任务标识	版本号	用户ID	获取APP用户ID	页码	页码大小	返回值
    //返回：密钥#任务标识#0#用户ID#序列号#解析字符串|……|解析字符串  //用#分割
    //解析字符串：获取用户关注的设备状态列表   返回：设备编号#报警内容#报警时间 ;
    public static Boolean SendQuserAllDeviceAlarmList(String Page, String PageNum, String[] FanHuiStr) {
        Boolean Rtn = false;

        byte[] read = new byte[3560];
        // String concatenation turns a null Page or PageNum into the text "null", which is then
        // sent rather than rejected.
        String datastr = Page+"#"+PageNum;
        byte[] data = null;
        int datalen = 0;

        //字符串转换成字节
        try {
            data = datastr.getBytes("UTF8");
            datalen = data.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte mMStype = 4; //主指令
        byte mStype = 3;
        byte mps = 5;

        byte[] readlen = new byte[4];
        //通过网络发送信息
        int rtn;
        rtn = lhBaseDll.SendDataNewServer(lhBaseDll.ServerIP, lhBaseDll.DBPort, data, datalen, mMStype, mStype, mps, read, readlen);

        //判断发送成功后，处理数据
        if (rtn == 1) {           //接收数据正确，需要判断数据内容是否正确
            if (read[2] == 0) {
                int datalenint;
                datalenint = lhBaseDll.toInt(readlen); //获取接收数据长度
                // A reply reporting more than 3560 bytes is refused with "4", so a page size that
                // makes the server reply longer than that never yields data.
                if (datalenint >= 3 && datalenint <= read.length) {
                    datalenint = datalenint - 3;   //去除密钥、任务、正确标识这三字节长度
                    byte[] destData = new byte[datalenint];
                    System.arraycopy(read, 3, destData, 0, datalenint);
                    try {
                        String tempStr = new String(destData, "UTF-8");
                        FanHuiStr[0] = tempStr;
                        Log.v("test","获取报警数据="+tempStr);
                    } catch (UnsupportedEncodingException e) {
                        Rtn = false;
                        e.printStackTrace();
                    }
                    Rtn = true;
                }
                else
                {//所以接收到的数据都是含有长度字节的数据，当数据长度小于3 个字节时,则不正确
                    FanHuiStr[0] = "4";    //接收数据内容不正确
                    Rtn = false;
                }
            } else {
                int intnum = read[2];
                FanHuiStr[0] = String.valueOf(intnum);
                Rtn = false;
            }
        }else {
            // Covers every rtn other than 1, whatever the status byte holds.
            FanHuiStr[0] = "-1";    //发送失败
            Rtn = false;
        }
        return Rtn;
    }
    //获取单个主机未解除报警的数量接口
    //功能：获取单个设备未解除报警的数量
    //输入：密钥	任务标识	版本号	用户ID 需要获取的设备ID	返回值
    //返回：密钥#任务标识#0#用户ID#序列号#解析字符串|……|解析字符串  //用#分割
    //解析字符串：返回：设备状态id&返回数据
    public static Boolean SendQuserDeviceAlarmNum(String DeviceID, String[] FanHuiStr) {
        Boolean Rtn = false;

        byte[] read = new byte[20];
        // A null DeviceID makes getBytes throw NullPointerException, which the
        // UnsupportedEncodingException catch does not handle, so it propagates to the caller.
        String datastr = DeviceID;
        byte[] data = null;
        int datalen = 0;

        //字符串转换成字节
        try {
            data = datastr.getBytes("UTF8");
            datalen = data.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte mMStype = 4; //主指令
        byte mStype = 3;
        byte mps = 2;

        byte[] readlen = new byte[4];
        //通过网络发送信息
        int rtn;
        rtn = lhBaseDll.SendDataNewServer(lhBaseDll.ServerIP, lhBaseDll.DBPort, data, datalen, mMStype, mStype, mps, read, readlen);

        //判断发送成功后，处理数据
        if (rtn == 1) {           //接收数据正确，需要判断数据内容是否正确
            if (read[2] == 0) {
                int datalenint;
                datalenint = lhBaseDll.toInt(readlen); //获取接收数据长度
                // With this 20-byte buffer the accepted lengths run from 3 to 20, giving 0 to 17
                // bytes of text.
                if (datalenint >= 3 && datalenint <= read.length) {
                    datalenint = datalenint - 3;   //去除密钥、任务、正确标识这三字节长度
                    byte[] destData = new byte[datalenint];
                    System.arraycopy(read, 3, destData, 0, datalenint);
                    try {
                        String tempStr = new String(destData, "UTF-8");
                        FanHuiStr[0] = tempStr;
                        Log.v("test","获取报警列表数目="+tempStr);
                    } catch (UnsupportedEncodingException e) {
                        Rtn = false;
                        e.printStackTrace();
                    }
                    Rtn = true;
                }
                else
                {//所以接收到的数据都是含有长度字节的数据，当数据长度小于3 个字节时,则不正确
                    FanHuiStr[0] = "4";    //接收数据内容不正确
                    Rtn = false;
                }
            } else {
                int intnum = read[2];
                FanHuiStr[0] = String.valueOf(intnum);
                Rtn = false;
            }
        }else {
            FanHuiStr[0] = "-1";    //发送失败
            Rtn = false;
        }
        return Rtn;
    }

    //获取单个主机状态报警列表接口
    //功能：获取单个主机下状态报警列表
    //输入：密钥	任务标识	版本号	用户ID 需要获取设备ID	页码	页码大小	返回值
    //返回：密钥#任务标识#0#用户ID#序列号#解析字符串|……|解析字符串  //用#分割
    //解析字符串：获取用户关注的设备状态列表   返回：设备编号#报警内容#报警时间 ;
    public static Boolean SendQuserDeviceAlarmListByDeviceID(String DeviceID, String Page, String PageNum, String[] FanHuiStr) {
        Boolean Rtn = false;

        byte[] read = new byte[3560];
        String datastr = DeviceID+"#"+ Page+"#"+PageNum;
        byte[] data = null;
        int datalen = 0;

        //字符串转换成字节
        try {
            // The payload length is measured in UTF-8 bytes, not characters, so a non-ASCII
            // DeviceID gives a datalen larger than datastr.length().
            data = datastr.getBytes("UTF8");
            datalen = data.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte mMStype = 4; //主指令
        byte mStype = 3;
        byte mps = 3;

        byte[] readlen = new byte[4];
        //通过网络发送信息
        int rtn;
        rtn = lhBaseDll.SendDataNewServer(lhBaseDll.ServerIP, lhBaseDll.DBPort, data, datalen, mMStype, mStype, mps, read, readlen);

        //判断发送成功后，处理数据
        if (rtn == 1) {           //接收数据正确，需要判断数据内容是否正确
            if (read[2] == 0) {
                int datalenint;
                datalenint = lhBaseDll.toInt(readlen); //获取接收数据长度
                // The same bounds apply against 3560, so at most 3557 bytes of alarm text are
                // decoded.
                if (datalenint >= 3 && datalenint <= read.length) {
                    datalenint = datalenint - 3;   //去除密钥、任务、正确标识这三字节长度
                    byte[] destData = new byte[datalenint];
                    System.arraycopy(read, 3, destData, 0, datalenint);
                    try {
                        String tempStr = new String(destData, "UTF-8");
                        FanHuiStr[0] = tempStr;
                        Log.v("test","获取报警数据="+tempStr);
                    } catch (UnsupportedEncodingException e) {
                        Rtn = false;
                        e.printStackTrace();
                    }
                    Rtn = true;
                }
                else
                {//所以接收到的数据都是含有长度字节的数据，当数据长度小于3 个字节时,则不正确
                    FanHuiStr[0] = "4";    //接收数据内容不正确
                    Rtn = false;
                }
            } else {
                int intnum = read[2];
                FanHuiStr[0] = String.valueOf(intnum);
                Rtn = false;
            }
        }else {
            FanHuiStr[0] = "-1";    //发送失败
            Rtn = false;
        }
        return Rtn;
    }

    //获取用户的消息总数
    //功能：获取用户的消息总数
    //输入：密钥	任务标识	版本号	用户ID	获得消息类型（0:母调拨查岗消息1:调拨收看消息2:预警消息3:提示消息）	获取APP用户ID	返回值
    //返回：密钥#任务标识#0#用户ID#序列号#解析字符串|……|解析字符串  //用#分割
    //解析字符串：返回：母调拨查岗消息总总数
    public static Boolean SendQuserMessageNum(String TypeStr,String AppID,  String[] FanHuiStr) {
        Boolean Rtn = false;

        byte[] read = new byte[20];
        String datastr = TypeStr+"#"+AppID;
        byte[] data = null;
        int datalen = 0;

        //字符串转换成字节
        try {
            data = datastr.getBytes("UTF8");
            datalen = data.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte mMStype = 4; //主指令
        byte mStype = 6;
        byte mps = 8;

        byte[] readlen = new byte[4];
        //通过网络发送信息
        int rtn;
        rtn = lhBaseDll.SendDataNewServer(lhBaseDll.ServerIP, lhBaseDll.DBPort, data, datalen, mMStype, mStype, mps, read, readlen);

        //判断发送成功后，处理数据
        if (rtn == 1) {           //接收数据正确，需要判断数据内容是否正确
            if (read[2] == 0) {
                int datalenint;
                datalenint = lhBaseDll.toInt(readlen); //获取接收数据长度
                // The short buffer keeps this reply to a count; anything past 20 bytes in total is
                // refused with "4".
                if (datalenint >= 3 && datalenint <= read.length) {
                    datalenint = datalenint - 3;   //去除密钥、任务、正确标识这三字节长度
                    byte[] destData = new byte[datalenint];
                    System.arraycopy(read, 3, destData, 0, datalenint);
                    try {
                        String tempStr = new String(destData, "UTF-8");
                        FanHuiStr[0] = tempStr;
                        Log.v("test","获取列表数目="+tempStr);
                    } catch (UnsupportedEncodingException e) {
                        Rtn = false;
                        e.printStackTrace();
                    }
                    Rtn = true;
                }
                else
                {//所以接收到的数据都是含有长度字节的数据，当数据长度小于3 个字节时,则不正确
                    FanHuiStr[0] = "4";    //接收数据内容不正确
                    Rtn = false;
                }
            } else {
                // The server's nonzero status is returned as text so the caller can tell it apart
                // from the local codes "4" and "-1", unless the two share a value.
                int intnum = read[2];
                FanHuiStr[0] = String.valueOf(intnum);
                Rtn = false;
            }
        }else {
            FanHuiStr[0] = "-1";    //发送失败
            Rtn = false;
        }
        return Rtn;
    }

    //获取用户的消息列表
    //功能：获取用户的消息列表
    //输入：密钥	任务标识	版本号	用户ID	获得消息类型（0:母调拨查岗消息1:调拨收看消息2:预警消息3:提示消息）	获取APP用户ID	页码	页码大小	返回值
    //返回：密钥#任务标识#0#用户ID#序列号#解析字符串|……|解析字符串  //用#分割
    //解析字符串：母调拨查岗消息总数   返回：消息编号#消息类型#消息内容   其中消息类型	1:在线时间段管理奖惩  2:预警信息  3:提示	信息
    public static Boolean SendQuserMessageListByAppid(String TypeStr, String AppID, String Page , String PageNum, String[] FanHuiStr) {
        Boolean Rtn = false;

        byte[] read = new byte[3560];
        String datastr = TypeStr+"#"+AppID+ "#" + Page+"#"+PageNum;
        byte[] data = null;
        int datalen = 0;

        //字符串转换成字节
        try {
            data = datastr.getBytes("UTF8");
            datalen = data.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte mMStype = 4; //主指令
        byte mStype = 6;
        byte mps = 8;

        byte[] readlen = new byte[4];
        //通过网络发送信息
        int rtn;
        rtn = lhBaseDll.SendDataNewServer(lhBaseDll.ServerIP, lhBaseDll.DBPort, data, datalen, mMStype, mStype, mps, read, readlen);

        //判断发送成功后，处理数据
        if (rtn == 1) {           //接收数据正确，需要判断数据内容是否正确
            if (read[2] == 0) {
                int datalenint;
                datalenint = lhBaseDll.toInt(readlen); //获取接收数据长度
                // The same length bounds apply here: 3 to 3560 bytes are accepted.
                if (datalenint >= 3 && datalenint <= read.length) {
                    datalenint = datalenint - 3;   //去除密钥、任务、正确标识这三字节长度
                    byte[] destData = new byte[datalenint];
                    System.arraycopy(read, 3, destData, 0, datalenint);
                    try {
                        String tempStr = new String(destData, "UTF-8");
                        FanHuiStr[0] = tempStr;
                    } catch (UnsupportedEncodingException e) {
                        Rtn = false;
                        e.printStackTrace();
                    }
                    Rtn = true;
                }
                else
                {//所以接收到的数据都是含有长度字节的数据，当数据长度小于3 个字节时,则不正确
                    FanHuiStr[0] = "4";    //接收数据内容不正确
                    Rtn = false;
                }
            } else {
                int intnum = read[2];
                FanHuiStr[0] = String.valueOf(intnum);
                Rtn = false;
            }
        }else {
            FanHuiStr[0] = "-1";    //发送失败
            Rtn = false;
        }
        return Rtn;
    }

    //获取学生家长的数据列表
    //输入：密钥	任务标识	版本号	用户ID	获得消息类型（0:民警上班签到1:习题课签到2:时间表）	获取APP用户ID	页码	页码大小	返回值
    //返回：密钥#任务标识#0#用户ID#序列号#解析字符串|……|解析字符串  //用#分割
    //解析字符串：返回：消息编号#消息类型#消息内容
    // 0:民警上班签到:日期#签到时间 （周二#2018/8/1 23:59:59）1:习题课签到:日期#课程#上课时间#签到时间（周二#课程#2018/8/1 23:59:59#2018/8/2 23:59:59）2:时间表:日期#课程#上课时间 （周二#课程#8:00-8:45）
    public static Boolean sendQuserParentList(String TypeStr, String AppID, String Page , String PageNum, String[] FanHuiStr) {
        Boolean Rtn = false;

        byte[] read = new byte[3560];
        String datastr = TypeStr+"#"+AppID+ "#" + Page+"#"+PageNum;
        byte[] data = null;
        int datalen = 0;

        //字符串转换成字节
        try {
            data = datastr.getBytes("UTF8");
            datalen = data.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte mMStype = 4; //主指令
        byte mStype = 6;
        byte mps = 8;

        byte[] readlen = new byte[4];
        //通过网络发送信息
        int rtn;
        rtn = lhBaseDll.SendDataNewServer(lhBaseDll.ServerIP, lhBaseDll.DBPort, data, datalen, mMStype, mStype, mps, read, readlen);

        //判断发送成功后，处理数据
        if (rtn == 1) {           //接收数据正确，需要判断数据内容是否正确
            if (read[2] == 0) {
                int datalenint;
                datalenint = lhBaseDll.toInt(readlen); //获取接收数据长度
                // The bounds give from 0 to 3557 bytes of decoded text.
                if (datalenint >= 3 && datalenint <= read.length) {
                    datalenint = datalenint - 3;   //去除密钥、任务、正确标识这三字节长度
                    byte[] destData = new byte[datalenint];
                    System.arraycopy(read, 3, destData, 0, datalenint);
                    try {
                        String tempStr = new String(destData, "UTF-8");
                        FanHuiStr[0] = tempStr;
                        Log.v("test", "获取数据=" + tempStr);
                    } catch (UnsupportedEncodingException e) {
                        Rtn = false;
                        e.printStackTrace();
                    }
                    Rtn = true;
                } else {//所以接收到的数据都是含有长度字节的数据，当数据长度小于3 个字节时,则不正确
                    FanHuiStr[0] = "4";    //接收数据内容不正确
                    Rtn = false;
                }
            } else {
                // As in the other calls, the status is passed back signed, and false is returned.
                int intnum = read[2];
                FanHuiStr[0] = String.valueOf(intnum);
                Rtn = false;
            }
        } else {
            FanHuiStr[0] = "-1";    //发送失败
            Rtn = false;
        }
        return Rtn;
    }

    //获取家长列表
    //输入：当前主机列表ID
    public static Boolean getParentList(String[] FanHuiStr) {
        Boolean Rtn = false;

        byte[] read = new byte[25600];
        // This value is logged before it is encoded and sent.
        String datastr = String.valueOf(lhBaseUserInfo.HostListId);
        Log.e("Ban","HostListId:"+datastr);
        byte[] data = null;
        int datalen = 0;

        //字符串转换成字节
        try {
            data = datastr.getBytes("UTF8");
            datalen = data.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte mMStype = 4; //主指令
        byte mStype = 1;
        byte mps = 2;

        byte[] readlen = new byte[4];
        //通过网络发送信息
        int rtn;
        rtn = lhBaseDll.SendDataNewServer(lhBaseDll.ServerIP, lhBaseDll.DBPort, data, datalen, mMStype, mStype, mps, read, readlen);

        //判断发送成功后，处理数据
        if (rtn == 1) {           //接收数据正确，需要判断数据内容是否正确
            // Logs the raw status byte before it is checked, whenever the send returned 1.
            Log.e("test", String.valueOf(read[2]));
            if (read[2] == 0) {
                int datalenint;
                datalenint = lhBaseDll.toInt(readlen); //获取接收数据长度
                // The 25600-byte bound allows up to 25597 bytes of list text.
                if (datalenint >= 3 && datalenint <= read.length) {
                    datalenint = datalenint - 3;   //去除密钥、任务、正确标识这三字节长度
                    byte[] destData = new byte[datalenint];
                    System.arraycopy(read, 3, destData, 0, datalenint);
                    try {
                        String tempStr = new String(destData, "UTF-8");
                        FanHuiStr[0] = tempStr;
                    } catch (UnsupportedEncodingException e) {
                        Rtn = false;
                        e.printStackTrace();
                    }
                    Rtn = true;
                } else {//所以接收到的数据都是含有长度字节的数据，当数据长度小于3 个字节时,则不正确
                    FanHuiStr[0] = "4";    //接收数据内容不正确
                    Rtn = false;
                }
            } else {
                // The status is passed back as its signed value, and false is returned.
                int intnum = read[2];
                FanHuiStr[0] = String.valueOf(intnum);
                Rtn = false;
            }
        } else {
            FanHuiStr[0] = "-1";    //发送失败
            Rtn = false;
        }
        // Runs on every path, logging the final FanHuiStr[0] together with Rtn.
        Log.e("test", "获取家长列表数据="+FanHuiStr[0]+Rtn);
        return Rtn;
    }
}
