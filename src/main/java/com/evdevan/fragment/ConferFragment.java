/*
 * Gives GroupFragment the 会议 title and the confer_group names, ids and icons arrays.
 */
package com.evdevan.fragment;

import com.evdevan.activity.R;

/**
 * 会议（老师）: the banner and the confer_group_* groups.
 */
public class ConferFragment extends GroupFragment {

	public ConferFragment() {
		super("会议", R.array.confer_group_names, R.array.confer_group_ids, R.array.confer_group_icons);
	}
}
