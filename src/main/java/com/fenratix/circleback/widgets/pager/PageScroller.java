package com.fenratix.circleback.widgets.pager;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * The PageController strip's horizontal offset (0 puts the first page in the center, minOffset
 * the last) and its touch handling: a drag moves the strip with the finger and spreads the pages
 * (fraction 1); on release it snaps to the nearest page; a tap goes to the tapped page.
 */
public class PageScroller {

    final PageController controller;

    /** True while a finger is on the strip. */
    boolean tracking;

    /** How far the pages are spread apart: 0 at rest, 1 while dragged, animated back on release. */
    float fraction;

    private int offset;
    private int minOffset;
    private float downX;
    private int downOffset;
    private final int touchSlop;

    public PageScroller(Context context, PageController controller) {
        this.controller = controller;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
        controller.refreshPages();
    }

    public void setMinOffset(int minOffset) {
        this.minOffset = minOffset;
    }

    public boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                fraction = 1.0F;
                downX = event.getX();
                downOffset = offset;
                controller.refreshPages();
                return true;
            case MotionEvent.ACTION_MOVE:
                setOffset(Math.max(minOffset, Math.min(0, downOffset + (int) (event.getX() - downX))));
                return true;
            case MotionEvent.ACTION_UP:
                tracking = false;
                if (Math.abs(event.getX() - downX) < touchSlop) {
                    fraction = 0.0F;
                    setOffset(downOffset);
                    controller.scrollToPosition(event.getX());
                } else {
                    controller.scrollToNearestItem();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                controller.scrollToNearestItem();
                return true;
            default:
                return false;
        }
    }

    /** Back to the current page's place, pages at rest. */
    public void snapBack() {
        fraction = 0.0F;
        setOffset(-controller.carousel.pager.getCurrentItem() * (controller.itemSize + controller.itemGap));
    }
}
