/*
 * Shows the user's own contact card in a drawer that slides up from the bottom, and shares that
 * card as a vCard file. onCreateView wires the clickable views to onClick and, on the first layout
 * pass, measures the view and sets its top margin to its own height. appear then slides it up to a
 * peek position, and showProfileDrawer moves it between that peek position and fully open.
 * updateUi fills scrollContent with one row per detail through addDetail, which depends on the
 * children counter matching the rows already added; onActivityResult clears those rows and
 * rebuilds them after MyContactActivity returns. exportVcard turns the contact into a vCard 4.0
 * file that getVCF writes, then hands it to a share chooser.
 */
package com.fenratix.circleback.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fenratix.circleback.MyContactActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.bean.CBSocialProfileBean;
import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBImBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;
import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Impp;
import ezvcard.property.StructuredName;
import ezvcard.util.PartialDate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so every view wired in onCreateView is routed through the
 * single switch in onClick.
 */
public class PersonalInformationFragment extends Fragment implements View.OnClickListener {

    /**
     * Overlay made visible only when the drawer finishes opening in showProfileDrawer; a tap on it
     * goes through onClick and toggles the drawer closed.
     */
    View sunscreen;
    private RelativeLayout mainLayoutWithContact;
    private RelativeLayout mainLayoutWithoutContact;
    private ValueAnimator mAnimator;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment;
     * onDestroy empties its queue so the delayed runnable from appear cannot run afterwards.
     */
    private final Handler mHandler = new Handler();
    private TextView buttonNameTitle;
    /**
     * Pixel sizes filled once in the first global layout pass: mHeight is the measured view
     * height, mPeekSize 84dp, mDistance their difference and mOffset 19dp. They stay zero until
     * that pass runs.
     */
    private int mHeight, mPeekSize, mDistance, mOffset;
    private Button createCardWithExistingInfo;
    private TextView jobTitle, jobCompany;
    private LinearLayout scrollContent;
    private CBContactBean contactBean;
    /**
     * Index in scrollContent of the next row to be inflated; every inflate into scrollContent in
     * addDetail and updateUi increments it, so it must equal the container's child count.
     */
    private int children = 0;
    /**
     * True while the drawer is open; onClick and onPause flip it before each call to
     * showProfileDrawer.
     */
    private boolean showProfile = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_personal_information, container, false);

        mainLayoutWithoutContact = (RelativeLayout) view.findViewById((R.id.mainLayoutWithoutContact));
        mainLayoutWithContact = (RelativeLayout) view.findViewById((R.id.mainLayoutWithContact));

        sunscreen = view.findViewById(R.id.sunscreen);
        sunscreen.setOnClickListener(this);
        // Hidden at start; only the end of an opening animation in showProfileDrawer shows it.
        sunscreen.setVisibility(View.INVISIBLE);

        Button b = (Button) view.findViewById(R.id.create_profile_title_text);
        b.setTypeface(CBFont.TYPEFACE.museoSans500());
        b.setOnClickListener(this);

        TextView t = (TextView) view.findViewById(R.id.create_profile_info_text);
        t.setTypeface(CBFont.TYPEFACE.museoSans300());

        b = (Button) view.findViewById(R.id.create_sharable_card_button);
        b.setTypeface(CBFont.TYPEFACE.museoSans500());
        b.setOnClickListener(this);

        createCardWithExistingInfo = (Button) view.findViewById(R.id.create_with_address_book_info_button);
        createCardWithExistingInfo.setTypeface(CBFont.TYPEFACE.museoSans500());
        createCardWithExistingInfo.setOnClickListener(this);

        buttonNameTitle = (TextView) view.findViewById(R.id.name_title);
        buttonNameTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
        buttonNameTitle.setOnClickListener(this);

        b = (Button) view.findViewById(R.id.share_contact_button);
        b.setTypeface(CBFont.TYPEFACE.museoSans500());
        b.setOnClickListener(this);

        b = (Button) view.findViewById(R.id.edit_contact_button);
        b.setTypeface(CBFont.TYPEFACE.museoSans500());
        b.setOnClickListener(this);

        t = (TextView) view.findViewById(R.id.job_header);
        t.setTypeface(CBFont.TYPEFACE.museoSans300());

        jobTitle = (TextView) view.findViewById(R.id.job_title);
        jobTitle.setTypeface(CBFont.TYPEFACE.museoSans700());

        jobCompany = (TextView) view.findViewById(R.id.job_company);
        jobCompany.setTypeface(CBFont.TYPEFACE.museoSans700());

        scrollContent = (LinearLayout) view.findViewById((R.id.scroll_content));

        // The drag arrow also toggles the drawer; showProfileDrawer rotates it to 180 degrees when
        // open and back to 0 when closed.
        view.findViewById(R.id.ca_uparrowdrag).setOnClickListener(this);

        // Runs once measured sizes are known; the listener removes itself, so the measuring and
        // repositioning happen only once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // If the fragment no longer has a view, it returns before removing the listener,
                // so the check runs again on the next layout pass.
                View view = getView();
                if (view == null) {
                    return;
                }
                // Calculate dimensions
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mHeight = view.getMeasuredHeight();
                // 84dp converted to pixels: at density 2.0 this is 168 px, and with mHeight 1000
                // the distance is 832 px; mOffset below becomes 38 px.
                mPeekSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 84, getResources().getDisplayMetrics());
                mDistance = mHeight - mPeekSize;
                mOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19, getResources().getDisplayMetrics());

                // Set y-coordinate to height value;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // The cast requires the parent to use RelativeLayout parameters; the top margin
                // equals the view's own measured height.
                layoutParams.setMargins(0, mHeight, 0, 0);
                view.setLayoutParams(layoutParams);
            }
        });

        return view;
    }

    public void updateUi() {
        // Re-read on every call, so the rows reflect CBData's current contact; a null contact
        // shows the empty-state layout instead.
        contactBean = CBData.getMyContact();
        if (contactBean != null) {
            mainLayoutWithContact.setVisibility(View.VISIBLE);
            mainLayoutWithoutContact.setVisibility(View.GONE);

            buttonNameTitle.setText(contactBean.firstName + " " + contactBean.lastName);

            // Only the first job fills the header, whereas exportVcard uses the primary job chosen
            // by CBUtil.
            if (contactBean.jobs != null && contactBean.jobs.size() > 0) {
                jobTitle.setText(contactBean.jobs.get(0).title);
                jobCompany.setText(contactBean.jobs.get(0).organization);
            }

            // Detail rows: emails, phones, addresses and social profiles.
            int icon_id;
            String icon_title;
            String icon_info;
            // Reset to 1 because the rows go after scrollContent's first child; the counter then
            // matches the child count only while that first child is the only one left, which
            // onActivityResult arranges before calling.
            children = 1;
            LayoutInflater layoutInflater;
            // Needs the fragment attached, since getActivity supplies the inflater here and the
            // context in addDetail.
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (contactBean.emails != null) {
                for (CBEmailBean contactBeanEmail : contactBean.emails) {
                    icon_id = R.drawable.mycontact_email;
                    icon_title = contactBeanEmail.type;
                    icon_info = contactBeanEmail.value;
                    addDetail(icon_id, icon_title, icon_info, layoutInflater);
                }
            }

            if (contactBean.phones != null) {
                for (CBPhoneBean phones : contactBean.phones) {
                    icon_id = R.drawable.mycontact_call;
                    icon_title = phones.type;
                    icon_info = phones.value;
                    addDetail(icon_id, icon_title, icon_info, layoutInflater);

                }
            }

            if (contactBean.addresses != null) {
                for (CBAddressBean contactBeanAddressBean : contactBean.addresses) {
                    icon_id = R.drawable.mycontact_address;
                    icon_title = contactBeanAddressBean.type;

                    String temp = "";
                    if (null != contactBeanAddressBean.address1 && ! contactBeanAddressBean.address1.isEmpty()) {
                        temp += contactBeanAddressBean.address1;
                    }
                    if (null != contactBeanAddressBean.address2 && ! contactBeanAddressBean.address2.isEmpty()) {
                        if (! temp.isEmpty()) {
                            temp += "\n";
                        }
                        temp += contactBeanAddressBean.address2;
                    }
                    String temp2 = "";
                    if (!CBUtil.isEmpty(contactBeanAddressBean.city)) {
                        temp2 += contactBeanAddressBean.city;
                    }
                    // The comma is added only when a city is present and a region or postal code
                    // follows. Example: Austin, TX, 78701 gives "Austin, TX 78701"; with no city,
                    // TX and 78701 give "TX 78701"; with only a city, "Austin".
                    if (!(CBUtil.isEmpty(contactBeanAddressBean.stateOrProvince) && CBUtil.isEmpty(contactBeanAddressBean.postalCode))) {
                        if (! CBUtil.isEmpty(contactBeanAddressBean.city)) {
                            temp2 += ", ";
                        }
                    }
                    if (!CBUtil.isEmpty(contactBeanAddressBean.stateOrProvince)) {
                        // The region is always followed by a space, even with no postal code, e.g.
                        // "Austin, TX ".
                        temp2 += contactBeanAddressBean.stateOrProvince + " ";
                    }
                    if (!CBUtil.isEmpty(contactBeanAddressBean.postalCode)) {
                        temp2 += contactBeanAddressBean.postalCode;
                    }
                    if (! temp2.isEmpty()) {
                        if (! temp.isEmpty()) {
                            temp += "\n";
                        }
                        temp += temp2;
                    }
                    if (null != contactBeanAddressBean.countryName && ! contactBeanAddressBean.countryName.isEmpty()) {
                        if (! temp.isEmpty()) {
                            temp += "\n";
                        }
                        temp += contactBeanAddressBean.countryName;
                    }

                    icon_info = temp;
                    addDetail(icon_id, icon_title, icon_info, layoutInflater);

                }

            }

            // Social profiles: only twitter, facebook and linkedin are shown
            if (contactBean.socialProfiles != null) {

                for (CBSocialProfileBean contactSocialProfileBean : contactBean.socialProfiles) {
                    boolean recognized = false;
                    // Matching is case-insensitive; any other type still gets an icon assigned,
                    // but recognized stays false, so no row is added.
                    switch (contactSocialProfileBean.profileType.toLowerCase()) {
                        case "linkedin":
                            recognized = true;
                            icon_id = R.drawable.mycontact_linkedin;
                            break;
                        case "twitter":
                            recognized = true;
                            icon_id = R.drawable.mycontact_twitter;
                            break;
                        case "facebook":
                            recognized = true;
                            icon_id = R.drawable.mycontact_facebook;
                            break;
                        default:
                            icon_id = R.drawable.mycontact_twitter;
                            break;
                    }
                    // The header keeps the profile type's original casing, e.g. "LinkedIn".
                    icon_title = contactSocialProfileBean.profileType;
                    icon_info = contactSocialProfileBean.url;
                    if (recognized)
                        addDetail(icon_id, icon_title, icon_info, layoutInflater);
                }

            }

            // Appends a bottom spacer: inflating with scrollContent as root attaches the view and
            // returns scrollContent, so getChildAt(children++) fetches the new child, which is
            // then set to 20dp high with a transparent background.
            ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.row_contact_details_divider, scrollContent);
            ViewGroup viewGroup = (ViewGroup) layout.getChildAt(children++);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewGroup.getLayoutParams();
            lp.height = CBUtil.convertDpToPixels(20f, getActivity().getApplicationContext());
            viewGroup.setLayoutParams(lp);
            viewGroup.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorTransparent));
        } else {
            mainLayoutWithContact.setVisibility(View.GONE);
            mainLayoutWithoutContact.setVisibility(View.VISIBLE);
        }
    }

    private void addDetail(int icon_id, String title, String info, LayoutInflater layoutInflater) {
        // Inflating with scrollContent as root attaches the row and returns scrollContent itself
        // rather than the row, so the new row is fetched by index through the children counter.
        ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.row_mycontact_detail, scrollContent);
        ViewGroup viewGroup = (ViewGroup) layout.getChildAt(children++);

        Drawable iconDrawable = ContextCompat.getDrawable(getActivity().getApplicationContext(), icon_id);
        ImageView v = (ImageView) viewGroup.findViewById(R.id.icon);
        v.setImageDrawable(iconDrawable);

        TextView t = (TextView) viewGroup.findViewById(R.id.header);
        t.setTypeface(CBFont.TYPEFACE.museoSans300());
        t.setText(title);

        t = (TextView) viewGroup.findViewById(R.id.detail);
        t.setTypeface(CBFont.TYPEFACE.museoSans700());
        t.setText(info);
        // Only address rows may wrap, because formatted addresses span several newline-joined
        // lines; every other detail is kept to one line.
        boolean single_line = icon_id != R.drawable.mycontact_address;
        t.setSingleLine(single_line);
    }

    /**
     * Slides the drawer up to its peek position, starting 500 ms after the call; the fragment must
     * still have a view when the runnable fires.
     */
    public void appear() {
        // Schedule animation
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                // Initialize animator
                mAnimator = ValueAnimator.ofFloat(-2, 1);
                mAnimator.setInterpolator(new OvershootInterpolator(1));
                mAnimator.setDuration(500);
                mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        float value = (Float) animation.getAnimatedValue();
                        if (value < 0) {
                            return;
                        }
                        if (getView() == null) {
                            return;
                        }
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getView().getLayoutParams();
                        // Set y-coordinate to peek size
                        layoutParams.setMargins(0, (int) (mHeight - (mPeekSize + mOffset) * value), 0, 0);
                        getView().setLayoutParams(layoutParams);
                    }
                });
                mAnimator.start();
            }
        }, 500);
    }

    /**
     * Animates for 200 ms between the peek position (value 1) and fully open (value 0); true
     * opens. When closed, the margin ends at mDistance - mOffset, which equals the position appear
     * leaves the drawer in; when open, it ends at -mOffset.
     */
    public void showProfileDrawer(final boolean showProfile) {
        ValueAnimator animator;
        if (!showProfile)
            animator = ValueAnimator.ofFloat(0, 1);
        else
            animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                if (getView() != null) {
                    // Set y-coordinate to value * distance
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getView().getLayoutParams();
                    // Halfway, with mDistance 832 and mOffset 38, the margin is 416 - 38 = 378 px.
                    layoutParams.setMargins(0, (int) (value * mDistance) - mOffset, 0, 0);
                    getView().setLayoutParams(layoutParams);
                }
            }
        });
        // The arrow rotation and sunscreen visibility change only when the animation ends, and
        // they follow the parameter rather than the field.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (getView() != null) {
                    View upArrow = getView().findViewById(R.id.ca_uparrowdrag);
                    if (upArrow != null)
                        upArrow.setRotation(showProfile ? 180 : 0);
                }
                sunscreen.setVisibility(showProfile ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message, which drops appear's delayed
        // runnable if it has not run; cancelling mAnimator stops an entrance animation that is
        // running.
        mHandler.removeCallbacksAndMessages(null);
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes an open drawer when the fragment pauses; the field is flipped first so it matches
        // the state the animation ends in.
        if (showProfile) {
            showProfile = ! showProfile;
            showProfileDrawer(showProfile);
        }
    }

    @Override
    public void onClick(View v) {
        Intent myContactIntent;
        switch (v.getId()) {
            case R.id.share_contact_button:
                exportVcard();
                // Analytics event tagged with type share; a JSONException from put is only
                // printed, and the event is still sent.
                JSONObject someJson = new JSONObject();
                try {
                    someJson.put("type", "share");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CBAnalytics.getInstance().addMixpanelWithParam("I Am Me Tap", someJson);
                break;
            case R.id.create_profile_title_text:
            case R.id.name_title:
            case R.id.sunscreen:
            case R.id.ca_uparrowdrag:
                // All four views toggle the drawer; the field is flipped before the call so
                // showProfileDrawer gets the new state.
                showProfile = !showProfile;
                showProfileDrawer(showProfile);
                break;
            case R.id.edit_contact_button:
                // Edit my contact
                myContactIntent = new Intent(getActivity(), MyContactActivity.class);
                myContactIntent.putExtra("contact", contactBean);
                myContactIntent.putExtra("edit", true);
                // Request code 100; onActivityResult does not check request or result codes and
                // rebuilds the rows either way.
                startActivityForResult(myContactIntent, 100);
                break;
            case R.id.create_sharable_card_button:
                // Starts a new card prefilled with one Work email set to the logged-in user from
                // CBPreferences, with edit false.
                CBEmailBean e = new CBEmailBean();
                e.type = "Work";
                e.value = CBPreferences.getLoginUser();
                CBContactBean newContactBean = new CBContactBean();
                newContactBean.emails.add(e);

                myContactIntent = new Intent(getActivity(), MyContactActivity.class);
                myContactIntent.putExtra("contact", newContactBean);
                myContactIntent.putExtra("edit", false);
                startActivityForResult(myContactIntent, 100);
                break;
            case R.id.create_with_address_book_info_button:
                myContactIntent = new Intent(getActivity(), MyContactActivity.class);
                // Passes the current contactBean as the edit case does, but with edit false.
                myContactIntent.putExtra("contact", contactBean);
                myContactIntent.putExtra("edit", false);
                startActivityForResult(myContactIntent, 100);
                break;
        }
    }

    private void exportVcard() {
        // Nothing is shared without a contact. Each list below is read only when non-null, and
        // entries with empty values are skipped.
        if (contactBean == null) {
            return;
        }

        VCard vcard = new VCard();
        StructuredName n = new StructuredName();
        if (null != contactBean.lastName) {
            n.setFamily(contactBean.lastName);
        }
        if (null != contactBean.firstName) {
            n.setGiven(contactBean.firstName);
        }
        if (contactBean.prefix != null) {
            n.getPrefixes().add(contactBean.prefix);
        }
        vcard.setStructuredName(n);

        if (contactBean.phones != null) {
            for (CBPhoneBean p : contactBean.phones) {
                if (null != p.value && !p.value.isEmpty()) {
                    // Case-insensitive: "Mobile" and "cell" both become CELL, "Work" WORK and
                    // "Home" HOME; anything else, e.g. "Fax", becomes VOICE.
                    TelephoneType t = p.type.toLowerCase().equals("work") ? TelephoneType.WORK :
                            p.type.toLowerCase().equals("home") ? TelephoneType.HOME :
                                    p.type.toLowerCase().equals("mobile") ? TelephoneType.CELL :
                                            p.type.toLowerCase().equals("cell") ? TelephoneType.CELL : TelephoneType.VOICE;
                    vcard.addTelephoneNumber(p.value, t);
                }
            }
        }

        if (contactBean.emails != null) {
            for (CBEmailBean e : contactBean.emails) {
                if (null != e.value && !e.value.isEmpty()) {
                    // Only "home" maps to HOME; every other email type, custom ones included, is
                    // exported as WORK.
                    EmailType t = e.type.toLowerCase().equals("home") ? EmailType.HOME : EmailType.WORK;
                    vcard.addEmail(e.value, t);
                }
            }
        }

        if (contactBean.urls != null) {
            for (CBUrlBean u : contactBean.urls) {
                if (null != u.value && !u.value.isEmpty()) {
                    vcard.addUrl(u.value);
                }
            }
        }

        if (contactBean.addresses != null) {
            for (CBAddressBean a : contactBean.addresses) {
                if (a != null) {
                    Address addr = new Address();
                    // Street lines are joined with ", " here, not with the newline used on screen:
                    // "1 Main St" and "Apt 2" become "1 Main St, Apt 2".
                    String street = "";
                    if (null != a.address1 && !a.address1.isEmpty()) {
                        street += a.address1;
                    }
                    if (null != a.address2 && ! a.address2.isEmpty()) {
                        if (! street.isEmpty()) {
                            street += ", ";
                        }
                        street += a.address2;
                    }
                    addr.setStreetAddress(street);
                    if (a.city != null) {
                        addr.setLocality(a.city);
                    }
                    if (a.stateOrProvince != null) {
                        addr.setRegion(a.stateOrProvince);
                    }
                    if (a.postalCode != null) {
                        addr.setPostalCode(a.postalCode);
                    }
                    if (a.countryName != null) {
                        addr.setCountry(a.countryName);
                    }
                    // Types other than work or home leave the address without a type.
                    if (a.type.toLowerCase().equals("work")) {
                        addr.getTypes().add(AddressType.WORK);
                    } else if (a.type.toLowerCase().equals("home")) {
                        addr.getTypes().add(AddressType.HOME);
                    }

                    vcard.addAddress(addr);
                }
            }
        }

        if (contactBean.ims != null) {
            for (CBImBean i : contactBean.ims) {
                if (null != i.value && !i.value.isEmpty()) {
                    // Renames the bean's own type in place, so contactBean keeps "GTalk" after the
                    // export; the lowercased value "gtalk" becomes the IMPP protocol.
                    if (i.type.equalsIgnoreCase("google talk")) {
                        i.type = "GTalk";
                    }
                    vcard.addImpp(new Impp(i.type.toLowerCase(), i.value));
                }
            }
        }

        // A birthday is written only when both day and month are set. A year of 0 is left out.
        if (contactBean.profile != null && contactBean.profile.birthDay > 0 && contactBean.profile.birthMonth > 0) {
            // Date takes years since 1900 and a zero-based month, so 1985, 7, 14 becomes new
            // Date(85, 6, 14), i.e. 14 July 1985; with year 0 a PartialDate holds only month and
            // day.
            Birthday b = contactBean.profile.birthYear == 0 ? new Birthday(PartialDate.builder().month(contactBean.profile.birthMonth).date(contactBean.profile.birthDay).build())
                    : new Birthday(new Date(contactBean.profile.birthYear - 1900, contactBean.profile.birthMonth - 1, contactBean.profile.birthDay));
            vcard.setBirthday(b);
        }

        if (contactBean.jobs != null) {
            // A negative index from CBUtil leaves the organization unset.
            int primaryJobIndex = CBUtil.getPrimaryJobIndex(contactBean.jobs);
            if (primaryJobIndex >= 0) {
                vcard.setOrganization(contactBean.jobs.get(primaryJobIndex).organization);
            }
        }

        // Written as vCard 4.0; prodId(false) leaves out the PRODID property ez-vcard would
        // otherwise add.
        String vCardData = Ezvcard.write(vcard).version(VCardVersion.V4_0).prodId(false).go();

        File vCard = getVCF(vCardData);

        if (null != vCard && vCard.exists()) {
            Uri uri;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                uri = FileProvider.getUriForFile(getActivity(), "com.fenratix.circleback.provider", vCard);
            } else {
                uri = Uri.parse("file://" + vCard.getAbsolutePath());
            }
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            // EXTRA_STREAM carries the file; the subject and body text come from string resources.
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.share_mycontact_title));
            i.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.share_mycontact_body));
            i.setType("text/vcard");
            startActivity(Intent.createChooser(i, "Share via"));
        } else {
            // Reached when getVCF returned null, meaning no external files directory or a folder
            // that could not be made, or when the file does not exist afterwards.
            Toast.makeText(getActivity(), CBFont.getMuseo300Font("Error: unable to create file"), Toast.LENGTH_SHORT).show();
        }

        // Logged at debug level on both branches, with the full card text.
        Log.d("log.circleback", "vCard:\n" + vCardData);
    }

    /**
     * Writes data to the external files directory under cache/vcf and returns that File. Example:
     * Ana and Lee give Ana-Lee.vcf; with an empty last name it is Ana.vcf, since the hyphen is
     * left out when either part is empty.
     */
    private File getVCF(String data) {
        String fileName = contactBean.firstName + ((contactBean.firstName.equals("") || contactBean.lastName.equals("")) ? "" : "-") + contactBean.lastName;
        fileName += ".vcf";
        // App-specific external storage; getExternalFilesDir returns null when that storage is
        // unavailable, and then no file is made.
        File folder = getActivity().getExternalFilesDir(null);
        if (null == folder) {
            return null;
        }

        folder = new File(folder.getAbsolutePath() + "/cache/vcf/");
        // Proceeds when the folder already exists or mkdirs creates it together with any missing
        // parents.
        if (!(folder.exists() || folder.mkdirs())) {
            return null;
        }

        File file = new File(folder.getAbsolutePath() + "/" + fileName);

        try {
            // The second argument (false) overwrites an earlier export of the same name.
            FileWriter fw = new FileWriter(file.getAbsolutePath(), false);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(data);
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Removes every child except index 0, working from the end so the remaining indices stay
        // valid, then rebuilds the rows. This restores the single-child state updateUi expects
        // when it resets children to 1, and it runs for any result, a cancelled one included.
        for (int i = scrollContent.getChildCount() - 1; i > 0; i--) {
            scrollContent.removeViewAt(i);
        }

        updateUi();
    }
}
