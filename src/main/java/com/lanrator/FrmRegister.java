/*
 * Registers an account from a phone number and password by posting them as a form to the server's
 * user-info endpoint. onCreate creates one shared AlertDialog.Builder and attaches the register
 * button and the back image to one listener. register first validates the input with checkInfo on
 * the UI thread. It then performs the HTTP POST on a worker thread and parses the JSON reply.
 * Results and errors are shown as dialogs through the shared builder on the UI thread, and the
 * success dialog's button finishes the activity.
 */
package com.lanrator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.braderio.lhBaseDll;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FrmRegister extends Activity {
	private Button registerButton;
	private EditText user, pass, confirmPass;
	private OnClickListener btnClick;
	private ImageView goback;
	/**
	 * A single builder is reused for every dialog, so each caller sets the title, message and
	 * positive button again before calling show().
	 */
	private AlertDialog.Builder alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.frmregister);

		alertDialog = new AlertDialog.Builder(this);

		initView();
		initButton();
	}

	private void initView() {
		user = (EditText) findViewById(R.id.etadd_UserName);
		pass = (EditText) findViewById(R.id.etadd_UserPass);
		confirmPass = (EditText) findViewById(R.id.etadd_PassConfirm);
		goback = (ImageView) findViewById(R.id.goback);
	}

	private void initButton() {
		registerButton = (Button) findViewById(R.id.buttonRegister);

		btnClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == registerButton) {
					register();
				} else if (v == goback) {
					finish();
				}
			}
		};

		registerButton.setOnClickListener(btnClick);
		goback.setOnClickListener(btnClick);

	}

	private void register() {
		String username = user.getText().toString().trim();
		String password = pass.getText().toString().trim();
		String confPassword = confirmPass.getText().toString().trim();
		// checkInfo shows its own warning and returns false at the first failure, so no request is
		// sent in that case.
		if (checkInfo(username, password, confPassword)) {

			// The request waits for the server, so it runs on its own thread; the dialogs are
			// shown on the UI thread.
			new Thread() {
				@Override
				public void run() {
					// 请求地址
					String httpUrl = lhBaseDll.HTTPSERVER
							+ "/itest/api/UserInfo.aspx";
					// 创建定义HttpClient对象
					HttpClient httpclient = new DefaultHttpClient();
					// 设置连接超时
					httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
					// 设置请求超时
					httpclient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 5000);
					// Both timeouts above are in milliseconds: up to 5 seconds to connect and up
					// to 5 seconds waiting for data on the socket.
					try {
						// 定义HttpPost类，用于设置url
						HttpPost httppost = new HttpPost(httpUrl);
						// The form carries an API version, a method name, and the username and
						// password exactly as entered, encoded as UTF-8.
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("v1", "1.0"));// api版本
						params.add(new BasicNameValuePair("method",
								"csst.ihorn.userinfo.reguser"));// 要调用的方法
						params.add(new BasicNameValuePair("username", username));// 要传递的参数
						params.add(new BasicNameValuePair("userpass", password));
						httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
						// 发送消息
						HttpResponse httpResponse = httpclient.execute(httppost);
						System.out.println(httpResponse.getStatusLine().getStatusCode());
						// 200表示请求响应成功
						if (httpResponse.getStatusLine().getStatusCode() == 200) {
							// 接收返回的json字符串
							String strResult = EntityUtils.toString(httpResponse
									.getEntity());
							System.out.println(strResult);
							// A non-200 status shows no message at all. The body must be a JSON object
							// with an "err_msg" field. A missing field or bad JSON throws JSONException,
							// which the last catch shows as a failed registration. Only the exact value
							// "ok" after trimming counts as success.
							JSONObject joResult = new JSONObject(strResult);
							String errMsg = joResult.getString("err_msg").trim();

							if (errMsg.equals("ok")) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// This dialog's positive button finishes the activity, so
										// confirming it closes the registration form.
										alertDialog.setTitle(R.string.Sys_Warning)
												.setMessage(R.string.Reg_Success);
										alertDialog
												.setPositiveButton(
														R.string.Sys_Yes,
														new android.content.DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																finish();

															}

														}).show();
									}
								});
							} else {
								showWarningMessage(R.string.Reg_Fault);
							}
						}
					} catch (ClientProtocolException e) {
						// ClientProtocolException and HttpHostConnectException are both IOExceptions, so
						// these catches must stay ahead of the IOException one. Other I/O errors show
						// that the server cannot be reached.
						showWarningMessage(R.string.Error_NoServer);
						e.printStackTrace();
					} catch (HttpHostConnectException e) {
						// A failed connection to the host shows the timeout message rather than
						// the no-server one.
						showWarningMessage(R.string.Error_Timeout);
						e.printStackTrace();
					} catch (IOException e) {
						showWarningMessage(R.string.Error_NoServer);
						e.printStackTrace();
					} catch (Exception e) {
						// Any other exception, including runtime errors from the worker thread's
						// body, shows the registration-failed message.
						showWarningMessage(R.string.Reg_Fault);
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/*
	 * 验证输入内容.
	 */
	private boolean checkInfo(String username, String password,
			String confPassword) {
		// The checks run in order and report only the first failure: phone-number format, empty
		// password, length from 6 to 20, then a match with the confirmation. For example, a
		// 5-character password fails the length check even when both fields agree.
		boolean success = false;
		if (!isMobileNO(username)) {
			showWarningMessage(R.string.Error_UserName);
		} else if (password == null || password.equals("")) {
			showWarningMessage(R.string.Error_Pass_Null);
		} else if (password.length() < 6 || password.length() > 20) {
			showWarningMessage(R.string.Error_Password_Length);
		} else if (!password.equals(confPassword)) {
			showWarningMessage(R.string.Error_PassIsNot);
		} else
			success = true;
		return success;
	}

	/**
	 * The pattern requires exactly 11 digits starting with 13, 15 or 18. An 11-digit string
	 * starting with 14, or any 12-digit string, fails. The pattern is compiled again on each call.
	 */
	private boolean isMobileNO(String mobiles) {
		/*
		 * 第一位必定为1，第二位必定为3或5或8，其后共9位数字
		 */

		Pattern p = Pattern
				.compile("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		System.out.println(m.matches() + "---");
		return m.matches();
	}

	private void showWarningMessage(final int messageResoure) {
		// The registration thread calls this too, so the dialog is shown on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passing a null listener means the button only dismisses the dialog.
				alertDialog.setTitle(R.string.Sys_Warning).setMessage(messageResoure)
						.setPositiveButton(R.string.Sys_Yes, null).show();
			}
		});
	}
}
