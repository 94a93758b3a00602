/*
 * Drawer group row whose bindData draws a DrawerItemViewModel through the data-binding layout,
 * along with its position and the OnItemClickListener given at construction. Taps on the root view
 * call that listener with the item, the root view and the stored position; long presses are not
 * consumed.
 */
package com.fenratix.circleback.viewholder

import android.view.View

import androidx.databinding.DataBindingUtil

import com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel
import com.fenratix.circleback.databinding.ItemMyGroupBinding

class MyGroupViewHolder(view: View, val listener: OnItemClickListener) : BaseViewHolder(view) {

    private lateinit var mData: DrawerItemViewModel
    private var mPosition: Int = -1

    interface OnItemClickListener {
        fun onItemClick(
            drawerItemViewModel: DrawerItemViewModel,
            view: View,
            index: Int
        )
    }

    private val binding: ItemMyGroupBinding? by lazy {
        DataBindingUtil.bind<ItemMyGroupBinding>(view)
    }

    override fun bindData(data: Any?) {
        if (data == null || data !is DrawerItemViewModel)
            return
        mData = data
        drawUI()
    }

    override fun bindPosition(position: Int) {
        mPosition = position
    }

    /**
     * The index is copied at draw time, so bindPosition must run before bindData, or the layout
     * shows -1 or a recycled holder's old position.
     */
    private fun drawUI() {
        binding?.let {
            it.item = mData
            it.index = mPosition
            it.itemClickListener = listener
        }
        binding?.executePendingBindings()
    }

    override fun onClick(v: View?) {
        listener.onItemClick(mData, itemView, mPosition)
    }

    override fun onLongClick(v: View?): Boolean {
        return false
    }

}
