package com.allavel.libs.undobar;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * Base layout of the undo bar: a horizontal row holding the message and the undo button. The bar
 * is laid over the bottom of the activity's content.
 */
public class UndoBarLayout extends LinearLayout {

    public UndoBarLayout(Context context) {
        super(context);
        init();
    }

    public UndoBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UndoBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UndoBarLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        // Message on the left, button on the right, both centred on the bar's height.
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }
}
