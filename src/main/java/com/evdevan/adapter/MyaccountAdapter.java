/*
 * Binds coupon maps to ListView rows through a ViewHolder cached in each row's tag. Each bind
 * builds the picture address from ConstUtils.IMGURL, shortens the creation date and picks the
 * status mark from the "status" code.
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
 * Coupon rows: the coupon's picture, its date and a mark when it is used ("0") or frozen ("2").
 */
public class MyaccountAdapter extends BaseAdapter {

	private ImageLoader imageLoader;

	private Context context;

	/**
	 * Each map needs "picname", "createdate" and "status". createdate must have at least 10
	 * characters, and status must be non-null.
	 */
	public ArrayList<HashMap<String, String>> mArray;

	class ViewHolder {
		ImageView voucherPic;
		ImageView voucherStatus;
		TextView voucherDate;
	}

	public MyaccountAdapter(Context context, ArrayList<HashMap<String, String>> array) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_myaccount, null);
			holder.voucherPic = (ImageView) convertView.findViewById(R.id.iv_list_voucher);
			holder.voucherStatus = (ImageView) convertView.findViewById(R.id.iv_voucher_status);
			holder.voucherDate = (TextView) convertView.findViewById(R.id.lv_item_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The address is ConstUtils.IMGURL followed by the "picname" value.
		imageLoader.displayImage(ConstUtils.IMGURL + mArray.get(position).get("picname"), holder.voucherPic, ConstUtils.options);
		// Keeps the first 10 characters, so "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd". A shorter
		// string throws StringIndexOutOfBoundsException.
		holder.voucherDate.setText(mArray.get(position).get("createdate").substring(0, 10));

		String status = mArray.get(position).get("status");
		// "0" shows the used icon and "2" the overdue icon; every other code shows no mark.
		if (status.equals("0")) {
			holder.voucherStatus.setImageResource(R.drawable.icon_voucher_userd);
			holder.voucherStatus.setVisibility(View.VISIBLE);
		} else if (status.equals("2")) {
			holder.voucherStatus.setImageResource(R.drawable.icon_voucher_overdue);
			holder.voucherStatus.setVisibility(View.VISIBLE);
		} else {
			// The mark is hidden explicitly, because a recycled row may still show the previous
			// coupon's icon.
			holder.voucherStatus.setVisibility(View.GONE);
		}
		return convertView;
	}

}
