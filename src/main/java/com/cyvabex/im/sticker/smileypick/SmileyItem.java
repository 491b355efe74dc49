/*
 * A single cell of the sticker picker grid: it inflates a frame holding the image, adds a one-line
 * caption along the bottom, and sizes both for plain emoji or larger animated stickers. A long
 * press on an animated cell asks the listener for a preview and keeps the parent from taking the
 * gesture. Lifting the finger, or dragging away afterwards, reports a click for the bound sticker.
 * setResId must succeed before setAnime because setAnime uses the caption view that setResId
 * creates, and reset clears the cell for reuse.
 */
package com.cyvabex.im.sticker.smileypick;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;

public class SmileyItem extends RelativeLayout {

	private int resId;

	private MLDraweeView imageView;
	private View frameView;
	private TextView descText;
	private Animemoji animemoji;
	private int position;
	private boolean longPressed;
	private AnimemojiActionListener popupListener;
	private float downX;
	private float downY;
	private Context context;

	/**
	 * Pixel sizes are computed once at class load from dp values; animated cells use the larger
	 * frame and image pair.
	 */
	static final int NORMAL_FRAME_SIZE = DisplayUtils.dpToPxDefault(46.67f);
	static final int ANIME_FRAME_SIZE = DisplayUtils.dpToPxDefault(60f);
	static final int NORMAL_IMAGE_SIZE = DisplayUtils.dpToPxDefault(26.67f);
	static final int ANIME_IMAGE_SIZE = DisplayUtils.dpToPxDefault(53.33f);

	public SmileyItem(Context context) {
		this(context, null);
	}

	public SmileyItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SmileyItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	public SmileyItem(Context context, int resId, boolean isAnime) {
		this(context);
		setResId(resId);
		setAnime(isAnime);
	}

	public void setAnime(boolean isAnime) {
		setIsAnimeSmiley(isAnime);
		applyLayoutSize(isAnime);
	}

	public void setDescText(String descText) {
		// The caption is made INVISIBLE rather than GONE, so it keeps its space, when the text is
		// empty or no sticker is bound.
		if (TextUtils.isEmpty(descText) || this.descText == null || animemoji == null) {
			if (this.descText != null) {
				this.descText.setVisibility(INVISIBLE);
			}
		} else {
			this.descText.setText(descText);
			this.descText.setVisibility(VISIBLE);
		}
	}

	private void applyLayoutSize(boolean isAnime) {
		if (frameView == null || imageView == null) {
			return;
		}
		LayoutParams frameParams = (LayoutParams) frameView.getLayoutParams();
		int frameSize = isAnime ? ANIME_FRAME_SIZE : NORMAL_FRAME_SIZE;
		if (frameParams != null) {
			frameParams.width = frameSize;
			frameParams.height = frameParams.width;
		} else {
			frameParams = new LayoutParams(frameSize, frameSize);
		}
		// -1 is RelativeLayout.TRUE, which centers the frame inside the cell.
		frameParams.addRule(CENTER_IN_PARENT, -1);
		frameView.setLayoutParams(frameParams);
		frameView.requestLayout();

		LayoutParams imageParams = (LayoutParams) imageView.getLayoutParams();
		int imageSize = isAnime ? ANIME_IMAGE_SIZE : NORMAL_IMAGE_SIZE;
		if (imageParams != null) {
			imageParams.width = imageSize;
			imageParams.height = imageParams.width;
		} else {
			imageParams = new LayoutParams(imageSize, imageSize);
		}
		imageView.setLayoutParams(imageParams);
		imageView.requestLayout();
	}

	public void setResId(int resId) {
		// Only the first positive id inflates anything, and later calls are ignored once resId is
		// set. resId stays unset if inflation returns null.
		if (resId > 0 && this.resId <= 0) {
			frameView = inflate(context, resId, null);
			if (frameView != null) {
				addView(frameView);
				// addView has already attached default RelativeLayout params, so the cast and
				// addRule act on a non-null object.
				LayoutParams lp = (LayoutParams) frameView.getLayoutParams();
				lp.addRule(CENTER_IN_PARENT);
				imageView = (MLDraweeView) frameView.findViewById(R.id.smiley_image);
				this.resId = resId;
				descText = new TextView(context);
				descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.3f);
				descText.setEllipsize(TextUtils.TruncateAt.END);
				descText.setSingleLine(true);
				descText.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.black_40_transparent));
				addView(descText);
				LayoutParams lpDesc = (LayoutParams) descText.getLayoutParams();
				lpDesc.addRule(CENTER_HORIZONTAL);
				lpDesc.addRule(ALIGN_PARENT_BOTTOM);
			}
		}
	}

	public void setIsAnimeSmiley(boolean isAnime) {
		if (isAnime) {
			descText.setVisibility(VISIBLE);
			setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					longPressed = true;
					// Stops the parent from intercepting the rest of the gesture so the move and
					// up events reach this cell. Returning true keeps a normal click from firing
					// on release.
					getParent().requestDisallowInterceptTouchEvent(longPressed);
					if (!triggerPreview())
						longPressed = false;
					return true;
				}
			});
		} else {
			descText.setVisibility(GONE);
		}
	}

	public void bind(Animemoji animemoji, int position) {
		this.animemoji = animemoji;
		this.position = position;
	}

	public void setPopupWindow(AnimemojiActionListener popupListener) {
		this.popupListener = popupListener;
	}

	public void setImageDrawable(Drawable drawable) {
		imageView.setImageDrawable(drawable);
	}

	public MLDraweeView getImageView() {
		return imageView;
	}

	/**
	 * Clears the image, the binding and the listeners so the cell can go back to the shared cache
	 * without carrying old callbacks.
	 */
	public void reset() {
		this.setImageDrawable(null);
		this.animemoji = null;
		this.position = 0;
		this.setOnClickListener(null);
		this.setOnLongClickListener(null);
		imageView.setImageBitmap(null);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// After a long press, either lifting the finger or moving more than 40 px from the down
		// point reports the bound sticker as clicked and hands interception back to the parent.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				longPressed = false;
				downX = ev.getX();
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float x = ev.getX();
				float y = ev.getY();
				if (longPressed && isMovedFar(x, y)) {
					notifyClick();
					longPressed = false;
					getParent().requestDisallowInterceptTouchEvent(longPressed);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (longPressed) {
					notifyClick();
					longPressed = false;
					getParent().requestDisallowInterceptTouchEvent(longPressed);
				}
				break;
		}
		// An IllegalArgumentException from the framework's touch handling is logged and the event
		// is reported as unhandled instead of crashing.
		try {
			return super.dispatchTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			FriendiumLog.logThrowable(e);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			FriendiumLog.logThrowable(e);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			return super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			FriendiumLog.logThrowable(e);
		}
		return false;
	}

	private boolean isMovedFar(float x, float y) {
		// Straight-line distance in pixels: a move of 30 by 30 is about 42.4 and counts as far,
		// while 24 by 32 is exactly 40 and does not.
		return Math.sqrt(Math.pow(x - downX, 2) + Math.pow(y - downY, 2)) > 40;
	}

	private boolean triggerPreview() {
		if (popupListener != null && animemoji != null) {
			// A preview event is posted before the listener runs; the listener's return value
			// decides whether the long press stays active.
			EventCenter.dispatch(1, "tag_anime_preview", animemoji.getName());
			return popupListener.onAnimemojiLongClick(animemoji, imageView, position);
		}
		return false;
	}

	private void notifyClick() {
		if (popupListener != null) {
			popupListener.onAnimemojiClick(animemoji);
		}
	}

}
