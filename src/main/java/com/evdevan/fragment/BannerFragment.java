/*
 * Fetches banner pictures and rotates them in a tab's ViewPager. initView reads ownertype from the
 * "userInfo" preferences and starts a background thread running ConnectPHPToGetJSON. That thread
 * reports back through adHandler, which was created with the fragment and so runs on the
 * fragment's thread. adHandler fills adPics, attaches AdPagerAdapter and starts the timer if the
 * tab is visible. timerRunnable and timerCtrl share timerHandler; the runnable reposts itself, so
 * it stops only when timerCtrl removes it.
 */
package com.evdevan.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevan.activity.R;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tab with a title and the ad banner vp_ad (pictures from ad_list.php). timerCtrl(true)
 * advances the banner every 3 s, timerCtrl(false) stops it. The shown tab starts its own timer
 * once the pictures arrive; MainActivity switches the timers on tab changes.
 */
public class BannerFragment extends Fragment {

	private String URL_GETAD = ConstUtils.BASEURL + "ad_list.php";

	private ViewPager vpAd;

	/**
	 * Filled only by adHandler with full addresses (ConstUtils.IMGURL plus "picname"). It is
	 * appended to and never cleared.
	 */
	private ArrayList<String> adPics = new ArrayList<String>();

	private Handler timerHandler = new Handler();

	private Runnable timerRunnable = new Runnable() {
		public void run() {
			// Before the pictures arrive the runnable still reposts itself but does not move the
			// pager. With 3 pictures on item 2, (2 + 1) % 3 = 0 wraps back to the first.
			if (adPics.size() > 0) {
				vpAd.setCurrentItem((vpAd.getCurrentItem() + 1) % adPics.size());
			}
			// Reposting every time keeps the loop running until timerCtrl or onDestroy removes the
			// callback.
			timerHandler.postDelayed(this, 3000);
		}
	};

	private Handler adHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A null obj is ignored. Only a JSONObject whose "result" is 0 fills the banner. Any
			// other result, or a JSONException, leaves the pager with no adapter.
			if (msg.obj != null) {
				try {
					if (((JSONObject) msg.obj).getInt("result") == 0) {
						JSONArray mJSONArray = ((JSONObject) msg.obj).getJSONArray("list");
						for (int i = 0; i < mJSONArray.length(); i++) {
							adPics.add(ConstUtils.IMGURL + mJSONArray.getJSONObject(i).getString("picname"));
						}
						vpAd.setAdapter(new AdPagerAdapter());
						// A hidden tab does not start its timer here, so only the visible tab
						// advances.
						if (!isHidden()) {
							timerCtrl(true);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Inflates the layout, sets the title, hides the back button and asks for the ad pictures of
	 * the stored ownertype.
	 */
	protected View initView(LayoutInflater inflater, int layoutId, String title) {
		View view = inflater.inflate(layoutId, null);
		Context context = getActivity();
		view.findViewById(R.id.btn_title_back).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.titleTv)).setText(title);
		vpAd = (ViewPager) view.findViewById(R.id.vp_ad);

		// Without a stored value the ownertype sent is 0. It goes as the string form of the int.
		int ownertype = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("ownertype", 0);
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ownertype", ownertype + ""));
		new Thread(new ConnectPHPToGetJSON(URL_GETAD, adHandler, params)).start();
		return view;
	}

	public void timerCtrl(boolean start) {
		// Removing first keeps at most one pending run. Repeated timerCtrl(true) calls therefore
		// restart the 3 s delay instead of stacking runs that would speed up the banner.
		timerHandler.removeCallbacks(timerRunnable);
		if (start) {
			timerHandler.postDelayed(timerRunnable, 3000);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A fragment dropped after a role switch must not keep its timer.
		timerCtrl(false);
	}

	class AdPagerAdapter extends PagerAdapter {

		public int getCount() {
			return adPics.size();
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a new ImageView cropped to fill the banner and loaded with
			// ConstUtils.options3. The view itself is the page object that isViewFromObject
			// compares.
			ImageView adPic = new ImageView(getActivity());
			adPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(adPics.get(position), adPic, ConstUtils.options3);
			container.addView(adPic);
			return adPic;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
