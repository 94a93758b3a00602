/*
 * Adapts a list of contacts that are missing some details into ListView rows, with a fast-scroll
 * section index built from each entry's sortKey. The constructor groups entries into letter
 * sections and builds lookup tables between positions and sections. The SectionIndexer methods
 * serve those tables, and getItemViewType and getView use them to pick the header layout for the
 * first row of each section. getView fills each row according to the MissingInfo mode given at
 * construction: a name, company, email or phone as the title, with initials, subtitle, a photo and
 * the ListView's checked state.
 */
package com.fenratix.circleback.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.CBMissingAllInformationBean;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.util.CBCircleTransform;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MissingListAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Supplies the context for the inflater and, in getView, the checked state of each row.
     */
    private final ListView listView;
    /**
     * Row data, indexed by list position; getCount and every position lookup go through this list.
     */
    private final List<CBMissingAllInformationBean> sortedMissingAllInformation;
    private final LayoutInflater cursorInflater;
    /**
     * Index is the section number; the value is the position of the first row in that section.
     */
    private final ArrayList<Integer> positionForSection;
    /**
     * One entry per row, holding that row's section number; rows with an empty sortKey get section
     * 0.
     */
    private final ArrayList<Integer> sectionForPosition;
    private final ArrayList<String> sectionsList;
    private final CBDataManager.MissingInfo listInfo;

    /**
     * Set of section letters; a leading character not found here is grouped under "#". It includes
     * a space, so a sortKey starting with a space gets its own " " section.
     */
    private final static String alphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public MissingListAdapter(ListView listView, List<CBMissingAllInformationBean> sortedMissingAllInformation, CBDataManager.MissingInfo listInfo) {

        this.listView = listView;
        this.listInfo = listInfo;
        this.sortedMissingAllInformation = sortedMissingAllInformation;
        cursorInflater = (LayoutInflater) this.listView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Maps each section letter to its number, which is its order of first appearance in the
        // list.
        HashMap<String, Integer> sectionsMap = new HashMap<>();
        sectionsList = new ArrayList<>();
        sectionForPosition = new ArrayList<>();
        positionForSection = new ArrayList<>();

        //build list of sections
        for (int i = 0; i < this.sortedMissingAllInformation.size(); i++) {
            String sortKey = this.sortedMissingAllInformation.get(i).sortKey;
            // Rows with an empty sortKey add no section here and are given section 0 in the next
            // pass.
            if (sortKey.length() > 0) {
                String section = sortKey.substring(0, 1).toUpperCase();
                if (!alphabet.contains(section)) {
                    section = "#";
                }
                if (!sectionsMap.containsKey(section)) {
                    // The number is the map size before insertion, so sections are numbered 0, 1,
                    // 2 in order of first appearance. For sortKeys "adam", "Ben", "42x", "bob"
                    // this gives A=0, B=1, #=2.
                    sectionsMap.put(section, sectionsMap.size());
                    sectionsList.add(section);
                }
            }
        }

        // If no row has a sortKey, all rows share a single "#" section.
        if (sectionsMap.isEmpty() && !this.sortedMissingAllInformation.isEmpty()) {
            // Without this, a non-empty list whose sortKeys are all empty would have no sections,
            // and the section 0 given to each row would have no entry in positionForSection.
            sectionsMap.put("#", 0);
            sectionsList.add("#");
        }

        //map each list position to the index of its section
        for (int i = 0; i < this.sortedMissingAllInformation.size(); i++) {
            String sortKey = this.sortedMissingAllInformation.get(i).sortKey;
            if (sortKey.length() > 0) {
                String section = sortKey.substring(0, 1).toUpperCase();
                if (!alphabet.contains(section)) {
                    section = "#";
                }
                // Every letter computed here was added in the first pass, so the else branch is
                // reached only if the two passes disagree.
                if (sectionsMap.containsKey(section)) {
                    int sectionPosition = sectionsMap.get(section);
                    sectionForPosition.add(sectionPosition);
                } else {
                    sectionForPosition.add(0);
                }
            } else {
                sectionForPosition.add(0);
            }
        }

        //build list of positions by getting index of position from sections list
        for (int i = 0; i < sectionsMap.size(); i++) {
            positionForSection.add(0);
        }
        for (int i = 0; i < sectionsMap.size(); i++) {
            // Takes the first row whose section matches. For the example above, sectionForPosition
            // is [0,1,2,1] and positionForSection is [0,1,2]. A row with an empty sortKey ahead of
            // section 0's letters becomes the first row of section 0.
            for (int j = 0; j < this.sortedMissingAllInformation.size(); j++) {
                if (sectionForPosition.get(j) == i) {
                    positionForSection.set(i, j);
                    break;
                }
            }
        }
    }

    @Override
    public int getPositionForSection(int section) {
        return positionForSection.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionForPosition.get(position);
    }

    @Override
    public Object[] getSections() {
        return sectionsList.toArray();
    }

    @Override
    public int getCount() {
        return sortedMissingAllInformation.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the bean at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the first row of a section, which uses the header layout; all other rows
        // are type 0, matching the two types in getViewTypeCount.
        return getPositionForSection(getSectionForPosition(position)) == position ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View rowView;
        //use different layout for header view
        if (getPositionForSection(getSectionForPosition(position)) == position) {
            // A new row is inflated on every call and convertView is not used, so every property
            // below is set explicitly on each call.
            rowView = cursorInflater.inflate(R.layout.row_contact_list_head, parent, false);
        } else {
            rowView = cursorInflater.inflate(R.layout.row_contact_list, parent, false);
        }
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.textViewTitle = (TextView) rowView.findViewById(R.id.title);
        viewHolder.subtitle = (TextView) rowView.findViewById(R.id.subtitle);
        viewHolder.avatarInitials = (TextView) rowView.findViewById(R.id.avatar_text);
        // Only the header layout is assumed to hold this view; for plain rows it may be null,
        // hence the null check before setting its typeface.
        viewHolder.header = (TextView) rowView.findViewById(R.id.header);
        viewHolder.selected = rowView.findViewById(R.id.selected);
        viewHolder.photoView = (ImageView) rowView.findViewById(R.id.photo);

        viewHolder.badgeRing = (ImageView) rowView.findViewById(R.id.suggestion);
        viewHolder.badgeBg = (ImageView) rowView.findViewById(R.id.suggestion_badge);
        viewHolder.badgeText = (TextView) rowView.findViewById(R.id.suggestion_badge_text);


        //set Typefaces
        viewHolder.textViewTitle.setTypeface(CBFont.TYPEFACE.museoSans300());
        viewHolder.subtitle.setTypeface(CBFont.TYPEFACE.museoSans500());
        viewHolder.avatarInitials.setTypeface(CBFont.TYPEFACE.museoSans300());
        if (viewHolder.header != null) {
            viewHolder.header.setTypeface(CBFont.TYPEFACE.museoSans700());
        }
        viewHolder.badgeText.setTypeface(CBFont.TYPEFACE.museoSans700());

        rowView.setTag(viewHolder);



        String firstName = sortedMissingAllInformation.get(position).firstName;
        String lastName = sortedMissingAllInformation.get(position).lastName;
        String company = sortedMissingAllInformation.get(position).organization;
        String email = sortedMissingAllInformation.get(position).emailValue;
        String phone = sortedMissingAllInformation.get(position).phoneValue;

        String header = "";

        //set font based on shared prefs

        switch (listInfo) {
            case ALL:


                //if there's no first name or last name or company, set title to first email or first phone and not name and company
                if(CBUtil.isEmpty(firstName) && CBUtil.isEmpty(lastName) && CBUtil.isEmpty(company)) {

                    //first check if missing email
                    if(CBUtil.isEmpty(email)) {


                        if(!CBUtil.isEmpty(phone)) {


                            viewHolder.textViewTitle.setText(CBFont.getMuseo700Font(phone));

                            if (!CBUtil.isEmpty(phone)) {
                                header += phone.substring(0, 1).toUpperCase();
                            }

                            viewHolder.avatarInitials.setText(header);

                        } else {

                            viewHolder.textViewTitle.setText("");
                        }


                    } else {

                        if(!CBUtil.isEmpty(email)) {

                            viewHolder.textViewTitle.setText(CBFont.getMuseo700Font(email));

                            if (!CBUtil.isEmpty(email)) {
                                header += email.substring(0, 1).toUpperCase();
                            }

                            viewHolder.avatarInitials.setText(header);

                        } else {

                            viewHolder.textViewTitle.setText("");
                            viewHolder.avatarInitials.setText("");
                        }


                    }


                    viewHolder.subtitle.setText(CBFont.getMuseo300Font(R.string.missing_nameandcompany));


                } else {

                    // Null names become empty strings here so that the isEmpty and concatenation
                    // calls below cannot fail on null.
                    if(firstName != null) {
                        firstName = firstName.trim();
                    } else {
                        firstName = "";
                    }

                    if (lastName != null) {
                        lastName = lastName.trim();
                    } else {
                        lastName = "";
                    }


                    if(firstName.isEmpty() && lastName.isEmpty()) {


                        if(!CBUtil.isEmpty(company)) {

                            viewHolder.textViewTitle.setText(CBFont.getMuseo700Font(company));

                        } else {

                            viewHolder.textViewTitle.setText("");
                        }

                    } else {
                        //if last name or first name is empty, just show the non-empty name

                        if(!firstName.isEmpty() && !lastName.isEmpty()) {

                            // Both names are shown, and the one that matches the sort-order
                            // preference is drawn in the 700-weight font: 0 bolds the first name,
                            // 1 bolds the last. For "Ann Lee" with order 1 the title reads "Ann "
                            // followed by a bold "Lee"; any other value bolds neither.
                            viewHolder.textViewTitle.setText(TextUtils.concat(CBPreferences.getContactSortOrder() == 0 ? CBFont.getMuseo700Font(firstName) : firstName,
                                    " ",
                                    CBPreferences.getContactSortOrder() == 1 ? CBFont.getMuseo700Font(lastName) : lastName));

                        } else {
                            // Only one name is present, so the concatenation shows just that name
                            // in the 700-weight font.
                            viewHolder.textViewTitle.setText(CBFont.getMuseo700Font(firstName + lastName));
                        }

                    }



                    // Initials take up to two letters, first name then last, so "ann lee" gives
                    // "AL".
                    if(!CBUtil.isEmpty(firstName)) {
                        header += firstName.substring(0, 1).toUpperCase();
                    }

                    if(!CBUtil.isEmpty(lastName)) {
                        header += lastName.substring(0, 1).toUpperCase();
                    }


                    viewHolder.avatarInitials.setText(header);



                    viewHolder.subtitle.setText(CBFont.getMuseo300Font(R.string.missing_phoneandemail));


                }

                break;



            case EMAIL_AND_PHONE:

                // This mode shows the name, or the company when there is no name, and sets no
                // initials. The subtitle holds the company only when a name takes the title, and
                // stays empty otherwise.
                if(firstName.isEmpty() && lastName.isEmpty()) {


                    if(!CBUtil.isEmpty(company)) {

                        viewHolder.textViewTitle.setText(CBFont.getMuseo700Font(company));

                    } else {

                        viewHolder.textViewTitle.setText("");
                    }

                    viewHolder.subtitle.setText("");

                } else {

                    if (!firstName.isEmpty() && !lastName.isEmpty()) {

                        viewHolder.textViewTitle.setText(TextUtils.concat(CBPreferences.getContactSortOrder() == 0 ? CBFont.getMuseo700Font(firstName) : firstName,
                                " ",
                                CBPreferences.getContactSortOrder() == 1 ? CBFont.getMuseo700Font(lastName) : lastName));

                    } else {
                        viewHolder.textViewTitle.setText(CBFont.getMuseo700Font(firstName + lastName));
                    }

                    viewHolder.subtitle.setText(company);
                }


                break;

            case NAME_AND_COMPANY:

                //show email as title, or phone if there's no email
                if (!CBUtil.isEmpty(email)) {

                    viewHolder.textViewTitle.setText(CBFont.getMuseo700Font(email));

                    if (!CBUtil.isEmpty(email)) {
                        header += email.substring(0, 1).toUpperCase();
                    }

                    viewHolder.avatarInitials.setText(header);

                } else {

                    if (CBUtil.isEmpty(email)) {


                        if (!CBUtil.isEmpty(phone)) {


                            viewHolder.textViewTitle.setText(CBFont.getMuseo700Font(phone));

                            if (!CBUtil.isEmpty(phone)) {
                                header += phone.substring(0, 1).toUpperCase();
                            }

                            viewHolder.avatarInitials.setText(header);

                        } else {

                            viewHolder.textViewTitle.setText("");
                        }


                    } else {

                        viewHolder.textViewTitle.setText("");
                        viewHolder.avatarInitials.setText("");
                    }


                }


                viewHolder.subtitle.setText(CBFont.getMuseo300Font(R.string.missing_nameandcompany));

                break;


        }

        // Applied after the switch so that every mode's subtitle gets the primary color.
        viewHolder.subtitle.setTextColor(rowView.getContext().getResources().getColor(R.color.colorPrimary));

        //get header text based position
        if (getPositionForSection(getSectionForPosition(position)) == position) {
            // The "#" section gets no header text from this code, so its header view keeps
            // whatever the layout sets.
            if (!getSections()[getSectionForPosition(position)].toString().equals("#")) {
                viewHolder.header.setText(getSections()[getSectionForPosition(position)].toString());
            }
        }
        //show click overlay
        if (listView.isItemChecked(position)) {
            viewHolder.selected.setAlpha(1.0f);
        } else {
            viewHolder.selected.setAlpha(0.0f);
        }



        String photoThumbnailUrl = sortedMissingAllInformation.get(position).photoUrl;

        if((photoThumbnailUrl != null) && !photoThumbnailUrl.isEmpty()) {

            // Loads the photo at 44 dp square, center-cropped and clipped to a circle by
            // CBCircleTransform.
            Picasso.get()
                    .load(photoThumbnailUrl)
                    .resize(CBUtil.convertDpToPixels(44.0f, rowView.getContext()), CBUtil.convertDpToPixels(44.0f, rowView.getContext()))
                    .centerCrop()
                    .transform(new CBCircleTransform())
                    .into(viewHolder.photoView);

        } else {

            // With no photo, a row with only a company shows the company graphic.
            if(CBUtil.isEmpty(firstName) && CBUtil.isEmpty(lastName) && !CBUtil.isEmpty(company)) {

                viewHolder.photoView.setImageResource(R.drawable.graphic_company);

            } else {

                // Cancels any pending Picasso load for this image view before clearing it, so a
                // late load does not fill the row.
                Picasso.get().cancelRequest(viewHolder.photoView);
                viewHolder.photoView.setImageDrawable(null);
            }
        }



        // All three badge views are hidden on every row.
        viewHolder.badgeText.setVisibility(View.INVISIBLE);
        viewHolder.badgeBg.setVisibility(View.INVISIBLE);
        viewHolder.badgeRing.setVisibility(View.INVISIBLE);

        // When the subtitle is empty, the title moves down 10 dp, for example in EMAIL_AND_PHONE
        // rows without a name. Otherwise the offset is reset to zero.
        if(viewHolder.subtitle.getText().length() == 0) {
            viewHolder.textViewTitle.setTranslationY(CBUtil.convertDpToPixels(10.0f, rowView.getContext()));
        } else {
            viewHolder.textViewTitle.setTranslationY(0.0f);
        }


        return rowView;
    }


    /**
     * Holds the views found in one inflated row; it is stored as the row's tag, and badgeRing,
     * badgeBg and badgeText are only ever hidden by getView.
     */
    private class ViewHolder {
        TextView textViewTitle;
        TextView subtitle;
        TextView avatarInitials;
        TextView header;
        View selected;
        ImageView photoView;

        ImageView badgeRing;
        ImageView badgeBg;
        TextView badgeText;
    }
}
