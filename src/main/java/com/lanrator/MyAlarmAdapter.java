/*
 * Renders each map of a caller-supplied list into a listinfo row showing time, memo and alarm
 * value. It uses a ViewHolder cached on each row view, so recycled rows skip the view lookups. The
 * alarm value is black when empty and uses the MainBottomoTextColor7 resource color otherwise. The
 * video icon shows only when VideoInfo is neither empty nor "-1". getItem and getItemId return
 * fixed values, so callers read data from their own list.
 */
package com.lanrator;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyAlarmAdapter extends BaseAdapter
{  
    private LayoutInflater mInflater;   
    /**
     * The constructor stores the caller's list reference, not a copy, so changes to it show after
     * the caller notifies the adapter.
     */
    private ArrayList<HashMap<String, Object>> listItem;
    Context contextthis;
    
    
    public MyAlarmAdapter(Context context,ArrayList<HashMap<String, Object>> mlistItem) 
    {           
        this.mInflater = LayoutInflater.from(context);   
        this.listItem=mlistItem;//数据源
        contextthis = context;
    }  
     
    @Override  
    public int getCount()
    {          
        return listItem.size();  
    }   
  
    @Override  
    public Object getItem(int position)
    {   
        // Returns null for every position.
        return null;  
    }
  
    @Override  
    public long getItemId(int position)
    {   
        return 0;  
    }   
  
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) 
    {  
         ViewHolder holder = null;  
         // A row view is inflated only when none is offered for recycling; its looked-up children
         // are kept in the holder through setTag and fetched back with getTag.
         if (convertView == null)
         {    
              holder=new ViewHolder();      
              //加载布局文件，填充控件
              convertView = mInflater.inflate(R.layout.listinfo, null);    
        	  holder.AlarmTime = (TextView)convertView.findViewById(R.id.textViewTime);//绑定时间
        	  holder.AlarmMemo = (TextView)convertView.findViewById(R.id.textViewDemo);//绑定地点
        	  holder.AlarmValue = (TextView)convertView.findViewById(R.id.textViewIsDotxet);//绑定内容
        	  holder.VideoValue = (ImageView)convertView.findViewById(R.id.imageViewVideo);//绑定视频
        	  holder.ll = (LinearLayout)convertView.findViewById(R.id.ListInfoLan);
              convertView.setTag(holder);   
         }
         else 
         {   
             holder = (ViewHolder)convertView.getTag();   
         }   
         //绑定内容值
         holder.AlarmTime.setText((String)listItem.get(position).get("AlarmTime"));  
         holder.AlarmMemo.setText((String)listItem.get(position).get("AlarmMemo"));  
         holder.AlarmValue.setText((String)listItem.get(position).get("AlarmValue"));
         // Every map must hold String values under AlarmValue and VideoInfo, since they are cast
         // and then compared with equals.
         String AlarmValueTemp = (String)listItem.get(position).get("AlarmValue");
         String VideoValueTemp =  (String)listItem.get(position).get("VideoInfo");  
         if(AlarmValueTemp.equals(""))
         {
        	 holder.AlarmValue.setTextColor(Color.BLACK);
         }
         else
         {
        	 // An alarm with a value is drawn in the resource color looked up through the stored
        	 // context.
        	 holder.AlarmValue.setTextColor(contextthis.getResources()
        			 	.getColor(R.color.MainBottomoTextColor7));
         }
         // Both an empty VideoInfo and "-1" hide the video icon; any other value shows it.
         if(VideoValueTemp.equals(""))
         {
        	 holder.VideoValue.setVisibility(View.GONE); 
         }
         else if(VideoValueTemp.equals("-1"))
         {
        	 holder.VideoValue.setVisibility(View.GONE);//不显示播放录像 
         }
         else
         {
        	 holder.VideoValue.setVisibility(View.VISIBLE); 
         }
         
         return convertView;  
    }  
    
}
