/*
 * Shows a fixed three-row list of email providers and routes a tapped row to the single sign-on
 * screen or to a short notice. onCreateView reads an email and a boolean flag from the fragment
 * arguments, sets up the list, then calls createUI, which fills arr and attaches ExtAdapter.
 * ExtAdapter binds each row's icon, title and summary from the principal's contextType and
 * oAuthUserId. onItemClick gets the tapped principal through the adapter and passes the email, the
 * flag and a numeric domain type on to SingleSignOnLoginActivity.
 */
package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.fenratix.circleback.R;
import com.fenratix.circleback.SingleSignOnLoginActivity;
import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;

public class SigCapEmailNotRecognizeFragment extends Fragment implements AdapterView.OnItemClickListener{

    private ListView mContainer;
    /**
     * The adapter keeps this same list object rather than a copy, so arr and the adapter's mList
     * are one list.
     */
    private final ArrayList<CBExternalPrincipal> arr = new ArrayList<>();
    private ExtAdapter adapter;
    private String email;
    /**
     * Read from the arguments and passed unchanged to the sign-on intent.
     */
    private boolean optEsc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view =inflater.inflate(R.layout.fragment_sig_cap_email_not_recognize, container, false);
        // getArguments() must be non-null, and the caller must use the same string-resource keys;
        // a missing email yields null, which is forwarded as is, and a missing flag reads as
        // false.
        email = getArguments().getString(getString(R.string.email));
        optEsc = getArguments().getBoolean(getString(R.string.esc_opt_value));
        ((TextView)view.findViewById(R.id.title)).setTypeface(CBFont.TYPEFACE.museoSans700());
        mContainer =  view.findViewById(R.id.list);
        // Single-choice mode makes setItemChecked in onItemClick leave only the tapped row
        // checked.
        mContainer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mContainer.setDividerHeight(0);
        mContainer.setOnItemClickListener(this);
        // Must run after mContainer is assigned, because createUI sets the adapter on it.
        createUI();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position indexes arr in the order createUI added the rows: 0 gmail, 1 microsoft, 2
        // exchange.
        CBExternalPrincipal cbExternalPrincipal = (CBExternalPrincipal)adapter.getItem(position);
        mContainer.setItemChecked(position, true);

        // Lowercase substring tests on oAuthUserId; with the three rows from createUI, "gmail" and
        // "microsoft" take this branch, while "exchange" fails all three tests and falls through
        // to the "Coming Soon." toast.
        if(cbExternalPrincipal.oAuthUserId.toLowerCase().contains("gmail")
                || cbExternalPrincipal.oAuthUserId.toLowerCase().contains("microsoft")|| !cbExternalPrincipal.oAuthUserId.toLowerCase().contains("exchange")) {
            // Static flag shared with the sign-on activity, cleared so that screen runs as an
            // added account rather than a registration.
            SingleSignOnLoginActivity.isRegistrationProcess = false;
            Intent intent = new Intent(getActivity(), SingleSignOnLoginActivity.class);
            intent.putExtra(getString(R.string.view_key), "add account");
            intent.putExtra(getString(R.string.registration_key), false);
            // Domain type codes are 1 for gmail, 2 for microsoft and 3 for exchange; when none
            // matches, no domain type extra is added.
            if (cbExternalPrincipal.oAuthUserId.toLowerCase().contains("gmail")) {
                intent.putExtra(getString(R.string.domain_type), 1);
            } else if (cbExternalPrincipal.oAuthUserId.toLowerCase().contains("microsoft")) {
                intent.putExtra(getString(R.string.domain_type), 2);
            }
            else if (cbExternalPrincipal.oAuthUserId.toLowerCase().contains("exchange")) {
                intent.putExtra(getString(R.string.domain_type), 3);
            }
            intent.putExtra(getString(R.string.email), email);
            intent.putExtra(getString(R.string.esc_opt_value), optEsc);
            // Started from the host activity, so the result for request code 1000 goes to the
            // activity's onActivityResult, not to this fragment.
            getActivity().startActivityForResult(intent, 1000);

            // Opens the connect page in a custom tab when a URL is set
            if (!CBUtil.isEmpty("")) {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                builder.setShowTitle(false);
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                customTabsIntent.launchUrl(getActivity(), Uri.parse(""));
            }
        }
        else {
            Toast.makeText(getActivity(), "Coming Soon.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds the three provider rows: contextType picks each row's icon and summary in the
     * adapter, and oAuthUserId supplies the title and drives click routing. Clearing first keeps
     * the list at three entries if the view is created again.
     */
    private void createUI(){
        CBExternalPrincipal principal = new CBExternalPrincipal();
        principal.contextType = "EmailScanGmail";
        principal.oAuthUserId = "gmail";

        CBExternalPrincipal principalMicro = new CBExternalPrincipal();
        principalMicro.contextType = "EmailScanMicrosoftGraph";
        principalMicro.oAuthUserId = "microsoft";

        CBExternalPrincipal principalEx = new CBExternalPrincipal();
        principalEx.contextType = "EmailScanExchange";
        principalEx.oAuthUserId = "exchange";

        arr.clear();
        arr.add(principal);
        arr.add(principalMicro);
        arr.add(principalEx);

        adapter = new ExtAdapter(getActivity(), arr);
        mContainer.setAdapter(adapter);
    }

    private class ExtAdapter extends BaseAdapter {

        private Context mContext;
        private final ArrayList<CBExternalPrincipal> mList;

        ExtAdapter(Context context, ArrayList<CBExternalPrincipal> mylist) {
            mContext = context;
            mList = mylist;
        }

        /**
         * Reuses the recycled row when one is given, so every per-row property is set on each
         * call; otherwise a reused row would keep the previous row's state.
         */
        public View getView(int position, View fondView, ViewGroup parent) {
            View view = fondView;
            CBExternalPrincipal cbExternalPrincipal = (CBExternalPrincipal) getItem(position);
            if (view == null) {
                LayoutInflater vi = LayoutInflater.from(mContext);
                view = vi.inflate(R.layout.cs_list_image_layout_large, parent, false);
            }

            ((TextView)view.findViewById(R.id.title)).setText(CBFont.getMuseo500Font(cbExternalPrincipal.oAuthUserId));
            ((TextView)view.findViewById(R.id.summary)).setTypeface(CBFont.TYPEFACE.museoSans300());
            // A contextType that matches no case leaves the icon and summary text as inflated or
            // recycled.
            switch (cbExternalPrincipal.contextType) {
                case "EmailScanGmail":
                    ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.network_gmail);
                    view.findViewById(R.id.summary).setVisibility(View.GONE);
                    break;

                case "EmailScanMicrosoftGraph":
                    ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.network_microsoft);
                    ((TextView) view.findViewById(R.id.summary)).setText(R.string.cs_connect_different_microsoft_sub);

                    break;

                case "EmailScanExchange":
                    ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.network_exchange);
                    ((TextView) view.findViewById(R.id.summary)).setText(R.string.cs_connect_different_exchange_sub);

                    break;
            }

            // Alpha 0 keeps the check mark invisible whatever the row's checked state is.
            view.findViewById(R.id.check).setAlpha(0);
            // Needed because the gmail case hides the summary; without this, a recycled gmail row
            // reused for microsoft or exchange would keep its summary hidden.
            view.findViewById(R.id.summary).setVisibility("EmailScanGmail".equals(cbExternalPrincipal.contextType) ? View.GONE : View.VISIBLE);
            // Only the last row hides its divider; with three rows that is position 2, and every
            // other row sets it visible again to undo recycling.
            if(position==(getCount()-1)){
                view.findViewById(R.id.line).setAlpha(0);
            }else{
                view.findViewById(R.id.line).setAlpha(1);
            }
            return view;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler uses the position instead.
            return 0;
        }
    }
}
