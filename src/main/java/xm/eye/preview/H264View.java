/*
 * Plays an H.264 stream in an Android view. A reader thread (MediaThread for a live socket,
 * MediaThreadFile for a saved or fetched recording) pushes raw chunks into videoDataList.
 * DisplayThread takes these chunks in order, cuts them into NAL units at 00 00 00 01 start codes,
 * decodes each unit through decoderH264 into mPixel and asks for a redraw. onDraw copies mPixel
 * through buffer into VideoBit and draws it scaled to the view. The threads share the run flags,
 * the queue and nStopCount, and each one exits once its snapshot of nStopCount no longer matches.
 */
package xm.eye.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braderio.lhBaseDll;
import com.braderio.lhBaseUserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;

@SuppressLint("SimpleDateFormat")
public class H264View extends View implements Runnable{

			private static final String FILE_FOLDER = Environment.getExternalStorageDirectory() + File.separator;
		    
		    private static final String FILE_NAME_PIC_ENAME = ".png";
		    private static final String FILE_NAME_VIDEO_ENAME = ".H264";
		    /**
		     * Set from the view size on every onDraw and read by DisplayThread to derive the
		     * scales. These fields are static, so all instances share one value, and it is 0
		     * before the first draw.
		     */
		    public static int WndWidth=0,WndHeight=0;
			Bitmap mBitQQ = null;
			Paint mPaint = null;
		    Bitmap mSCBitmap = null;
		    /**
		     * The frame size used to allocate mPixel and VideoBit. The DeviceType constructor
		     * replaces it, and the first successful decode replaces it again with the decoded
		     * size.
		     */
		    int width=1280,height=720;
		    H264Decoder decoderH264 = new H264Decoder();
		    int [] nWidth = new int[1];
		    int [] nHeight = new int[1];
		    /**
		     * RGB_565 pixels take two bytes each, so 352 by 288 gives 202,752 bytes. Field
		     * initializers run before any constructor body, so this first array is 1280 by 720
		     * whatever DeviceType chooses. DisplayThread allocates it again at the chosen size
		     * while binit is false.
		     */
		    byte[] mPixel = new byte[width*height*2];
		    byte[] mPixel2 = new byte[width*height*2];
		    /**
		     * Wraps mPixel so onDraw can copy it into VideoBit. It must be wrapped again whenever
		     * mPixel is replaced, as both resize paths do.
		     */
		    private ByteBuffer buffer = ByteBuffer.wrap(mPixel);
		    private Bitmap VideoBit = Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565);
		    /**
		     * Rolling register of the last four stream bytes. It is kept across MergeBuffer calls
		     * and across chunks, so a start code split between two reads is still found. It equals
		     * 1 exactly when those bytes are 00 00 00 01; neither the start value nor -1 can match
		     * before four new bytes are shifted in.
		     */
		    int mTrans = 0x0f0f0f0f;
		    /**
		     * bFirst stays true until the first decode succeeds, and bFindPPS stays true until a
		     * type 7 (SPS) unit is seen. None of the stop or play methods resets either flag.
		     */
		    boolean bFirst =  true;
		    boolean bFindPPS = true;
		    public long testid;
		    /**
		     * NAL assembly buffer of 655,360 bytes. A unit longer than this is dropped by the
		     * overflow reset in DisplayThread.
		     */
		    int MAXN = 1024*640;
		    byte[] NalBuf = new byte[MAXN];
		    Matrix matrix = new Matrix();

		    float scaleWidth = 0, scaleHeight = 0;
		    /**
		     * NalBufUsed counts the bytes held in NalBuf and carries over between chunks;
		     * SockBufUsed is the read position in the current chunk.
		     */
		    int NalBufUsed = 0,SockBufUsed = 0;
		    /**
		     * Set once DisplayThread has sized the pixel buffer and bitmap. onDraw draws the frame
		     * only while it is true, and OnDestroy and PlayReFile clear it to force a new
		     * allocation.
		     */
		    public Boolean binit = false;
		    public Boolean binitReadWH = false;
		    String PathFileName;
		    int id,nalLen;
		    boolean bSavePic = false;
		    boolean bSaveVideo = false;
		    Timer timer = null;
		    boolean bclicked = false;
		    Context mContext = null;
		    Queue<Bundle> queuePlay = new LinkedList<Bundle>();
		    Queue<Bundle> queueStory = new LinkedList<Bundle>();
		    String mTerID = "";
		    String mEventID = "1";
		    String mFileName = "1";
		    String sDir = Environment.getExternalStorageDirectory() + "/RecList";
		    boolean mIsWrite = false;
		    public ProgressBar waitPic = null;
		    public TextView tv = null;
		    /**
		     * Created without a Looper argument, so messages are handled on the thread that
		     * constructs the view. arg1 1 hides waitPic; arg1 2 stops playback through
		     * CloseActivity.
		     */
		    Handler handlerAlarm = new Handler() {
		    	
				@SuppressLint("HandlerLeak")
				public void handleMessage(Message msg) {
					if(msg.arg1==1){
						if(waitPic!=null&&waitPic.getVisibility()==VISIBLE){
							waitPic.setVisibility(INVISIBLE);
						}
					}
					else if(msg.arg1==2){
						CloseActivity();
					}
				}
			};
			
			/**
			 * 0 for a saved file, 1 for a recording being fetched and saved, 2 for live video. The
			 * reader threads set it, and DisplayThread reads it to decide when to end.
			 */
			int PlayMode = 0;//点播模式
			public int DType = 44;
	
			Thread MediaThreadTest = null;
			Thread MediaDisplayThreadTest = null;


			private InputStream mediaInputStream = null;
			private OutputStream mediaOutputStream = null;
			private Socket mediaSocket = null;
			private boolean bMediaThreadRuning = false; //媒体连接的
			private VideoData videoData = null;
			private int NoVideoNum = 0;
			public boolean isConnect = false;
		    private boolean bDisplayThreadRuning = false;   //转码播放的线程
		    private boolean isPlay = false;
		    private boolean isHidden = false;
		    /**
		     * Raised by every stop. A thread ends once the count differs from the one it was made
		     * with, even when a new play has set the run flags again.
		     */
		    private volatile int nStopCount = 0;
			private VideoDataList videoDataList = new VideoDataList();
			private int rate;	
			public H264View(Context context, AttributeSet attrs,int defStyle) {
		         super(context, attrs, defStyle);
		         setFocusable(true);
		         for(int i = 0; i<mPixel.length;i++)
		             mPixel[i] = 0;
		     }

			 public H264View(Context context, AttributeSet attrs) {  
			   super(context, attrs);  
			        setFocusable(true);  
			        for(int i = 0; i<mPixel.length;i++)
			            mPixel[i] = 0;
			 }
			 
			 /**
			  * Picks the decode size from the device type: 45 gives 704 by 576, 42 gives 720 by
			  * 480, and any other value, including the default 44, gives 352 by 288.
			  */
			 public H264View(Context context, int DeviceType) {  
				   super(context);
				   mContext = context;
				   DType = DeviceType;
				   if(DType==45){
					   width=704;
					   height=576;
					   rate = 8; 
				   }
				   else if(DType==42){
					   width=720;
					   height=480;
					   rate = 12; 
				   }
				   else{
					   width=352;
					   height=288;
					   rate = 15; 
				   }
				   setFocusable(true);  
				        for(int i = 0; i<mPixel.length;i++)
				            mPixel[i] = 0;
				         Log.v("test", "DType="+DType);
				 }
			 

				/**播放视频，开启线程
				 * @param TerID
				 */
				public  void PlayVideo(String TerID)
				{

					mTerID = TerID;
					bMediaThreadRuning = true;
					setbDisplayThreadRuning(true);
				    //解码显示线程
					(new  Thread(new DisplayThread())).start();
					// LinkServer connects and sends the play request on a new thread, and the reader
					// runs there after it. A failed link stops playback and reports it (arg1 2). An
					// existing connection is reused as it is.
					if(!isConnect){
						// The reader is built here, before linking, so its stop snapshot is the
						// count at this call. A stop made while linking ends it right after the
						// link.
						final MediaThread reader = new MediaThread();
						(new  Thread(new Runnable() {
							public void run() {
								if(LinkServer())
									reader.run();
								else
									handlerAlarm.sendMessage(handlerAlarm.obtainMessage(2, 2, 2, ""));
							}
						})).start();
					}
					else{
						(new  Thread(new MediaThread())).start();
					}
				}
				
				/**
				 * Runs on the handler's thread for arg1 2 and expects the owner to have assigned
				 * tv.
				 */
				private void CloseActivity(){
					StopVideo();
					tv.setText("视频播放失败，请返回检查网络连接!");
				}
				
				/**
				 * Plays the recording saved as RecList/<EventID>.h264 on external storage, for
				 * example RecList/42.h264 for "42". MediaThreadFile reads that file if it exists;
				 * otherwise it fetches the recording from the server and writes it there.
				 */
				public  void PlayFile(String EventID)
				{
					
					// initDic creates the folder when storage is mounted with at least 10 MB free,
					// and reports that result into mIsWrite.
					mIsWrite = initDic();
					mEventID = EventID;
					mFileName = String.format("%s/%s.h264", sDir,mEventID);
					bMediaThreadRuning = true;
					setbDisplayThreadRuning(true);
					(new  Thread(new MediaThreadFile())).start(); 
					(new  Thread(new DisplayThread())).start();
				}
				
				/**
				 * Deletes any saved copy first, so MediaThreadFile takes the fetch branch and
				 * downloads the recording again. Clearing binit makes DisplayThread size its
				 * buffers afresh.
				 */
				public  void PlayReFile(String EventID)
				{
					binit = false;
					mIsWrite = initDic();
					mEventID = EventID;
					mFileName = String.format("%s/%s.h264", sDir,mEventID);
					File PlayFileDir;
					PlayFileDir = new File(mFileName);
					if(PlayFileDir.exists()){//先删除
						PlayFileDir.delete();
					}
					bMediaThreadRuning = true;
					setbDisplayThreadRuning(true);
					(new  Thread(new MediaThreadFile())).start(); 
					(new  Thread(new DisplayThread())).start();
				}
				
				/**
				 * Only clears the run flags and raises the stop count, so the threads exit at their
				 * next loop check. Sockets and the queue are left as they are.
				 */
				public void StopVideo()
				{
					nStopCount++;
					setbDisplayThreadRuning(false);
					bMediaThreadRuning = false;
					isPlay = false;
					System.out.println("StopVideo");
					setbDisplayThreadRuning(false);
				}
				
				/**
				 * Besides clearing the flags and raising the stop count, closes the socket and streams,
				 * so the next PlayVideo links again, and drops any queued chunks.
				 */
				public void StopReVideo()
				{
					nStopCount++;
					setbDisplayThreadRuning(false);
					bMediaThreadRuning = false;
					System.out.println("StopVideo");
					setbDisplayThreadRuning(false);
					if(mediaSocket != null && mediaSocket.isConnected()){
						try {
							mediaSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					isConnect = false;
					if(mediaInputStream != null){
						try {
							mediaInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(mediaOutputStream != null){
						try {
							mediaOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(videoDataList.getVideoDataListSize()>0){
						videoDataList.clearVideoData();
					}
				}
			
		/**
		 * Returns false when storage is not mounted or has under 10 MB free. Otherwise it creates
		 * RecList if needed and returns true.
		 */
		@SuppressLint("SdCardPath")
		private boolean initDic() {
			
		    boolean bResult = false;
		    if(!GetSI()){
		    	return false;
		    }
		    if(getSDFreeSize()<10){//小于10M，不予写入
		    	return false;
		    }
		    File destDir = new File(sDir);
		    if (!destDir.exists()) {
		    	destDir.mkdirs();          	
		    }
		    bResult = true;
		    
		    return bResult;
		}
			private boolean GetSI(){		//获取SD卡状态
			    return (Environment.getExternalStorageState()).equals(
			    		Environment.MEDIA_MOUNTED);
		    }
			
			/**
			 * Free space in whole megabytes, rounded down; the product is a long, so large cards
			 * do not overflow. Example: 2,000,000 free blocks of 4096 bytes give 8,192,000,000
			 * bytes, which is 7812 MB.
			 */
			public  long getSDFreeSize(){
		         //取得SD卡文件路径
		         File path = Environment.getExternalStorageDirectory();
		        StatFs sf = new StatFs(path.getPath());
		         //获取单个数据块的大小(Byte)
		         long blockSize = sf.getBlockSize();
		         //空闲的数据块的数量
		         long freeBlocks = sf.getAvailableBlocks();
		         //返回SD卡空闲大小
		         return (freeBlocks * blockSize)/1024 /1024; //单位MB
		   } 
		/**
		 * Records the view size for DisplayThread, draws the latest frame and then a border
		 * rectangle, and hides waitPic once a frame has been decoded.
		 */
		protected void onDraw(Canvas canvas) {
			
			WndWidth = this.getWidth();  
			WndHeight = this.getHeight();
			if(binit){   
				if(buffer!=null) 
				{
				    // Uses the same monitor as the resize after the first decode, so mPixel,
				    // buffer and VideoBit are not swapped mid-copy and the buffer length matches
				    // the bitmap.
				    synchronized(this)
				    {
				         System.out.println("&& onDraw &&scaleWidth:"+scaleWidth+" scaleHeight:"+scaleHeight);
						 matrix.postScale(scaleWidth, scaleHeight);
						 buffer.rewind();
						 VideoBit.copyPixelsFromBuffer(buffer);  
					     // Scaling by view size over frame size stretches the frame to fill the
					     // view. For example, a 1080-pixel-wide view over 352 pixels gives 3.07,
					     // and each axis is scaled separately.
					     canvas.scale(scaleWidth, scaleHeight);  
					     canvas.drawBitmap(VideoBit, 0, 0,null);
					}
			 }
			else{
				canvas.drawBitmap(null, 0, 0,null);
				System.out.println("no data");
			}
			}
			//小视窗边框  
			if(bclicked==true){
				Paint paint = new Paint();  
				paint.setColor(Color.RED); //画笔颜色红色  
				paint.setStrokeWidth(3); 		//线宽
			    Rect rect = new Rect();
			    // Before the scales are known, the rectangle is the view size minus one pixel.
			    // After that, WndHeight/scaleHeight equals the frame height, so under the canvas
			    // scale applied above the rectangle spans the view.
			    if(scaleHeight==0)
			    {
			     rect.bottom=WndHeight-1; 
				 rect.right=WndWidth-1;
			    }
			    else
			    {
				rect.bottom=(int)(WndHeight/scaleHeight); 
				rect.right=(int)(WndWidth/scaleWidth);
			    }
				rect.left = 0;  
				rect.top = 0;  
				paint.setStyle(Paint.Style.STROKE);//空心矩形  
				canvas.scale(1.0f, 1.0f);
				canvas.drawRect(rect, paint);
			}else{
				// Draws the same rectangle with alpha 0, so no border shows when the view is not
				// clicked.
				Paint paint = new Paint();  
				paint.setAlpha(0);
			    Rect rect = new Rect();
			    if(scaleHeight==0)
			    {
			     rect.bottom=WndHeight-1; 
				 rect.right=WndWidth-1;
			    }
			    else
			    {
				rect.bottom=(int)(WndHeight/scaleHeight); 
				rect.right=(int)(WndWidth/scaleWidth);
			    }
				rect.left = 0;  
				rect.top = 0;  
				paint.setStyle(Paint.Style.STROKE);//空心矩形  
				canvas.drawRect(rect, paint);
			}
			  // Hides the progress bar on the first draw after a decoded frame and marks it
			  // hidden, so DisplayThread sends no later arg1 1.
			  if(waitPic!=null)
				  if(isPlay==true)
				  {
					  if(waitPic.getVisibility()==VISIBLE){
						  waitPic.setVisibility(INVISIBLE);
						  isHidden = true;
					  }
				  }
		}
		/**
		 * Playback work runs in the inner Runnables, not here.
		 */
		@Override
		public void run() {
		}
			
			/**
			 * Copies bytes from SockBuf at SockBufUsed to NalBuf at NalBufUsed, feeding each byte
			 * into mTrans, and stops just after the byte that completes 00 00 00 01. It returns
			 * the count copied, which is at most SockRemain and the room left, and 0 when NalBuf
			 * is full. Example: for remaining bytes AA 00 00 00 01 BB it copies five and returns
			 * 5, leaving mTrans at 1.
			 */
			int MergeBuffer(byte NalBuf[] , int NalBufUsed , byte SockBuf[] , int SockBufUsed , int SockRemain)
			{
				int i = 0;  byte Temp;
				int room = NalBuf.length - NalBufUsed;
				for(i=0;i<SockRemain && i<room;i++)
				{
					Temp = SockBuf[i+SockBufUsed];
					NalBuf[i+NalBufUsed] = Temp;   mTrans <<= 8;   mTrans |= Temp;
					if(mTrans == 1)
					{
						// Counts the start code's last byte before leaving, so the caller advances
						// past it.
						i++; break;
					}
				}
				
				return i;
			}
			
				
			/**
			 * Opens the live socket on port 5659 of lhBaseDll.ServerIP and sends the play request.
			 * A terminal id that is not a decimal long throws in SendPlayVideo, and the catch
			 * turns that into false.
			 */
			public boolean LinkServer()
			{

		    	try
		         {
		    		System.out.println("LinkServer  "+lhBaseDll.ServerIP);
		    		mediaSocket = new Socket(lhBaseDll.ServerIP,5659);
		    		mediaSocket.setKeepAlive(true);
		             mediaInputStream = mediaSocket.getInputStream();
		             mediaOutputStream = mediaSocket.getOutputStream();
		             
		             SendPlayVideo();
		             
		             isConnect = true;
		             
		         }
		         catch (Exception e)
		         {
		        	 // A socket opened before the failure is closed again.
		        	 try {
		        	 	if(mediaSocket != null)
		        	 		mediaSocket.close();
		        	 } catch (IOException e1) {
		        	 }
		        	 return false;
		         }
		    	
		    	return true;
			}			
			/**
			 * Builds the 24-byte live request: the terminal id low byte first in bytes 0-7, a zero
			 * playback id in bytes 8-15, and zeros in bytes 16-23. For terminal "258" it starts 02
			 * 01 00.
			 */
			private void SendPlayVideo(){
				byte [] sendBuf = new byte[24];
				long id=0,eid=0;
				id = Long.parseLong(mTerID);
				
				byte[] dataSn = longToByteSn(id);   //发送客户ID
				byte[] dataEid = longToByteSn(eid); //回放ID
				
				ArrayCopy(dataSn,0,dataSn.length,sendBuf,0);
				ArrayCopy(dataEid,0,dataSn.length,sendBuf,8);
				SendDataOrg(sendBuf,sendBuf.length);
	    	}
	    	
	    	/**
	    	 * Returns the eight bytes of number, low byte first. The first loop writes them high
	    	 * byte first, and the second loop reverses a copy: 258 (0x0102) becomes 00 00 00 00 00
	    	 * 00 01 02, then 02 01 00 00 00 00 00 00. The shift keeps the sign, so a negative
	    	 * value gives its eight two's-complement bytes.
	    	 */
	    	public byte[] longToByteSn(long number) {
	   	        byte[] b = new byte[8];
	   	        long temp = number;
	   	        for (int i = 7; i >= 0; i--) {
	   	            //将最低字节保存在数组末尾
	   	            b[i] = new Long(temp & 0xff).byteValue();
	   	            // 向右移8位
	   	            temp = temp >> 8;
	   	        }
	   	        byte[] a = new byte[8];
	   	        ArrayCopy(b,0,8,a,0);
	   	        //倒序，转为小端字节序
	   	        for (int i = 7; i >= 0; i--) {
	   	            b[i] = a[7-i];
	   	        }

	   	        return b;
	   	}
			
			/**
			 * Writes and flushes len bytes. An IOException is printed and becomes false rather
			 * than propagating.
			 */
			private boolean SendDataOrg(byte [] sendBuf, int len){
		    	boolean bResult = false;
		    	
		    	try {
					this.mediaOutputStream.write(sendBuf,0,len);
					mediaOutputStream.flush();
					bResult = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
		    	
		    	return bResult;
		    }
			/**
			 * Copies all srcLength bytes or none and returns whether it copied. The check compares
			 * srcLength with all of src and with the space after destStart, and every caller here
			 * passes srcStart 0. For example, 8 bytes at offset 8 of 24 fit because 8 is at most
			 * 16.
			 */
			public boolean ArrayCopy(byte [] src, int srcStart, int srcLength,byte[] dest, int destStart){
				boolean bResult = false;
				if(srcLength<=src.length && (srcLength<=dest.length-destStart)){
					int i = 0;
					for(i=0; i<srcLength; i++){
						dest[destStart+i] = src[srcStart+i];							
					}
					bResult = true;
				}
				return bResult;
			}
			
			public void OnDestroy(int iPlayhandle)
			{
				// Clearing binit stops onDraw drawing frames and makes the next DisplayThread
				// allocate the buffers again at the current width and height.
				binit = false;
				nStopCount++;
				setbDisplayThreadRuning(false);
				bMediaThreadRuning = false;
				System.out.println("OnDestroy");
				if(isConnect){
					try {
						// Waits 200 ms after clearing the run flags, then closes the socket, so
						// the next PlayVideo links again. Closing makes a blocked read throw,
						// which ends the reading thread through its catch.
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
			        try {
						if(mediaSocket != null && mediaSocket.isConnected()){
							mediaSocket.close();
						}
					} catch (IOException e) {
					
					}
					isConnect = false;
				}
			}

			public void setbDisplayThreadRuning(boolean bDisplayThreadRuning) {
				this.bDisplayThreadRuning = bDisplayThreadRuning;
			}

			public boolean isbDisplayThreadRuning() {
				return bDisplayThreadRuning;
			}

		    /**
		     * One chunk as read. The array has one spare byte beyond the data, and the constructor
		     * leaves videoLength at 0, so each caller sets it right after construction. Consumers
		     * read only the first videoLength bytes.
		     */
		    class VideoData{
		    	
		    	public int videoLength = 0;
		    	public byte [] videoBuf = null;
		    	
		    	VideoData(int videoLength){
		    		this.videoBuf = new byte[videoLength+1];
		    	}
		    }

		    /**
		     * FIFO of chunks between a reader thread and DisplayThread, with every access holding
		     * the list's own monitor. getVideoData returns null when the list is empty, and
		     * DisplayThread answers that by sleeping 10 ms.
		     */
		    class VideoDataList{
		    	private  List videoList = new ArrayList();
		    	public VideoData getVideoData(){
		    		synchronized (this) {
		    			if(this.videoList.isEmpty()){
							return null;
						}
						else {
							return (VideoData) this.videoList.remove(0);
						}
					}
		    		
		    	}
		    	public void addVideoData(VideoData videoData){
		    		synchronized (this) {
		    			this.videoList.add(videoData);
					}
		    	}
		    	public void clearVideoData(){
		    		synchronized (this) {
		    			this.videoList.clear();
					}
		    	}
		    	public int getVideoDataListSize(){
		    		synchronized (this) {
		    			return this.videoList.size();
					}
		    		
				}
		    }
		    
			/**
			 * Consumer side. It copies nStopCount when constructed and sizes the buffers if binit
			 * is false. It then takes chunks, assembles NAL units and decodes them until its run
			 * flag is cleared or a stop is counted.
			 */
			class DisplayThread implements Runnable{
				int stop = nStopCount;
				
				@Override
				public void run() {
					setbDisplayThreadRuning(true);
					decoderH264.initDecoderLib();//初始化解码库
					isPlay = false;
					// Sizes from width and height as they stand: the DeviceType choice, or the
					// size from an earlier decode. If no onDraw has run yet, the window size and
					// so the scales are 0 until the first decode recomputes them.
					if(binit==false)  //分辨率
					{
						synchronized(binit){
							if(binit==false)
							{
								Log.v("test", "DType="+DType);
								mPixel = new byte[width*height*2];
								buffer = ByteBuffer.wrap(mPixel);
								VideoBit = Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565);
								scaleWidth = (float)WndWidth / width; scaleHeight = (float)WndHeight / height;
							    System.out.println("scaleWidth:"+scaleWidth+" scaleHeight:"+scaleHeight);
								   for(int i = 0; i<mPixel.length;i++)
										mPixel[i] = 0;
								   binit = true;
							}
						}
					}
					
					VideoData videoData = null;
					while(isbDisplayThreadRuning() && stop == nStopCount){
						try {
							videoData = videoDataList.getVideoData();
							if(videoData==null)
							{
								Thread.sleep(10);
								continue;
							}
							// On the first chunk only, asks the handler's thread to hide waitPic.
							if(!isHidden){
								Message m1 = handlerAlarm.obtainMessage(1, 1, 1, "");
							    handlerAlarm.sendMessage(m1);	    
							    isHidden = true;
							}
							SockBufUsed = 0; 
							// Walks the chunk through MergeBuffer. Each pass copies up to the next
							// start code or to the end of the chunk, and NalBuf keeps its content
							// across chunks.
							while(videoData.videoLength-SockBufUsed>0)
							{
								
								nalLen = MergeBuffer(NalBuf , NalBufUsed , videoData.videoBuf , SockBufUsed , videoData.videoLength - SockBufUsed);
								NalBufUsed += nalLen;
								SockBufUsed += nalLen;
								// NalBuf is full with no start code, so the unit is dropped and
								// NalBuf restarts with a bare start code, leaving 655,356 bytes of
								// room.
								if(mTrans != 1 && NalBufUsed >= NalBuf.length)
								{
									NalBuf[0] = 0; NalBuf[1] = 0; NalBuf[2] = 0; NalBuf[3] = 1;
									NalBufUsed = 4;
								}
								//找到起始码，处理一个完整的NAL单元
								while(mTrans==1)
								{
									
									// A start code ended the buffer, so NalBuf holds the previous
									// start code and one unit, followed by the new start code.
									// Resetting mTrans makes this loop run once per start code.
									// NalBuf[4] is the unit's header byte, and NalBufUsed-4
									// excludes the trailing start code.
									mTrans = -1;
									if(bFirst==true) 
									{
										if(bFindPPS==true){ //等待SPS
											// Units are discarded until one whose header type is 7
											// (SPS) is at the head; from then on each unit is
											// decoded.
											if((NalBuf[4] & 0x1f) != 7)//!0x67
											{
												NalBuf[0] = 0; NalBuf[1] = 0; NalBuf[2] = 0; NalBuf[3] = 1;
												NalBufUsed = 4; 
												break;
											}
											else bFindPPS = false;
										}	
										int result = 0;
										// nWidth and nHeight are one-element arrays, read after
										// the call as the decoded size, and a result of 0 is taken
										// as success.
										result = decoderH264.decodeData(NalBuf, NalBufUsed-4,mPixel,nWidth,nHeight);  
										System.out.println("DecoderNal:"+nWidth[0]+"  "+nHeight[0]);
										// The first successful decode is used only to resize
										// mPixel, buffer, VideoBit and the scales from the size
										// decodeData reports, under the lock onDraw takes. It does
										// not set isPlay or trigger a redraw.
										if(result==0){ //解码成功，首次数据
											synchronized(H264View.this){
												width = nWidth[0];
											    height = nHeight[0];
											    mPixel = new byte[width*height*2];
											    buffer = ByteBuffer.wrap(mPixel);
											    VideoBit = Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565);
											    scaleWidth = (float)WndWidth / width; 
											    scaleHeight = (float)WndHeight / height;	
											}
											System.out.println("scaleWidth:"+scaleWidth+" scaleHeight:"+scaleHeight);
											for(int i = 0; i<mPixel.length;i++)
												mPixel[i] = 0;
											bFirst = false;
										}
									}
									else{//非首次数据
										if(bFindPPS==true){ 
											if((NalBuf[4] & 0x1f) != 7)//!0x67
											{
												NalBuf[0] = 0; NalBuf[1] = 0; NalBuf[2] = 0; NalBuf[3] = 1;
												NalBufUsed = 4; 
												break;
											}
											else bFindPPS = false;
										}
										int result = 0;
										result = decoderH264.decodeData(NalBuf, NalBufUsed-4,mPixel,nWidth,nHeight);  
										System.out.println("DecoderNal:"+nWidth[0]+"  "+nHeight[0]);
										// A decoded frame is now in mPixel. isPlay lets onDraw
										// hide waitPic, and postInvalidate schedules onDraw from
										// this worker thread.
										if(result==0){
											isPlay = true;
											postInvalidate();
										}
									}
									// Moves the new start code to the front to begin the next
									// unit.
									NalBuf[0] = 0; NalBuf[1] = 0; NalBuf[2] = 0; NalBuf[3] = 1;
									NalBufUsed = 4;
									
								}//end of while(mTrans==1)
								
							}//end of while(videoData.videoLength-SockBufUsed>0)
							
							// In file and recording modes (PlayMode 0 and 1), an empty queue after
							// the first shown frame ends this thread once the reader has stopped.
							// In live mode (2) it keeps polling.
							if(isPlay&&PlayMode!=2&&!bMediaThreadRuning){
								if(videoDataList.getVideoDataListSize()==0){
									setbDisplayThreadRuning(false);
								}
							}
						} catch (Exception e1) {}
					}
					// Chunks left when the loop ends are dropped, so a later play does not show
					// them.
					if(videoDataList.getVideoDataListSize()>0){
						videoDataList.clearVideoData();
					}
				}
			}
			
			/**
			 * Live reader. After 200 ms it marks live mode and queues each read from the socket,
			 * up to 20,480 bytes per chunk.
			 */
			class MediaThread implements Runnable{
				int stop = nStopCount;
				@Override
				public void run() {
					byte [] SockBuf = new byte[20480];
					try {

						Thread.sleep(200);
						PlayMode = 2;
						bDisplayThreadRuning = true;
		    			while(bMediaThreadRuning == true && stop == nStopCount)
		    			{
		    				
			    			if(mediaInputStream != null){
		    					int count = mediaInputStream.read(SockBuf);
		    					if(count>0)
		    					{
		    						NoVideoNum = 0;
		    						videoData = new VideoData(count);
		    						videoData.videoLength = count;  
		    						System.arraycopy(SockBuf, 0, videoData.videoBuf, 0, count); 
		    						if(videoData!=null){
		    							videoDataList.addVideoData(videoData);	
		    						}
		    					}
		    					else{
		    						// A blocking read with a non-empty buffer returns -1 only at
		    						// end of stream. After 500 such passes, each 10 ms apart
		    						// (about 5 s), it sends arg1 2 on every further pass until the
		    						// stop that message triggers ends the loop.
		    						NoVideoNum++;
		    						Thread.sleep(10);
		    						if(NoVideoNum>500){
		    							 Message m1 = handlerAlarm.obtainMessage(2, 2, 2,
		    							            "");
		    							 handlerAlarm.sendMessage(m1);	
		    						}
		    					}
		    				}
		    				else{
		    					Thread.sleep(10);
		    				}
		    			}
		    			
					} catch (Exception e) {
						// A closed socket makes the blocked read throw, and that ends the thread
						// here.
						e.printStackTrace();
						Log.d("test", "recvData Exception");
					}
				}
			}
			 
			/**
			 * Reader for recordings. With a saved file it replays the file from disk; without one
			 * it requests the recording by event id, writes each received chunk to the file and
			 * queues it for display at the same time.
			 */
			class MediaThreadFile implements Runnable{  //媒体线程文件
				int stop = nStopCount;
				@Override
				public void run() {
					FileInputStream fileIS = null;
					OutputStream fos = null;
					int bytesRead = 0;
					boolean bRecEnd = false;
					byte[] SockBuf = new byte[20480];
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
			    	File PlayFileDir;
			    	PlayFileDir = new File(mFileName);
			    	if(PlayFileDir.exists()){
			    		try {
							fileIS = new FileInputStream(mFileName);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
			    		PlayMode = 0;
			    		rate = 15;
				    	while(bMediaThreadRuning == true && stop == nStopCount)
		    			{
			    			try {
								// Reads 2048 bytes at a time; end of file and a read error both
								// end the loop.
								bytesRead = fileIS.read(SockBuf, 0, 2048);
							}
							catch (IOException e) { bytesRead = -1; }
			    			if(bytesRead>0)
			    			{
			    				videoData = new VideoData(bytesRead);
			    				videoData.videoLength = bytesRead;  
			    				ArrayCopy(SockBuf, 0, bytesRead, videoData.videoBuf, 0);
			    				if(videoData!=null){
			    					videoDataList.addVideoData(videoData);	    					
			    				}
			    			}
			    			else{
			    				bMediaThreadRuning = false;
			    				break;
			    				
			    			}
		    			}
				    	if(fileIS != null){
				    		try {
								fileIS.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
				    	}
				    	// If the display has already drained the queue, this stops it now.
				    	// Otherwise DisplayThread ends itself once it has shown a frame and the
				    	// queue empties in mode 0.
				    	if(videoDataList.getVideoDataListSize()==0)
				    	{
				    		setbDisplayThreadRuning(false);
				    	}
			    	}
			    	else{
						try {
				    		Log.d("PlayDemo", "lhBaseDll.ServerIP:"+lhBaseDll.ServerIP+" "+lhBaseUserInfo.ServerId);

				    		// Uses the same server and port as the live link, but this socket is
				    		// opened per fetch and closed when the fetch ends.
				    		mediaSocket = new Socket(lhBaseDll.ServerIP,5659);
				    		mediaSocket.setKeepAlive(true);
				             mediaInputStream = mediaSocket.getInputStream();
				             mediaOutputStream = mediaSocket.getOutputStream();
						
				    				// The request holds id 0 in bytes 0-7, the event id in bytes
				    				// 8-15, and the first 17 characters of ServerId as a number in
				    				// bytes 16-23. A ServerId shorter than 17 characters or a
				    				// non-numeric one throws, and so does a failed connection. The
				    				// catch below then ends the fetch before any file is made.
				    				byte [] sendBuf = new byte[24];
				    				
				    				long id=0,eid=0,ServerID=0;
				    				eid = Long.parseLong(mEventID.trim());
				    				ServerID = Long.parseLong((lhBaseUserInfo.ServerId.substring(0, 17)).toString());
				    				
				    				byte[] dataSn = longToByteSn(id);   //发送客户ID
				    				byte[] dataEid = longToByteSn(eid); //回放ID
				    				byte[] dataServerID = longToByteSn(ServerID);
				    				
				    				ArrayCopy(dataSn,0,dataSn.length,sendBuf,0);
				    				ArrayCopy(dataEid,0,dataEid.length,sendBuf,8);
				    				ArrayCopy(dataServerID,0,dataServerID.length,sendBuf,16);
				    				SendDataOrg(sendBuf,sendBuf.length);
				    				
				    				Log.d("PlayDemo", "sendVideoNotify begin...222");
						} catch (Exception e) {
							// Without the request there is no recording to fetch: no file is made, the
							// socket is closed and the failure is reported (arg1 2).
							try {
								if(mediaSocket != null)
									mediaSocket.close();
							} catch (IOException e1) {
							}
							handlerAlarm.sendMessage(handlerAlarm.obtainMessage(2, 2, 2, ""));
							return;
						}
							try
							{
								Log.d("PlayDemo", "test begin...:"+mFileName);
								// The file is created only after the request has gone out.
								Thread.sleep(200); 
						    	try {
									PlayFileDir.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
						    	try {
									fos = new FileOutputStream(PlayFileDir);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
						    	PlayMode = 1;
						    	bDisplayThreadRuning = true;
								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
								Log.e("test", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u077d\ufffd\ufffd\u0563\ufffd"+df.format(new Date()).toString());
			                    while(bMediaThreadRuning == true && stop == nStopCount)
			                    {
			                    	
			                    	int count = mediaInputStream.read(SockBuf);
			                    
			                    	if(count>0)
			                    	{
			                    		byte[] TempSockBuf = new byte[count];
			                    		System.arraycopy(SockBuf, 0, TempSockBuf, 0, count);
			                    		// Each chunk goes to the file before it is queued, so the
			                    		// saved file holds the stream in received order.
			                    		fos.write(TempSockBuf);
			                    		fos.flush();
			                    		videoData = new VideoData(count);
			                    		videoData.videoLength = count;  
			                    		System.arraycopy(SockBuf, 0, videoData.videoBuf, 0, count); 
			                    		if(videoData!=null){
			                    			videoDataList.addVideoData(videoData);	
			                    		}
			                    	}
			                    	else {
										// End of stream means the whole recording arrived, so the
										// file is kept.
										fos.close();
										Log.v("test", "\ufffd\ufffd\u0276\ufffd\u0221"+df.format(new Date()).toString());
										bMediaThreadRuning = false;
										bRecEnd = true;
										break;
									}
			                    }
			                    
			                    // A fetch stopped before the end of the recording leaves only a part of it. The
			                    // part is removed, so a later PlayFile fetches the recording again.
			                    if(!bRecEnd){
			                    	fos.close();
			                    	PlayFileDir.delete();
			                    }
			                    // Closing here and clearing isConnect make a later PlayVideo link
			                    // again.
			                    if(mediaSocket.isConnected()){
			                    	mediaSocket.close();
			                    }
			                    isConnect = false;
			                    if(mediaInputStream!=null){
				                    	mediaInputStream.close();
				                    }
			                    if(mediaOutputStream!=null){
				                    	mediaOutputStream.close();
		                    	}
			                    
			                  //播放结束
			                    if(videoDataList.getVideoDataListSize()==0)
						    	{
			                    	setbDisplayThreadRuning(false);
						    	}
 
							}
							catch(Exception ex)
							{
								// A stop through StopReVideo closes the socket, so the blocked
								// read throws and lands here.
								ex.printStackTrace();
								Log.d("test", "recvData Exception");
								// So is the part received before a failure.
								if(!bRecEnd)
									PlayFileDir.delete();
							}
			    	}
				}
			}
}
