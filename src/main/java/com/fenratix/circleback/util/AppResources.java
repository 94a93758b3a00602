package com.fenratix.circleback.util;

import android.graphics.Typeface;

/**
 * The legacy screens' text styling (ContactListActivity, the updates carousel, PageController):
 * titles, subtitles, dialog texts and hints in the app's fonts, through CBFont.
 */
public final class AppResources {

    private AppResources() {
    }

    /** A title from a string resource, in the action bar's font. */
    public static CharSequence getString(int resId) {
        return CBFont.forActionBar(resId);
    }

    public static CharSequence getString(String text) {
        return CBFont.forActionBar(text);
    }

    /** The text with its first letter in upper case, e.g. "acme" gives "Acme". */
    public static String capitalize(CharSequence text) {
        String s = text.toString();
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    public static CharSequence dialogText(int resId) {
        return CBFont.getMuseo300Font(resId);
    }

    public static CharSequence dialogText(String text) {
        return CBFont.getMuseo300Font(text);
    }

    public static CharSequence hint(int resId) {
        return CBFont.getMuseo300Font(resId);
    }

    /** An action bar subtitle, e.g. "12 Total". */
    public static CharSequence styleSubtitle(String text) {
        return CBFont.forActionBarSubtitle(text);
    }

    public static CharSequence formatTitle(String text) {
        return CBFont.forActionBarSubtitle(text);
    }

    /** The badge on the carousel's trailing "show more" page. */
    public static CharSequence showMoreBadgeText() {
        return "+";
    }

    /** The legacy screens' typefaces: MuseoSans 300 (light), 500 (medium) and 700 (bold). */
    public static final class AppFonts {

        private AppFonts() {
        }

        public static Typeface light() {
            return CBFont.TYPEFACE.museoSans300();
        }

        public static Typeface medium() {
            return CBFont.TYPEFACE.museoSans500();
        }

        public static Typeface bold() {
            return CBFont.TYPEFACE.museoSans700();
        }

        public static Typeface getPrimaryTypeface() {
            return medium();
        }

        public static Typeface getSecondaryTypeface() {
            return light();
        }

        public static Typeface labelTypeface() {
            return light();
        }

        public static Typeface showMoreTypeface() {
            return medium();
        }

        public static Typeface badgeTypeface() {
            return bold();
        }
    }
}
