/*
 * Draws a horizontal strip of circular contact bubbles, kept in step with a ViewPager, and
 * animates snapping, growing, collapsing and removing them. setParent must run first: it sets the
 * pixel sizes and builds one CarouselPage per contact, plus one show-more page when more contacts
 * remain, linked into a doubly linked list. Each layout pass gives every page a resting x one item
 * step apart. The shared PageScroller offset, set from touches or from onPageScrolled, is added to
 * that x in updatePosition to place, scale and tint each page. The snap, collapse and remove
 * animations turn touch handling off when they start.
 */
package com.fenratix.circleback.widgets.pager;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenratix.circleback.R;
import com.fenratix.circleback.SIQUpdatesCarouselActivity;
import com.fenratix.circleback.util.AppResources;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBUtil;
import com.squareup.picasso.Picasso;

public class PageController extends RelativeLayout implements ViewPager.OnPageChangeListener {
	/**
	 * Pixel sizes set once in setParent from dp values. Pages read itemSize while they are built,
	 * so setParent must fill these before any page is added.
	 */
	public int itemSize;
	public int itemGap;
	public int smallOffset;
	public int largeOffset;
	public int baseY;
	/**
	 * Stays zero until the first layout after setParent. While it is zero, expandToScreenHeight
	 * and restoreHeight do nothing.
	 */
	private int originalHeight;
	private int screenHeight;
	/**
	 * Half the current width, recomputed on every layout. A page is centered when its left edge
	 * sits at centerX - itemSize/2.
	 */
	public int centerX;
	private Context context;
	/**
	 * Index given to the next new page. addPage increments it, removePage decrements it and
	 * clearPages resets it to zero.
	 */
	private int pageCount;

	/**
	 * Reference to the most recently started animation; each new snap, expand, collapse or remove
	 * animation replaces it.
	 */
	ValueAnimator animator;
	PageScroller scroller;
	SIQUpdatesCarouselActivity carousel;

	/**
	 * Head and tail of the page list. addPage appends at lastPage, and removePage moves either end
	 * when it unlinks the page there.
	 */
	CarouselPage lastPage;
	private CarouselPage firstPage;

	protected enum PageState {
		NONE, MOVED_POSITION, JUST_ADDED;
	}

	/**
	 * When circular is set, updatePosition moves pages right of center back by loopRatio item
	 * steps. With wrapEnabled as well, pages left of center are moved forward by the same amount.
	 */
	boolean circular;
	boolean wrapEnabled;
	float loopRatio;
	/**
	 * Set by expandPages. While it is true, pages at or right of center have their scale
	 * multiplied by loopRatio.
	 */
	boolean expanding;
	/**
	 * When false, onTouchEvent returns false without passing the event to the scroller.
	 */
	public boolean enabled = true;

	/**
	 * One bubble. From bottom to top it stacks a 44dp white disc, a 42dp fill, the label, the
	 * photo and a top-right badge made of a white disc, a gray or green ring, a green highlight
	 * and a count.
	 */
	public class CarouselPage extends RelativeLayout {
		private ImageView photo;
		protected final PageScroller scroller;
		protected float shift;
		protected int index;
		protected PageState state;
		private View highlight;
		protected CarouselPage previousPage;
		protected CarouselPage nextPage;
		/**
		 * Resting x set by layoutPages; the scroller offset is added to it on every update.
		 */
		protected float position;
		private View ring;

		public CarouselPage(Context context, PageScroller pageScroller,
				int index) {
			// The outer carousel field must already be set, because the body reads
			// carousel.contacts.
			super(context);
			this.index = index;
			this.scroller = pageScroller;
			this.state = PageState.JUST_ADDED;
			// The 44dp white disc under the 42dp fill leaves a 1dp white rim on every side.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					CBUtil.convertDpToPixels(44.0F, context), CBUtil.convertDpToPixels(44.0F,
							context));
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			View view = new View(context);
			view.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.drawable_circle_white));
			addView(view, layoutParams);
			layoutParams = new RelativeLayout.LayoutParams(
					CBUtil.convertDpToPixels(42.0F, context), CBUtil.convertDpToPixels(42.0F,
							context));
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			view = new View(context);
			// The page at index contacts.size() is the show-more page and gets green fills. Indices
			// from contacts.size() up show the show-more text; negative ones get no label, photo or
			// count.
			view.setBackgroundDrawable(getResources()
					.getDrawable(
							index == carousel.contacts.size() ? R.drawable.drawable_circle_green
									: R.drawable.drawable_circle));
			addView(view, layoutParams);
			TextView textView = new TextView(context);
			if (index >= carousel.contacts.size()) {
				textView.setText(R.string.show_more);
				textView.setTextSize(1, 8.0F);
				textView.setTypeface(AppResources.AppFonts.showMoreTypeface());
			} else {
				if (index >= 0) {
					textView.setText(pageScroller.controller.carousel.contacts
							.get(index).initials);
				}
				textView.setTextSize(1, 22.0F);
				textView.setTypeface(AppResources.AppFonts.labelTypeface());
			}
			// -1 is opaque white as an ARGB int, and gravity 17 centers the text both ways.
			textView.setTextColor(-1);
			textView.setGravity(17);
			addView(textView, layoutParams);
			// The photo is added after the label, so a loaded photo covers the initials.
			this.photo = new ImageView(context);
			// A contact without a photo has "" (CBData), which Picasso rejects as a path.
			if (index < carousel.contacts.size() && index >= 0 && !TextUtils.isEmpty(carousel.contacts.get(index).photoUrl)) {

				Picasso.get().load(pageScroller.controller.carousel.contacts.get(index).photoUrl).resize(itemSize, itemSize).centerCrop()
						.transform(new CBCircleTransform()).into(photo);
			}
			addView(this.photo, layoutParams);
			layoutParams = new RelativeLayout.LayoutParams(
					CBUtil.convertDpToPixels(19.0F, context), CBUtil.convertDpToPixels(19.0F,
							context));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			view = new View(context);
			view.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.drawable_circle_white));
			addView(view, layoutParams);
			// The inner 17dp views have a 1dp margin inside the 19dp white badge disc, so the disc
			// shows as a thin outline.
			RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(
					CBUtil.convertDpToPixels(17.0F, context), CBUtil.convertDpToPixels(17.0F,
							context));
			innerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			innerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			int margin = CBUtil.convertDpToPixels(1.0F, context);
			innerParams.setMargins(margin, margin, margin, margin);
			this.ring = new View(context);
			if (index == carousel.contacts.size()) {
				this.ring.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.drawable_circle_green));
			} else {
				this.ring.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.drawable_circle_gray));
			}
			addView(this.ring, innerParams);
			// The highlight sits above the ring. updatePosition fades the highlight in and out and
			// hides the ring only when the highlight is fully opaque.
			this.highlight = new View(context);
			this.highlight.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.drawable_circle_green));
			addView(this.highlight, innerParams);
			layoutParams = new RelativeLayout.LayoutParams(
					CBUtil.convertDpToPixels(19.0F, context), CBUtil.convertDpToPixels(19.0F,
							context));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			textView = new TextView(context);
			textView.setTextSize(1, 9.0F);
			textView.setTypeface(AppResources.AppFonts.badgeTypeface());
			textView.setTextColor(-1);
			if (index == carousel.contacts.size()) {
				textView.setText(AppResources.showMoreBadgeText());
			} else if (index >= 0) {
				textView.setText(String.valueOf(pageScroller.controller.carousel.contacts
						.get(index).suggestionCount));
			}
			textView.setGravity(17);
			addView(textView, layoutParams);
		}

		// Places, scales and tints this page by its distance from the center.
		public void updatePosition() {
			// Screen x from the resting position plus the shared offset. The wrap steps below are
			// applied in order, so the second test sees the x the first step produced.
			float x = this.position + this.scroller.getOffset();
			if ((PageController.this.circular)
					&& (x > PageController.this.centerX
							- PageController.this.itemSize * 0.5F))
				x -= (PageController.this.itemSize + PageController.this.itemGap) * PageController.this.loopRatio;
			if ((PageController.this.circular)
					&& (PageController.this.wrapEnabled)
					&& (x < PageController.this.centerX
							- PageController.this.itemSize * 0.5F))
				x += (PageController.this.itemSize + PageController.this.itemGap) * PageController.this.loopRatio;
			float y = PageController.this.baseY;
			// Distance in item steps from the center slot. With itemSize 56 and gap 2 (58 per
			// step), a page 29 pixels right of center gets 0.5.
			float distance = (x - PageController.this.centerX + PageController.this.itemSize * 0.5F)
					/ (PageController.this.itemSize + PageController.this.itemGap);
			float lift = PageController.this.largeOffset
					- PageController.this.smallOffset;
			float scale;
			float weight;
			float pull;
			// Only pages within two steps can grow. While the scroller is not tracking, weight
			// falls off over two steps; within half a step the page gets the full effect. Farther
			// out, the growth is multiplied by scroller.fraction and pull pulls the page inward.
			if (distance >= -2.0F && distance <= 2.0F) {
				if (!this.scroller.tracking) {
					weight = 1.0F - Math.abs(distance) / 2.0F;
					if (!(distance < -0.5) && !(distance > 0.5)) {
						y = PageController.this.baseY + PageController.this.baseY * 0.56F * weight;
						scale = weight * 0.56F + 1.0F;
						pull = 0.0F;
					} else {
						scale = weight * 0.56F * this.scroller.fraction + 1.0F;
						y = PageController.this.baseY * 0.56F * weight * this.scroller.fraction
								+ PageController.this.baseY;
						weight = this.scroller.fraction * weight;
						pull = (1.0F - this.scroller.fraction) * lift * weight;
					}
				} else if (distance >= -1.0F && distance <= 1.0F) {
					weight = 1.0F - Math.abs(distance);
					y = PageController.this.baseY + PageController.this.baseY * 0.56F * weight;
					scale = weight * 0.56F + 1.0F;
					pull = 0.0F;
				} else {
					weight = 0.0F;
					scale = 1.0F;
					pull = 0.0F;
				}
			} else {
				weight = 0.0F;
				scale = 1.0F;
				pull = 0.0F;
			}
			// sideShift equals (smallOffset + lift*fraction)*(1 - weight²) - pull. A far page with
			// weight 0 is pushed smallOffset outward at fraction 0 and largeOffset outward at
			// fraction 1. A centered page (weight 1, pull 0) is not pushed.
			float weightSquared = weight * weight;
			float spread = lift * this.scroller.fraction;
			float sideShift = PageController.this.smallOffset - PageController.this.smallOffset * weightSquared
					+ spread - weightSquared * spread - pull;
			if (PageController.this.expanding && distance >= 0.0F)
				scale *= PageController.this.loopRatio;
			setScaleX(scale);
			setScaleY(scale);
			// Pages at or left of center are pushed left and those right of center are pushed
			// right, which opens space around the enlarged center page.
			setX(x + (!(distance > 0.0F) ? -sideShift : sideShift));
			setY(y);
			// Within one step, saturation and highlight follow the distance while tracking, or
			// only when the page is almost exactly centered. Every other page is desaturated by
			// scroller.fraction and loses its highlight.
			if (!(distance < -1.0F) && !(distance > 1.0F)
					&& (this.scroller.tracking || distance > -0.01 && distance < 0.01)) {
				ColorMatrix colorMatrix = new ColorMatrix();
				colorMatrix.setSaturation(1.0F - Math.abs(distance));
				this.photo.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
				if (this.scroller.tracking)
					this.highlight.setAlpha(1.0F - Math.abs(distance));
			} else {
				ColorMatrix colorMatrix = new ColorMatrix();
				colorMatrix.setSaturation(this.scroller.fraction);
				this.photo.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
				this.highlight.setAlpha(0.0F);
			}
			// A centered page at rest fades its highlight out as fraction rises to 1.
			if (!this.scroller.tracking && distance > -0.01 && distance < 0.01)
				this.highlight.setAlpha(1.0F - this.scroller.fraction);
			if (this.highlight.getAlpha() == 1.0F) {
				this.ring.setAlpha(0.0F);
			} else {
				this.ring.setAlpha(1.0F);
			}
		}

		public boolean isCentered() {
			// Uses the same distance formula as updatePosition, but without the circular wrap.
			float f = (this.position + this.scroller.getOffset()
					- PageController.this.centerX + PageController.this.itemSize * 0.5F)
					/ (PageController.this.itemSize + PageController.this.itemGap);
			return (f > -0.5D) && (f < 0.5D);
		}

		@Override
		protected void onSizeChanged(int width, int height,
				int oldWidth, int oldHeight) {
			super.onSizeChanged(width, height, oldWidth, oldHeight);
			// On a width change the delta is subtracted from the shift of this page and of every
			// page before it.
			if (oldWidth != width) {
				float f = width - oldWidth;
				shift(f);
				shiftPages(f);
			}
		}

		public void shiftPages(float x) {
			CarouselPage page = this.previousPage;
			while (page != null) {
				page.shift(x);
				page = page.previousPage;
			}
		}

		public void shift(float x) {
			this.shift -= x;
		}

		/**
		 * Both link methods call each other, and the null checks end the recursion after each side
		 * is set once. An existing link is never overwritten.
		 */
		public void linkNext(CarouselPage page) {
			if (this.nextPage == null) {
				this.nextPage = page;
				page.linkPrevious(this);
			}
		}

		public void linkPrevious(CarouselPage page) {
			if (this.previousPage == null) {
				this.previousPage = page;
				page.linkNext(this);
			}
		}
	}

	public PageController(Context context) {
		super(context);
		this.context = context;
	}

	public PageController(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.scroller = new PageScroller(context, this);
	}

	public void setParent(SIQUpdatesCarouselActivity parent) {
		// Only the first call has any effect.
		if (this.carousel == null) {
			this.carousel = parent;
			Context parentContext = getContext();
			this.itemGap = CBUtil.convertDpToPixels(2.0F, parentContext);
			this.itemSize = CBUtil.convertDpToPixels(56.0F, parentContext);
			this.baseY = CBUtil.convertDpToPixels(10.0F, parentContext);
			this.largeOffset = CBUtil.convertDpToPixels(26.0F, parentContext);
			this.smallOffset = CBUtil.convertDpToPixels(13.0F, parentContext);
			// Page indices match contact indices. The extra page added when contacts.size() <
			// totalCount gets index contacts.size() and becomes the show-more page.
			for (int i = 0; i < parent.contacts.size(); i++)
				addPage();
			if (parent.contacts.size() < parent.totalCount)
				addPage();
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (this.carousel != null) {
			this.centerX = (getWidth() / 2);
			// The height is recorded on the first layout only, so a later expandToScreenHeight
			// cannot replace the height that restoreHeight returns to.
			if (this.originalHeight == 0) {
				this.originalHeight = getHeight();
				Display display = this.carousel.getWindowManager()
						.getDefaultDisplay();
				Point point = new Point();
				display.getSize(point);
				this.screenHeight = point.y;
			}
			layoutPages();
		}
	}

	private void layoutPages() {
		// Pages sit one step apart starting at the center slot. i ends at -(n-1) steps, which lets
		// the last page reach center: with 4 pages and 58 per step, the minimum offset is -174.
		float x = this.centerX;
		int i = 0;
		CarouselPage page = this.firstPage;
		while (page != null) {
			page.position = (x - this.itemSize * 0.5F);
			x += this.itemSize + this.itemGap;
			if (page != this.firstPage)
				i -= (this.itemSize + this.itemGap);
			page.updatePosition();
			page = page.nextPage;
		}
		this.scroller.setMinOffset(i);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scroller decides whether the event is consumed.
		if (this.enabled)
			return this.scroller.handleTouch(event);
		return false;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The offset moves left by one step per pager page: position 2 with positionOffset 0.5
		// gives -(116 + 29) = -145.
		float f = position * (this.itemSize + this.itemGap);
		int offset = -(int) (f + positionOffset
				* (this.itemSize + this.itemGap));
		scroller.setOffset(offset);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	public void scrollToNearestItem() {
		restoreHeight();
		// The offset is rounded to the nearest item, so -145 / 58 yields item 3.
		int i = Math.round(Math.abs(this.scroller.getOffset()) / (float) (this.itemSize + this.itemGap));
		// If the nearest item is already current, the strip only snaps back. Otherwise touch is
		// turned off and a 200ms animation runs from 1 to 0, with the end listener given the
		// target index.
		if (i == this.carousel.pager.getCurrentItem()) {
			this.scroller.snapBack();
		} else {
			this.enabled = false;
			this.animator = ValueAnimator.ofFloat(new float[] { 1.0F, 0.0F });
			this.animator.addUpdateListener(new SnapUpdateListener(this));
			this.animator.addListener(new SnapEndListener(this, i));
			this.animator.setDuration(200L);
			this.animator.start();
		}
	}

	public void refreshPages() {
		CarouselPage page = this.firstPage;
		while (page != null) {
			page.updatePosition();
			page = page.nextPage;
		}
	}

	public void expandPages() {
		int i;
		CarouselPage page = this.firstPage;
		// Counts the existing pages, including any show-more page, and then adds pages until that
		// count matches contacts.size().
		for (i = 0; page != null; i++)
			page = page.nextPage;
		while (i < this.carousel.contacts.size()) {
			addPage();
			i++;
		}
		if (this.carousel.contacts.size() < this.carousel.totalCount)
			addPage();
		this.expanding = true;
		this.animator = ValueAnimator.ofFloat(new float[] { 0.0F, 1.0F });
		this.animator.setDuration(200L);
		this.animator.addUpdateListener(new ExpandUpdateListener(this));
		this.animator.addListener(new ExpandEndListener(this));
		this.animator.start();
	}

	/**
	 * Appends a page to the tail with the next index. Its view is 8dp shorter than it is wide.
	 */
	public void addPage() {
		CarouselPage page = new CarouselPage(getContext(), this.scroller,
				this.pageCount++);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				this.itemSize, this.itemSize
						- CBUtil.convertDpToPixels(8.0F, getContext()));
		addView(page, layoutParams);
		if (this.firstPage == null) {
			this.firstPage = page;
		}
		if (this.lastPage != null) {
			this.lastPage.linkNext(page);
		}
		this.lastPage = page;
	}

	// Static entry point to removePage(CarouselPage) for code outside this class.
	static void removePage(PageController controller, CarouselPage page) {
		controller.removePage(page);
	}

	/**
	 * Unlinks the page in both directions and moves the head or tail pointer if the page was at an
	 * end.
	 */
	private void removePage(CarouselPage page) {
		removeView(page);
		if (this.firstPage == page) {
			this.firstPage = page.nextPage;
		}
		if (this.lastPage == page) {
			this.lastPage = page.previousPage;
		}
		if (page.nextPage != null) {
			page.nextPage.previousPage = page.previousPage;
		}
		if (page.previousPage != null) {
			page.previousPage.nextPage = page.nextPage;
		}
		this.pageCount -= 1;
	}

	private void clearPages() {
		CarouselPage page = this.firstPage;
		while (page != null) {
			removeView(page);
			page = page.nextPage;
		}
		this.firstPage = null;
		this.lastPage = null;
		this.pageCount = 0;
	}

	/**
	 * Rebuilds every page from the current contacts, lays them out and returns the offset to 0.
	 */
	public void resetPages() {
		clearPages();
		for (int i = 0; i < this.carousel.contacts.size(); i++) {
			addPage();
		}
		if (this.carousel.contacts.size() < this.carousel.totalCount) {
			addPage();
		}
		layoutPages();
		this.scroller.setOffset(0);
	}

	/**
	 * Picks the first page for which isCentered is true. If none is centered, nothing happens and
	 * touch stays enabled. Otherwise the view grows to screen height, touch is turned off and the
	 * page's scale animates from its current value to 0.
	 */
	public void collapseCenterPage() {
		if (this.firstPage != null) {
			CarouselPage centeredPage = this.firstPage;
			CarouselPage target = null;
			while ((centeredPage != null) && (target == null)) {
				if (centeredPage.isCentered()) {
					target = centeredPage;
				}
				centeredPage = centeredPage.nextPage;
			}
			if (target != null) {
				expandToScreenHeight();
				this.enabled = false;
				this.animator = ValueAnimator.ofFloat(new float[] {
						target.getScaleX(), 0.0F });
				this.animator.setDuration(200L);
				this.animator.addUpdateListener(new CollapseUpdateListener(
						this, target));
				this.animator.addListener(new CollapseEndListener(this,
						target));
				this.animator.start();
			}
		}
	}

	/**
	 * Finds the centered page in the same way as collapseCenterPage, but the animation uses the
	 * remove listeners for that page.
	 */
	public void removeCenterPage() {
		if (this.firstPage != null) {
			CarouselPage centeredPage = this.firstPage;
			CarouselPage target = null;
			while ((centeredPage != null) && (target == null)) {
				if (centeredPage.isCentered()) {
					target = centeredPage;
				}
				centeredPage = centeredPage.nextPage;
			}
			if (target != null) {
				expandToScreenHeight();
				this.enabled = false;
				this.animator = ValueAnimator.ofFloat(new float[] {
						target.getScaleX(), 0.0F });
				this.animator.setDuration(200L);
				this.animator.addUpdateListener(new RemoveUpdateListener(this,
						target));
				this.animator.addListener(new RemoveEndListener(this,
						target));
				this.animator.start();
			}
		}
	}

	public void expandToScreenHeight() {
		// Width -1 is MATCH_PARENT. Only the height changes between the screen height and the
		// recorded original height.
		if (this.originalHeight != 0) {
			setLayoutParams(new RelativeLayout.LayoutParams(-1,
					this.screenHeight));
		}
	}

	public void restoreHeight() {
		if (this.originalHeight != 0) {
			setLayoutParams(new RelativeLayout.LayoutParams(-1,
					this.originalHeight));
		}
	}

	public void scrollToPosition(float x) {
		// Converts a tap x into a count of item steps from center, using a wider step that
		// includes smallOffset. The half-step bias makes the floor act as rounding. With 56+2+13 =
		// 71 per step and centerX 200, a tap at x 280 gives floor(115/71) = 1.
		int toPaginations = (int) Math.floor((x - this.centerX
				+ (this.itemSize + this.itemGap + this.smallOffset) / 2)
				/ (this.itemSize + this.itemGap + this.smallOffset));
		int destination = this.carousel.pager.getCurrentItem() + toPaginations;
		int i = this.carousel.contacts.size();
		int j = 0;
		if (this.carousel.contacts.size() < this.carousel.totalCount)
			j = 1;
		// k counts the contacts plus the show-more page when more remain. A tap on the current
		// item loads more only when that item is the show-more index. Otherwise the pager moves
		// only to a different index in range.
		int k = i + j;
		if ((destination == this.carousel.pager.getCurrentItem()) && (destination == this.carousel.contacts.size()))
			this.carousel.loadMoreUpdates();
		if ((destination >= 0) && (destination < k) && (destination != this.carousel.pager.getCurrentItem()))
			this.carousel.pager.setCurrentItem(destination, true);
	}
}
