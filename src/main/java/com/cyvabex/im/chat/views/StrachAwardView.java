/*
 * Covers content with a blurred mask image and removes it either with a growing circle or with a
 * fade-out. onLayout sizes an offscreen scratch bitmap to the padded area and builds the mask and
 * its crop rectangle. onDraw composites the mask over that bitmap with SRC_OUT, so each circle
 * painted into the scratch bitmap cuts a hole in the mask. onTouchEvent records the press point
 * and time, and the click and long-click listeners use them either to hand the point to an outside
 * listener on API 23+ or to call startSpread at once. When the reveal finishes, revealState
 * becomes 1, the view goes GONE and touches are no longer recorded.
 */
package com.cyvabex.im.chat.views;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.cyvabex.im.R;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.BitmapUtils;

public class StrachAwardView extends View {

	private int maskColor = 0xffcccccc;
	public boolean isScratching = false;
	public boolean isRevealed = false;

	/**
	 * Starts at 0 and becomes 1 when a spread or fade completes; at 1, touches, clicks and long
	 * clicks are passed through without effect.
	 */
	private int revealState = 0;

	/**
	 * Offscreen bitmap that the reveal circles are painted into through scratchCanvas; onLayout
	 * keeps it sized to the view minus padding.
	 */
	private Bitmap scratchBitmap;
	private Paint bitmapPaint = new Paint();

	private Canvas scratchCanvas;
	private Paint fillPaint;

	private Bitmap maskBitmap;
	/**
	 * Destination of the mask in view coordinates, which is the padded content area, refreshed on
	 * every layout.
	 */
	private Rect maskBounds;
	/**
	 * Part of the mask bitmap that is scaled onto maskBounds, recomputed on each layout by
	 * computeCropRect.
	 */
	private Rect maskSrcRect;

	/**
	 * With SRC_OUT, the mask pixels survive only where the scratch layer is still transparent, so
	 * filled circles show through as holes.
	 */
	private Xfermode srcOutMode;
	/**
	 * Last ACTION_DOWN position; startSpread and fadeOut reset it to 0, and a value of 0 means
	 * there is no pending press.
	 */
	private float touchX;
	private float touchY;

	/**
	 * Press point saved when an outside listener takes the tap on API 23+; startSpread prefers it
	 * over touchX/touchY when non-zero, and it is cleared when an animation ends.
	 */
	private float spreadX;
	private float spreadY;

	/**
	 * Time of the last ACTION_DOWN, set to 0 on ACTION_UP so a long click after release fails the
	 * 1000 ms check.
	 */
	private long pressDownTime;
	private LockBlurView.SpreadListener spreadListener;
	private OnClickListener mOnclickListener;

	public void setSpreadListener(LockBlurView.SpreadListener spreadListener) {
		this.spreadListener = spreadListener;
	}

	public void setmOnclickListener(OnClickListener phOnClick) {
		this.mOnclickListener = phOnClick;
	}

	public StrachAwardView(Context context) {
		this(context, null, 0);
	}

	public StrachAwardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StrachAwardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		bitmapPaint.setColor(0xFF000000);
		bitmapPaint.setFilterBitmap(true);

		fillPaint = new Paint();
		fillPaint.setColor(0xFF000000);
		fillPaint.setStyle(Paint.Style.FILL);
		srcOutMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

		setFocusable(true);
		setLongClickable(true);
		setClickable(true);

		setOnLongClickListener(new View.OnLongClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public boolean onLongClick(View v) {
				if (revealState == 1) {
					return true;
				}

				if (isScratching) {
					return true;
				}

				long currentTime = System.currentTimeMillis();
				FriendiumLog.warn(StrachAwardView.this.hashCode()
						+ "---StrachAwardView -- onLongClick=" + currentTime);

				// Acts only within 1000 ms of the press; after ACTION_UP pressDownTime is 0, so
				// the difference is the full clock value and nothing happens.
				if (currentTime - pressDownTime < 1000) {
					// Positive coordinates mean a press that has not been used yet, since
					// startSpread and fadeOut zero them; a press exactly on the left or top edge
					// is ignored.
					if (touchX > 0 && touchY > 0) {
						// On API 23+ with a listener, only the point is stored and the listener is
						// notified; otherwise the spread starts at once from the press point, with
						// spreadX/Y cleared so touchX/touchY are used.
						if (spreadListener != null
								&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							spreadX = touchX;
							spreadY = touchY;
							spreadListener.onSpreadStart();
						} else {
							spreadX = 0;
							spreadY = 0;
							startSpread(touchX, touchY);
						}

					}
				}
				return true;
			}
		});

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (revealState == 1) {
					return;
				}

				if (isScratching) {
					return;
				}

				// Same decision as the long click, but it goes to mOnclickListener, and there is
				// no time limit.
				if (touchX > 0 && touchY > 0) {
					if (mOnclickListener != null
							&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						spreadX = touchX;
						spreadY = touchY;
						mOnclickListener.onClick(v);
					} else {
						spreadX = 0;
						spreadY = 0;
						startSpread(touchX, touchY);
					}

				}
			}
		});
	}

	/**
	 * The x and y arguments only choose between the two effects, because (0, 0) fades the view
	 * out. Otherwise the circle center comes from spreadX/spreadY when set, else from
	 * touchX/touchY, and its radius grows with acceleration from 60 to the view diagonal over 1000
	 * ms. Example: on a 300x400 view the radius runs from 60 to 500. scratchCanvas must already
	 * exist from onLayout.
	 */
	public void startSpread(final float x, final float y) {
		isScratching = true;

		if ((x == 0 && y == 0)) {
			fadeOut();
			return;
		}

		final float finalX = spreadX == 0 ? touchX : spreadX;
		final float finalY = spreadY == 0 ? touchY : spreadY;

		ValueAnimator fillAnim = ValueAnimator
				.ofInt(60, (int) Math.hypot(getWidth(), getHeight()));
		fillAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int radius = (Integer) animation.getAnimatedValue();

				scratchCanvas.drawCircle(finalX, finalY, radius, fillPaint);
				invalidate();

				// On the final frame the reveal is complete: it marks the view revealed, hides it
				// and clears the saved point.
				if (animation.getAnimatedFraction() == 1) {
					revealState = 1;
					isScratching = false;
					isRevealed = true;
					setVisibility(View.GONE);
					spreadX = 0;
					spreadY = 0;
				}
			}
		});
		fillAnim.setDuration(1000);
		fillAnim.setInterpolator(new AccelerateInterpolator());
		fillAnim.start();

		// Clearing the press point keeps a later tap from restarting the reveal; the running
		// animator already captured finalX/finalY.
		touchY = touchX = 0;
	}

	/**
	 * Lowers the view alpha linearly from 1 to 0 over 1000 ms, then sets revealState to 1, hides
	 * the view and clears the saved point; unlike startSpread it leaves isRevealed untouched.
	 */
	public void fadeOut() {
		ValueAnimator fillAnim = ValueAnimator.ofFloat(1, 0);

		fillAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				float alpha = (Float) animation.getAnimatedValue();

				setAlpha(alpha);

				if (animation.getAnimatedFraction() == 1) {
					revealState = 1;
					isScratching = false;
					setVisibility(View.GONE);
					spreadX = 0;
					spreadY = 0;
				}
			}
		});
		fillAnim.setDuration(1000);
		fillAnim.setInterpolator(new LinearInterpolator());
		fillAnim.start();

		touchY = touchX = 0;
	}

	/**
	 * Returns the rectangle, inside a box of size area, that content of size params fills after
	 * fitting; CENTER_INSIDE, MATRIX and FIT_XY get the whole box. The scale is first taken along
	 * the axis where the sizes differ less, then switched to the other axis if the result
	 * overflows, so the content fits. Example: area 200x100, params 100x100, CENTER_CROP: the
	 * differences are 100 and 0, so scale = 100/100 = 1, the size is 100x100, and centering on the
	 * wider axis gives (50, 0, 150, 100).
	 */
	public Rect computeCropRect(Point area, Point params, ImageView.ScaleType scaleType) {
		float scale = 0.0F;
		int dx = 0;
		int dy = 0;
		if (scaleType != ImageView.ScaleType.CENTER_INSIDE
				&& scaleType != ImageView.ScaleType.MATRIX
				&& scaleType != ImageView.ScaleType.FIT_XY) {
			if (Math.abs(area.x - params.x) < Math.abs(area.y - params.y)) {
				scale = (float) area.x / (float) params.x;
				if ((int) (params.y * scale) > (int) area.y) {
					scale = (float) area.y / (float) params.y;
				}
			} else {
				scale = (float) area.y / (float) params.y;
				if ((int) (params.x * scale) > area.x) {
					scale = (float) area.x / (float) params.x;
				}
			}

			int viewWidth = (int) (params.x * scale);
			int viewHeight = (int) (params.y * scale);
			if (scaleType == ImageView.ScaleType.FIT_START) {
				dx = 0;
				dy = 0;
			} else if (scaleType == ImageView.ScaleType.FIT_END) {
				// FIT_END and the centered default shift the content only along the box's longer
				// axis; the other offset stays 0.
				if (area.x > area.y) {
					dx = area.x - viewWidth;
					dy = 0;
				} else {
					dx = 0;
					dy = area.y - viewHeight;
				}
			} else {
				if (area.x > area.y) {
					dx = (area.x - viewWidth) / 2;
					dy = 0;
				} else {
					dx = 0;
					dy = (area.y - viewHeight) / 2;
				}
			}

			return new Rect(dx, dy, dx + viewWidth, dy + viewHeight);
		} else {
			return new Rect(0, 0, area.x, area.y);
		}
	}

	/**
	 * Draws nothing until both bitmaps exist and are not recycled. Inside an offscreen layer it
	 * paints the scratch bitmap at the padding offset, then the mask with SRC_OUT. The layer makes
	 * the transfer mode combine only these two bitmaps and not whatever lies behind the view.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (scratchBitmap == null || scratchBitmap.isRecycled()) {
			return;
		}
		if (maskBitmap == null || maskBitmap.isRecycled()) {
			return;
		}

		int saveFlags = Canvas.ALL_SAVE_FLAG;
		int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
				saveFlags);

		canvas.drawBitmap(scratchBitmap, getPaddingLeft(), getPaddingTop(),
				bitmapPaint);

		bitmapPaint.setXfermode(srcOutMode);
		canvas.drawBitmap(maskBitmap, maskSrcRect, maskBounds, bitmapPaint);
		// Clears the transfer mode so that the next frame draws the scratch bitmap normally.
		bitmapPaint.setXfermode(null);

		if (!isInEditMode()) {
			canvas.restoreToCount(saveCount);
		}
	}

	/**
	 * Keeps scratchBitmap the size of the padded area, recycling and recreating it when that size
	 * changes and pointing scratchCanvas at the new bitmap, which drops any circles already
	 * painted. The mask is built only when absent.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int viewWidth = right - left;
		int viewHeight = bottom - top;

		// A zero-sized pass is skipped because Bitmap.createBitmap rejects a zero width or height.
		if (viewWidth == 0 || viewHeight == 0)
			return;

		if (scratchBitmap == null) {
			scratchBitmap = Bitmap.createBitmap(viewWidth - getPaddingRight()
					- getPaddingLeft(), viewHeight - getPaddingBottom()
					- getPaddingTop(), Bitmap.Config.ARGB_8888);
			scratchCanvas = new Canvas(scratchBitmap);
		} else if (scratchBitmap.getWidth() != viewWidth - getPaddingRight()
				- getPaddingLeft()
				|| scratchBitmap.getHeight() != viewHeight - getPaddingBottom()
						- getPaddingTop()) {
			scratchBitmap.recycle();
			scratchBitmap = Bitmap.createBitmap(viewWidth - getPaddingRight()
					- getPaddingLeft(), viewHeight - getPaddingBottom()
					- getPaddingTop(), Bitmap.Config.ARGB_8888);
			scratchCanvas.setBitmap(scratchBitmap);
		}

		if (maskBitmap == null) {
			maskBitmap = createMaskBitmap(viewWidth - getPaddingRight()
					- getPaddingLeft(), viewHeight - getPaddingBottom()
					- getPaddingTop(), 20);
		}

		if (maskBounds == null) {
			maskBounds = new Rect(getPaddingLeft(), getPaddingTop(), viewWidth
					- getPaddingRight(), viewHeight - getPaddingBottom());
		} else {
			maskBounds.set(getPaddingLeft(), getPaddingTop(),
					viewWidth - getPaddingRight(), viewHeight
							- getPaddingBottom());
		}

		// Picks the centered part of the mask bitmap that has the padded view's aspect ratio, so
		// it is scaled to fill maskBounds.
		maskSrcRect = computeCropRect(
				new Point(maskBitmap.getWidth(), maskBitmap.getHeight()), new Point(
						maskBounds.width(), maskBounds.height()),
				ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Only records the press. ACTION_DOWN stores the point and time for the click handlers, and
	 * ACTION_UP zeroes the time. Every event still goes to View's own handling, which fires the
	 * click and long-click listeners. Nothing is recorded once revealed or while a spread runs.
	 */
	@TargetApi(11)
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (revealState == 1) {
			return super.onTouchEvent(event);
		}

		if (isScratching) {
			return super.onTouchEvent(event);
		}

		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchX = event.getX();
			touchY = event.getY();
			pressDownTime = System.currentTimeMillis();
			FriendiumLog.warn(StrachAwardView.this.hashCode()
					+ "---StrachAwardView -- pressDownTime=" + pressDownTime);
			break;
		case MotionEvent.ACTION_UP:
			pressDownTime = 0;
			break;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Layout is requested so that maskSrcRect is recomputed for the new bitmap's size.
	 */
	public void setMaskImage(Bitmap b) {
		maskBitmap = b;
		requestLayout();
	}

	/**
	 * Recycles and drops the current mask so the next layout rebuilds it through createMaskBitmap.
	 */
	public void setMaskImage(int color) {
		maskColor = color;
		if (maskBitmap != null) {
			if (!maskBitmap.isRecycled()) {
				maskBitmap.recycle();
			}
			maskBitmap = null;
		}

		requestLayout();
	}

	public void setStrokeWidth(int strokeWidth) {
		fillPaint.setStrokeWidth(strokeWidth);
	}

	/**
	 * Decodes R.drawable.none and blurs it with BitmapUtils.blurBitmap (12, 1.0f); the result
	 * keeps the decoded resource's size, and onLayout's crop rectangle scales it onto the view.
	 */
	public Bitmap createMaskBitmap(int width, int height, int color) {
		Bitmap maskBitmap = BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.none);
		maskBitmap = BitmapUtils.blurBitmap(getContext(), maskBitmap, 12, 1.0f,
				false);
		return maskBitmap;
	}
}
