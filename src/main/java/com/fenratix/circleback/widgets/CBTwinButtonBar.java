/*
 * Builds a bar of two tappable labels, each on its own colored background, with a divider view
 * between them, from an inflated layout and optional XML attributes. Every constructor calls init,
 * which inflates the layout into this view and reads each button's color, label and clickable
 * flag. It then wires the label views and paints each background. A disabled button shows the
 * shared disabled color instead of its own, and the divider is visible only when the two resulting
 * colors are equal. The setters keep a button's flag, label clickability, background and the
 * divider in step.
 */
package com.fenratix.circleback.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;

public class CBTwinButtonBar extends LinearLayout {

    boolean buttonOneClickable = true;
    boolean buttonTwoClickable = true;

    RelativeLayout buttonOneBackground;
    TextView buttonOneText;

    RelativeLayout buttonTwoBackground;
    TextView buttonTwoText;

    View line;

    /**
     * Field initializers run after the LinearLayout constructor and before init, so getResources
     * is usable here and these colors stand when no attributes are given.
     */
    int buttonOneColor = getResources().getColor(R.color.colorBottomButton);
    int buttonTwoColor = getResources().getColor(R.color.colorBottomButton);

    int buttonDisabledColor = getResources().getColor(R.color.colorCCCCCC);

    public CBTwinButtonBar(Context context) {
        super(context);
        init(context, null);
    }

    public CBTwinButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CBTwinButtonBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    public void init(Context ctx, AttributeSet set) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the children just added.
        View rootView = inflater.inflate(R.layout.twin_button_bar, this, true);


        // Labels start empty so setText gets "" when there is no attribute set or an attribute is
        // missing.
        String buttonOneLabel = "";
        String buttonTwoLabel = "";

        if (set != null) {
            TypedArray ta = ctx.getTheme().obtainStyledAttributes(set, R.styleable.CBTwinButtonBar, 0, 0);

            if (null != ta) {
                try {
                    // Indices into the CBTwinButtonBar styleable attribute array
                    buttonOneColor = ta.getColor(1, getResources().getColor(R.color.colorBottomButton));
                    buttonTwoColor = ta.getColor(4, getResources().getColor(R.color.colorBottomButton));

                    buttonOneLabel = ta.getString(2);
                    if (buttonOneLabel == null ) {
                        buttonOneLabel = "";
                    }

                    buttonTwoLabel = ta.getString(5);
                    if (buttonTwoLabel == null ) {
                        buttonTwoLabel = "";
                    }

                    // A missing flag reads as true, so a button is enabled unless the XML turns it
                    // off.
                    buttonOneClickable = ta.getBoolean(0, true);
                    buttonTwoClickable = ta.getBoolean(3, true);

                } finally {
                    // Recycling in finally hands the array back even if one of the reads throws.
                    ta.recycle();
                }
            }
        }

        buttonOneText = (TextView) rootView.findViewById(R.id.buttonOneText);
        buttonOneText.setTypeface(CBFont.TYPEFACE.museoSans500());
        buttonOneText.setText(buttonOneLabel);
        buttonOneText.setClickable(buttonOneClickable);

        buttonTwoText = (TextView) rootView.findViewById(R.id.buttonTwoText);
        buttonTwoText.setTypeface(CBFont.TYPEFACE.museoSans500());
        buttonTwoText.setText(buttonTwoLabel);
        buttonTwoText.setClickable(buttonTwoClickable);

        buttonOneBackground = (RelativeLayout) rootView.findViewById(R.id.buttonOneBackground);
        // For example, with buttonOneClickable false the background takes buttonDisabledColor
        // whatever buttonOneColor was read.
        buttonOneBackground.setBackgroundColor(buttonOneClickable ? buttonOneColor : buttonDisabledColor);

        buttonTwoBackground = (RelativeLayout) rootView.findViewById(R.id.buttonTwoBackground);
        buttonTwoBackground.setBackgroundColor(buttonTwoClickable ? buttonTwoColor : buttonDisabledColor);

        line = (View) findViewById(R.id.line);
        // Needs line assigned first, since it sets the divider's visibility.
        updateLineVisibility();
    }

    private void updateLineVisibility() {

        // If both buttons are disabled, both colors resolve to buttonDisabledColor and the divider
        // shows. Two enabled buttons left at the default color also match.
        int oneColor = buttonOneClickable ? buttonOneColor : buttonDisabledColor;
        int twoColor = buttonTwoClickable ? buttonTwoColor : buttonDisabledColor;

        line.setVisibility(oneColor == twoColor ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * View.setOnClickListener makes the label clickable again, so call this with false after
     * attaching a listener if the button should stay disabled.
     */
    public void setButtonOneClickable(boolean clickable) {
        buttonOneClickable = clickable;
        buttonOneText.setClickable(clickable);

        buttonOneBackground.setBackgroundColor(buttonOneClickable ? buttonOneColor : buttonDisabledColor);

        updateLineVisibility();
    }

    public void setButtonTwoClickable(boolean clickable) {
        buttonTwoClickable = clickable;
        buttonTwoText.setClickable(clickable);
        buttonTwoBackground.setBackgroundColor(buttonTwoClickable ? buttonTwoColor : buttonDisabledColor);

        updateLineVisibility();
    }

    /**
     * The listener goes on the label view, the same view whose clickable flag
     * setButtonOneClickable changes.
     */
    public void setButtonOneClickListener(OnClickListener listener) {
        buttonOneText.setOnClickListener(listener);
    }

    public void setButtonTwoClickListener(OnClickListener listener) {
        buttonTwoText.setOnClickListener(listener);
    }

}
