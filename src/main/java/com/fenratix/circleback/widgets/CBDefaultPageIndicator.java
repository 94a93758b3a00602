package com.fenratix.circleback.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenratix.circleback.R;

/**
 * A row of page dots for a ViewPager, centred horizontally: one faint dot per page and a solid dot
 * that follows the pager as it scrolls.
 */
public class CBDefaultPageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Dot radius and the distance between two dot centres, in pixels.
     */
    private final float radius;
    private final float spacing;

    private ViewPager viewPager;

    /**
     * Page being scrolled from and the fraction of the way to the next one, as reported by
     * onPageScrolled.
     */
    private int currentPage;
    private float pageOffset;

    public CBDefaultPageIndicator(Context context) {
        this(context, null);
    }

    public CBDefaultPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(context.getResources().getColor(R.color.colorWhiteAlpha));
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(context.getResources().getColor(R.color.colorWhite));
    }

    /**
     * Shows one dot per page of the pager's adapter and follows its scrolling. The adapter should
     * be set on the pager first.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            currentPage = viewPager.getCurrentItem();
        } else {
            currentPage = 0;
        }
        pageOffset = 0;
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        final PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getPageCount();
        final int dotsWidth = count == 0 ? 0 : (int) Math.ceil((count - 1) * spacing + 2 * radius);
        final int desiredWidth = getPaddingLeft() + dotsWidth + getPaddingRight();
        // With wrap_content the row is as high as a dot plus padding.
        final int desiredHeight = getPaddingTop() + (int) Math.ceil(2 * radius) + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getPageCount();
        if (count == 0) {
            return;
        }

        final float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Centre of the first dot, so that the whole row is centred in the padded area.
        final float startX = getPaddingLeft() + (contentWidth - (count - 1) * spacing) * 0.5f;
        final float cy = getPaddingTop() + contentHeight * 0.5f;

        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * spacing, cy, radius, pagePaint);
        }

        // While scrolling, the solid dot sits between the current page and the next; for
        // example page 1 at offset 0.5 is drawn halfway between the second and third dots.
        final float selectedX = startX + (currentPage + pageOffset) * spacing;
        canvas.drawCircle(selectedX, cy, radius, selectedPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // A page set without scrolling (setCurrentItem without smooth scroll) moves the dot here;
        // during a scroll onPageScrolled already places it.
        if (pageOffset == 0) {
            currentPage = position;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && viewPager != null) {
            currentPage = viewPager.getCurrentItem();
            pageOffset = 0;
            invalidate();
        }
    }
}
