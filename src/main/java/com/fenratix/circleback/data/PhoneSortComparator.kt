package com.fenratix.circleback.data

import com.fenratix.circleback.bean.contact.CBPhoneBean

/**
 * Orders phones by their raw value, case-sensitive, without the lowercasing that email sorting
 * applies.
 */
class PhoneSortComparator<T> : Comparator<CBPhoneBean> {

    override fun compare(p1: CBPhoneBean, p2: CBPhoneBean) = compareValues(p1.value, p2.value)
}
