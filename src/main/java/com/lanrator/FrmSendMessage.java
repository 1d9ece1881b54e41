/*
 * Builds a message from a title, a content and a chosen set of recipients, then sends it through
 * lhNetClient.SendMessage on a worker thread. Tapping the recipients field opens FrmParentsList
 * for a result. onActivityResult keeps the returned JSON list and an array of selection flags,
 * which sendMessage later combines. sendMessage validates the input, builds a '#'-separated text,
 * appends the AppId of each selected recipient, and shows a progress dialog until the send
 * finishes.
 */
package com.lanrator;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.braderio.lhNetClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrmSendMessage extends BanBaseActivity {
	private Button sendButton;
	private EditText title, recipients, content;
	private OnClickListener btnClick;
	/**
	 * jsonInfo holds JSON array text from the recipient picker. choose holds one flag per array
	 * entry, matched by index.
	 */
	private String jsonInfo;
	private boolean[] choose;
	private ImageView goback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.frm_send_message);

		initView();
		initButton();

	}

	private void initView() {
		title = (EditText) findViewById(R.id.messageTitle);
		recipients = (EditText) findViewById(R.id.messageRecipients);
		content = (EditText) findViewById(R.id.messageContent);
		goback = (ImageView) findViewById(R.id.ivLogo);
	}

	private void initButton() {
		sendButton = (Button) findViewById(R.id.buttonSendMessage);

		btnClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == sendButton) {
					sendMessage();
				} else if (v == goback) {
					finish();
				} else if (v == recipients) {
					gotoAddRecipients();
				}
			}
		};

		recipients.setOnClickListener(btnClick);
		sendButton.setOnClickListener(btnClick);
		goback.setOnClickListener(btnClick);
	}

	private void gotoAddRecipients() {
		Intent intent = new Intent(this, FrmParentsList.class);
		// The picker's reply is delivered to onActivityResult.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The selection flags are replaced on every return, while jsonInfo and the shown recipient
		// text change only when the "update" extra is true.
		choose = data.getBooleanArrayExtra("choose");
		if (data.getBooleanExtra("update", false)) {
			jsonInfo = data.getStringExtra("jsonInfo");
			String showString = data.getStringExtra("showString");
			recipients.setText(showString);
		}
	}

	/**
	 * 发送信息.
	 */

	private void sendMessage() {
		if (checkInfo()) {
			StringBuffer buffer = new StringBuffer();
			String titleString = title.getText().toString().trim();
			String contentString = content.getText().toString().trim();

			// The payload is 1#title#content## followed by each chosen AppId and a comma. For
			// example, title Hi, content Test and chosen AppIds 7 and 9 give 1#Hi#Test##7,9,.
			// checkInfo rejects '#' in the title and content so these separators stay unambiguous.
			buffer.append("1" + "#");
			buffer.append(titleString + "#");
			buffer.append(contentString + "##");

			// 获取指定对象Id
			try {
				JSONArray jsonArrayInfo = new JSONArray(jsonInfo);
				// 拼接选中的接收者AppId
				for (int i = 0; i < jsonArrayInfo.length(); i++) {
					// choose is indexed in parallel with the JSON array, so it needs at least as
					// many entries as the array.
					if (choose[i]) {
						JSONObject jsonObjectTemp = jsonArrayInfo
								.getJSONObject(i);
						String id = jsonObjectTemp.getString("AppId");
						buffer.append(id + ",");
					}
				}

				final String[] FanHuiStr = new String[1];
				FanHuiStr[0] = buffer.toString();
				Log.v("Ban", FanHuiStr[0]);

				showProgressDialog(
						getResources().getString(
								R.string.Send_Message_sending), true);
				// 发送信息
				new Thread() {
					@Override
					public void run() {
						// Both branches dismiss the progress dialog before showing the result, and
						// the success dialog's button finishes the activity.
						if (lhNetClient.SendMessage(FanHuiStr)) {
							dismissProgressDialog();
							showWarningMessage(R.string.Send_Message_success,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									});
						} else {
							dismissProgressDialog();
							showWarningMessage(R.string.Send_Message_fail);
						}
					}
				}.start();
			} catch (JSONException e) {
				// If jsonInfo does not parse, the stack trace is only printed, and nothing is sent
				// or shown to the user.
				e.printStackTrace();
			}
		}
	}

	private boolean checkInfo() {
		// Fields are checked in order (title, content, then recipients), and only the first
		// failure is reported.
		boolean success = false;

		String titleString = title.getText().toString().trim();
		if (titleString == null || titleString.equals("")) {
			showWarningMessage(R.string.Send_Message_title_null);
		} else if (titleString.contains("#")) {
			showWarningMessage(R.string.Send_Message_title_fail);
		} else {
			String contentString = content.getText().toString().trim();
			if (contentString == null || contentString.equals("")) {
				showWarningMessage(R.string.Send_Message_content_null);
			} else if (contentString.contains("#")) {
				showWarningMessage(R.string.Send_Message_content_fail);
			} else {
				String recipientsString = recipients.getText().toString()
						.trim();
				if (recipientsString == null || recipientsString.equals("")) {
					showWarningMessage(R.string.Send_Message_recipients_null);
				} else {

					success = true;
				}
			}
		}
		return success;
	}

	private void test(){
		showProgressDialog("等待中", true);
	}
}
