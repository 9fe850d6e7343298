/*
 * Binds user comment maps to ListView rows through a ViewHolder cached in each row's tag. Each
 * bind loads the commenter's head with ConstUtils.optionsThumb and fills name, school, owner type,
 * score, comment and time. The owner type code goes through ConstUtils.getOwnerType, and the time
 * through ConstUtils.getConvertedDateTime. No field is hidden or shown here, so every row uses the
 * same layout.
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
 * User comment rows: the commenter's head, name, school and owner type, the score, the comment
 * and its converted time.
 */
public class UserCommentListAdapter extends BaseAdapter {

	private ImageLoader imageLoader;

	private Context context;

	/**
	 * Each map is read by the keys in getView. None is tested for emptiness, so a missing value is
	 * only passed on to setText or the helpers.
	 */
	public ArrayList<HashMap<String, String>> mArray;

	class ViewHolder {
		RoundedWebImageView thumb;
		TextView name;
		TextView school;
		TextView ownertype;
		TextView score;
		TextView comment;
		TextView time;
	}

	public UserCommentListAdapter(Context context, ArrayList<HashMap<String, String>> array) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_user_comment, null);
			holder.thumb = (RoundedWebImageView) convertView.findViewById(R.id.user_comment_item_thumb);
			holder.name = (TextView) convertView.findViewById(R.id.user_comment_item_name);
			holder.school = (TextView) convertView.findViewById(R.id.user_comment_item_school);
			holder.ownertype = (TextView) convertView.findViewById(R.id.user_comment_item_ownertype);
			holder.score = (TextView) convertView.findViewById(R.id.user_comment_item_score);
			holder.comment = (TextView) convertView.findViewById(R.id.user_comment_item_comment);
			holder.time = (TextView) convertView.findViewById(R.id.user_comment_item_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> item = mArray.get(position);
		imageLoader.displayImage(item.get("comment_user_headpic"), holder.thumb, ConstUtils.optionsThumb);
		// Unlike the feed adapters, the name is shown as sent, with no ConstUtils.getUserName
		// fallback to a mobile number.
		holder.name.setText(item.get("cu_user_name"));
		holder.school.setText(item.get("comment_user_school"));
		// The raw "comment_user_ownertype" code is turned into display text by
		// ConstUtils.getOwnerType.
		holder.ownertype.setText(ConstUtils.getOwnerType(item.get("comment_user_ownertype")));
		// The score is appended to a fixed label, so "4" is shown as "评分：4".
		holder.score.setText("评分：" + item.get("score"));
		holder.comment.setText(item.get("comment"));
		// "created_on" is shown only after ConstUtils.getConvertedDateTime converts it, as the
		// reply adapter does.
		holder.time.setText(ConstUtils.getConvertedDateTime(item.get("created_on")));
		return convertView;
	}

}
