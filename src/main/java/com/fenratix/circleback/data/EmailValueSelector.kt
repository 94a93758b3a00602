package com.fenratix.circleback.data

import com.fenratix.circleback.bean.contact.CBEmailBean

/**
 * Selects the value of an email.
 */
object EmailValueSelector : (CBEmailBean) -> CharSequence {

    /**
     * @return the value of the given email object.
     */
    override fun invoke(it: CBEmailBean): CharSequence = it.value
}
