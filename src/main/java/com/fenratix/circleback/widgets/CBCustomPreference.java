/*
 * A preference row that shows an optional sector-style progress circle and an optional coloured
 * title. The setters only store values, and onBindView applies them whenever the row's view is
 * bound, so a change shows up on the next bind. The bound layout must contain a CBCircleProgress
 * with id progress and a TextView with id mainTitle.
 */
package com.fenratix.circleback.widgets;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

public class CBCustomPreference extends Preference {
    private Context mContext = null;
    private CBCircleProgress progress = null;
    private TextView mainTitle = null;

    private int progressValue = 0;
    private String mainText = null;
    private int color = 0;



    public CBCustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CBCustomPreference(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);

    }

    public CBCustomPreference(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        progress = (CBCircleProgress) view.findViewById(R.id.progress);
        mainTitle = (TextView) view.findViewById(R.id.mainTitle);

        progress.setType(CBCircleProgress.SECTOR);
        // The circle is hidden at exactly 0 or 100 and shown for any other value, such as 42.
        if (progressValue != 0 && progressValue != 100){
            progress.setmSubCurProgress(progressValue);
            progress.setVisibility(View.VISIBLE);
        }
        else
            progress.setVisibility(View.GONE);

        // The title is shown only when CBUtil.isEmpty reports text. Colour codes 1 to 3 pick fixed
        // colours, and any other code keeps the colour the TextView already has.
        if (!CBUtil.isEmpty(mainText)){
            mainTitle.setText(CBFont.getMuseo300Font(mainText));
            mainTitle.setVisibility(View.VISIBLE);

            if (color == 1)
                mainTitle.setTextColor(Color.parseColor("#21AEB9"));
            else if(color == 2)
                mainTitle.setTextColor(Color.parseColor("#F3A537"));
            else if(color == 3)
                mainTitle.setTextColor(Color.parseColor("#acacac"));
        }
        else
            mainTitle.setVisibility(View.GONE);

    }

    /**
     * Stored only; the circle picks it up when onBindView next runs.
     */
    public void setProgress(int value){
        this.progressValue = value;
    }

    /**
     * Both values are read in onBindView. The color code selects one of the fixed title colours
     * listed there.
     */
    public void setMainTitle(String text, int color){
        this.mainText = text;
        this.color = color;
    }






}
