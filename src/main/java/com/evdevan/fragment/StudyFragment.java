/*
 * Gives GroupFragment the 研习 title and the study_group names, ids and icons arrays.
 */
package com.evdevan.fragment;

import com.evdevan.activity.R;

/**
 * 研习（学生）: the banner and the study_group_* groups.
 */
public class StudyFragment extends GroupFragment {

	public StudyFragment() {
		super("研习", R.array.study_group_names, R.array.study_group_ids, R.array.study_group_icons);
	}
}
