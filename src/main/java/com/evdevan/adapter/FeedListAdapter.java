/*
 * Binds a list of post maps to ListView rows using the holder pattern: views are found once per
 * inflated row and kept in the row's tag. Every call rebinds text, pictures, visibility and the
 * favor icon, so a recycled row never keeps another post's state. The head loads with
 * ConstUtils.optionsThumb and the post pictures with ConstUtils.options, all through the shared
 * ImageLoader. The name falls back through ConstUtils.getUserName, and the time is formatted by
 * ConstUtils.getConvertedDateTime.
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
import com.evdevan.view.RoundedWebImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Post rows: head, name, converted date, school, title (hidden when empty), content, the two
 * pictures (each hidden when empty), read, reply and favor counts and the favor mark.
 */
public class FeedListAdapter extends BaseAdapter {

	private ImageLoader imageLoader;

	private Context context;

	/**
	 * The maps must hold non-null "title", "pic1" and "pic2", because isEmpty is called on them.
	 * "is_favor" may be missing.
	 */
	public ArrayList<HashMap<String, String>> mArray;

	class ViewHolder {
		RoundedWebImageView thumb;
		TextView name;
		TextView time;
		TextView university;
		TextView title;
		TextView content;
		ImageView pic1;
		ImageView pic2;
		TextView readCount;
		TextView commentCount;
		TextView favorCount;
		ImageView favor;
	}

	public FeedListAdapter(Context context, ArrayList<HashMap<String, String>> array) {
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

		// A null convertView means the list has no row to recycle. The row is inflated and its
		// twelve views are looked up once here, not on every bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_feed, null);
			holder.thumb = (RoundedWebImageView) convertView.findViewById(R.id.feed_item_thumb);
			holder.name = (TextView) convertView.findViewById(R.id.feed_item_name);
			holder.time = (TextView) convertView.findViewById(R.id.feed_item_time);
			holder.university = (TextView) convertView.findViewById(R.id.feed_item_university);
			holder.title = (TextView) convertView.findViewById(R.id.feed_item_title);
			holder.content = (TextView) convertView.findViewById(R.id.feed_item_content);
			holder.pic1 = (ImageView) convertView.findViewById(R.id.feed_item_pic1);
			holder.pic2 = (ImageView) convertView.findViewById(R.id.feed_item_pic2);
			holder.readCount = (TextView) convertView.findViewById(R.id.feed_item_readcount);
			holder.commentCount = (TextView) convertView.findViewById(R.id.feed_item_commentcount);
			holder.favorCount = (TextView) convertView.findViewById(R.id.feed_item_favorcount);
			holder.favor = (ImageView) convertView.findViewById(R.id.feed_item_favor);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> item = mArray.get(position);
		imageLoader.displayImage(item.get("headpic"), holder.thumb, ConstUtils.optionsThumb);
		holder.name.setText(ConstUtils.getUserName(item.get("username"), item.get("mobile")));
		holder.time.setText(ConstUtils.getConvertedDateTime(item.get("createddate")));
		// The school string is shown exactly as sent, with no fallback.
		holder.university.setText(item.get("school"));

		// Each view's visibility is set in both branches, because a recycled row may have shown
		// another post.
		if (item.get("title").isEmpty()) {
			holder.title.setVisibility(View.GONE);
		} else {
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(item.get("title"));
		}
		holder.content.setText(item.get("content"));

		if (item.get("pic1").isEmpty()) {
			holder.pic1.setVisibility(View.GONE);
		} else {
			holder.pic1.setVisibility(View.VISIBLE);
			// Picture values are used as complete addresses, with no ConstUtils.IMGURL prefix as
			// in the coupon and paper type adapters.
			imageLoader.displayImage(item.get("pic1"), holder.pic1, ConstUtils.options);
		}
		if (item.get("pic2").isEmpty()) {
			holder.pic2.setVisibility(View.GONE);
		} else {
			holder.pic2.setVisibility(View.VISIBLE);
			imageLoader.displayImage(item.get("pic2"), holder.pic2, ConstUtils.options);
		}

		// The three counts are shown as the strings they arrive as. No numeric parsing is done, so
		// any text appears unchanged.
		holder.readCount.setText(item.get("read_count"));
		holder.commentCount.setText(item.get("reply_count"));
		holder.favorCount.setText(item.get("favor"));
		// Only the exact string "0" shows the unpraised icon. "1", any other value and a missing
		// key (the null-safe equals returns false) all show the praised icon.
		if ("0".equals(item.get("is_favor"))) {
			holder.favor.setImageResource(R.drawable.feed_unpraise);
		} else {
			holder.favor.setImageResource(R.drawable.feed_praise);
		}
		return convertView;
	}

}
