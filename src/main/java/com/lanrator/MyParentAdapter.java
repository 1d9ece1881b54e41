/*
 * Backs a list of checkboxes, one per recipient name, and keeps each box's state in choose at the
 * same index so it survives row recycling. getView rebinds a row to its position's text and flag,
 * then attaches a listener that writes back into choose and calls check() on the Context, which
 * therefore must implement ICheckChooseNumber. getChoose returns the live array the listeners
 * write to.
 */
package com.lanrator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * Checkbox rows of the recipient names. choose holds one flag per name, index-aligned with it;
 * a changed box updates its flag and tells the screen through ICheckChooseNumber.check().
 */
public class MyParentAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<String> listItem;
	private boolean[] choose;
	Context contextthis;

	public MyParentAdapter(Context context, ArrayList<String> mlistItem) {
		this.mInflater = LayoutInflater.from(context);
		this.listItem = mlistItem;
		// Starts with one false flag per name present at construction.
		this.choose = new boolean[mlistItem.size()];
		contextthis = context;
	}

	public boolean[] getChoose() {
		return choose;
	}

	public void setChoose(boolean[] choose) {
		this.choose = choose;
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int position) {
		return listItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent, so the row takes the default layout parameters.
			convertView = mInflater.inflate(R.layout.list_parent_item, null);
		}
		CheckBox box = (CheckBox) convertView.findViewById(R.id.parent_list_checkbox);
		// The listener is cleared first, so setting a recycled row's state does not count as a change.
		box.setOnCheckedChangeListener(null);
		box.setText(listItem.get(position));
		box.setChecked(choose[position]);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// position is fixed per bind, and each bind replaces the previous listener, so a
				// recycled row writes to its current index.
				choose[position] = isChecked;
				((ICheckChooseNumber) contextthis).check();
			}
		});
		return convertView;
	}
}
