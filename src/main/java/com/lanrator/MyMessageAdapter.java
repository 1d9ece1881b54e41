/*
 * Renders each map of a caller-supplied list into a listmessageinfo row. Each row shows a title, a
 * body cut to 50 characters, and a send time with a fixed label. Looked-up views are cached in a
 * MessageViewHolder attached to the row, so recycled rows skip the lookups. The list reference is
 * stored as given, so the caller's changes appear once the adapter is notified. getItem returns
 * null and getItemId returns 0 for every position.
 */
package com.lanrator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyMessageAdapter extends BaseAdapter
{  
    private LayoutInflater mInflater;   
    private ArrayList<HashMap<String, Object>> listItem;
    Context contextthis;
    
    
    public MyMessageAdapter(Context context,ArrayList<HashMap<String, Object>> mlistItem) 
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
    	MessageViewHolder holder = null;  
         // Inflation and lookups happen only for a new row view; a recycled one returns its holder
         // through getTag.
         if (convertView == null)
         {    
              holder= new MessageViewHolder();      
              //加载布局文件，填充控件
              convertView = mInflater.inflate(R.layout.listmessageinfo, null);    
        	  holder.AlarmTitle = (TextView)convertView.findViewById(R.id.textViewTitle);//绑定标题
        	  holder.AlarmBody = (TextView)convertView.findViewById(R.id.textViewBody);//绑定内容
        	  holder.ShowImage = (ImageView)convertView.findViewById(R.id.imageViewMessageIcon);//绑定图标
        	  holder.AlarmTime = (TextView)convertView.findViewById(R.id.textViewTime);//绑定时间
        	  holder.ll = (LinearLayout)convertView.findViewById(R.id.ListInfoLan);
              convertView.setTag(holder);   
         }
         else 
         {   
            holder = (MessageViewHolder)convertView.getTag();   
         }   
         //绑定内容值
         holder.AlarmTitle.setText((String)listItem.get(position).get("title"));  
         // Every map must hold String values for title, body and addtime, since each is cast and
         // body's length is read.
         String megBody = (String)listItem.get(position).get("body");
         // A body of 60 characters shows its first 50 plus "....", while one of exactly 50 is
         // shown whole.
         if(megBody.length()>50)
         {
          	//显示50个字符
        	 holder.AlarmBody.setText(megBody.substring(0, 50).toString()+"....");
         }
         else
         {
        	 holder.AlarmBody.setText(megBody);	 
         }
         // The time label is fixed text here, not a string resource.
         holder.AlarmTime.setText("发送时间:"+(String)listItem.get(position).get("addtime")); 
         return convertView;  
    }  
    
    /**
     * Holds one row's title, body, icon, time and container views.
     */
    public final class MessageViewHolder 
    {  
           public  TextView AlarmTitle;  
           public  TextView AlarmBody;
           public  ImageView ShowImage;
           public  TextView AlarmTime;
           public LinearLayout ll; 
    } 
    
}
