/*
 * Shows the current user's subordinate users and lets the user add, edit or delete them. A
 * background thread copies lhBaseUserInfo.MyUserList into listItem and then posts a message with
 * arg1 4; the handler builds the adapter and the row click listener on the UI thread. A row click
 * records gIndex and gNextUserName, and Edit and Delete act on that selection later. Add and Edit
 * start other screens with request codes 1 and 2, and onActivityResult either appends a row or
 * updates the real name of the selected row. Delete asks for confirmation, calls
 * lhNetClient.DelUser2, and then removes the row locally.
 */
package com.lanrator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braderio.UserNextUserList;
import com.braderio.lhBaseUserInfo;
import com.braderio.lhLogs;
import com.braderio.lhNetClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FrmMyNextUserList extends Activity {

	private static final String TAG = "FrmMyNextUserList";
	private Boolean Del = false;
	private ListView list;
	private MyAdapter adapter;
	View.OnClickListener btnClick;
	/**
	 * Index of the last clicked row. It starts at 0, so Edit without a click acts on the first
	 * row, and a delete sets it back to 0.
	 */
	private int gIndex;
	public static Queue<String> SelectQueue;
	/**
	 * Holds the clicked row's user name. SetFanhuiValue builds the '#'-joined record of an edit
	 * lookup here, and EditNextUser puts the name back once the record is passed on. Empty means
	 * nothing is selected, and DelNextUser stops.
	 */
	private String gNextUserName;
	/**
	 * Rows read directly by MyAdapter, each a map with keys ID, nextUserName and nextRealName; any
	 * change to this list needs notifyDataSetChanged before it shows on screen.
	 */
	private ArrayList<HashMap<String, Object>> listItem;

	ImageView ivreturn;
	ImageView ivAdd;
	ImageView ivEdit;
	ImageView ivDel;
	TextView tvAdd;
	TextView tvEdit;
	TextView tvDel;
	TextView tvTipInfo;

	String UserID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmmyuserlist);
		Log.e("FrmMyNextUserList", "start onCreate~~~frmnextuserlist");
		initFrm();
		gNextUserName = "";
		gIndex = 0;
		// 加载下级用户列表
		initinitTest();
	}

	private void initFrm() {
		initButton();
		list = (ListView) findViewById(R.id.listView1);
		listItem = new ArrayList<HashMap<String, Object>>();
	}

	// 按钮区
	private void initButton() {
		ivreturn = (ImageView) findViewById(R.id.ivreturn);
		ivAdd = (ImageView) findViewById(R.id.ivadd);
		ivEdit = (ImageView) findViewById(R.id.ivedit);
		ivDel = (ImageView) findViewById(R.id.ivdel);
		tvAdd = (TextView) findViewById(R.id.tvadd);
		tvEdit = (TextView) findViewById(R.id.tvedit);
		tvDel = (TextView) findViewById(R.id.tvdel);

		// One listener serves all seven views and compares them by reference, so each icon and its
		// text label run the same action.
		btnClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (v == ivAdd || v == tvAdd) {
					AddNextUser();
				} else if (v == ivEdit || v == tvEdit) {
					EditNextUser();
				} else if (v == ivDel || v == tvDel) {
					DelNextUser();
				} else if (v == ivreturn) {
					GotoReturn();
				}
			}
		};

		ivreturn.setOnClickListener(btnClick);
		ivAdd.setOnClickListener(btnClick);
		ivEdit.setOnClickListener(btnClick);
		ivDel.setOnClickListener(btnClick);
		tvAdd.setOnClickListener(btnClick);
		tvEdit.setOnClickListener(btnClick);
		tvDel.setOnClickListener(btnClick);
	}

	// 返回主窗体
	private void GotoReturn() {
		finish();
	}

	// 新增下级信息
	private void AddNextUser() {
		// Request code 1 sends the result to the add branch of onActivityResult.
		Intent tt = new Intent(this, frmadduser.class);
		tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(tt, 1);
	}

	// 返回数据
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that come back without an Intent are ignored for both request codes.
		if (data != null) {
			if (requestCode == 1)
			{

				String TypeStr = data.getStringExtra("TypeStr");
				if (TypeStr.equals("addUserOk")) {
					// 输入后VALUE
					String id = data.getStringExtra("id");
					String nextUserName = data.getStringExtra("nextUserName");
					String nextRealName = data.getStringExtra("nextRealName");

					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ID", id);
					map.put("nextUserName", nextUserName);
					map.put("nextRealName", nextRealName);


					// The new row is appended, so it shows last in the list.
					listItem.add(map);
					if (listItem != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (requestCode == 2) {
				String TypeStr = data.getStringExtra("TypeStr");
				if (TypeStr.equals("EditUserOk")) {
					String id = data.getStringExtra("id").trim().toString();
					String nextUserName = data.getStringExtra("nextUserName");
					String nextRealName = data.getStringExtra("nextRealName");

					// Only the real name of the row at gIndex changes, and its ID and user name
					// are kept; the same new name is also passed to lhBaseUserInfo.EditUserName
					// under the trimmed id.
					listItem.get(gIndex).remove("nextRealName");
					listItem.get(gIndex).put("nextRealName", nextRealName);
					Log.v("id", id);
					lhBaseUserInfo.EditUserName(id, nextRealName);
					if (listItem != null) {
						adapter.notifyDataSetChanged();
					}

				}
			}
		}
	}

	// 编辑下级信息
	private void EditNextUser() {
		if (listItem != null && listItem.size() > 0) {
			String SelectUserId = (String) listItem.get(gIndex).get("ID");
			Log.v("test", "SelectUserId:" + SelectUserId);
			// One-element array used as an out parameter, which GetUserInfo fills with the reply
			// XML.
			String[] FanHuiStr = new String[1];
			Boolean t = lhNetClient.GetUserInfo(SelectUserId, FanHuiStr);
			if (t) {
				String SelectUserName = gNextUserName;
				SetFanhuiValue(FanHuiStr[0].toString());
				// 输入UserName值
				Intent tt = new Intent(this, frmEditNextUser.class);
				tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// If SetFanhuiValue could not parse the reply, gNextUserName still holds the plain
				// user name, and that is what the edit screen receives as HStr.
				tt.putExtra("HStr", gNextUserName);
				gNextUserName = SelectUserName;
				// Request code 2 sends the result to the edit branch, which updates the row at
				// gIndex.
				startActivityForResult(tt, 2);
			}
		}
	}

	// 解析下级用户信息XML，拼成以#分隔的字符串
	public void SetFanhuiValue(String FanHuiXml) {
		if (!FanHuiXml.equals("")) {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 不解析外部实体
			try {
				// A feature the parser rejects is only logged, and parsing then continues with the
				// factory defaults.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e2) {
				e2.printStackTrace();
			}
			DocumentBuilder db = null;
			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			}

			Document doc = null;
			try {

				// If the reply has no closing BODY tag, lastIndexOf returns -1, so the end index
				// becomes -1 + 7 = 6.
				String TempXml = FanHuiXml.substring(0,
						FanHuiXml.lastIndexOf("</BODY>") + "</BODY>".length())
						.toString();
				Log.v("test", "\u951f\u65a4\u62f7\u951f\u65a4\u62f7:" + TempXml.length());

				InputStream mis = lhBaseUserInfo.String2InputStream(TempXml);

				// The reply is parsed up to its closing BODY tag; what follows is dropped. On a
				// parse error the method returns with gNextUserName unchanged. On an IOException
				// doc stays null, and the failure below lands in the catch-all.
				doc = db.parse(mis);

			} catch (SAXException e) {
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				Element root = doc.getDocumentElement();

				// If there is no NextUser element, item(0) returns null and the catch-all logs the
				// error, leaving gNextUserName unchanged.
				NodeList dsUser = root.getElementsByTagName("NextUser");
				Element dsTemp = (Element) dsUser.item(0);

				String id = dsTemp.getAttribute("id");
				String UserName = dsTemp.getAttribute("UserName");
				String RealName = dsTemp.getAttribute("RealName");
				String Password = dsTemp.getAttribute("Password");
				String Email = dsTemp.getAttribute("Email");
				String Phone = dsTemp.getAttribute("Phone");
				String Address = dsTemp.getAttribute("Address");

				gNextUserName = id + "#" + UserName + "#" + RealName + "#"
						+ Password + "#" + Email + "#" + Phone + "#" + Address;

			} catch (Exception e) {
				Log.v("e", String.format("%s", e.toString()));
			}
		}
	}

	/**
	 * 显示设备列表
	 * 
	 * @param SelectUserId
	 */
	private void displayallocdev(String SelectUserId) {
		// 进入显示设备窗口
		Intent tt = new Intent(this, frmallocationdev.class);
		tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The row's ID is passed as extra HStr, and the screen is started without a result, so
		// this list is not refreshed when the user comes back.
		tt.putExtra("HStr", SelectUserId);
		startActivity(tt);
	}

	// 删除下级信息
	private void DelNextUser() {
		if (gNextUserName.equals("")) {
			Toast.makeText(this, getString(R.string.Warn_Tips),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The row is deleted only from the positive button, and the dialog shows the exact name
		// that will be sent.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.Sys_Warning));
		tvTipInfo = new TextView(this);
		tvTipInfo.setPadding(10, 2, 2, 2);
		tvTipInfo.setMinHeight(50);
		tvTipInfo.setTextColor(Color.rgb(255, 255, 255));
		tvTipInfo.setText("  " + getString(R.string.Sys_Yes)
				+ getString(R.string.Sys_Del) + ": " + gNextUserName);
		b.setView(tvTipInfo);
		b.setPositiveButton(getString(R.string.Sys_Yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						DelNextUserM();

					}
				});

		b.setNegativeButton(getString(R.string.Sys_Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Del = false;
						dialog.cancel();
					}
				});
		b.create();
		b.show();
	}

	// 删除下级操作
	private void DelNextUserM() {

		String[] FanHuiStr = new String[1];

		// Sends the user name of the row last clicked.
		Boolean t = lhNetClient.DelUser2(gNextUserName, FanHuiStr);
		if (t) {

			// The ID must be read before the row at gIndex is removed. Clearing gNextUserName
			// afterwards forces a new click before another delete, and gIndex goes back to the
			// first row, as at start.
			String SelectUserId = (String) listItem.get(gIndex).get("ID");
			lhBaseUserInfo.DelNextUserList(SelectUserId);
			listItem.remove(gIndex);
			gIndex = 0;
			String sLog = getString(R.string.Sys_Del)
					+ getString(R.string.Sys_NextUser) + " " + gNextUserName
					+ " " + getString(R.string.Sys_ok);
			// The log text is built before gNextUserName is cleared, so it still holds the deleted
			// name.
			lhLogs.addLogTxt(sLog);

			gNextUserName = "";
			adapter.notifyDataSetChanged();
		} else {
			// On failure the list and the selection stay as they were, so the user can try again.
			Toast.makeText(
					this,
					getString(R.string.Sys_Del) + getString(R.string.Error_Str),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 测试初始线程，通过线程返回结果
	 */
	private void initinitTest() {
		// The copy runs off the UI thread; if MyUserList is null, listItem stays empty. The
		// handler checks only arg1 of the message and never reads the string object.
		Thread threadiniTest = new Thread() {
			public void run() {
				// 数据加入
				listItem.clear();
				if (lhBaseUserInfo.MyUserList != null) {
					for (int i = 0; i < lhBaseUserInfo.MyUserList.size(); i++) {

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ID", lhBaseUserInfo.MyUserList.get(i).ID);
						map.put("nextUserName",
								lhBaseUserInfo.MyUserList.get(i).UserName);
						map.put("nextRealName",
								lhBaseUserInfo.MyUserList.get(i).RealName);
						listItem.add(map);
					}
				}

				// 初始数据

				Message m1 = handler
						.obtainMessage(
								4,
								4,
								4,
								FrmMyNextUserList.this.getApplication()
										.getString(R.string.language1));

				handler.sendMessage(m1); // 返回主线队
			}
		};
		threadiniTest.start();
	}

	/**
	 * Runs on the thread that created the activity, and the adapter and the row click listener
	 * exist only after this message has arrived.
	 */
	Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 4) {
				Log.e(TAG, "OnItemClick-----------1111");
				adapter = new MyAdapter(FrmMyNextUserList.this);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView parent, View view,
							int position, long id) {
						HashMap<String, Object> item = listItem
								.get(position);
						// A click only records the selection; it starts no action.
						gNextUserName = (String) item.get("nextUserName");
						gIndex = position;
						Log.e(TAG, "gIndex=" + gIndex);

					}

				});

				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	};

	// 自定义的Adapter
	public class MyAdapter extends BaseAdapter {
		/**
		 * Reads listItem of the enclosing activity directly, so the row count and the row contents
		 * always follow that list.
		 */
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return listItem.size();// 返回数组的长度
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows get their ViewHolder back from the view tag, so the two text views are
			// looked up once for each inflated row.
			if (convertView == null) {

				holder = new ViewHolder();

				// 用LayoutInflater实例化
				convertView = mInflater.inflate(R.layout.listnextuserinfo, null);
				// 得到各个控件的对象
				holder.nextUserName = (TextView) convertView
						.findViewById(R.id.tv_nUserName);
				holder.nextRealName = (TextView) convertView
						.findViewById(R.id.tv_nUserRealName);
				convertView.setTag(holder);// 绑定ViewHolder对象
			} else {

				holder = (ViewHolder) convertView.getTag();// 取出ViewHolder对象
			}
			// The button is looked up on every call, and its tag is reset to this row's ID because
			// a recycled view may have shown a different row before.
			final Button btnAllocDev = (Button) convertView
					.findViewById(R.id.btn_allocaDev);
			holder.nextAllocDev = btnAllocDev;

			// 设置在ListView中显示的数据内容
			holder.nextUserName.setText((String) listItem.get(position).get(
					"nextUserName"));
			holder.nextRealName.setText((String) listItem.get(position).get(
					"nextRealName"));
			btnAllocDev.setTag((String) listItem.get(position).get("ID"));
			// A new listener is attached on each bind, and it reads the ID from the button's tag
			// at the moment of the click.
			holder.nextAllocDev.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v == btnAllocDev) {
						String StrIdTemp = (String) v.getTag();
						FrmMyNextUserList.this.displayallocdev(StrIdTemp);
					}

				}
			});
			return convertView;
		}
	}

	/**
	 * Caches a row's views and is stored as the tag of the row view.
	 */
	public final class ViewHolder {
		public TextView nextUserName;
		public TextView nextRealName;
		public Button nextAllocDev;
	}

}
