package com.fenratix.circleback.data

import com.fenratix.circleback.bean.contact.CBPhoneBean

/**
 * Selects the value of a phone.
 */
object PhoneValueSelector : (CBPhoneBean) -> CharSequence {

    /**
     * @return value of the passed phone bean.
     */
    override fun invoke(it: CBPhoneBean): CharSequence = it.value
}
