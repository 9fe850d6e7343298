/*
 * Holds list data in static fields so every screen reads and writes the same lists; clearAll
 * empties them all.
 */
package com.evdevan.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 各页面共用的列表数据。
 */
public class ListDataUtils {
	// 每个论文类别一个列表
	public static ArrayList<ArrayList<HashMap<String, String>>> PaperListActivity_mArray = new ArrayList<ArrayList<HashMap<String, String>>>();
	/**
	 * Shared by reference, so any code that kept one of these lists sees it emptied by clearAll.
	 */
	public static ArrayList<HashMap<String, String>> MyaccountListActivity_mArray = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> MynoticeListActivity_mArray = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> MypaperListActivity_mArray = new ArrayList<HashMap<String, String>>();

	/**
	 * The lists are emptied in place rather than replaced, so references taken earlier stay valid.
	 */
	public static void clearAll() {
		PaperListActivity_mArray = empty(PaperListActivity_mArray);
		MyaccountListActivity_mArray = empty(MyaccountListActivity_mArray);
		MynoticeListActivity_mArray = empty(MynoticeListActivity_mArray);
		MypaperListActivity_mArray = empty(MypaperListActivity_mArray);
	}

	/**
	 * Clears a list and returns it, or returns a new list when the field is null, so no field is
	 * null after clearAll.
	 */
	private static <T> ArrayList<T> empty(ArrayList<T> list) {
		if (list == null) {
			return new ArrayList<T>();
		}
		list.clear();
		return list;
	}
}
