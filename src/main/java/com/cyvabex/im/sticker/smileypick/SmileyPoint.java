/*
 * Draws one small dot per page and highlights the selected one, reusing existing dot views as the
 * page count changes. A count of one is treated as zero, so a single page shows no dots.
 */
package com.cyvabex.im.sticker.smileypick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cyvabex.im.R;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.DrawableUtils;

import java.util.ArrayList;
import java.util.List;

public class SmileyPoint extends LinearLayout {

	private List<View> pointViews = new ArrayList<>();
	private int pointCount;
	private int selectedIndex;

	public int pointDrawable = 0;

	public SmileyPoint(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Dots are trimmed from the end or appended at the end to reach pageCount. For example, going
	 * from 4 dots to 2 removes the views at index 3 and then 2.
	 */
	public void updatePoints(int pageCount, int selectedIndex) {
		if (pageCount == 1) {
			pageCount = 0;
		}
		if (pointCount > pageCount) {
			for (int i = pointCount; i > pageCount; i--) {
				removeView(pointViews.get(i - 1));
				pointViews.remove(i - 1);
			}
		} else if (pointCount < pageCount) {
			for (int i = pointCount; i < pageCount; i++) {
				View v = new View(getContext());
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(DisplayUtils.dpToPxDefault(5.0f), DisplayUtils.dpToPxDefault(5.0f));
				v.setLayoutParams(p);
				// The margins are set after setLayoutParams but on the same params object, so they
				// still take effect at the next layout.
				p.setMargins(DisplayUtils.dpToPxDefault(2.5f), 0, DisplayUtils.dpToPxDefault(2.5f), 0);
				// A pointDrawable of 0 means no custom dot was set, so the default shape is used.
				int drawable = pointDrawable;
				if (drawable == 0) {
					drawable = R.drawable.smiley_point_shape;
				}
				v.setBackgroundDrawable(DrawableUtils.getDrawable(drawable));
				addView(v);
				pointViews.add(v);
			}
		}
		pointCount = pageCount;

		// The old selection may now be past the end after shrinking, hence the bound check before
		// clearing it. The parameter shadows the field, so this.selectedIndex is the previous
		// value and selectedIndex is the new one.
		if (this.selectedIndex < pointCount) {
			this.pointViews.get(this.selectedIndex).setSelected(false);
		}
		if (selectedIndex < pointCount) {
			this.pointViews.get(selectedIndex).setSelected(true);
		}
		this.selectedIndex = selectedIndex;
	}
}
