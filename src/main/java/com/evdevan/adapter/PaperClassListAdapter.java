/*
 * Binds paper type maps to ListView rows, each showing a name and a picture loaded asynchronously
 * by the shared ImageLoader. Views are found once per inflated row and reused through the tag
 * holder.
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
import com.evdevan.utils.ConstUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Paper type rows: the type's picture and name.
 */
public class PaperClassListAdapter extends BaseAdapter {

	private ImageLoader imageLoader;

	private Context context;

	/**
	 * Each map needs "typename" and "picname". picname is a name relative to ConstUtils.IMGURL,
	 * not a full address.
	 */
	public ArrayList<HashMap<String, String>> mArray;

	class ViewHolder {
		ImageView typePic;
		TextView typeName;
	}

	public PaperClassListAdapter(Context context, ArrayList<HashMap<String, String>> array) {
		this.context = context;
		this.mArray = array;
		imageLoader = ImageLoader.getInstance();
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
			// The row layout's view ids carry "activity" names but hold the type picture and name.
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_paper, null);
			holder.typePic = (ImageView) convertView.findViewById(R.id.iv_list_item_activity_pic);
			holder.typeName = (TextView) convertView.findViewById(R.id.tv_list_item_activity_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.typeName.setText(mArray.get(position).get("typename"));
		// The picture address is ConstUtils.IMGURL followed by "picname", loaded with
		// ConstUtils.options.
		imageLoader.displayImage(ConstUtils.IMGURL + mArray.get(position).get("picname"), holder.typePic, ConstUtils.options);
		return convertView;
	}

}
