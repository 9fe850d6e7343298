/*
 * A ListView with a pull-down header and a footer that report refresh and load-more requests to a
 * single listener, along with the id given at registration. The constructor always adds the
 * header, and the footer is added at the first setAdapter call. onTouchEvent tracks the finger in
 * mLastY. On moves it either resizes the header content or adds to the upward pull in mPullUp. On
 * any other action it resets both, compares each against mHeaderHeight, and calls onRefresh or
 * onLoadMore. The two enable flags gate the gestures, and the footer hint doubles as a tap target
 * for load-more.
 */
package com.evdevan.view;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.activity.R;

/**
 * 下拉刷新、上拉加载的ListView：总有一个头部，设置适配器时加上底部。
 */
public class XListView extends ListView {

	/**
	 * -1 means no previous position is known. onTouchEvent seeds it from the current event, so the
	 * first MOVE is not measured from zero.
	 */
	private float mLastY = -1;
	/**
	 * Upward pull accumulated over one gesture, in pixels. It is cleared when the gesture ends.
	 */
	private int mPullUp;
	private IXListViewListener mListViewListener;
	/**
	 * Passed back unchanged to both callbacks, so one listener can tell several lists apart.
	 */
	private int mListenerId;

	private View mHeaderContent;
	private TextView mHeaderHint, mHeaderTime;
	/**
	 * The threshold for both gestures: the header must be opened past it, or the list pulled up
	 * past it, before releasing triggers anything.
	 */
	private int mHeaderHeight;
	private View mFooterView;
	private TextView mFooterHint;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = true;
	private boolean mFooterAdded = false;
	private ListAdapter mAdapter;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View header = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.xlistview_header_height);
		// The header is added as not selectable and takes position 0, so adapter row n sits at
		// list position n + 1.
		addHeaderView(header, null, false);

		mFooterView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEnablePullLoad && mListViewListener != null) {
					mListViewListener.onLoadMore(mListenerId);
				}
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// setAdapter may be called again, and without the flag each call would add another copy of
		// the footer. The footer is added before super.setAdapter so that the wrapping adapter
		// includes it.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		mAdapter = adapter;
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Hiding the hint also removes the only tap target that triggers load-more.
		mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/** 把当前时间写到头部 */
	public void setRefreshTime() {
		mHeaderTime.setText(getContext().getString(R.string.xlistview_header_last_time)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	public void setXListViewListener(IXListViewListener l, int id) {
		mListViewListener = l;
		mListenerId = id;
	}

	private void setHeaderVisibleHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Negative heights are clamped. For example, a header at 30 with a move of -50 is stored
		// as 0. The hint shows "ready" only when the height is strictly above mHeaderHeight.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
		mHeaderHint.setText(lp.height > mHeaderHeight ? R.string.xlistview_header_hint_ready
				: R.string.xlistview_header_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		// Read before the switch, so that on release the decision uses the height the last MOVE
		// left.
		int headerVisible = mHeaderContent.getLayoutParams().height;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header follows the finger only at the top of the list, and only while it is
			// already open or the finger moves down. Once open, upward moves shrink it: for
			// example, 100 with a delta of -30 gives 70.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (headerVisible > 0 || deltaY > 0)) {
				// 下拉：头部高度跟随手指
				setHeaderVisibleHeight(headerVisible + (int) deltaY);
			} else if (getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				// deltaY is negative here, so subtracting it adds. Two moves of -80 give 160,
				// which reads "ready" if 160 exceeds mHeaderHeight.
				mPullUp -= deltaY;
				mFooterHint.setText(mPullUp > mHeaderHeight ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
			break;
		default:
			mLastY = -1;
			// Both decisions are made before the state is reset. If both hold, refresh wins,
			// because the branches below are exclusive.
			boolean refresh = headerVisible > mHeaderHeight;
			boolean loadMore = mPullUp > mHeaderHeight;
			mPullUp = 0;
			if (headerVisible > 0) {
				setHeaderVisibleHeight(0);
			}
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
			// Without a listener the gesture still collapses the header and resets the footer
			// text, but nothing is requested.
			if (mListViewListener != null) {
				if (refresh && mEnablePullRefresh) {
					mListViewListener.onRefresh(mListenerId);
					// The shown time is updated only after the listener has been told to refresh.
					setRefreshTime();
					// 列表已在onRefresh中清空，重绘后滚动监听会接着加载
					if (mAdapter instanceof BaseAdapter) {
						((BaseAdapter) mAdapter).notifyDataSetChanged();
					}
				} else if (loadMore && mEnablePullLoad) {
					mListViewListener.onLoadMore(mListenerId);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh(int id);

		void onLoadMore(int id);
	}
}
