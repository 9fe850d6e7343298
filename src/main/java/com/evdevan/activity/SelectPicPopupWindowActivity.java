/*
 * An empty PopupWindow subclass that adds no members of its own.
 */
package com.evdevan.activity;

import android.widget.PopupWindow;

public class SelectPicPopupWindowActivity extends PopupWindow {
}
