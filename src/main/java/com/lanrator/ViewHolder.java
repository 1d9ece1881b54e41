/*
 * Plain container with public fields for one LinearLayout, three TextViews and one ImageView, and
 * no logic.
 */
package com.lanrator;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ViewHolder {
	
	public LinearLayout ll;
	public TextView AlarmTime;
	public TextView AlarmValue;
	public TextView AlarmMemo;

	public ImageView VideoValue;
}
