/*
 * Base emoji picker view that inflates a layout holding a ViewPager of smiley pages, a
 * horizontally scrolling tab strip and a dot indicator. When a page is selected, it marks the
 * matching tab, updates the dots and lazily populates that page and its two neighbours. Subclasses
 * supply an AnimemojiHandler that turns an anime id and index into text and scrolls the tab strip.
 * pageAdapter and tabViews are set and read by subclasses or outside code, since nothing here
 * assigns the adapter.
 */
package com.cyvabex.im.sticker.smileypick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SmileyPicker extends LinearLayout implements ViewPager.OnPageChangeListener {

	/*
	 * 布局内部参数
	 */
	protected View rootView;

	/**
	 * 布局视图
	 */
	private ViewPager viewPager;
	protected LinearLayout tabLayout;
    private SmileyPoint pointIndicator;
    private HorizontalScrollView tabScroll;
    /**
     * tabViews holds one view per tab in tab order, and setCurrentTab uses the list index as the
     * tab index.
     */
    public int tabIndex = 0;
	public int tabCount = 0;
	public List<View> tabViews = new ArrayList<>();
	private AnimemojiHandler animemojiHandler;

	/**
	 * 事件监听器
	 */
	private OnStateChangeListener stateChangeListener;
	private OnVisibilityChangeListener visibilityListener;
	private OnAnimemojiClickListener animemojiClickListener;


	/**
	 * 需要控制的编辑框
	 */
	private EditText editText;

	/**
	 * 适配器和分页
	 */
	protected SmileyPageAdapter pageAdapter;

	/**
	 * 状态相关
	 */
	private boolean shouldHide;
	public AnimemojiActionListener actionListener;
	private boolean hasCache = false;
	private boolean loaded = false;
	private int pickerHeight;


	/**
	 * The casts to RelativeLayout and FrameLayout LayoutParams depend on the parents declared in
	 * the inflated layout. They throw ClassCastException if that layout changes.
	 */
	public SmileyPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 加载布局并获取各组件
		rootView = inflate(context, R.layout.smiley_picker_v6, this);

		viewPager = (ViewPager) rootView.findViewById(R.id.smiley_content);
		tabLayout = (LinearLayout) rootView.findViewById(R.id.smiley_tab);
        pointIndicator = (SmileyPoint) rootView.findViewById(R.id.smiley_point);
        pointIndicator.setLayoutDirection(LAYOUT_DIRECTION_LTR);

        tabScroll = (HorizontalScrollView) rootView.findViewById(R.id.smiley_tab_scroll);
		RelativeLayout.LayoutParams scrollParams = (RelativeLayout.LayoutParams) tabScroll.getLayoutParams();
		FrameLayout.LayoutParams tabParams = (FrameLayout.LayoutParams) tabLayout.getLayoutParams();

		// The tab strip width is the screen's short side minus 50dp and one pixel. Both the scroll
		// view and its inner tab layout get this width, which leaves room for a button beside the
		// strip.
		int margin = AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(50.0f) - 1;

		scrollParams.width = margin;
		tabParams.width = margin;

		tabScroll.setLayoutParams(scrollParams);
		tabLayout.setLayoutParams(tabParams);

    }

    /**
     * Returns null when no adapter has been set yet.
     */
    public List<SmileyItem> getSmileyItemCaches(){
		if (pageAdapter != null){
			return pageAdapter.getItemCaches();
		}

		return null;
	}


	/**
	 * Swaps ViewPager's private mScroller field, through reflection, for a SpeedScroller that
	 * ignores requested durations. If the field is missing or inaccessible, the exceptions are
	 * swallowed and the pager keeps its default scroller.
	 */
	private void setViewPagerScrollSpeed(int scrollDuration) {
		try {
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			SpeedScroller scroller = new SpeedScroller(viewPager.getContext());
			scroller.duration = scrollDuration;
			mScroller.set(viewPager, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}

	public EditText getEditText() {
		return editText;
	}

    /**
     * Notifies the visibility listener after the change is applied, on every call, even when the
     * visibility did not actually change.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visibility);
        }
	}

	public int getPickerHeight() {
		return pickerHeight;
	}

	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		this.visibilityListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * pageAdapter must be set before any page is selected, because it is dereferenced without a
	 * check.
	 */
	@Override
	public void onPageSelected(int position) {
		// Each page carries its tab (pageIndex), its tab's page count (pageSize) and its position
		// inside that tab (pageOffset), so the dots count pages within the current tab only.
		SmileyPage page = pageAdapter.getPage(position);
		setCurrentTab(page.pageIndex);
		pointIndicator.updatePoints(page.pageSize, page.pageOffset);
		if (!page.populated) {
			page.populate();
		}

		// Neighbours are populated too so a swipe either way shows content at once. For example,
		// selecting position 0 of 3 pages populates pages 0 and 1 only.
		if (pageAdapter.getCount() > position + 1) {
			page = pageAdapter.getPage(position + 1);
			if (!page.populated) {
				page.populate();
			}
		}
		if (position > 0) {
			page = pageAdapter.getPage(position - 1);
			if (!page.populated) {
				page.populate();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Only the matching tab triggers scrollToTab. An out-of-range index leaves every tab
	 * deselected and does not scroll.
	 */
	private void setCurrentTab(int tabIndex) {
		for (int i = 0; i < tabViews.size(); i++) {
			if (i == tabIndex) {
				tabViews.get(i).setSelected(true);
				if (animemojiHandler != null) {
					animemojiHandler.scrollToTab(i);
				}
			} else {
				tabViews.get(i).setSelected(false);
			}
		}
	}

	public void setOnStateChangeListener(OnStateChangeListener l) {
		this.stateChangeListener = l;
	}

	public void setOnAnimemojiOnClickListener(OnAnimemojiClickListener l) {
		this.animemojiClickListener = l;
	}

	public OnAnimemojiClickListener getOnAnimemojiOnClickListener() {
		return animemojiClickListener;
	}

	public void setAnimemojiHandler(AnimemojiHandler animemojiHandler) {
		this.animemojiHandler = animemojiHandler;
	}

	/**
	 * Falls back to an empty string when no handler has been installed.
	 */
	public String getAnimemojiText(long animeId, int idx) {
		if (animemojiHandler != null) {
			return animemojiHandler.getAnimemojiText(animeId, idx);
		}
		return "";
	}

	public void setShouldHide(boolean hide) {
        this.shouldHide = hide;
    }

	public interface OnVisibilityChangeListener {
		void onVisibilityChanged(int visibility);
	}

	public interface OnStateChangeListener {

	}

	public interface OnAnimemojiClickListener {
		void onAnimemojiClick(Animemoji info);
	}

	public interface AnimemojiHandler {
		String getAnimemojiText(long animeId, int idx);
		void scrollToTab(int position);
	}

	/**
	 * Scroller that always uses its own duration field in place of whatever duration the pager
	 * asks for. With the default of 0, pages jump instead of animating.
	 */
	public class SpeedScroller extends Scroller {

		private int duration = 0;

		public SpeedScroller(Context context) {
			super(context);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, this.duration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, duration);
		}
	}
}
