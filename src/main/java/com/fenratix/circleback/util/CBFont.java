/*
 * A MetricAffectingSpan that swaps the paint's typeface and adds subpixel text rendering. Static
 * factories wrap a String or a string resource in a SpannableString whose spans cover the whole
 * text, sometimes with a fixed foreground color or size span added. Other helpers find a TextView
 * and set its typeface directly. The nested TYPEFACE class loads each font from the app's assets
 * on first use and caches it in static fields. Resource lookups and asset loading both go through
 * the CBApplication instance.
 */
package com.fenratix.circleback.util;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import com.fenratix.circleback.CBApplication;

public class CBFont extends MetricAffectingSpan {
    /**
     * A single instance, attached to every string that getStrikethrough returns.
     */
    private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();
    /**
     * An <code>Typeface</code> used to change the typeface span's
     * appearance.
     */
    private final Typeface mTypeface;

    /**
     * Applies the given <code>{@link Typeface}</code> to the spanned text.
     */
    public CBFont(Typeface typeface) {
        // Kept final and applied in both updateMeasureState and updateDrawState.
        mTypeface = typeface;
    }

    public static SpannableString forActionBar(int resId) {
        // Resolves the text through the application instance's resources, so the CBApplication
        // instance must exist before this is called.
        CharSequence cs = CBApplication.getInstance().getResources().getString(resId);

        SpannableString result = new SpannableString(cs);
        // The span covers 0 to length with EXCLUSIVE_EXCLUSIVE, so text later inserted at either
        // end is not restyled.
        result.setSpan(new CBFont(TYPEFACE.museoSans500()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    public static SpannableString forActionBar(String text) {
        // Null text returns null instead of building an empty span.
        if (text == null) {
            return null;
        }
        SpannableString result = new SpannableString(text);
        result.setSpan(new CBFont(TYPEFACE.museoSans500()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    /**
     * Same as forActionBar, but uses the 300 weight in place of 500.
     */
    public static SpannableString forActionBarSubtitle(int resId) {
        CharSequence cs = CBApplication.getInstance().getResources().getString(resId);

        SpannableString result = new SpannableString(cs);
        result.setSpan(new CBFont(TYPEFACE.museoSans300()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    public static SpannableString forActionBarSubtitle(String text) {
        if (text == null) {
            return null;
        }
        SpannableString result = new SpannableString(text);
        result.setSpan(new CBFont(TYPEFACE.museoSans300()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }


    /**
     * Wraps the resource string in the 700 weight, using the same whole-text span as the other
     * factories.
     */
    public static SpannableString getMuseo700Font(int resId) {
        CharSequence cs = CBApplication.getInstance().getResources().getString(resId);

        SpannableString result = new SpannableString(cs);
        result.setSpan(new CBFont(TYPEFACE.museoSans700()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    /**
     * String overload of the 700 weight factory; it returns null for null text.
     */
    public static SpannableString getMuseo700Font(String text) {
        if (text == null) {
            return null;
        }
        SpannableString result = new SpannableString(text);
        result.setSpan(new CBFont(TYPEFACE.museoSans700()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    /**
     * Wraps the resource string in the 300 weight.
     */
    public static SpannableString getMuseo300Font(int resId) {
        CharSequence cs = CBApplication.getInstance().getResources().getString(resId);

        SpannableString result = new SpannableString(cs);
        result.setSpan(new CBFont(TYPEFACE.museoSans300()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    /**
     * String overload of the 300 weight factory; it returns null for null text.
     */
    public static SpannableString getMuseo300Font(String text) {
        if (text == null) {
            return null;
        }
        SpannableString result = new SpannableString(text);
        result.setSpan(new CBFont(TYPEFACE.museoSans300()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    /**
     * Wraps the resource string in the 500 weight; forActionBar(int) gives the same styling.
     */
    public static SpannableString getMuseo500Font(int resId) {
        CharSequence cs = CBApplication.getInstance().getResources().getString(resId);

        SpannableString result = new SpannableString(cs);
        result.setSpan(new CBFont(TYPEFACE.museoSans500()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    /**
     * String overload of the 500 weight factory; it returns null for null text.
     */
    public static SpannableString getMuseo500Font(String text) {
        if (text == null) {
            return null;
        }
        SpannableString result = new SpannableString(text);
        result.setSpan(new CBFont(TYPEFACE.museoSans500()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    /**
     * The characters of the resource string are drawn with the icon font's glyphs, not as ordinary
     * text.
     */
    public static SpannableString getIonIconsFont(int resId) {
        CharSequence cs = CBApplication.getInstance().getResources().getString(resId);

        SpannableString result = new SpannableString(cs);
        result.setSpan(new CBFont(TYPEFACE.ionIcons()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    /**
     * Builds a fixed one-character string in the icon font. Its size comes from its own span, not
     * from the TextView's text size.
     */
    public static SpannableString getIconRefresh() {
        SpannableString ss1 = new SpannableString("\uf3a8");
        ss1.setSpan(new CBFont(TYPEFACE.ionIcons()), 0, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // set size sp value
        ss1.setSpan(new AbsoluteSizeSpan(14, true), 0, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss1;
    }

    /**
     * Returns a SpannableString that draws the given text struck through
     *
     * @param text String to strike through
     * @return SpannableString, or null if text is null
     */
    public static SpannableString getStrikethrough(String text) {
        if (text == null) {
            return null;
        }
        SpannableString result = new SpannableString(text);
        // The shared span instance is used here; no new span is created per call.
        result.setSpan(STRIKE_THROUGH_SPAN, 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    public static TextView findTextViewMuseo100(View root, int resId) {
        // The id must resolve to a TextView under root, because the result is cast and then used
        // without a check.
        TextView textView = (TextView) root.findViewById(resId);
        textView.setTypeface(TYPEFACE.museoSans100());

        return textView;
    }

    public static TextView findTextViewMuseo300(View root, int resId) {
        TextView textView = (TextView) root.findViewById(resId);
        textView.setTypeface(TYPEFACE.museoSans300());

        return textView;
    }

    public static TextView findTextViewMuseo500(View root, int resId) {
        TextView textView = (TextView) root.findViewById(resId);
        textView.setTypeface(TYPEFACE.museoSans500());

        return textView;
    }

    /**
     * Applies two full-length spans, the 500 weight and the fixed red color #d40303.
     */
    public static SpannableString getMuseo500RedFont(int resId) {
        CharSequence cs = CBApplication.getInstance().getResources().getString(resId);

        SpannableString result = new SpannableString(cs);
        result.setSpan(new CBFont(TYPEFACE.museoSans500()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new ForegroundColorSpan(Color.parseColor("#d40303")), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    /**
     * Requires non-null text, because it has no null guard.
     */
    public static SpannableString getMuseo500RedFont(String text) {
        SpannableString result = new SpannableString(text);
        result.setSpan(new CBFont(TYPEFACE.museoSans500()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new ForegroundColorSpan(Color.parseColor("#d40303")), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }


    /**
     * Same 500 weight, with the fixed blue color #568CE8.
     */
    public static SpannableString getMuseo500BlueFont(int resId) {
        CharSequence cs = CBApplication.getInstance().getResources().getString(resId);

        SpannableString result = new SpannableString(cs);
        result.setSpan(new CBFont(TYPEFACE.museoSans500()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new ForegroundColorSpan(Color.parseColor("#568CE8")), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    /**
     * Same 500 weight, with the fixed gray color #777777.
     */
    public static SpannableString getMuseo500GrayFont(int resId) {
        CharSequence cs = CBApplication.getInstance().getResources().getString(resId);

        SpannableString result = new SpannableString(cs);
        result.setSpan(new CBFont(TYPEFACE.museoSans500()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new ForegroundColorSpan(Color.parseColor("#777777")), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    /**
     * Red #d40303 with the 300 weight; it returns null for null text.
     */
    public static SpannableString getMuseo300RedFont(String text) {
        if (text == null) {
            return null;
        }
        SpannableString result = new SpannableString(text);
        result.setSpan(new CBFont(TYPEFACE.museoSans300()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new ForegroundColorSpan(Color.parseColor("#d40303")), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        // Setting the typeface during measurement makes widths and line breaks match the glyphs
        // that are drawn later. OR-ing in the flag keeps the paint's existing flags.
        p.setTypeface(mTypeface);
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // Drawing uses its own paint, so the typeface and flag are set again here. Without this,
        // text would be measured in one font and drawn in another.
        tp.setTypeface(mTypeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }


    /**
     * Lazily loaded typefaces from the application's font assets.
     */
    public static class TYPEFACE {
        /**
         * Each field stays null until its accessor is first called, and then holds the loaded
         * typeface for the rest of the process.
         */
        private static Typeface museoSans100;
        private static Typeface museoSans300;
        private static Typeface museoSans500;
        private static Typeface museoSans700;
        private static Typeface museoSans300Italic;
        private static Typeface museoSans500Italic;
        private static Typeface robotoMedium;
        private static Typeface ionIcons;

        /**
         * Every accessor follows the same pattern. On the first call it loads the font from the
         * fonts/ asset folder through the application's AssetManager, and later calls return the
         * cached instance.
         */
        public static Typeface museoSans100() {
            if (TYPEFACE.museoSans100 == null) {
                TYPEFACE.museoSans100 = Typeface.createFromAsset(CBApplication.getInstance().getAssets(), "fonts/MuseoSans-100.otf");
            }
            return TYPEFACE.museoSans100;
        }

        public static Typeface museoSans300() {
            if (TYPEFACE.museoSans300 == null) {
                TYPEFACE.museoSans300 = Typeface.createFromAsset(CBApplication.getInstance().getAssets(), "fonts/MuseoSans-300.otf");
            }
            return TYPEFACE.museoSans300;
        }

        /**
         * Follows the same lazy pattern as the other accessors, despite the get prefix in its
         * name.
         */
        public static Typeface getRobotoMedium() {
            if (TYPEFACE.robotoMedium == null) {
                TYPEFACE.robotoMedium = Typeface.createFromAsset(CBApplication.getInstance().getAssets(), "fonts/Roboto-Medium.otf");
            }
            return TYPEFACE.robotoMedium;
        }

        public static Typeface museoSans500() {
            if (TYPEFACE.museoSans500 == null) {
                TYPEFACE.museoSans500 = Typeface.createFromAsset(CBApplication.getInstance().getAssets(), "fonts/MuseoSans-500.otf");
            }
            return TYPEFACE.museoSans500;
        }

        public static Typeface museoSans700() {
            if (TYPEFACE.museoSans700 == null) {
                TYPEFACE.museoSans700 = Typeface.createFromAsset(CBApplication.getInstance().getAssets(), "fonts/MuseoSans-700.otf");
            }
            return TYPEFACE.museoSans700;
        }

        public static Typeface museoSans300Italic() {
            if (TYPEFACE.museoSans300Italic == null) {
                TYPEFACE.museoSans300Italic = Typeface.createFromAsset(CBApplication.getInstance().getAssets(), "fonts/MuseoSans-300Italic.otf");
            }
            return TYPEFACE.museoSans300Italic;
        }

        public static Typeface museoSans500Italic() {
            if (TYPEFACE.museoSans500Italic == null) {
                TYPEFACE.museoSans500Italic = Typeface.createFromAsset(CBApplication.getInstance().getAssets(), "fonts/MuseoSans-500Italic.otf");
            }
            return TYPEFACE.museoSans500Italic;
        }

        public static Typeface ionIcons() {
            if (TYPEFACE.ionIcons == null) {
                // This font is a .ttf asset, while the others are .otf.
                TYPEFACE.ionIcons = Typeface.createFromAsset(CBApplication.getInstance().getAssets(), "fonts/ionicons.ttf");
            }
            return TYPEFACE.ionIcons;
        }
    }
}
