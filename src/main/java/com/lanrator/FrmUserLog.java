/*
 * Shows the local LogList table in a list, highest id first. It reuses the frmalarmlist layout
 * with its refresh bar and progress views hidden. initList reads up to the first 100 rows. When
 * the user scrolls to the bottom, AddData appends the next page of 100 to the same listItem that
 * the SimpleAdapter is bound to, then notifies the adapter. Both reads use the shared
 * lhDataDll.helper database. The logo image closes the screen.
 */
package com.lanrator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.braderio.lhDataDll;

import java.util.ArrayList;
import java.util.HashMap;

public class FrmUserLog extends BaseActivity 
{

	// 声明字段
	SimpleAdapter adapter;// 适配器对象
	ImageView ivreturn;// 声明返回
	View.OnClickListener btnClick;// 事件
	private LinearLayout waitBgView;
	private ProgressBar waitPic;
	LinearLayout lanRefersh;
	ListView mylist;// 用listview显示
	TextView tvAppName;
	TextView tvLogDetails;
	/**
	 * selectId is set by long press. max is the total row count. sumpage is how many extra pages
	 * of 100 exist after the first. mypage is how many of them have been appended.
	 */
	int selectId = 0;
	int max = 0;
	int sumpage = 0;
	int mypage = 0;
	// 声明类全局变量
	private ArrayList<HashMap<String, Object>> listItem;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 无标题栏定义
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmalarmlist);
		Log.e("userLog","start onCreate~~~");
		// 初始化控件
		initFrm();
	}
	
	// 初始化控件和方法
	private void initFrm()
	{
		// 标题
		tvAppName = (TextView) findViewById(R.id.tvAppName);
		tvAppName.setText(getString(R.string.tv_userlog));
		lanRefersh = (LinearLayout) findViewById(R.id.lanrefersh);
		// The refresh bar from the shared layout has no use on this screen, so it is removed from
		// layout.
		lanRefersh.setVisibility(View.GONE);
		// 返回
		ivreturn = (ImageView) findViewById(R.id.ivLogo);
		// 事件定义
		btnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == ivreturn)// 点击事件
				{
					GotoReturn();
				}
			}
		};
		// 注册事件
		ivreturn.setOnClickListener(btnClick);

		mylist = (ListView) findViewById(R.id.listViewAlarmList);
		// 填充listview
		initList();
		// The list is filled synchronously before this, so the wait views are hidden right after.
		CloseProgree();
	}
	
	private void CloseProgree()
	{
		waitBgView = (LinearLayout) findViewById(R.id.waitProgressViewAlarm);
		waitPic = (ProgressBar) findViewById(R.id.waitProgressPicAlarm);
		waitBgView.setVisibility(View.GONE);
		waitPic.setVisibility(View.GONE);
	}

	// 填充listview
	public void initList()
	{
		SQLiteDatabase db = lhDataDll.helper.getWritableDatabase();
		// 添加需要读出的字段结构
		String[] FROM = { "id", "CName", "Cbody", "CDateTime" };
		listItem = new ArrayList<HashMap<String, Object>>();

		String SOrder = "id desc";
		// 查询数据库
		Cursor c = db.query("LogList", FROM, null, null, null, null, SOrder);
		c.moveToFirst();
		// The array's length gives the row count; it also receives each row's id.
		CharSequence[] list = new CharSequence[c.getCount()];
		max = list.length;
		// With fewer than 100 rows everything is read here and sumpage stays 0, so the scroll
		// listener never loads more.
		if (max < 100) 
		{
			sumpage = 0;
			// 逐条读取全部记录
			for (int i = 0; i < list.length; i++) 
			{
				list[i] = c.getString(0);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("CTime", c.getString(3));
				// Name and body are joined with a space into the single text shown in the row
				// body.
				map.put("CName", c.getString(1) + " " + c.getString(2));
				listItem.add(map);
				c.moveToNext();
			}
			c.close();
		} else
		{
			int ShowTempNum = 100;
			// For example, 250 rows give sumpage 2: the first 100 rows appear now, and pages 1 and
			// 2 come later from AddData.
			sumpage = max / ShowTempNum;			
			Log.v("test", String.format("sumpage:%d",sumpage));
			for (int i = 0; i < ShowTempNum; i++) 
			{
				list[i] = c.getString(0);
				HashMap<String, Object> map = new HashMap<String, Object>();
				// The id is stored here, but it is not among the keys the adapter binds.
				map.put("id", c.getString(0));
				map.put("CTime", c.getString(3));
				map.put("CName", c.getString(1) + " " + c.getString(2));
				listItem.add(map);
				c.moveToNext();
			}
			c.close();
		}

		// CTime is bound to textViewTime and CName to textViewBody in each userloglistinfo row.
		adapter = new SimpleAdapter(this, listItem, R.layout.userloglistinfo,
				new String[] { "CTime", "CName" }, new int[] {
						R.id.textViewTime, R.id.textViewBody });

		mylist.setAdapter(adapter);
		// 监听列表
		mylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, Object> map = listItem.get(position);
				Log.v("id", "position:" + position);
			}

		});

		// 长按监听列表
		mylist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectId = position;
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		mylist.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int first, int count,
					int total) {

				// first + count == total means the last row is on screen; onScroll fires
				// repeatedly, so the mypage < sumpage guard stops loading past the last page.
				if (first + count == total)// 判断滚动到底部
				{
					// 判断是否有更多数据
					if (mypage < sumpage) {
						AddData();
					}

				}

			}
		});

	}

	// 加载更多
	private void AddData() 
	{
		// mypage is raised first, so page 1 starts at offset 100, right after the rows from
		// initList.
		mypage++;
		SQLiteDatabase db = lhDataDll.helper.getWritableDatabase();
		// 添加需要读出的字段结构
		String[] FROM = { "id", "CName", "Cbody", "CDateTime" };
		String SOrder = "id  desc";
		// 查询数据库
		int ShowTempNum = 100;
		// SQLite reads "offset,count" in the limit clause; mypage 1 gives "100,100".
		String limit = String.format("%d,%d", mypage * ShowTempNum, ShowTempNum);
		if (mypage == sumpage) {
			// The last page takes the remainder. With 250 rows, mypage 2 gives "200,50". With
			// exactly 200 rows the remainder is 0, so that page adds nothing.
			ShowTempNum = max % 100;
			limit = String.format("%d,%d", mypage * 100, ShowTempNum);
		}
		Cursor c = db.query("LogList", FROM, null, null, null, null, SOrder, limit);
		c.moveToFirst();
		CharSequence[] list = new CharSequence[c.getCount()];
		// The loop runs ShowTempNum times and relies on the query returning that many rows.
		for (int i = 0; i < ShowTempNum; i++) {
			list[i] = c.getString(0);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("CTime", c.getString(3));
			map.put("CName", c.getString(1) + " " + c.getString(2));
			listItem.add(map);
			c.moveToNext();
		}
		c.close();
		// The list is not refreshed until the adapter is notified that listItem has grown.
		adapter.notifyDataSetChanged();

	}

	// 返回回调
	private void GotoReturn() {
		finish();
	}

}
