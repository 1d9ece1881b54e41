/*
 * Keeps one TCP connection to a server and speaks a framed binary protocol over it. A receive
 * thread polls the socket, rebuilds 0x7F-delimited frames in a reassembly buffer and routes each
 * one. Replies to our requests go onto a queue that the sending methods poll. Commands pushed by
 * the server are acknowledged and turned into strings on the lhalarmMessage queues. A second
 * thread sends a heartbeat every few seconds while logged in. The caller is expected to connect
 * with StartSocket or ReStartSocket, log in with SendLoginServer or SendRegNewServer, and only
 * then call the request methods, which do nothing unless isLogin is true.
 */
package com.velrorel;

import android.annotation.SuppressLint;
import android.util.Log;

import com.braderio.lhBaseDll;
import com.braderio.lhBaseUserInfo;
import com.braderio.lhalarmMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class lhSocket {

	/**
	 * Set true only after the socket reports connected and the receive thread has been started;
	 * the heartbeat loop sends only while this is true.
	 */
	public boolean islink = false;
	
	/**
	 * Holds the result of the last login or registration, and is cleared when a heartbeat write
	 * fails; SendBangDing, SendBangDing2 and SendGetDeviceList return false without sending while
	 * it is false.
	 */
	public boolean isLogin=false;
	
	
	/**
	 * Three separate sequence counters, chosen by the port argument of the send methods: port 0
	 * uses HeartSn, port 1 uses Sendsn and any other port uses RecvSn. resetSocket sets all three
	 * back to zero.
	 */
	private int HeartSn=0;
	private int Sendsn=0;
	private int RecvSn=0;
	
	private InputStream cmdInputStream = null;
	private OutputStream cmdOutputStream = null;

	public Socket cmdSocket = null;

	/**
	 * Both run flags are volatile because they are written by caller threads and read in the loops
	 * of the receive and heartbeat threads.
	 */
	private volatile boolean bCommandThreadRuning = false;
	private volatile boolean bHeartThreadRuning = false;
	public 	String Tag="Socket";
	byte [] Recvb=null;

    /**
     * When true, getFrameDataNew appends the new chunk before parsing. recvData sets it before the
     * first extraction and getFrameDataNew clears it, so later calls for the same chunk only parse
     * what is left in the buffer.
     */
    public boolean socketValue=true;

    /**
     * When true, getFrameDataNew first skips bytes up to the next 0x7F. It is set false while a
     * frame with a valid header is waiting for more bytes, so the next call keeps the current
     * alignment.
     */
    public boolean socketFlag=true;
    /**
     * Number of valid bytes at the start of sockerecvbufTemp; bytes past this index are leftovers
     * from earlier shifts and are never parsed.
     */
    public int socketLen=0;


    byte [] sockerecvbufTemp;

    /**
     * maxTempSize is the capacity of the reassembly buffer. maxSize is the largest frame length
     * accepted, and also the size of the receive thread's frame buffer, so any accepted frame fits
     * in it.
     */
    private int maxTempSize=52000;
    private int maxSize=2569;
    private int status=0;
    private int RecvIdl=0;
    
    // 收组包相关变量
    private int MutipRecvStart = 1;
    private int MutipRecvMid = 2;
    private int MutipRecvEnd = 3;
    private byte[] MutiBuff;
    private int MutiBuffLength = 0;
    private int index = 0;
    
    private int statusDown=0;
    private byte[] MutiBuffDown;
    private int MutiBuffLengthDown = 0;
    private int indexDown = 0;
    
    public Date HeartTime = null;	
	/**
	 * Serializes socket writes in SendDataOrg with CloseCmdSocket, so the streams are not closed
	 * in the middle of a write.
	 */
	private final  ReentrantLock lock = new ReentrantLock(); 

    public lhSocket()
    {
    	islink=false;
    	isLogin=false;
    	HeartSn=0;
      Sendsn=0;
    	RecvSn=0;
    	bCommandThreadRuning=true;
    	bHeartThreadRuning=true;

    	
    	// The reply queue must be concurrent because the receive thread offers to it while a
    	// caller thread polls it in WaitTimeSend.
    	NetSendReturnDataHead = new ConcurrentLinkedQueue<DataCmd>();
    	NetRecvReturnDataHead = new LinkedList<DataHead>();
    }
    
    /**
     * Clears the link and login state and restarts the sequence numbering; it does not touch the
     * socket, the receive-thread flag or the reassembly buffer.
     */
    public void resetSocket()
    {
    	islink=false;
    	isLogin=false;
    	bHeartThreadRuning=true;
    	HeartSn=0;
        Sendsn=0;
      	RecvSn=0;
    }
    
    /**
     * Connects while blocking the calling thread. On any connection error the exception is printed
     * and islink stays false from resetSocket, and no threads are started.
     */
    public void StartSocket(String ServerIP, int port)
    {
		try {	
			resetSocket();
			cmdSocket = new Socket(ServerIP, port);
			cmdSocket.setKeepAlive(true);
			cmdInputStream = cmdSocket.getInputStream();
			cmdOutputStream = cmdSocket.getOutputStream();
			if (cmdSocket.isConnected()) {
				islink = true;
				bCommandThreadRuning = true;
				// 启动socket接收处理线程
				(RecvThread = new Thread(new CommandThread())).start();
				StartHeartInfo();

			}
			else
			{
				islink = false;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Order matters here. Clearing the run flag and closing the socket make the old receive thread
     * leave its loop, and join waits until it has. The buffer is then reset so bytes left from the
     * old connection are not joined to the new stream.
     */
    public void ReStartSocket(String ServerIP, int port)
    {
    	resetSocket();
		try {	
			bCommandThreadRuning = false;// 停掉旧的接收线程，再清掉旧连接没收完的数据
			if (cmdSocket!=null)
			{
				cmdSocket.close();
			}
			if (RecvThread != null)
				RecvThread.join();
			socketLen = 0;
			socketFlag = true;
			cmdSocket = new Socket(ServerIP, port);
			cmdInputStream = cmdSocket.getInputStream();
			cmdOutputStream = cmdSocket.getOutputStream();
			if (cmdSocket.isConnected()) {
				islink = true;
				bCommandThreadRuning = true;
				// 启动socket接收处理线程
				(RecvThread = new Thread(new CommandThread())).start();
				StartHeartInfo();

			}
			else
			{
				islink = false;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Sleeps for the given milliseconds; an interrupt ends the sleep early and is ignored.
     */
    public void ThreadSleepTime(int time)
    {
    	try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
    }

    /// <summary>
    /// 接收控制命令数据
    /// </summary>
    /// <param name="is">Socket接收命令数据通道</param>
    /// <param name="recvBuf">接收一帧数据的缓存</param>
    /// <returns>接收是否成功</returns>
    private boolean recvData(InputStream is, byte[] recvBuf)
    {

        try
        {
            int count = is.available(); 
            if (count > 0)
            {
            	System.out.println("data");
                if(Recvb!=null)
                	Recvb=null;
                Recvb = new byte[count];   
                int readCount = 0; // 已经成功读取的字节的个数  
                while (readCount < count)  
                {  
                	readCount += is.read(Recvb, readCount, count - readCount );  
                }  
                boolean t=false;
                socketValue=true;
                while (bCommandThreadRuning)
                {
                	Log.v("recvData", "recv readCount=" + String.format("%d", readCount));
                	// recvBuf is overwritten by each frame, so the header must be parsed and the
                	// frame dispatched before the next call.
                	t = getFrameDataNew(Recvb, readCount, recvBuf);
                	
                    if (t == false)
                    {
                    	System.out.println(" getFrameDataNew data over");
                        return false;
                    }
                    DataHead dh = new DataHead();
                    dh.GetNewHead(recvBuf);
                    System.out.println("recvData "+dh.cmd+" "+dh.p0+" "+dh.p1);
                    doData(dh);              
                }
                return true;
            }
        }
        catch (Exception e)
        {
        	Log.d("lhSocket","recvData Exception"+e.toString());
        }
        return false;
    }
    /**
     * Appends the chunk when socketValue is set, then tries to cut one frame from the front of the
     * buffer into recvBuf. A frame starts with 0x7F, carries its total length in bytes 2 and 3,
     * and ends with 0x7F at index length-1. Returns true only when a whole frame was copied out.
     * Leftover bytes stay in the buffer for the next call.
     */
    private boolean getFrameDataNew(byte[] TempBuf, int Len, byte[] recvBuf)
    {
       Log.e("getFrameDataNew", "goto getFrameDataNew");  
        byte Temphead = 0;
        byte Tempbottom = 0;
        byte[] btemp = new byte[2];
        short Templength = 0;
        //检查tempbuf
        if (socketValue)
        {
            if (sockerecvbufTemp == null)
            {
                sockerecvbufTemp = new byte[maxTempSize];
            }
            // When the chunk would overflow the buffer, the buffered bytes and the new chunk are
            // both dropped. For example, socketLen 51000 plus Len 2000 gives 53000, which is more
            // than 52000, so everything is discarded.
            int tttemp=socketLen + Len;
            if(tttemp>maxTempSize)
        	{
        		    socketLen=0;
        		    sockerecvbufTemp = new byte[maxTempSize];
        	        return false;
        	}
            System.arraycopy(TempBuf, 0, sockerecvbufTemp, socketLen, Len);
            socketLen = socketLen + Len;
        }
        //检查长度
        if (socketLen == 0)
        {
            return false;
        }
        //检查头部0x7F

        socketValue = false;
        // Drops every byte before the first 0x7F. If no 0x7F is present at all, the whole buffer
        // is cleared, because none of it can start a frame.
        if (socketFlag)
        {
            for (int i = 0; i <= socketLen; i++)
            {
                if (sockerecvbufTemp[i] == 0x7F)
                {
                    if (i == 0)
                    {

                    }
                    else
                    {
                        // 丢掉头部之前的错误数据
                        int tempj = maxTempSize - i;
                        // Shifts the whole tail of the array, not just the valid bytes; only the
                        // first socketLen bytes count after the shift.
                        System.arraycopy(sockerecvbufTemp, i, sockerecvbufTemp, 0, tempj);
                        socketLen = socketLen - i;
                    }
                    break;
                }
                if (i == socketLen)
                {
                    sockerecvbufTemp = new byte[maxTempSize];
                    socketLen = 0;
                    return false;
                }
            }
        }
         
        // The length field ends at index 3, so at least 4 bytes are needed before it can be read.
        if (socketLen < 4)
        {
            //不完整数据报 继续recv
            socketFlag = true;
            return false;
        }
        
        //读取长度
        Temphead = sockerecvbufTemp[0];
        // Byte 3 is passed before byte 2 into lhBaseDll.byteToShort; the frame length comes from
        // that call.
        btemp[0] = sockerecvbufTemp[3];
        btemp[1] = sockerecvbufTemp[2];

        try {
			Templength = lhBaseDll.byteToShort(btemp);
		} catch (DataTranslateException e1) {
			e1.printStackTrace();
		}  
        
        // A length above maxSize cannot fit the frame buffer, so the buffered data is discarded
        // and the next call rescans for a header.
        if (Templength > maxSize)
        {
            socketFlag = true;
            sockerecvbufTemp = new byte[maxTempSize];
            return false;
        }

        // The trailer is read only when the whole claimed frame is buffered. Otherwise Tempbottom
        // is 0 and the code takes the "incomplete" branch.
        if (Templength > 1 && Templength <= socketLen)
        {
            Tempbottom = sockerecvbufTemp[Templength - 1];
        }
        else
        {
            Tempbottom = 0;
        }
        if (Temphead == 0x7F)
        {
            if (Tempbottom == 0x7F)
            {
            	// The copy fits in recvBuf because Templength was checked against maxSize above.
            	System.arraycopy(sockerecvbufTemp, 0, recvBuf, 0, Templength);
                if (socketLen >= Templength)
                {
                    // Moves the bytes after the frame to the front. For example, socketLen 30 with
                    // a 20-byte frame leaves 10 bytes at index 0, which the next call parses
                    // without appending.
                    int tempj = maxTempSize - Templength;
                    System.arraycopy(sockerecvbufTemp, Templength, sockerecvbufTemp, 0, tempj);
                    socketLen = socketLen - Templength;
                    if (socketLen > 0)
                    {
                        Log.e("getFrameDataNew", "剩余数据长度:" + socketLen);  
                    }
                }
                else
                {
                    sockerecvbufTemp = new byte[maxTempSize];
                    socketLen = 0;
                }

                socketFlag = true;
                return true;
            }
            else
            {
                // Header present but no trailer. If more bytes are buffered than the claimed
                // length, the claimed span is treated as bad and dropped. Otherwise the frame is
                // assumed to be still arriving, and the header scan is skipped on the next call.
                if (socketLen > Templength)
                {
                    int tempj = maxTempSize - Templength;
                    System.arraycopy(sockerecvbufTemp, Templength, sockerecvbufTemp, 0, tempj);
                    socketLen = socketLen - Templength;
                    socketFlag = true;
                }
                else
                {
                    Log.e("getFrameDataNew", "收到不完整数据");  
                    socketFlag = false;
                }
                return false;
            }
        }
        else
        {
            socketFlag = true;
            return false;
        }
    }

    /**
     * Ack 0 marks a reply to one of our requests; anything else is a command pushed by the server.
     */
    private boolean doData(DataHead head)
    {
        if (head.Ack == 0)
        {    	
        	System.out.println("doDataAnser");
        	doDataAnser(head);
        }
        else
        {    	
        	System.out.println("doDataSing");
        	doDataSing(head);
        }

        return true;
    }
    

    /**
     * Takes the sequence number from the reply into Sendsn, so the next request continues from the
     * server's numbering. It then queues the reply for WaitTimeSend, with the payload length taken
     * as the frame length minus 9.
     */
    private boolean doDataAnser(DataHead head)
    {
    	if(head.Ack==0)
    	{
     		int tmpSN = Sendsn  + 1;
     		if(tmpSN==25530)
     			tmpSN=1;
      	   if (head.sn != tmpSN)
    		{
    			Sendsn = head.sn;
    			
    		}
    		Sendsn = head.sn;
			status=RecvIdl;
			  DataCmd dd = new DataCmd(head.cmd, head.p0, head.p1, 0, head.length - 9, head.data);
			  // Heartbeat replies (cmd 1, p0 1) are only logged and never queued, so a heartbeat
			  // sent through a waiting method would always time out.
			  if(dd.cmd==1&&dd.p0==1)
	    		{
					System.out.println("心跳数据返回");
		    	}
				else{
					  NetSendReturnDataHead.offer(dd);
				} 
    	}
     
		
        return true;
    }
    
 	/**
 	 * NetSendReturnDataHead carries replies from the receive thread to waiting senders;
 	 * NetRecvReturnDataHead is only created in the constructor.
 	 */
 	public Queue<DataCmd> NetSendReturnDataHead;
 	public Queue<DataHead> NetRecvReturnDataHead;
    // 收到命令是单包
  private boolean doDataSing(DataHead head)
  {
  	if(head.Ack==1)
  	{
  		// 接收数据
  		RecvSn = head.sn;
  	    DataCmd dd = new DataCmd(head.cmd, head.p0, head.p1, 0, head.length - 9, head.data);
  		DoDataSingCmd(dd);
  		statusDown=RecvIdl;
  		SendAutoAnster(head);
  		
   	}
      return true;
  }
  
	/**
	 * Sends a frame with flag 1 on port 1 that echoes cmd and p0 with p1 0 and no payload. It uses
	 * SendDataNocrcHeart because this runs on the receive thread. A waiting send would poll a
	 * queue that only this same thread fills, so it could never see a reply. It also advances
	 * Sendsn.
	 */
	public boolean SendAutoAnster(DataHead head)
	{
		SendDataNocrcHeart(null, 0, (byte) 1, (byte) 1, head.cmd, head.p0, (byte) 0, null);
		return true;
	}
	
    /**
     * Turns server commands into strings for the app. cmd 18 with p0 2 closes the connection and
     * queues "exitLogin". cmd 18 with p0 3, and cmd 0x21 with p0 1, decode the payload after its
     * first 3 bytes as UTF-8 XML and queue the converted result. Other commands are only
     * acknowledged.
     */
    public void DoDataSingCmd(DataCmd head) // 单包
    {
    	System.out.println("DoDataSingCmd "+head.cmd+" "+head.p0+" "+head.p1);
    	String getorderstr="";
    	int RRdataLen=0;
		switch (head.cmd)
		{
			case 18:
			if (head.p0 == 2)//服务器关闭命令
			{
		     	// Closing here also clears the receive-thread flag, so the recvData loop ends
		     	// after this frame.
		     	CloseCmdSocket();
		     	
		     	DoSetAlarmMessage("exitLogin");
			}
			else if (head.p0 == 3)//转发需要第三方APP返回信息,第三方APP分析进行操作
			{
				RRdataLen=head.datalen-3;
			  System.out.println(String.format("RRdataLen=%d",RRdataLen));
			  if(RRdataLen>0)
				{
					byte[] dataArray=new byte[RRdataLen]; 
					System.arraycopy(head.data,3,dataArray,0,RRdataLen);
					try {
						getorderstr = new String(dataArray,"UTF-8");
						
						// The text is cut just after the last "</BODY>" (7 characters), so
						// anything after the closing tag is dropped before the XML is converted.
						int endIndex=getorderstr.lastIndexOf("</BODY>");
							int sizeATemp=endIndex+7;
							if(getorderstr.length()>=sizeATemp)
							{
								String TempXml=getorderstr.substring(0, endIndex+7).toString();
								 
								// 处理数据
								  String xmlMessage= lhalarmMessage.GetMessageXml(TempXml);
								  
								  Log.v(Tag, xmlMessage);
								  	DoSetMessage(xmlMessage);
							}		
					
					}catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}	
					
				}
			}
			break;	
		    case 0x21:
				if (head.p0 == 1)//转发需要第三方APP返回信息,第三方APP分析进行操作
				{
					RRdataLen=head.datalen-3;
				  System.out.println(String.format("RRdataLen=%d",RRdataLen));
				  if(RRdataLen>0)
					{
						byte[] dataArray=new byte[RRdataLen]; 
						System.arraycopy(head.data,3,dataArray,0,RRdataLen);
						try {
							getorderstr = new String(dataArray,"UTF-8");
							
							int endIndex=getorderstr.lastIndexOf("</BODY>");
								int sizeATemp=endIndex+7;
								if(getorderstr.length()>=sizeATemp)
								{
									String TempXml=getorderstr.substring(0, endIndex+7).toString();
									 
									// 处理数据
									  String xmlMessage= lhalarmMessage.GetReturnXml(TempXml);
									  
									  Log.v(Tag, xmlMessage);
									  DoSetAlarmMessage(xmlMessage);
								}		
	
						
						}catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}	
						
					}
				}
				break;	
			default:
				break;
		}
    }
    /**
     * Offers to lhalarmMessage.queue while holding the shared lhalarmMessage.lock; the finally
     * block releases the lock even when the offer throws.
     */
    private void DoSetAlarmMessage(String message)
    {
    	 try {
    		 lhalarmMessage.lock.lock();
    		 System.out.println("DoSetMessage "+message);
			 lhalarmMessage.queue.offer(message);
		} catch (Exception e) {
			return ;
		}
		 finally {
			 lhalarmMessage.lock.unlock();
		 }
    }
    private void DoSetMessage(String message)
    {
    	 try {
    		 lhalarmMessage.lock.lock();
    		 System.out.println("DoSetMessage "+message);
			 lhalarmMessage.Messagequeue.offer(message);
		} catch (Exception e) {
			return ;
		}
		 finally {
			 lhalarmMessage.lock.unlock();
		 }
    }

    /**
     * Sends the user id as a CRC frame on port 1 (cmd 1, p0 2). isLogin becomes true if any reply
     * with the same cmd and p0 arrives within the wait; the reply bytes are not inspected.
     */
    public boolean SendRegNewServer()
    {
     	  byte[] readArray = new byte[20];
	      byte[] data=lhBaseDll.longToByteSn(lhBaseUserInfo.UserId);
	      boolean cc= SendData(data,data.length, (byte)0, (byte)1, (byte)1, (byte)2, (byte)0, readArray);
	      if(cc)
	      {
	    	  isLogin=true;
	    	  Log.d("Socket", "regnewserver ok");
	      }
	      else
	      {
	    	  isLogin=false;
	    	  Log.d("Socket", "regnewserver error");
	      }
	      
	      return cc;
    }
    
    /**
     * Sends "UserId#UserName#android" in UTF-8 as a frame without CRC (cmd 4, p0 1). As with
     * registration, only the arrival of a matching reply decides isLogin.
     */
    public boolean SendLoginServer()
    {
     	  byte[] readArray = new byte[20];
	        String datastr=String.format("%s#%s#%s",lhBaseUserInfo.UserId,lhBaseUserInfo.UserName,"android");
            byte[] data=null;
            int dataLen=0;
            try {
				data=datastr.getBytes("UTF8");
				dataLen=data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    	
	        boolean cc= SendDataNocrc(data,dataLen, (byte)0, (byte)1, (byte)4, (byte)1, (byte)0, readArray);
	      	
	        if(cc)
	        {
	    	     isLogin=true;
	    	     Log.d("Socket", "login ok");
	        }
	        else
	        {
	    	     isLogin=false;
	    	     Log.d("Socket", "login error");
	        }
		      
	        return cc;
    }
    
    /**
     * 心跳3 不读取返回包
     * @return 发送是否成功
     */
 
    public boolean SendHeartThree()
    {
	      return SendHeart();
    }
    
    @SuppressLint("SimpleDateFormat")
	public boolean SendHeart()
    {
		boolean cc= SendDataNocrcHeart(null,0, (byte)0, (byte)1, (byte)1, (byte)1, (byte)0, new byte[20]);	
		if(cc)
		{
			Log.v("heart", "heart ok");
		}
		else
		{
			Log.v("heart", "heart fail");
		}
  		return cc;
    }
    
    /**
     * Same frame as SendHeart. When the write fails it marks the session logged out, posts "1" to
     * lhBaseDll.Netqueue, sets IsCheckNet and stops the heartbeat loop.
     */
    public boolean SendCheckHeart()
    {
		boolean cc= SendDataNocrcHeart(null,0, (byte)0, (byte)1, (byte)1, (byte)1, (byte)0, new byte[20]);	
		if(cc)
		{
			Log.v("heart", "heart ok");
		}
		else
		{
			isLogin=false;
			lhBaseDll.Netqueue.offer("1");
			lhBaseDll.IsCheckNet=true;
			bHeartThreadRuning = false;
			Log.v("heart", "heart fail");
		}
		return cc;
    }
 	
    
    
   	/**
   	 * Binds with "UserName#DeviceID" (cmd 4, p0 1, p1 3). In the reply, byte 2 is a status (0
   	 * means success), bytes 3 to 6 give a length through lhBaseDll.toInt, and the text starts at
   	 * byte 7. FanHuiStr[0] receives the text, the status as a string such as "5", or "-1" when no
   	 * reply came. It is left untouched when not logged in.
   	 */
   	public boolean SendBangDing(String UserName,String DeviceID,String[] FanHuiStr)
	{
    	Boolean R=false;
        byte[] readArray = new byte[20];
        String datastr=UserName+"#"+DeviceID;
        byte[] data=null;
        int dataLen=0;
        try {
		data=datastr.getBytes("UTF8");
		dataLen=data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    byte flag=0;
	    byte port=(byte)1;
	    byte cmd=(byte)4;
	    byte p0=(byte)1;
	    byte p1=(byte)3;
	
	    if(isLogin)
	    {
	        boolean c= SendData(data,dataLen, flag, port, cmd, p0, p1, readArray);
		    if(c)
		    {
		    	byte fp1=readArray[2];
		        if (fp1 == 0)
		        {
		            byte[] RdataLen=new byte[4];
		            System.arraycopy(readArray, 3, RdataLen, 0, 4);
		            int RRdataLen=lhBaseDll.toInt(RdataLen);
		            // With a 20-byte reply buffer, at most 13 bytes of text fit after the 7-byte
		            // prefix. A length of 0 is accepted here and gives an empty string.
		            if(RRdataLen>=0 && RRdataLen<=readArray.length-7)
		            {
		            byte[] dataArray=new byte[RRdataLen]; 
					System.arraycopy(readArray,7,dataArray,0,RRdataLen);
					try {
						String getorderstr = new String(dataArray,"UTF-8");
						Log.v("test", getorderstr);
						FanHuiStr[0]=getorderstr;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}	
					R=true;
		            }
		            else
		            {
		            	R=false;
		            }
			    }
				else
				{
					FanHuiStr[0]=String.valueOf(fp1);
					R=false;
				}
		    }
		   else
		   {
			   FanHuiStr[0]="-1";
			   R=false;
		   }
 	     } 

		return R;
	}
	
	//device
   public boolean SendBangDing2(String UserName,String DeviceID,String[] FanHuiStr)
	{
	   	Boolean R=false;
        byte[] readArray = new byte[1024];
    
        String datastr=UserName+"$"+DeviceID;
        byte[] data=null;
        int dataLen=0;
        try {
		data=datastr.getBytes("UTF8");
		dataLen=data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    byte flag=0;
	    byte port=(byte)1;
	    byte cmd=(byte)4;
	    byte p0=(byte)1;
	    byte p1=(byte)4;
	
	    if(isLogin)
	    {
	        boolean c= SendData(data,dataLen, flag, port, cmd, p0, p1, readArray);
		    if(c)
		    {
		    	byte fp1=readArray[2];
		        if (fp1 == 0)
		        {
		            byte[] RdataLen=new byte[4];
		            System.arraycopy(readArray, 3, RdataLen, 0, 4);
		            int RRdataLen=lhBaseDll.toInt(RdataLen);
		            if(RRdataLen>0 && RRdataLen<=readArray.length-7)
		            {
			            byte[] dataArray=new byte[RRdataLen]; 
						System.arraycopy(readArray,7,dataArray,0,RRdataLen);
						try {
							String getorderstr = new String(dataArray,"UTF-8");
							Log.v("test", getorderstr);
							FanHuiStr[0]=getorderstr;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}	
						R=true;
		             }
		             else
		             {
		            	 R=false;
		             }
			    }
				else
				{
					FanHuiStr[0]=String.valueOf(fp1);
					R=false;
				}
		    }
		   else
		   {
			   FanHuiStr[0]="-1";
			   R=false;
		   }
 	     } 

		return R;
	}
   
   /**
    * 请求设备列表
    * */
   public boolean SendGetDeviceList(String UserAppInfo,String[] FanHuiStr)
	{
    	Boolean R=false;
        byte[] readArray = new byte[2056];
    
        String datastr=UserAppInfo;
        byte[] data=null;
        int dataLen=0;
        try {
		data=datastr.getBytes("UTF8");
		dataLen=data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    byte flag=0;
	    byte port=(byte)1;
	    byte cmd=(byte)4;
	    byte p0=(byte)5;
	    byte p1=(byte)1;
	
	    if(isLogin)
	    {
	        boolean c= SendData(data,dataLen, flag, port, cmd, p0, p1, readArray);
		    if(c)
		    {
		    	byte fp1=readArray[2];
		        if (fp1 == 0)
		        {
		            byte[] RdataLen=new byte[4];
		            System.arraycopy(readArray, 3, RdataLen, 0, 4);
		            int RRdataLen=lhBaseDll.toInt(RdataLen);
		            if(RRdataLen>0 && RRdataLen<=readArray.length-7)
		            {
			            byte[] dataArray=new byte[RRdataLen]; 
						System.arraycopy(readArray,7,dataArray,0,RRdataLen);
						try {
							String getorderstr = new String(dataArray,"UTF-8");
							FanHuiStr[0]=getorderstr;
		
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}	
						R=true;
		             }
		             else
		             {
		            	 R=false;
		             }
			    }
				else
				{
					FanHuiStr[0]=String.valueOf(fp1);
					R=false;
				}
		    }
		   else
		   {
			   FanHuiStr[0]="-1";
			   R=false;
		   }
 	     } 

		return R;
	}
    
    /**
     * Builds a CRC frame of datalen + 14 bytes. The CRC16 covers cmd, p0, p1 and the payload, and
     * the sequence number comes from the counter for the port. For example, 8 payload bytes give
     * an 11-byte CRC input and a 22-byte frame. It then waits up to about 2 s for a reply with the
     * same cmd and p0.
     */
    public boolean SendData(byte[] data, int datalen, byte flag, byte port, byte cmd, byte p0, byte p1, byte[] readArray)
    {
        int len = datalen + 14;
        byte [] sendBuf = new byte[len];
        byte[] dataBuf = new byte[datalen + 3];
        dataBuf[0] = cmd;
        dataBuf[1] = p0;
        dataBuf[2] = p1;
    	if (datalen > 0)
        {
            lhBaseDll.ArrayCopy(data, 0, datalen, dataBuf, 3);
        }
        int tempcrc = lhBaseDll.GetCRC16(dataBuf);
        int tempsn;
        if (port == 0)
        {           
        	HeartSn += 1;
        	tempsn = HeartSn;
        }
        else if (port == 1)
        {
            Sendsn += 1;
            tempsn = Sendsn;
        }
        else
        {
            RecvSn+=1;
            tempsn = RecvSn;
        }
        lhBaseDll.SetNewHeadBuf(sendBuf,  flag, port, tempsn, tempcrc, dataBuf);  
        boolean s = SendDataOrg(sendBuf,len);
        if(!s)
    		return false;
        // On port 2 no reply is awaited and the method reports false even when the write
        // succeeded.
        if(port==2)  
        {
        	// 不关心返回的数据
        	return false;
        }
       
         DataCmd dh = new DataCmd(cmd, p0, p1, 0);
         boolean answered = WaitTimeSend(dh,readArray);
         if(!answered)
         {
      	    // After a port-0 timeout HeartSn is advanced once more, so the next port-0 frame skips
      	    // one number.
      	    if(port==0)
      	    {
      	    	HeartSn++;      	    	
      	    }
         }
         
        return answered;
    }

    /**
     * Same flow as SendData, but the header has no CRC, so the frame is 2 bytes shorter (datalen +
     * 12).
     */
    public boolean SendDataNocrc(byte[] data, int datalen, byte flag, byte port, byte cmd, byte p0, byte p1, byte[] readArray)
    {
        int len = datalen + 12;
        byte [] sendBuf = new byte[len];
        byte[] dataBuf = new byte[datalen + 3];
        dataBuf[0] = cmd;
        dataBuf[1] = p0;
        dataBuf[2] = p1;
    	if (datalen > 0)
        {
            lhBaseDll.ArrayCopy(data, 0, datalen, dataBuf, 3);
        }
        int tempsn;
        if (port == 0)
        {           
        	HeartSn += 1;
        	tempsn = HeartSn;
        }
        else if (port == 1)
        {
            Sendsn += 1;
            tempsn = Sendsn;
        }
        else
        {
            RecvSn+=1;
            tempsn = RecvSn;
        }
        lhBaseDll.SetNewHeadBufNoCRC(sendBuf,  flag, port, tempsn, dataBuf);  
        boolean s = SendDataOrg(sendBuf,len);
        if(!s)
    		return false;
        if(port==2)  
        {
        	// 不关心返回的数据
        	return false;
        }
       
         DataCmd dh = new DataCmd(cmd, p0, p1, 0);
         boolean answered = WaitTimeSend(dh,readArray);
         if(!answered)
         {
      	    if(port==0)
      	    {
      	    	HeartSn++;      	    	
      	    }
         }
         
        return answered;
    }
    
    /**
     * Writes without waiting, so it is fit for heartbeats and acknowledgements. For a port other
     * than 0 or 1, sequence number 0 is sent and no counter changes.
     */
    public boolean SendDataNocrcHeart(byte[] data, int datalen, byte flag, byte port, byte cmd, byte p0, byte p1, byte[] readArray)
    {
        int len = datalen + 12;
        byte [] sendBuf = new byte[len];
        byte[] dataBuf = new byte[datalen + 3];
        dataBuf[0] = cmd;
        dataBuf[1] = p0;
        dataBuf[2] = p1;
    	if (datalen > 0)
        {
            lhBaseDll.ArrayCopy(data, 0, datalen, dataBuf, 3);
        }
        int tempsn=0;
        if (port == 0)
        {           
        	HeartSn += 1;
        	tempsn = HeartSn;
        }
        else if (port == 1)
        {
            Sendsn += 1;
            tempsn = Sendsn;
        }
        lhBaseDll.SetNewHeadBufNoCRC(sendBuf,  flag, port, tempsn, dataBuf);  
        boolean s = SendDataOrg(sendBuf,len);
		return s;
    }
    
    /**
     * Send2 特殊不定长的返回数据
     * @param readArray 返回数据
     * @param readArrayLen 返回数据长度
     */
    public boolean SendData2(byte[] data, int datalen, byte flag, byte port, byte cmd, byte p0, byte p1, byte[] readArray, byte[] readArrayLen)
    {
        int len = datalen + 14;
        byte [] sendBuf = new byte[len];
        byte[] dataBuf = new byte[datalen + 3];
        dataBuf[0] = cmd;
        dataBuf[1] = p0;
        dataBuf[2] = p1;
    	if (datalen > 0)
        {
            lhBaseDll.ArrayCopy(data, 0, datalen, dataBuf, 3);
        }
        int tempcrc = lhBaseDll.GetCRC16(dataBuf);
        int tempsn;
        if (port == 0)
        {           
        	HeartSn += 1;
        	tempsn = HeartSn;
        }
        else if (port == 1)
        {
            Sendsn += 1;
            tempsn = Sendsn;
        }
        else
        {
            RecvSn+=1;
            tempsn = RecvSn;
        }
        lhBaseDll.SetNewHeadBuf(sendBuf,  flag, port, tempsn, tempcrc, dataBuf);  
        boolean s = SendDataOrg(sendBuf,len);
        if(!s)
    		return false;
        if(port==2)  
        {
        	// 不关心返回的数据
        	return true;
        }
       
         DataCmd dh = new DataCmd(cmd, p0, p1, 0);
         return WaitTimeSend2(dh,readArray, readArrayLen);
         
    }

    
    
    /**
     * data must already hold the whole frame body. lhBaseDll.SetHeadBufMuti prefixes a
     * FRAME_HEADER_LENGTH header with the given flag, and nothing is awaited.
     */
    public boolean SendDataMuti(byte[] data, int datalen, byte flag, byte port)
    {
    	 int len = datalen + lhBaseDll.FRAME_HEADER_LENGTH;
         byte [] sendBuf = new byte[len];
         int tempsn;
         if (port == 0)
         {           
         	HeartSn += 1;
         	tempsn = HeartSn;
         }
         else if (port == 1)
         {
             Sendsn += 1;
             tempsn = Sendsn;
         }
         else
         {
             RecvSn+=1;
             tempsn = RecvSn;
         }
         lhBaseDll.SetHeadBufMuti(sendBuf,  flag, port, tempsn, data);
         
         boolean s = SendDataOrg(sendBuf,len);
         return s;
    }
    
    /**
     * Writes and flushes under the lock, but only while the socket exists, is connected and is not
     * closed. In any other case, or on an IOException, it returns false.
     */
    private boolean SendDataOrg(byte[] sendBuf,int len)
    {   	
    	boolean s = false;
    	lock.lock();
    	try {
			if (cmdSocket != null) {
				if (cmdSocket.isConnected() && !cmdSocket.isClosed()) {
					if (cmdOutputStream != null) {
						cmdOutputStream.write(sendBuf, 0, len);
						cmdOutputStream.flush();
						s = true;
					}
				}
			}
		} catch (IOException e) {
		         return s;
		}
    	 finally {
			if (lock.isLocked()) {
				lock.unlock();
			}
		}
	        return s;

    }
	
	 /**
	  * Polls the reply queue every 10 ms up to 200 times, about 2 s in total. Replies whose cmd or
	  * p0 differ are taken off the queue and discarded. The first match is copied into readArray,
	  * cut to fit, and ends the wait. Num reaches 200 only when no match arrived.
	  */
	 private boolean WaitTimeSend(DataCmd dh,byte[] readArray)
	    {
	        boolean t = true;
	        int Num = 0;
	        for (Num = 0; Num < 200; Num++)
	        {
				try {
					Thread.sleep(10);
					DataCmd cmd=NetSendReturnDataHead.poll();
					// p1 and the sequence number are not compared, so any reply with the same cmd
					// and p0 is accepted.
					if(cmd!=null && (cmd.cmd!=dh.cmd || cmd.p0!=dh.p0))
						continue;// 已超时请求迟到的回应
			        if(cmd!=null)
			        {
			        	if(cmd.data!=null)
			        	{
			        		// 放不下时只拷贝能放下的部分，由调用者按长度判断
			        		System.arraycopy(cmd.data, 0, readArray, 0, Math.min(cmd.datalen, readArray.length));
			        	}
			        	break;
			        }
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }

	        if (Num == 200)
	        {
	            t = false;
	        }
	        return t;
	    }
	 
		 /**
		  * Same wait as WaitTimeSend. On a match it always stores the payload length in
		  * readArrayLen, but copies the data only when readArray is strictly longer than the
		  * payload, so callers must compare the length before reading.
		  */
		 private boolean WaitTimeSend2(DataCmd dh,byte[] readArray, byte[] readArrayLen)
		    {
		        boolean t = true;
		        int Num = 0;
		        for (Num = 0; Num < 200; Num++)
		        {
					try {
						Thread.sleep(10);
						DataCmd cmd=NetSendReturnDataHead.poll();
						if(cmd!=null && (cmd.cmd!=dh.cmd || cmd.p0!=dh.p0))
							continue;// 已超时请求迟到的回应
				        if(cmd!=null)
				        {
				        	if(cmd.data!=null)
				        	{
				        		// readArrayLen 存放返回数据的长度
				        		byte[] temp=lhBaseDll.intToByte(cmd.datalen);
				        		System.arraycopy(temp, 0, readArrayLen, 0, temp.length);
				        		if(readArray.length > cmd.datalen )
				        		System.arraycopy(cmd.data, 0, readArray, 0, cmd.datalen);
				        	}
				        	break;
				        }
					} catch (InterruptedException e) {
	
					}
		        }
		        if (Num == 200)
		        {
		            t = false;
		        }
		        return t;
		    }
	
    /**
     * Holding the write lock keeps a write from running while the streams close. Nulling cmdSocket
     * makes every later SendDataOrg return false. Both thread flags are cleared here, the
     * heartbeat one through StopHeart.
     */
    public void CloseCmdSocket()
    {
		lock.lock();
		try {
			bCommandThreadRuning = false;
			islink = false;
			isLogin = false;
			StopHeart();
			if (cmdInputStream != null) {
				cmdInputStream.close();
			}
			if (cmdOutputStream != null) {
				cmdOutputStream.close();
			}
			if (cmdSocket != null) {
				cmdSocket.close();
				cmdSocket = null;
			}
		} catch (IOException e) {

		} 
		finally {
			lock.unlock();
		}
    }
    /**
     * Stops both loops by flag and closes the socket without taking the write lock; closing a
     * java.net.Socket also closes its streams.
     */
    public void CloseLhSocket()
    {
		/*
		 * 关闭相应线程
		 */
 		bCommandThreadRuning=false;
 		bHeartThreadRuning=false;  
 		
 		try {
			if (cmdSocket != null) {
				cmdSocket.close();
				cmdSocket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }


    
 // ------------------接收线程--------------------
 	Thread RecvThread=null;
 	/**
 	 * Calls recvData about every 10 ms while the flag is set. tmpBuf is reused as the frame buffer
 	 * for every frame, which is why it is sized maxSize.
 	 */
 	class CommandThread implements Runnable {
 		private byte[] tmpBuf = new byte[maxSize];
 		
 		@Override
 		public void run() {
 				while (bCommandThreadRuning)
 				{
 					recvData(cmdInputStream,tmpBuf);
	 				ThreadSleepTime(10);
	 			}
 		}
 	}
 	
 	// 开始心跳处理登录
 	Thread StartHeartthread=null; 		
	/**
	 * Interrupts any earlier heartbeat thread; that thread returns from its sleep, leaving the
	 * shared flag to the new one. The new thread waits 10 s, then loops. When linked and logged
	 * in, it sends a heartbeat and sleeps 5 s. When linked but not logged in, it sleeps 500 ms.
	 * When not linked, it stops once lhBaseUserInfo.LoginValue is 0. Every pass adds a 200 ms
	 * sleep.
	 */
	private void StartHeartInfo() {
				
		bHeartThreadRuning=true;
		
		if (StartHeartthread!=null)	
		{
			StartHeartthread.interrupt();
			StartHeartthread=null;
		}			
		
		if(StartHeartthread==null)
			{ 
				StartHeartthread = new Thread(){				
				@Override
				public void run() {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e1) {
						return;// 被新的心跳线程替换
					} 
					
					 while (bHeartThreadRuning) 
					    {	
						   if (islink) 
					         { 
					        	 Log.v("test","islink go send heart");
					        	  try
							        {
							              if (isLogin)
							              {
							                  // 发送心跳
							            	 boolean s=SendHeartThree();
							            	 // A failed heartbeat write posts the same
							            	 // network-check signal as SendCheckHeart and ends
							            	 // this thread.
							            	 if(!s)
							            	 {
							            		isLogin=false;
							         	    	lhBaseDll.Netqueue.offer("1");
							         	    	lhBaseDll.IsCheckNet=true;
												bHeartThreadRuning = false;
												 return;
							            	 }
							            	 Thread.sleep(5*1000);
							              }
							              else
							              {
								                   	Thread.sleep(500);
							              } 
							              
							        }
							        catch (InterruptedException e)
							        {
									   e.printStackTrace();
 										return;// 被新的心跳线程替换，运行标志留给新线程
								    }				         	  
					          	}
					         else
					         {					       
					        	 Log.v("test","no islink go send heart  ");
					        	 if(lhBaseUserInfo.LoginValue==0) // 用户退出
					        	 {
					        		 bHeartThreadRuning=false; 
					        	 }
					         }	
					         
					   		 try
						     {
					   			Thread.sleep(200);
					   		
						  	}
						    catch (InterruptedException e)
						    {
						    	return;
						    }
					         
					    }
					
			
				}			
			};
			StartHeartthread.start();
		}
	}
	/**
	 * Only clears the flag; a running heartbeat thread exits at its next loop check, which can be
	 * up to about 5.2 s later.
	 */
	private void StopHeart() {
		try {
			bHeartThreadRuning = false;
		} catch (Exception e) {
			Log.v("heart", e.toString());
		}
	}
	
    public void StopSocketClient()
    {
    	StopHeart();
    	CloseCmdSocket();
    }
    
	/**
	 * State of the last SendBigData call; it is shared across calls, so two threads must not send
	 * large data at the same time.
	 */
	byte[] SendBigbufTemp;
	public int SendBigbufLen = 0;
	public int BigIndex = 0;

	
	public int FrameSingleStart = 0;
	public int FrameMutiplStart = 1;
	public int FrameMutiplMid = 2;
	public int FrameEnd = 3;
	public int maxDataSize = 2560;
	public int Mutiflag = 0;

	/**
	 * 在数据前加上 cmd, p0, p1 后分包发送
	 */
	public void SendBigData(byte[] SendBigBuf, byte cmd, byte p0, byte p1, byte port)
	{
		SendBigbufLen = SendBigBuf.length;
		SendBigbufTemp = new byte[SendBigbufLen + 3];
		SendBigbufTemp[0] = cmd;
		SendBigbufTemp[1] = p0;
		SendBigbufTemp[2] = p1;
		System.arraycopy(SendBigBuf, 0, SendBigbufTemp, 3, SendBigbufLen);
		SendBigbufLen += 3;// 总长含 cmd, p0, p1
		// ------------------分包-------------------------
		BigIndex = 0;
		Mutiflag = FrameMutiplStart;

		// 得到分包次数
		int nPages = (SendBigbufLen - 1) / maxDataSize;

		// nPages + 2 iterations give one length frame plus one frame per chunk. A total of exactly
		// 2560 gives nPages 0, so one length frame is followed by a single 2560-byte end frame.
		for (int i = 0; i < (nPages + 2); i++) {
			if (i == 0) {
				// 发送第一包
				Mutiflag = FrameMutiplStart;
				
				byte [] tempb_Data = lhBaseDll.intToByte(SendBigbufLen);
				SendDataMuti(tempb_Data,4, (byte) Mutiflag,port);
				Mutiflag = FrameMutiplMid;
			} else 
			{
				if ((BigIndex + maxDataSize) >= SendBigbufLen) {
					Mutiflag = FrameEnd;
					int tempLem = SendBigbufLen - BigIndex;
					byte [] tempb_Data = new byte[tempLem];
					System.arraycopy(SendBigbufTemp, BigIndex, tempb_Data, 0, tempLem);
					SendDataMuti(tempb_Data,tempLem, (byte) Mutiflag,port);
					Mutiflag =0;
				} else {
					Mutiflag = FrameMutiplMid;
					byte [] tempb_Data = new byte[maxDataSize];
					System.arraycopy(SendBigbufTemp, BigIndex, tempb_Data, 0, maxDataSize);
					SendDataMuti(tempb_Data,maxDataSize, (byte) Mutiflag,port);
					BigIndex += maxDataSize;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	

}
