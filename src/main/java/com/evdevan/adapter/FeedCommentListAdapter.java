/*
 * Binds a list of reply maps to ListView rows. getView inflates a row only when no recycled view
 * is offered and caches its views in a ViewHolder kept as the row's tag. A reused row gets that
 * holder back and is fully rebound. The head picture loads asynchronously through the shared
 * ImageLoader, while the name and time go through ConstUtils helpers.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdevan.activity.R;
import com.evdevan.utils.ConstUtils;
import com.evdevan.view.RoundedWebImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reply rows of a post: head, name (the mobile when the name is empty), converted time and
 * content, prefixed "@name " when the reply answers someone.
 */
public class FeedCommentListAdapter extends BaseAdapter {

	private ImageLoader imageLoader;

	private Context context;

	/**
	 * Each map must hold every key read in getView. "at_user_name" must be non-null, since isEmpty
	 * is called on it; an empty value means a plain reply.
	 */
	public ArrayList<HashMap<String, String>> mArray;

	class ViewHolder {
		RoundedWebImageView thumb;
		TextView name;
		TextView time;
		TextView content;
	}

	public FeedCommentListAdapter(Context context, ArrayList<HashMap<String, String>> array) {
		this.context = context;
		this.mArray = array;
		imageLoader = ImageLoader.getInstance();
	}

	public int getCount() {
		return mArray.size();
	}

	/**
	 * Rows carry no item object; callers read mArray by position instead.
	 */
	public Object getItem(int position) {
		return null;
	}

	/**
	 * The id is just the position, so it changes when rows are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_feed_comment, null);
			holder.thumb = (RoundedWebImageView) convertView.findViewById(R.id.feed_comment_item_thumb);
			holder.name = (TextView) convertView.findViewById(R.id.feed_comment_item_name);
			holder.time = (TextView) convertView.findViewById(R.id.feed_comment_item_time);
			holder.content = (TextView) convertView.findViewById(R.id.feed_comment_item_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> item = mArray.get(position);
		imageLoader.displayImage(item.get("paper_reply_user_headpic"), holder.thumb, ConstUtils.optionsThumb);
		holder.name.setText(ConstUtils.getUserName(item.get("paper_reply_user_name"), item.get("paper_reply_user_mobile")));
		holder.time.setText(ConstUtils.getConvertedDateTime(item.get("created_on")));
		// For example at_user_name "abc" with content "ok" is shown as "@abc ok".
		if (item.get("at_user_name").isEmpty()) {
			holder.content.setText(item.get("content"));
		} else {
			holder.content.setText("@" + item.get("at_user_name") + " " + item.get("content"));
		}
		return convertView;
	}

}
