/*
 * Fetches a list of parent user names on a background thread, shows them as a checklist, and
 * returns the chosen names to the calling screen. The worker stores the raw reply in getorderstr
 * and posts a message with arg1 1. If the reply is longer than two characters, the handler parses
 * its JSON table into listItem and builds MyParentAdapter; otherwise it shows the refresh panel,
 * whose click starts the load again. The select-all box and the adapter's choose array stay in
 * step through doAllCheck and the check callback. OK returns the names, the choose array and the
 * table JSON, while back or the logo returns update false.
 */
package com.lanrator;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.braderio.IhornNetClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class FrmParentsList extends BaseActivity implements ICheckChooseNumber{
	MyParentAdapter adapter;
	ListView list;
	ImageView ivreturn;
	View.OnClickListener btnClick;
	LinearLayout lanRefersh;
	
	private ProgressBar waitPic; // 等待圖
	private LinearLayout waitBgView;
	
	private ArrayList<String> listItem;
	
	private CheckBox allCheck;
	private Button okButton;
	
	/**
	 * Set from a short numeric reply; a value of 0 shows the network error toast.
	 */
	private int MaxNum=0;
	int mypage=0;    // 當前頁面
	int sumpage = 0; // 總頁數
	/**
	 * Written by the loading thread and read by the handler after the message arrives. It is
	 * cleared at the start of each load, so a failed reload never reuses old data.
	 */
	private String getorderstr="";
	
	/**
	 * The table array serialised again and returned unchanged as the extra jsonInfo.
	 */
	private String jsonInfo;
	
	public boolean isFristAdd=true;
	public boolean isFrist=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
		setContentView(R.layout.frm_send_message_parent_list);
		initFrm();
	}


	// 初始化窗体 Init Form
	private void initFrm() {
		initButton();
		getParentList();
	}
	
	// 按钮区 Button Area
	private void initButton() {
		lanRefersh = (LinearLayout) findViewById(R.id.lanrefersh);
		lanRefersh.setVisibility(View.GONE);
		
		ivreturn = (ImageView) findViewById(R.id.ivLogo);
		okButton = (Button)findViewById(R.id.buttonOk);
		okButton.setVisibility(View.GONE);
		allCheck = (CheckBox) findViewById(R.id.allCheck);
		// Select-all stays disabled until the list is built, because doAllCheck needs the adapter.
		allCheck.setEnabled(false);
		
		btnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == ivreturn) {
					GotoReturn();
				} else if (v == lanRefersh) {
					resh();
				} else if (v == okButton){
					GotoReturnWithResult();
				} else if (v == allCheck){
					doAllCheck();
				}
			}
		};
		ivreturn.setOnClickListener(btnClick);
		lanRefersh.setOnClickListener(btnClick);
		okButton.setOnClickListener(btnClick);
		allCheck.setOnClickListener(btnClick);
		showProgree();
	}

	// 重新加載
	private void resh() {
		lanRefersh = (LinearLayout) findViewById(R.id.lanrefersh);
		lanRefersh.setVisibility(View.GONE);
		showProgree();// 顯示等待的效果
		Log.v("test", "refesh");
		getParentList();
	}
	
	private void showProgree() {
		waitBgView = (LinearLayout) findViewById(R.id.waitProgressViewAlarm);
		// Height is 300 while waiting; CloseProgree sets it to 0 and hides both views.
		waitBgView.getLayoutParams().height = 300;
		waitPic = (ProgressBar) findViewById(R.id.waitProgressPicAlarm);
		waitBgView.setVisibility(View.VISIBLE);
		waitPic.setVisibility(View.VISIBLE);
	}

	private void CloseProgree() {
		waitBgView = (LinearLayout) findViewById(R.id.waitProgressViewAlarm);
		waitBgView.getLayoutParams().height = 0;
		waitPic = (ProgressBar) findViewById(R.id.waitProgressPicAlarm);
		waitBgView.setVisibility(View.GONE);
		waitPic.setVisibility(View.GONE);
	}
	
	private void doAllCheck() {
		// Copies the box's new state into every entry of choose, then writes the array back with
		// setChoose and redraws the list.
		boolean check=allCheck.isChecked();
		boolean[] choose=adapter.getChoose();
		for(int i=0;i<choose.length;i++){
			choose[i]=check;
		}
		adapter.setChoose(choose);
		adapter.notifyDataSetChanged();
	}
	
	@SuppressLint("DefaultLocale")
	private void getParentList() {
		Thread thread = new Thread() {
			public void run() {
				try {
					sendGetTerList();
					// An interrupt during the short sleep is only logged, and the message is still
					// sent, so the handler runs after every load attempt.
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message m = handler.obtainMessage(1, 1, 1, "1");
				handler.sendMessage(m); // 返回主線程
			}
		};
		thread.start();
	}
	
	// 獲取家長列表
	private void sendGetTerList() {
		try {
			getorderstr = "";
			String[] FanHuiStr = new String[1];
			Boolean t = IhornNetClient.getParentList(FanHuiStr);
			if (t) {
				// A reply of two characters or fewer is read as a number; for example "0" sets
				// MaxNum to 0 and shows the toast. A short reply that is not a number throws, and
				// the catch below swallows it, leaving getorderstr empty.
				if (FanHuiStr[0].length() > 2) // 有信息返回
				{
					getorderstr = FanHuiStr[0];
				} else {
					MaxNum = Integer.parseInt(FanHuiStr[0]);
					if (MaxNum == 0) {
						// 獲取列表失敗
						// called on the loading thread, so shown on the UI thread
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(FrmParentsList.this,
										getString(R.string.neterror), Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Expects an object with a "table" array whose entries each have AppUserName; for example
	 * {"table":[{"AppUserName":"a"},{"AppUserName":"b"}]} adds a and then b. On a JSON error, any
	 * names already read stay in listItem.
	 */
	private void GetReturnA(String Str) {
		try {
			JSONObject obj = new JSONObject(Str);
			JSONArray array = obj.getJSONArray("table");
			jsonInfo=array.toString();
			for (int i = 0; i < array.length(); i++) {
				JSONObject info = array.getJSONObject(i);
				listItem.add(info.getString("AppUserName"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				if (FrmParentsList.this.getorderstr.length() > 2) {
					
					okButton.setVisibility(View.VISIBLE);
					// 显示ListView
					list = (ListView) findViewById(R.id.listViewParentList);
					list.setVisibility(View.VISIBLE);

					// A fresh list on each load, so a reload does not repeat names.
					listItem = new ArrayList<String>();
					registerForContextMenu(list);
					GetReturnA(getorderstr);// 加載全部數據
					
					// Built after GetReturnA so that it holds every name; GotoReturnWithResult
					// pairs choose[i] with listItem.get(i).
					adapter = new MyParentAdapter(FrmParentsList.this, listItem);// 設置適配器
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView parent, View view,
								int position, long id) {
						}
					});
					list.setAdapter(adapter);
					list.setItemsCanFocus(false);
					allCheck.setEnabled(true);
					CloseProgree();
				} else {
					// 獲取列表失敗
					CloseProgree();
					list = (ListView) findViewById(R.id.listViewAlarmList);
					list.setVisibility(View.GONE);
					lanRefersh = (LinearLayout) findViewById(R.id.lanrefersh);
					lanRefersh.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	// 回傳本頁返回結果
	private void GotoReturn() {
		// Leaving without OK returns update false and no chosen names.
		Intent data=new Intent();
		data.putExtra("update", false);
		data.putExtra("test", "success");
		setResult(RESULT_OK, data);
		this.finish();
		
		this.finish();
	}

	// 回傳本頁返回結果
		private void GotoReturnWithResult() {
			// Joins the chosen names, each followed by ';'; for example, choose {true,false,true}
			// over a, b, c gives "a;c;".
			StringBuffer buffer=new StringBuffer();
			boolean[] choose=adapter.getChoose();
			for(int i=0;i<choose.length;i++){
				if(choose[i]){
					buffer.append(listItem.get(i)+";");
				}
			}
			Intent data=new Intent();
			data.putExtra("showString", buffer.toString());
			data.putExtra("choose", choose);
			data.putExtra("update", true);
			data.putExtra("jsonInfo", jsonInfo);
			data.putExtra("test", "success");
			setResult(RESULT_OK, data);
			
			this.finish();
		}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is handled only on the first key event, where the repeat count is 0; repeats from a
		// held key go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			GotoReturn();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}


	@Override
	public void check() {
		boolean[] choose=adapter.getChoose();
		boolean allcheck=true;
		for(boolean b:choose){
			allcheck&=b;
			if(!allcheck) break;
		}
		allCheck.setChecked(allcheck);
	}

}
