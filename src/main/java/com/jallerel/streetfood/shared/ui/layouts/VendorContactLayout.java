/*
 * A reusable contact row that inflates its own layout. It is either filled with a label and a
 * click action through setUp or removed with hide. setUp always makes the row's separator visible,
 * and VendorDetailLayout hides the separator of whichever row ends up last.
 */
package com.jallerel.streetfood.shared.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;

public class VendorContactLayout extends LinearLayout {

	public VendorContactLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater layoutInflater =
          (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.vendor_contact_layout, this);
	}

	public View getSeparatorView() {
		return findViewById(R.id.separator);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void setUp(String text, View.OnClickListener onClickListener) {
		setTextViewText(R.id.label, text);
		View button = findViewById(R.id.button);
		button.setOnClickListener(onClickListener);
		setVisibility(View.VISIBLE);
		findViewById(R.id.separator).setVisibility(View.VISIBLE);
	}

	/**
	 * A null text hides the TextView instead of leaving a blank line.
	 */
	private void setTextViewText(int textViewResourceId, String text) {
		TextView textView = (TextView)findViewById(textViewResourceId);
		textView.setText(text);
		textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}
	
}
