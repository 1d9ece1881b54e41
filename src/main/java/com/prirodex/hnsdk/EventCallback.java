/*
 * Single-method callback type taking an event id, a code and a UserData; instances are handed to
 * JNIUtils.reg_callbackint.
 */
package com.prirodex.hnsdk;

/**
 * 使用類似Web的Observer模式,註冊callback function,此處相當於java的interface
 * 在需要註冊Callback地方implement此interface function。
 *
 */
public interface EventCallback{
	public void csst_smss_callback_t(int event_id, int code, final UserData user_data);
}
