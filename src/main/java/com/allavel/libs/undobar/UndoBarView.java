package com.allavel.libs.undobar;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenratix.circleback.R;

/**
 * The undo bar view, showing a text message and an undo button.
 */
class UndoBarView extends UndoBarLayout {

    /**
     * Filled in onFinishInflate; the setters below rely on these fields, so they must not be
     * called before inflation has finished.
     */
    private TextView messageView;

    private TextView buttonView;

    public UndoBarView(Context context) {
        super(context);
    }

    public UndoBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UndoBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UndoBarView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageView = (TextView) findViewById(R.id.message);
        buttonView = (TextView) findViewById(R.id.button);
    }

    /**
     * Sets the text shown as a message in the undo bar.
     *
     * @param message Message to be shown.
     */
    void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /**
     * Sets the text shown on the undo button.
     *
     * @param resId Resource ID for a <code>string</code> value.
     * @see #setButtonTextColor(int)
     * @see #setButtonOnClickListener(android.view.View.OnClickListener)
     */
    void setButtonText(int resId) {
        buttonView.setText(resId);
    }

    /**
     * Sets the text color of the undo button.
     *
     * @param color ARGB color configuration as an <code>int</code>.
     */
    void setButtonTextColor(int color) {
        buttonView.setTextColor(color);
    }

    /**
     * Sets the on click behavior for the undo button.
     *
     * @param listener On click listener that is executed when the undo button is pressed.
     */
    void setButtonOnClickListener(OnClickListener listener) {
        buttonView.setOnClickListener(listener);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the message text is saved. Button text, color and listener are not kept across a
        // state save, so the owner must set them again.
        Parcelable state = super.onSaveInstanceState();
        SavedState ss = new SavedState(state);
        ss.messageText = messageView.getText().toString();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not our own SavedState goes straight to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        // The superclass state is restored first, then the message is set on top of it.
        super.onRestoreInstanceState(ss.getSuperState());
        setMessage(ss.messageText);
    }

    static class SavedState extends BaseSavedState {

        String messageText;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Must be written in the same order the Parcel constructor reads it, after the
            // superclass data.
            out.writeString(messageText);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();

        // Package-visible so that SavedStateCreator can call it.
        SavedState(Parcel in) {
            super(in);
            messageText = in.readString();
        }
    }

}
