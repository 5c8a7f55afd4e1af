/*
 * Shows a tooltip on an overlay added to the activity's content view. show builds the overlay,
 * moves the content view into it, sets the text and makes taps dismiss it. On each layout pass the
 * overlay places the content relative to the anchor, and dispatchDraw paints the dim layer with
 * the anchor cut out before drawing the children. dismiss removes the overlay, clears it so
 * isShowing reads false, and notifies the listener. The Builder holds every setting and show reads
 * them.
 */
package com.elvalio.app.view.intro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A tooltip of the intro tours: a content view holding the text, placed beside an anchor view on
 * an overlay over the whole screen. Unless the overlay is transparent it is dimmed, with the
 * anchor cut out as an oval (shape 0) or a rectangle (shape 1). A tap anywhere dismisses it.
 */
public class SimpleTooltip {

	public interface OnDismissListener {
		void onDismiss(SimpleTooltip tooltip);
	}

	/**
	 * Translucent black, as ARGB, painted over the screen when the overlay is not transparent.
	 */
	private static final int OVERLAY_COLOR = 0x99000000;

	private final Builder builder;
	private Overlay overlay;

	private SimpleTooltip(Builder builder) {
		this.builder = builder;
	}

	public void show() {
		// The builder's context is cast to Activity, so any other context throws
		// ClassCastException here.
		ViewGroup root = ((Activity) builder.context).findViewById(android.R.id.content);
		overlay = new Overlay(builder.context);
		((TextView) builder.contentView.findViewById(builder.textViewId)).setText(builder.text);
		// A view can have only one parent, so the content is detached from any earlier parent,
		// such as a previous overlay, before addView, which would throw otherwise.
		if (builder.contentView.getParent() != null) {
			((ViewGroup) builder.contentView.getParent()).removeView(builder.contentView);
		}
		overlay.addView(builder.contentView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The same listener is set on the overlay, the content and the text view so that a tap on
		// any of them dismisses the tooltip.
		View.OnClickListener dismissOnTap = v -> dismiss();
		overlay.setOnClickListener(dismissOnTap);
		builder.contentView.setOnClickListener(dismissOnTap);
		builder.contentView.findViewById(builder.textViewId).setOnClickListener(dismissOnTap);
		// MATCH_PARENT makes the overlay cover the whole content area, so it catches taps
		// everywhere and its layout has the full size for clamping.
		root.addView(overlay, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (builder.animated) {
			builder.contentView.setAlpha(0f);
			// Fades the content in over 400 ms; the animation starts on its own.
			builder.contentView.animate().alpha(1f).setDuration(400);
		}
	}

	public boolean isShowing() {
		return overlay != null;
	}

	/**
	 * Removes the tooltip and tells the listener, once.
	 */
	public void dismiss() {
		// A second dismiss, for example from a quick second tap, does nothing, so the listener is
		// called once.
		if (overlay == null) {
			return;
		}
		((ViewGroup) overlay.getParent()).removeView(overlay);
		// Cleared before the listener runs, so isShowing already reads false inside onDismiss.
		overlay = null;
		if (builder.onDismissListener != null) {
			builder.onDismissListener.onDismiss(this);
		}
	}

	private class Overlay extends FrameLayout {
		/**
		 * Anchor bounds in overlay coordinates, refreshed on each layout and used both to place
		 * the content and to cut out the highlight.
		 */
		private final RectF anchorRect = new RectF();
		private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Overlay(Context context) {
			super(context);
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			int[] anchorLocation = new int[2];
			int[] overlayLocation = new int[2];
			builder.anchorView.getLocationInWindow(anchorLocation);
			getLocationInWindow(overlayLocation);
			// Subtracting the two window positions gives the anchor's position relative to the
			// overlay: an anchor at (100, 300) over an overlay at (0, 80) gives (100, 220).
			float anchorLeft = anchorLocation[0] - overlayLocation[0];
			float anchorTop = anchorLocation[1] - overlayLocation[1];
			anchorRect.set(anchorLeft, anchorTop,
					anchorLeft + builder.anchorView.getWidth(), anchorTop + builder.anchorView.getHeight());

			// Vertical gravity puts the content above or below the anchor, horizontal gravity lets
			// it extend towards that side; it is then kept inside the screen.
			View content = builder.contentView;
			// START and END gravity are resolved to LEFT or RIGHT by the layout direction, so the
			// mask checks below see absolute sides.
			int gravity = Gravity.getAbsoluteGravity(builder.gravity, getLayoutDirection());
			// Without gravity on an axis, the content is centred on the anchor's centre on that
			// axis.
			float x = anchorRect.centerX() - content.getWidth() / 2f;
			float y = anchorRect.centerY() - content.getHeight() / 2f;
			if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
				// LEFT aligns the right edges so the content extends to the left; RIGHT aligns the
				// left edges.
				x = anchorRect.right - content.getWidth();
			} else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
				x = anchorRect.left;
			}
			if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
				// TOP leaves the margin above the anchor: an anchor top of 220, content 100 tall
				// and a margin of 16 give y = 104.
				y = anchorRect.top - content.getHeight() - builder.margin;
			} else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
				y = anchorRect.bottom + builder.margin;
			}
			// Keeps the content within the overlay: x is limited to 0..overlay width minus content
			// width, and y in the same way.
			content.setX(Math.max(0, Math.min(x, getWidth() - content.getWidth())));
			content.setY(Math.max(0, Math.min(y, getHeight() - content.getHeight())));
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			if (!builder.transparentOverlay) {
				// An offscreen layer lets the CLEAR paint punch a hole in the dim colour only,
				// leaving the activity below visible; restoreToCount composites the layer.
				int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
				canvas.drawColor(OVERLAY_COLOR);
				// Shape 0 is an oval; any other value gives a rectangle.
				if (builder.highlightShape == 0) {
					canvas.drawOval(anchorRect, clearPaint);
				} else {
					canvas.drawRect(anchorRect, clearPaint);
				}
				canvas.restoreToCount(layer);
			}
			// Children are drawn after the dim layer, so the content sits on top of it.
			super.dispatchDraw(canvas);
		}
	}

	public static class Builder {
		private final Context context;
		private View anchorView;
		private String text;
		private int gravity = Gravity.BOTTOM;
		private int highlightShape = 0;
		private int margin;
		private boolean animated;
		private View contentView;
		private int textViewId;
		/**
		 * Defaults to true, so nothing is dimmed or cut out unless the overlay is set to
		 * non-transparent.
		 */
		private boolean transparentOverlay = true;
		private OnDismissListener onDismissListener;

		/**
		 * The context must be the activity the tooltip shows over.
		 */
		public Builder(Context context) {
			this.context = context;
		}

		public Builder anchorView(View anchorView) {
			this.anchorView = anchorView;
			return this;
		}

		public Builder text(String text) {
			this.text = text;
			return this;
		}

		public Builder gravity(int gravity) {
			this.gravity = gravity;
			return this;
		}

		public Builder highlightShape(int highlightShape) {
			this.highlightShape = highlightShape;
			return this;
		}

		/**
		 * The gap between the anchor and the content, as a dimension resource.
		 */
		public Builder margin(int marginResId) {
			// Resolved to pixels at once, so the margin depends on the builder's context.
			this.margin = context.getResources().getDimensionPixelSize(marginResId);
			return this;
		}

		public Builder animated(boolean animated) {
			this.animated = animated;
			return this;
		}

		/**
		 * No arrow is drawn here: the content's own background carries it.
		 */
		public Builder showArrow(boolean showArrow) {
			return this;
		}

		public Builder contentView(View contentView, int textViewId) {
			this.contentView = contentView;
			this.textViewId = textViewId;
			return this;
		}

		public Builder transparentOverlay(boolean transparentOverlay) {
			this.transparentOverlay = transparentOverlay;
			return this;
		}

		public Builder onDismissListener(OnDismissListener onDismissListener) {
			this.onDismissListener = onDismissListener;
			return this;
		}

		public SimpleTooltip build() {
			return new SimpleTooltip(this);
		}
	}
}
