/*
 * Carries four ints for event listeners: width and height are written through setters, duration
 * and the error code are only read here, and every field starts at zero.
 */
package com.prirodex.hnsdk;

import java.io.Serializable;

/*
 * 事件回調的使用者資料：SDK在觸發事件前寫入畫面大小、時長與錯誤碼。
 */
public class UserData implements Serializable {

	/**
	 * Registered once through JNIUtils.reg_callbackint and handed back with every event. It is
	 * put into a Bundle, so it must stay Serializable.
	 */
	private static final long serialVersionUID = 1L;
	private int width;
	private int height;
	private int duration;
	private int error_code;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getDuration() {
		return duration;
	}

	public int getErrorCode() {
		return error_code;
	}

}
