package com.fenratix.circleback.data

import com.fenratix.circleback.bean.contact.CBEmailBean

import java.util.Locale

/**
 * Email sort comparator.
 */
class EmailSortComparator<T> : Comparator<CBEmailBean> {

    /**
     * Compares two emails by their lower-case value.
     */
    override fun compare(p1: CBEmailBean, p2: CBEmailBean): Int = compareValues(p1.value.lowercase(Locale.ROOT), p2.value.lowercase(Locale.ROOT))
}
