/*
 * One opening row in the vendor detail screen, filled by VendorDetailOpeningsController with a
 * time range, an address and an optional special note. setTimeRange builds an OpeningTimeRange
 * from the timezone string resource and the raw start and end values. It then uses that range to
 * set the "open" marker, the day text and the time text.
 */
package com.jallerel.streetfood.shared.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.misc.OpeningTimeRange;

public class VendorOpeningLayout extends LinearLayout {

	public VendorOpeningLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater layoutInflater =
          (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.vendor_opening_layout, this);
	}

	public void setTimeRange(long start, long end) {
		OpeningTimeRange timeRange = new OpeningTimeRange(
				getContext().getResources().getString(R.string.timezone), start, end);
		findViewById(R.id.open).setVisibility(timeRange.isOpen() ? View.VISIBLE : View.GONE);
		((TextView)findViewById(R.id.day)).setText(timeRange.toFriendlyDay());
		((TextView)findViewById(R.id.time)).setText(timeRange.toFriendlyTime());
	}

	public void setAddress(String address) {
		((TextView)findViewById(R.id.address)).setText(address);
	}

	public void setSpecial(String special) {
		TextView specialTextView = (TextView)findViewById(R.id.special);
		// A null note hides the view, so a row without a special shows no gap.
		if (special == null) {
			specialTextView.setVisibility(View.GONE);
		} else {
			specialTextView.setVisibility(View.VISIBLE);
			specialTextView.setText(special);
		}
	}
}
