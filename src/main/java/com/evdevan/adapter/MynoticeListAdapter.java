/*
 * Binds notice maps to ListView rows through a ViewHolder kept in each row's tag. Each bind sets
 * the title, content and the date cut to its first 10 characters, then toggles the unread mark
 * from "readstatus".
 */
package com.evdevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevan.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Notice rows: title, content and date, with the unread mark while "readstatus" is "0".
 */
public class MynoticeListAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Each map needs "title", "content", a "createdate" of at least 10 characters and a non-null
	 * "readstatus".
	 */
	public ArrayList<HashMap<String, String>> mArray;

	class ViewHolder {
		TextView noticeTitle;
		TextView noticeDesc;
		TextView noticeDate;
		ImageView noticeTip;
	}

	public MynoticeListAdapter(Context context, ArrayList<HashMap<String, String>> array) {
		this.context = context;
		this.mArray = array;
	}

	public int getCount() {
		return mArray.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_mynotice, null);
			holder.noticeTitle = (TextView) convertView.findViewById(R.id.list_notice_title);
			holder.noticeDesc = (TextView) convertView.findViewById(R.id.list_notice_desc);
			holder.noticeDate = (TextView) convertView.findViewById(R.id.list_notice_date);
			holder.noticeTip = (ImageView) convertView.findViewById(R.id.iv_mine_notice_tip);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.noticeTitle.setText(mArray.get(position).get("title"));
		holder.noticeDesc.setText(mArray.get(position).get("content"));
		// Keeps the date part, for example "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd".
		holder.noticeDate.setText(mArray.get(position).get("createdate").substring(0, 10));
		if (mArray.get(position).get("readstatus").equals("0")) {
			holder.noticeTip.setVisibility(View.VISIBLE);
		} else {
			// Any readstatus other than "0" hides the mark. The explicit hide also clears a mark
			// left on a recycled row.
			holder.noticeTip.setVisibility(View.GONE);
		}
		return convertView;
	}

}
