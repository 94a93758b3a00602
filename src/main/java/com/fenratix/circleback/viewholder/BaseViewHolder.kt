/*
 * Base RecyclerView holder that, when constructed, registers itself as the click and long-click
 * listener of the item's root view, so each subclass must handle both events and also supply
 * bindData and bindPosition.
 */
package com.fenratix.circleback.viewholder

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(private val view: View) : RecyclerView.ViewHolder(view),View.OnClickListener, View.OnLongClickListener {

    protected fun view(): View = view

    protected fun context(): Context = view.context

    init {
        view.setOnClickListener(this)
        view.setOnLongClickListener(this)
    }

    @Throws(Exception::class)
    abstract fun bindData(data: Any?)

    abstract fun bindPosition(position: Int)

}
