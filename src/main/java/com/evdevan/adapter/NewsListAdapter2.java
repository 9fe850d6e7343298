/*
 * Binds the same news rows as the plain news adapter, plus a description line under the title.
 * Rows are recycled through a ViewHolder kept in the view's tag. A realflg of "1" turns a row into
 * a header showing only fixed title text. Any other value gives a white news row whose description
 * is hidden when the title takes two lines.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevan.activity.R;
import com.evdevan.utils.ConstUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsListAdapter2 extends BaseAdapter {

	private ImageLoader imageLoader;

	private String listitem_pic_name;

	private Context context;

	/**
	 * Each map must hold realflg, and news maps a createdate of at least ten characters; the list
	 * is read live on every getView.
	 */
	public ArrayList<HashMap<String, String>> mArray;

	class ViewHolder {
		TextView newsTitle;
		TextView newsDescription;
		TextView newsCreatedate;
		ImageView newsPic;
		LinearLayout newsLayout;
	}

	public NewsListAdapter2(Context context, ArrayList<HashMap<String, String>> array) {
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
			// Holder views are looked up once per inflated row; reused rows take them back from
			// the tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_news, null);
			holder.newsPic = (ImageView) convertView.findViewById(R.id.iv_list_pic);
			holder.newsLayout = (LinearLayout) convertView.findViewById(R.id.layout_list_item_news);
			holder.newsTitle = (TextView) convertView.findViewById(R.id.tv_list_news_title);
			holder.newsCreatedate = (TextView) convertView.findViewById(R.id.tv_list_news_createdate);
			holder.newsDescription = (TextView) convertView.findViewById(R.id.tv_list_news_description);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ImageView VLine = (ImageView) convertView.findViewById(R.id.iv_list_sp);

		// Each branch sets the background and the picture, description and date visibility itself,
		// because a recycled convertView may last have shown the other kind of row.
		if (mArray.get(position).get("realflg").equals("1")) {
			holder.newsLayout.setBackgroundColor(Color.rgb(241, 239, 244));
			holder.newsPic.setVisibility(View.GONE);
			holder.newsTitle.setText("▼ 新视野");
			holder.newsTitle.setGravity(Gravity.CENTER_VERTICAL);
			holder.newsDescription.setVisibility(View.GONE);
			holder.newsCreatedate.setVisibility(View.GONE);
		} else {
			holder.newsLayout.setBackgroundColor(Color.WHITE);
			holder.newsPic.setVisibility(View.VISIBLE);
			holder.newsTitle.setText(mArray.get(position).get("title"));
			holder.newsDescription.setText(mArray.get(position).get("description"));

			// getLineCount reads the title's current layout and is 0 before the first layout pass.
			// In that case, or for three or more lines, neither branch runs and the description
			// keeps the visibility it last had.
			if (holder.newsTitle.getLineCount() == 2) {
				holder.newsDescription.setVisibility(View.GONE);
			} else if (holder.newsTitle.getLineCount() == 1) {
				holder.newsDescription.setVisibility(View.VISIBLE);
			}

			// substring(0, 10) shows the first ten characters and throws for a shorter value.
			String createdate = mArray.get(position).get("createdate").substring(0, 10);
			holder.newsCreatedate.setVisibility(View.VISIBLE);
			holder.newsCreatedate.setText(createdate);

			// An empty name or the text "null" hides the picture; any other name is joined to
			// ConstUtils.IMGURL and loaded asynchronously into newsPic.
			if (!"".equals(mArray.get(position).get("listitem_pic_name")) && !"null".equals(mArray.get(position).get("listitem_pic_name"))) {
				listitem_pic_name = ConstUtils.IMGURL + mArray.get(position).get("listitem_pic_name");
				imageLoader.displayImage(listitem_pic_name, holder.newsPic, ConstUtils.options);
			} else {
				holder.newsPic.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

}
