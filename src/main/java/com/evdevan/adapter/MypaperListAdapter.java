/*
 * Binds paper maps to ListView rows through a ViewHolder kept in each row's tag. Each bind sets
 * the title, the description and the creation date cut to 10 characters. Its layout and view ids
 * differ from the notice adapter's.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdevan.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Paper rows: title, description and date.
 */
public class MypaperListAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Each map needs "title", "description" and a "createdate" of at least 10 characters.
	 */
	public ArrayList<HashMap<String, String>> mArray;

	class ViewHolder {
		TextView paperTitle;
		TextView paperDesc;
		TextView paperCreatedate;
	}

	public MypaperListAdapter(Context context, ArrayList<HashMap<String, String>> array) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.mypaper_listview_item, null);
			holder.paperTitle = (TextView) convertView.findViewById(R.id.list_paper_title);
			holder.paperDesc = (TextView) convertView.findViewById(R.id.list_paper_desc);
			holder.paperCreatedate = (TextView) convertView.findViewById(R.id.tv_list_paper_createdate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.paperTitle.setText(mArray.get(position).get("title"));
		holder.paperDesc.setText(mArray.get(position).get("description"));
		// substring(0, 10) turns "yyyy-MM-dd HH:mm:ss" into "yyyy-MM-dd". A shorter string throws
		// StringIndexOutOfBoundsException.
		holder.paperCreatedate.setText(mArray.get(position).get("createdate").substring(0, 10));
		return convertView;
	}

}
