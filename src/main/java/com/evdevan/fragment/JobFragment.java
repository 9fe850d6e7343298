/*
 * Gives GroupFragment the 任务 title and the job_group names, ids and icons arrays.
 */
package com.evdevan.fragment;

import com.evdevan.activity.R;

/**
 * 任务（学生）: the banner and the job_group_* groups.
 */
public class JobFragment extends GroupFragment {

	public JobFragment() {
		super("任务", R.array.job_group_names, R.array.job_group_ids, R.array.job_group_icons);
	}
}
