/*
 * Builds a tab that shows the banner from BannerFragment.initView above a grid with one cell for
 * each entry of the names array, and each cell pairs an icon with its name. The three array
 * resources are parallel, so index i in names, ids and icons describes the same group. Tapping a
 * cell sends that group's name and id to SearchActivity as conferTypeStr and groupid. Subclasses
 * only choose the title and the three arrays.
 */
package com.evdevan.fragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.evdevan.activity.R;
import com.evdevan.activity.SearchActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A tab with the banner and a grid of its groups (names, ids and icons from array resources). A
 * cell opens SearchActivity for that group. ConferFragment, StudyFragment and JobFragment only
 * name their title and arrays.
 */
public class GroupFragment extends BannerFragment {

	/**
	 * Title that initView shows in the banner header.
	 */
	private String title;

	/**
	 * Resource ids of the parallel arrays; ids needs at least as many entries as names, because a
	 * tap reads ids[position].
	 */
	private int namesId, idsId, iconsId;

	public GroupFragment(String title, int namesId, int idsId, int iconsId) {
		this.title = title;
		this.namesId = namesId;
		this.idsId = idsId;
		this.iconsId = iconsId;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = initView(inflater, R.layout.confer_fragment, title);

		final String[] names = getResources().getStringArray(namesId);
		final String[] ids = getResources().getStringArray(idsId);
		TypedArray icons = getResources().obtainTypedArray(iconsId);
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < names.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// getResourceId returns 0 when the icons array has no resource at index i.
			map.put("icon", icons.getResourceId(i, 0));
			map.put("name", names[i]);
			items.add(map);
		}
		// The TypedArray is recycled once every icon id has been copied into the maps, so nothing
		// reads it after this point.
		icons.recycle();

		GridView gridView = (GridView) view.findViewById(R.id.gridView_confer);
		// SimpleAdapter binds the icon key to the ImageView and the name key to the TextView of
		// each gridview_item_confer cell.
		gridView.setAdapter(new SimpleAdapter(getActivity(), items, R.layout.gridview_item_confer,
				new String[] { "icon", "name" }, new int[] { R.id.imageView_item_gridview, R.id.textView_item_gridview }));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				// position indexes names and ids directly because the grid has no header row.
				intent.putExtra("conferTypeStr", names[position]);
				intent.putExtra("groupid", ids[position]);
				startActivity(intent);
			}
		});
		return view;
	}
}
