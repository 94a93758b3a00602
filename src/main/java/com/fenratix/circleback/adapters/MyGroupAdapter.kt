/*
 * Shows a list of DrawerItemViewModel entries as group rows and header rows, with a text filter
 * over them. addAdapterItems fills both lists, and getFilter matches titles by prefix off the UI
 * thread, then swaps the shown list in publishResults. Whether an entry's itemType is null sets
 * its row type, and that type picks both the layout and the view holder.
 */
package com.fenratix.circleback.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.fenratix.circleback.R
import com.fenratix.circleback.contactListing.drawer.DrawerItemViewModel
import com.fenratix.circleback.viewholder.BaseViewHolder
import com.fenratix.circleback.viewholder.MyGroupHeaderViewHolder
import com.fenratix.circleback.viewholder.MyGroupViewHolder
import java.util.Locale

class MyGroupAdapter(val listener: MyGroupViewHolder.OnItemClickListener) : RecyclerView.Adapter<BaseViewHolder>(), Filterable {

    /*++++++++++++++++++++++++++++++ VARIABLE DECLARATIONS ++++++++++++++++++++++++++++++*/
    private var items: ArrayList<DrawerItemViewModel> = ArrayList()
    /**
     * performFiltering reads this list on the Filter's worker thread while addAdapterItems may
     * replace it, so the new reference must be visible there.
     */
    @Volatile
    private var itemsFiltered: ArrayList<DrawerItemViewModel> = ArrayList()

    /*++++++++++++++++++++++++++++++ FUNCTION TO INITIALIZE DATA ++++++++++++++++++++++++++++++*/
    fun addAdapterItems(list: List<DrawerItemViewModel>) {
        // These are separate copies: items is the list shown and later replaced by filtering,
        // while itemsFiltered keeps the full set that every filter pass starts from.
        items = ArrayList(list)
        itemsFiltered = ArrayList(list)
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val filterString = charSequence?.toString()?.lowercase(Locale.getDefault())
                
                val filterResults = FilterResults()
                // An empty or null query gives back the full list itself, so items then shares
                // that list. Otherwise only non-header entries whose lowercased title starts with
                // the query stay; for query "Sa", "Sales" matches and "Team Sales" does not.
                filterResults.values = if (filterString.isNullOrEmpty()) {
                    itemsFiltered
                } else {
                    itemsFiltered.filterTo(ArrayList()) { filType ->
                        filType.itemType != null && filType.title.lowercase(Locale.getDefault()).startsWith(filterString)
                    }
                }
                
                return filterResults
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
                items = filterResults.values as ArrayList<DrawerItemViewModel>
                notifyDataSetChanged()
            }
        }
    }

    /*++++++++++++++++++++++++++++++ ADAPTER OVERRIDE METHODS ++++++++++++++++++++++++++++++*/
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BaseViewHolder {
        val view = inflateView(viewGroup, viewType)

        return if (viewType == TYPE_CONTACT)
            MyGroupViewHolder(view, listener)
        else
            MyGroupHeaderViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val model = getItemByPosition(position)
        try {
            // Any exception while binding is printed and not rethrown.
            viewHolder.bindPosition(position)
            viewHolder.bindData(model)
        } catch (ex: Exception) { ex.printStackTrace() }

    }

    protected fun getItemByPosition(position: Int): Any {
        return items[position]
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // A null itemType marks a header, and headers are also the entries that a non-empty
            // filter removes.
            items[position].itemType != null -> TYPE_CONTACT
            else -> TYPE_HEADER
        }
    }

    private fun inflateView(viewGroup: ViewGroup, viewType: Int): View {
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        return when (viewType) {
            TYPE_HEADER -> layoutInflater.inflate(R.layout.item_my_group_header, viewGroup, false)
            else -> layoutInflater.inflate(R.layout.item_my_group, viewGroup, false)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    companion object {
        private const val TYPE_HEADER = 1
        private const val TYPE_CONTACT = 0
    }
}
