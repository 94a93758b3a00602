/*
 * Drawer group header row: bindData accepts only a DrawerItemViewModel, sets it as the layout's
 * item and applies it at once with executePendingBindings. Taps are ignored and long presses are
 * not consumed.
 */
package com.fenratix.circleback.viewholder

import android.view.View

import androidx.databinding.DataBindingUtil

import com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel
import com.fenratix.circleback.databinding.ItemMyGroupHeaderBinding

class MyGroupHeaderViewHolder(view: View) : BaseViewHolder(view) {

    private lateinit var mData: DrawerItemViewModel
    private var mPosition: Int = -1

    /**
     * bind returns null when the view is not a data-binding layout, which leaves drawUI doing
     * nothing.
     */
    private val binding: ItemMyGroupHeaderBinding? by lazy {
        DataBindingUtil.bind<ItemMyGroupHeaderBinding>(view)
    }

    override fun bindData(data: Any?) {
        // Null or any other type returns early and leaves the previously drawn item on screen.
        if (data == null || data !is DrawerItemViewModel)
            return
        mData = data
        drawUI()
    }

    override fun bindPosition(position: Int) {
        mPosition = position
    }

    private fun drawUI() {
        binding?.let {
            it.item = mData
        }
        binding?.executePendingBindings()
    }


    override fun onClick(v: View?) {
    }

    override fun onLongClick(v: View?): Boolean = false

}
