/*
 * Full-screen transparent container for an attachment popup menu inflated from input_popup_layout,
 * with gallery, camera, name card, location, file and back items. setMenu wires the item clicks
 * and picks the back item's text, icon and handler by secret mode. show reveals the panel with a
 * circular animation on API 21+, and dismiss shrinks it back, then hides it and notifies the
 * DismissListener. A touch on the empty area, Back while the panel is visible, or the back item in
 * secret mode leads to dismiss; the posted paths skip it once the view is detached.
 */
package com.cyvabex.im.chat.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.PreferenceUtils;

public class WindowView extends LinearLayout {

	/**
	 * Told when the panel has been hidden; dismiss always passes 200 as the delay.
	 */
	public interface DismissListener {
		void onDismissed(int delayTime);
	}

	private Context context;

	private View popupView;
	private View popupContent;
	private TextView galleryItem;
	private TextView cameraItem;

	private TextView namecardItem;
	private TextView locationItem;
	private TextView fileItem;
	private TextView backItem;
	private Animator revealAnimator;

	/**
	 * Remembered from show so that dismiss shrinks the circle toward the same edge it grew from.
	 */
	private boolean revealAtTop;
	private DismissListener dismissListener;
	private View.OnClickListener itemClickListener;
	private boolean secretMode;
	/**
	 * Set in onDetachedFromWindow and cleared on attach; posted dismiss runnables check it and do
	 * nothing after the view has left the window.
	 */
	private boolean detached;
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismiss is deferred to the message queue, and the runnable returns early if the view
			// was detached in the meantime.
			post(new Runnable() {
				@Override
				public void run() {
					if (detached) {
						return;
					}
					dismiss();
				}
			});
		}
	};

	/**
	 * Lower bound in pixels for the panel height that setPopHeight applies.
	 */
	private int minPopHeight;

	public WindowView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	private void initViews() {

		minPopHeight = DisplayUtils.dpToPxDefault(220);

		this.setGravity(Gravity.CENTER);
		this.setBackgroundColor(Color.TRANSPARENT);

		popupView = LayoutInflater.from(context).inflate(
				R.layout.input_popup_layout, null, false);
		popupContent = popupView.findViewById(R.id.pop_layout);

		galleryItem = (TextView) popupView.findViewById(R.id.gallery_item);
		cameraItem = (TextView) popupView.findViewById(R.id.camera_item);
		namecardItem = (TextView) popupView.findViewById(R.id.namecard_item);
		locationItem = (TextView) popupView.findViewById(R.id.location_item);
		fileItem = (TextView) popupView.findViewById(R.id.file_item);
		backItem = (TextView) popupView.findViewById(R.id.back_item);

		if (itemClickListener != null) {
			galleryItem.setOnClickListener(itemClickListener);
			cameraItem.setOnClickListener(itemClickListener);
			namecardItem.setOnClickListener(itemClickListener);
			locationItem.setOnClickListener(itemClickListener);
			fileItem.setOnClickListener(itemClickListener);
		}

		// -1 is MATCH_PARENT, so the inflated layout fills this container in both directions.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1,
				-1);

		// The panel starts INVISIBLE so that show runs its first reveal and dismiss does nothing
		// before it.
		popupContent.setVisibility(View.INVISIBLE);

		// A touch on the area outside the panel is consumed, and ACTION_DOWN schedules a dismiss.
		popupView.findViewById(R.id.empty_view).setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							post(new Runnable() {
								@Override
								public void run() {
									if (detached) {
										return;
									}
									dismiss();
								}
							});
						return true;
					}
				});

		addView(popupView, layoutParams);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached = false;
	}

	/**
	 * Reads the stored keyboard height, default 0, compared as pixels. Only when forceSoftKey is
	 * set and the value exceeds 200 does the panel get that height, raised to at least
	 * minPopHeight, plus 6 dp. Example: a stored 150 changes nothing; a stored 500 with a
	 * minPopHeight of 660 gives 660 plus 6 dp.
	 */
	public void setPopHeight(boolean forceSoftKey) {
		int nIH = PreferenceUtils.getMainInt("pref_s_key_keboard_height", 0);
		if (forceSoftKey && nIH > 200) {
			int h = nIH >= minPopHeight ? nIH : minPopHeight;
			ViewGroup.LayoutParams lp = popupContent.getLayoutParams();
			lp.height = h + DisplayUtils.dpToPxDefault(6);
			popupContent.setLayoutParams(lp);
		}
	}

	/**
	 * Runs before the input method sees the key, so Back closes a visible panel; while it is
	 * visible, every Back event is consumed.
	 */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& popupContent.getVisibility() == View.VISIBLE) {
			dismiss();
			return true;
		}

		return super.dispatchKeyEventPreIme(event);
	}

	/**
	 * Does nothing when onClickListener is null. Outside secret mode, the back item shows the
	 * secret title with a secret icon, using the dark variant when secretBackground is set, and
	 * sends its tap to the item listener. In secret mode it has no text, and a tap dismisses the
	 * menu.
	 */
	public void setMenu(View.OnClickListener onClickListener,
			boolean secretMode, boolean secretBackground) {

		if (onClickListener != null) {
			this.secretMode = secretMode;
			this.itemClickListener = onClickListener;

			galleryItem.setOnClickListener(itemClickListener);
			cameraItem.setOnClickListener(itemClickListener);
			namecardItem.setOnClickListener(itemClickListener);
			locationItem.setOnClickListener(itemClickListener);
			fileItem.setOnClickListener(itemClickListener);

			if (!this.secretMode) {
				backItem.setText(R.string.secret_title);

				// setSecretBackground also sets the dark icon and text colors, while the light
				// branch only swaps the panel background.
				if (secretBackground) {
					setSecretBackground(true);
				} else {
					popupContent
							.setBackgroundResource(R.drawable.input_window_bg);
				}

				Drawable drawable = null;

				if (secretBackground) {
					drawable = AppEnv.getAppContext().getResources()
							.getDrawable(R.drawable.popmenu_secret_black);
				} else {
					drawable = AppEnv.getAppContext().getResources()
							.getDrawable(R.drawable.popmenu_secret);
				}
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				backItem.setCompoundDrawables(null, drawable, null, null);
				backItem.setOnClickListener(itemClickListener);

			} else {
				backItem.setText("");
				backItem.setOnClickListener(backClickListener);

			}
		}
	}

	/**
	 * Switches the panel background, back-item icon and item text colors between the dark secret
	 * theme and the light theme; in the dark theme the back item uses white_20_transparent instead
	 * of the white_60_transparent of the other items.
	 */
	public void setSecretBackground(boolean isEnabled) {
		if (isEnabled) {
			popupContent
					.setBackgroundResource(R.drawable.input_window_bg_secret);

			Drawable gallery_drawable = AppEnv.getAppContext().getResources()
					.getDrawable(R.drawable.popmenu_secret_black);
			gallery_drawable.setBounds(0, 0,
					gallery_drawable.getMinimumWidth(),
					gallery_drawable.getMinimumHeight());
			backItem.setCompoundDrawables(null, gallery_drawable, null, null);

			galleryItem.setTextColor(AppEnv.getAppContext().getResources()
					.getColor(R.color.white_60_transparent));
			cameraItem.setTextColor(AppEnv.getAppContext().getResources()
					.getColor(R.color.white_60_transparent));
			namecardItem.setTextColor(AppEnv.getAppContext().getResources()
					.getColor(R.color.white_60_transparent));
			locationItem.setTextColor(AppEnv.getAppContext().getResources()
					.getColor(R.color.white_60_transparent));
			fileItem.setTextColor(AppEnv.getAppContext().getResources()
					.getColor(R.color.white_60_transparent));
			backItem.setTextColor(AppEnv.getAppContext().getResources()
					.getColor(R.color.white_20_transparent));
		} else {
			popupContent.setBackgroundResource(R.drawable.input_window_bg);

			Drawable gallery_drawable = AppEnv.getAppContext().getResources()
					.getDrawable(R.drawable.popmenu_secret);
			gallery_drawable.setBounds(0, 0,
					gallery_drawable.getMinimumWidth(),
					gallery_drawable.getMinimumHeight());
			backItem.setCompoundDrawables(null, gallery_drawable, null, null);

			galleryItem.setTextColor(AppEnv.getAppContext().getResources()
					.getColor(R.color.black_60_transparent));
			cameraItem.setTextColor(AppEnv.getAppContext().getResources()
					.getColor(R.color.black_60_transparent));
			namecardItem.setTextColor(AppEnv.getAppContext().getResources()
					.getColor(R.color.black_60_transparent));
			locationItem.setTextColor(AppEnv.getAppContext().getResources()
					.getColor(R.color.black_60_transparent));
			fileItem.setTextColor(AppEnv.getAppContext().getResources()
					.getColor(R.color.black_60_transparent));
			backItem.setTextColor(AppEnv.getAppContext().getResources()
					.getColor(R.color.black_60_transparent));
		}
	}

	public void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}

	public DismissListener getListener() {
		return dismissListener;
	}

	/**
	 * On API 21+, reveals the panel with a circle centered 80 dp left of its right edge, on its
	 * top or bottom edge, growing to the panel's diagonal over 360 ms; a panel that is already
	 * visible is left alone. The radius comes from measured sizes, so an unmeasured panel gets
	 * radius 0. Example: a 300x400 panel gives a radius of 500. Below API 21 the panel is simply
	 * shown.
	 */
	public void show(boolean revealAtTop) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Animator circularReveal;
			this.revealAtTop = revealAtTop;
			int width = popupContent.getMeasuredWidth();
			int height = popupContent.getMeasuredHeight();
			int maxRadius = (int) Math.hypot(width, height);

			if (popupContent.getVisibility() != View.VISIBLE) {

				circularReveal = ViewAnimationUtils.createCircularReveal(
						popupContent, width
								- DisplayUtils.dpToPxDefault(80.0F),
						revealAtTop ? 0 : height, 0, maxRadius);
				circularReveal.setDuration(360);
				circularReveal.setInterpolator(new DecelerateInterpolator());

				circularReveal.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						// The panel is made visible as the animation starts so that the clip
						// applies from radius 0.
						popupContent.setVisibility(VISIBLE);

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						popupContent.setVisibility(VISIBLE);
					}
				});
				circularReveal.start();
			}
		} else {
			popupContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Acts only while the panel is visible. On API 21+ it shrinks the same circle from the
	 * diagonal to 0 over 350 ms, then hides the panel and notifies the listener with 200. Below
	 * API 21 it does both at once. The animator is kept in revealAnimator so that detaching can
	 * cancel it.
	 */
	public void dismiss() {
		int width = popupContent.getMeasuredWidth();
		int height = popupContent.getMeasuredHeight();
		int maxRadius = (int) Math.hypot(width, height);

		if (popupContent.getVisibility() == View.VISIBLE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Animator circularReveal = ViewAnimationUtils.createCircularReveal(
						popupContent, width
								- DisplayUtils.dpToPxDefault(80.0F),
						revealAtTop ? 0 : height, maxRadius, 0);
				circularReveal.setDuration(350);
				circularReveal.setInterpolator(new AccelerateInterpolator(1));
				circularReveal.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						popupContent.setVisibility(INVISIBLE);
						if (dismissListener != null) {
							dismissListener.onDismissed(200);
						}
					}
				});
				revealAnimator = circularReveal;
				circularReveal.start();
			} else {
				popupContent.setVisibility(INVISIBLE);
				if (dismissListener != null) {
					dismissListener.onDismissed(200);
				}
			}
		}
	}

	/**
	 * Cancels a running dismiss animation and sets detached so that pending posted dismiss
	 * runnables do nothing.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (revealAnimator != null && revealAnimator.isStarted()) {
			revealAnimator.cancel();
		}
		detached = true;
		super.onDetachedFromWindow();
	}
}
