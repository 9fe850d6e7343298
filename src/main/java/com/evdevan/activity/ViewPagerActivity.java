/*
 * Shows a list of pictures full screen, one per page, swiped left and right. onCreate reads the
 * "imgUrls" list and the starting "picPos" from the launching intent and sets the back button to
 * finish. It then attaches PicPagerAdapter, which builds a zoomable PhotoView for each page and
 * has the shared ImageLoader fill it. imgUrls must be set before the adapter is attached, because
 * getCount reads it.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.library.PhotoView;
import com.evdevan.utils.ConstUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 图片浏览：左右滑动查看图片（网络地址或本地路径）
 */
public class ViewPagerActivity extends Activity {
	private ArrayList<String> imgUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager);

		imgUrls = getIntent().getStringArrayListExtra("imgUrls");
		int picPos = getIntent().getIntExtra("picPos", 0);

		ImageView btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("查看图片");

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new PicPagerAdapter());
		// picPos defaults to 0, so without that extra the first picture is shown.
		viewPager.setCurrentItem(picPos);
	}

	class PicPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imgUrls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			String url = imgUrls.get(position);
			// 本地图片路径需加上file://
			if (!url.startsWith("http")) {
				url = "file://" + url;
			}
			ImageLoader.getInstance().displayImage(url, photoView, ConstUtils.options);
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page object is the PhotoView itself, which is why this removal and the identity
			// test in isViewFromObject work.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
