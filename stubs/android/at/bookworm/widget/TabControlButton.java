/*
 * Stand-in for TabControlButton of the at.bookworm segmented-control widget library, which no
 * package registry reachable here serves: a plain RadioButton for the list's sort tabs.
 */
package at.bookworm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class TabControlButton extends RadioButton {
    public TabControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
