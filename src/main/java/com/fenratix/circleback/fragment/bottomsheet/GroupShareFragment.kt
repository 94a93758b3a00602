/*
 * Shows a bottom sheet of group-sharing choices and turns each tap into an analytics event plus a
 * started activity. newInstance packs the group id and item type into the fragment arguments, and
 * onViewCreated reads them back into fields. onViewCreated also hands this fragment to the
 * data-binding layout. Every share option follows the same order: log a "group share tap" event
 * tagged with the option, dismiss the sheet, then launch the next screen for a result. The
 * fragment must be built through newInstance, because onViewCreated throws when either argument is
 * absent.
 */
package com.fenratix.circleback.fragment.bottomsheet

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.databinding.DataBindingUtil

import com.fenratix.circleback.R
import com.fenratix.circleback.contactListing.drawer.ItemType
import com.fenratix.circleback.contactListing.groups.ContactSelectionActivity
import com.fenratix.circleback.contactListing.groups.share.AddMemberActivity
import com.fenratix.circleback.databinding.FragmentGroupShareBinding
import com.fenratix.circleback.util.CBAnalytics
import com.fenratix.circleback.util.CBUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.json.JSONException
import org.json.JSONObject

/**
 * Both lateinit fields are filled in onViewCreated, so onClick must not run before the view
 * exists.
 */
class GroupShareFragment : BottomSheetDialogFragment(){
    private lateinit var fragmentGroupShareBinding: FragmentGroupShareBinding
    private lateinit var mGroupId: String
    private lateinit var mItemType: ItemType
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentGroupShareBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_group_share, container, false)
        return fragmentGroupShareBinding.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets this fragment as the layout's binding variable; onClick takes a single View, the
        // shape data-binding click handlers use.
        fragmentGroupShareBinding.fragment = this
        // The !! throws if the fragment was created without arguments or without an "id" string.
        mGroupId = arguments?.getString("id")!!
        // A missing "type" gives null, and casting null to the non-null ItemType throws.
        mItemType = arguments?.getSerializable("type") as ItemType
    }

    companion object {
        /**
         * The bundle keys "id" and "type" must match the ones read in onViewCreated.
         */
        fun newInstance(groupId: String, itemType: ItemType): GroupShareFragment {
            val bundle = Bundle()
            bundle.putString("id", groupId)
            bundle.putSerializable("type", itemType)
            val fragment = GroupShareFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Chooses the action by view id; ids not listed here are ignored.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.close -> dismiss()
            R.id.tv_members_outside -> {
                val properties = JSONObject()
                try {
                    properties.put("type", "outside group")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                CBAnalytics.getInstance().addMixpanelWithParam("group share tap", properties)
                dismiss()
                // Only the outside-group option checks connectivity; when offline it shows a toast
                // and starts nothing.
                if (CBUtil.isNetworkAvailable()) {
                    val groupIntent = Intent(requireActivity(), AddMemberActivity::class.java)
                    groupIntent.putExtra("groupId", mGroupId)
                    groupIntent.putExtra("fromGroup", true)
                    // Request code 123 marks this launch, while both contact-selection options use
                    // 20.
                    startActivityForResult(groupIntent, 123)
                } else {
                    Toast.makeText(requireActivity(),
                        resources.getString(R.string.group_sharing_available_on_internet), Toast.LENGTH_SHORT)
                        .show()
                }
            }
            // Differs from the selected-members branch only in the analytics type and in
            // everyoneSelected being true.
            R.id.tv_everyone_group -> {
                val properties = JSONObject()
                try {
                    properties.put("type", "everyone")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                CBAnalytics.getInstance().addMixpanelWithParam("group share tap", properties)
                dismiss()
                val intent = Intent(activity, ContactSelectionActivity::class.java)
                intent.putExtra("fromOptions", true)
                intent.putExtra("itemType", mItemType)
                intent.putExtra("isForGroup", false)
                intent.putExtra("groupId", mGroupId)
                intent.putExtra("fromMyGroup", true)
                intent.putExtra("everyoneSelected", true)
                startActivityForResult(intent, 20)
            }
            // Same contact-selection launch as the everyone option, but with everyoneSelected
            // false so nothing is preselected as everyone.
            R.id.tv_selected_members -> {
                val properties = JSONObject()
                try {
                    properties.put("type", "selected")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                CBAnalytics.getInstance().addMixpanelWithParam("group share tap", properties)
                dismiss()
                val intent = Intent(activity, ContactSelectionActivity::class.java)
                intent.putExtra("fromOptions", true)
                intent.putExtra("itemType", mItemType)
                intent.putExtra("isForGroup", false)
                intent.putExtra("groupId", mGroupId)
                intent.putExtra("fromMyGroup", true)
                intent.putExtra("everyoneSelected", false)
                startActivityForResult(intent, 20)
            }
        }
    }
}
