/*
 * A plain ProgressBar subclass with the two-argument constructor that layout inflation calls, so
 * it can be named in a layout file.
 */
package com.telnedor.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

//main_layout的加载进度
public class CustomProgressBar extends ProgressBar {

	public CustomProgressBar(Context context,AttributeSet attrs){
		super(context,attrs);
	}
}
