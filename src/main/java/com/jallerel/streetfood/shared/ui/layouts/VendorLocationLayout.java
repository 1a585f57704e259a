/*
 * Displays a single address line in an inflated location layout, and setUp passes the address
 * straight to the text helper.
 */
package com.jallerel.streetfood.shared.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;

public class VendorLocationLayout extends LinearLayout{

	public VendorLocationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater layoutInflater =
          (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.vendor_location_layout, this);
	}

	public void setUp(String address) {
		setTextViewText(R.id.address, address);
	}

	/**
	 * A null address hides the TextView, so no empty line is left in the layout.
	 */
	private void setTextViewText(int textViewResourceId, String text) {
		TextView textView = (TextView)findViewById(textViewResourceId);
		textView.setText(text);
		textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}
}
