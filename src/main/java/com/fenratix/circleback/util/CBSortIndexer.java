/*
 * An alphabet indexer over a sorted cursor column that upper-cases each word before comparing it.
 * Lowercase entries therefore fall into the section of their capital letter.
 */
package com.fenratix.circleback.util;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

public class CBSortIndexer extends AlphabetIndexer {

    public CBSortIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {
        super(cursor, sortedColumnIndex, alphabet);
    }

    @Override
    protected int compare(String word, String letter) {
        return super.compare(word.toUpperCase(), letter);
    }

}
