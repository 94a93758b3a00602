package com.fenratix.circleback.undobar;

import android.app.Activity;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;

/**
 * A bar at the bottom of an activity showing a message and an undo button. It goes away by
 * itself after {@link #DURATION} ms. Pressing undo reports {@link Listener#onUndo(Parcelable)};
 * going away without undo (time out, or replaced by a newer bar) reports {@link Listener#onHide()}.
 * Exactly one of the two is reported per bar.
 */
public final class UndoBar {

    public interface Listener {
        /**
         * The bar went away without the undo button being pressed.
         */
        void onHide();

        /**
         * The undo button was pressed.
         *
         * @param token Token given with the bar; the builder sets none, so this is null.
         */
        void onUndo(Parcelable token);
    }

    /**
     * Look of the bar. Each style is a layout whose root is an UndoBarView holding the
     * {@code message} and {@code button} children.
     */
    public enum Style {
        KITKAT(R.layout.undobar_kitkat);

        private final int layoutRes;

        Style(int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }

    /**
     * How long the bar stays on screen when nobody presses undo.
     */
    private static final long DURATION = 5000;

    /**
     * Length of the fade in and fade out.
     */
    private static final long ANIMATION_DURATION = 250;

    private final Activity activity;
    private final CharSequence message;
    private final Listener listener;
    private final Style style;

    /**
     * The inflated bar; null until show() is called.
     */
    private View barView;

    /**
     * Set once the bar has started to go away, so a late time out after an undo (or a second tap
     * on the button) reports nothing more.
     */
    private boolean finished;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private UndoBar(Builder builder) {
        activity = builder.activity;
        message = builder.message;
        listener = builder.listener;
        style = builder.style;
    }

    /**
     * Adds the bar to the bottom of the activity's content view and starts the time out. A bar of
     * an earlier UndoBar still on screen is hidden first, so only one shows at a time.
     */
    public void show() {
        if (barView != null) {
            return;
        }
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);

        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            final Object tag = content.getChildAt(i).getTag(R.id.undoBar);
            if (tag instanceof UndoBar) {
                ((UndoBar) tag).hide();
            }
        }

        // Inflated against the content view so the layout's bottom gravity and sizes apply.
        barView = LayoutInflater.from(activity).inflate(style.layoutRes, content, false);
        barView.setTag(R.id.undoBar, this);

        final TextView messageView = (TextView) barView.findViewById(R.id.message);
        messageView.setTypeface(CBFont.TYPEFACE.museoSans300());
        messageView.setText(message);

        final TextView buttonView = (TextView) barView.findViewById(R.id.button);
        buttonView.setTypeface(CBFont.TYPEFACE.museoSans500());
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });

        content.addView(barView);
        barView.setAlpha(0f);
        barView.animate().alpha(1f).setDuration(ANIMATION_DURATION);
        barView.postDelayed(hideRunnable, DURATION);
    }

    private void hide() {
        if (dismiss() && listener != null) {
            listener.onHide();
        }
    }

    private void undo() {
        if (dismiss() && listener != null) {
            listener.onUndo(null);
        }
    }

    /**
     * Stops the time out and fades the bar out, removing it from the content view at the end.
     *
     * @return false when the bar was not showing or was already going away.
     */
    private boolean dismiss() {
        if (barView == null || finished) {
            return false;
        }
        finished = true;

        final View bar = barView;
        bar.removeCallbacks(hideRunnable);
        bar.animate().cancel();
        bar.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                final ViewGroup parent = (ViewGroup) bar.getParent();
                if (parent != null) {
                    parent.removeView(bar);
                }
            }
        });
        return true;
    }

    public static final class Builder {
        private final Activity activity;
        private CharSequence message;
        private Listener listener;
        private Style style = Style.KITKAT;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public UndoBar create() {
            return new UndoBar(this);
        }
    }
}
