/*
 * Shows a fixed list of three mail-scan account types, "EmailScanGmail", "EmailScanMicrosoftGraph"
 * and "EmailScanExchange". The list is built locally as placeholder principals rather than read
 * from connected accounts. Tapping a row marks it as the single checked item, redraws the list and
 * asks the host activity to open the email entry screen with action "add_esc" under request code
 * 1003. The connect button starts disabled and is disabled again after every tap, and its label
 * switches when at least one account is already connected. The adapter reads the ListView's
 * checked state and the shared list arr to draw each row.
 */
package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenratix.circleback.ESCCardsActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SigCapAccountEmailActivity;
import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.core.CBExternalPrincipalsManager;
import com.fenratix.circleback.core.CBSigCapManager;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBSigCapUtils;
import com.fenratix.circleback.util.CBUtil;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;

/**
 * Registered as the ListView's item click listener in onCreateView.
 */
public class SigCapAccountListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private Button btnConnect;
    private CBExternalPrincipalsManager pManager;
    private static final int POLL_INTERVAL = 2000;
    private ListView mContainer;
    private ExtAdapter adapter;
    private int selectedContextTypeValue;
    private ProgressDialog pDialog = null;
    private final boolean isFetchNeeded = false;
    /**
     * The adapter keeps this same list by reference, so clearing and refilling it changes what the
     * ListView shows.
     */
    private final ArrayList<CBExternalPrincipal> arr = new ArrayList<>();

    public SigCapAccountListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Dereferenced directly, so the host activity must provide an action bar.
        getActivity().getActionBar().show();
        View rootView = inflater.inflate(R.layout.fragment_sig_cap_mail_list, container, false);

        mContainer = rootView.findViewById(R.id.list);
        // Single-choice mode makes setItemChecked in onItemClick uncheck the previous row, and the
        // adapter reads the checked state when it draws each row.
        mContainer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Dividers are turned off because each row draws its own separator line, which getView
        // hides on the last row.
        mContainer.setDividerHeight(0);

        btnConnect = rootView.findViewById(R.id.btnConnect);
        btnConnect.setTypeface(CBFont.TYPEFACE.museoSans500());

        pManager = CBExternalPrincipalsManager.getInstance();

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useExistingAccount();
            }
        });

        btnConnect.setEnabled(false);
        mContainer.setOnItemClickListener(this);

        int accountCount = CBSigCapData.getInstance().getConnectedAccountCount();
        // With no connected accounts the button keeps the label set in the layout.
        if (accountCount >= 1)
            btnConnect.setText(getString(R.string.connect_your_account));

        createUI();
        return rootView;
    }

    /**
     * The placeholder ids contain no '@', so getView shows the whole id as the title with an empty
     * summary: "gmail" gives index -1, title "gmail" and summary "".
     */
    private void createUI() {
        CBExternalPrincipal cp = new CBExternalPrincipal();
        cp.contextType = "EmailScanGmail";
        cp.oAuthUserId = "gmail";

        CBExternalPrincipal cp1 = new CBExternalPrincipal();
        cp1.contextType = "EmailScanMicrosoftGraph";
        cp1.oAuthUserId = "microsoft";

        CBExternalPrincipal cp2 = new CBExternalPrincipal();
        cp2.contextType = "EmailScanExchange";
        cp2.oAuthUserId = "exchange";
        // Cleared first so repeated calls do not add the three rows again.
        arr.clear();
        arr.add(cp);
        arr.add(cp1);
        arr.add(cp2);

        adapter = new ExtAdapter(getActivity(), arr);
        mContainer.setAdapter(adapter);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        CBExternalPrincipal p = (CBExternalPrincipal) adapter.getItem(position);
        // Checking the row and then notifying the adapter makes getView redraw with the new
        // checked position.
        mContainer.setItemChecked(position, true);
        adapter.notifyDataSetChanged();

        Intent intent = new Intent(getActivity(), SigCapAccountEmailActivity.class);
        // "add_esc" is the value SigCapAccountEmailFragment compares its action argument against.
        intent.putExtra(getString(R.string.action), "add_esc");
        // Launched through the activity, so the result for code 1003 is delivered to the activity,
        // not to this fragment.
        getActivity().startActivityForResult(intent, 1003);

        btnConnect.setEnabled(false);
    }

    private void useExistingAccount() {
        showDialog(true);
    }

    private void navigateToList() {
        CBAnalytics.getInstance().addIdentityParams("AppCount - ContactSaver Gmail Accounts",
                String.valueOf(CBSigCapData.getInstance().getConnectedAccountCountBasedOnContext("EmailScanGmail")));

        CBAnalytics.getInstance().addIdentityParams("AppCount - ContactSaver Exchange Accounts",
                String.valueOf(CBSigCapData.getInstance().getConnectedAccountCountBasedOnContext("EmailScanExchange")));

        CBAnalytics.getInstance().addIdentityParams("AppCount - ContactSaver Microsoft Accounts",
                String.valueOf(CBSigCapData.getInstance().getConnectedAccountCountBasedOnContext("EmailScanMicrosoftGraph")));

        CBAnalytics.getInstance().updateUserProperty("email capture - gmail",
                CBSigCapData.getInstance().getConnectedAccountCountBasedOnContext("EmailScanGmail"));
        CBAnalytics.getInstance().updateUserProperty("email capture - exchange",
                CBSigCapData.getInstance().getConnectedAccountCountBasedOnContext("EmailScanExchange"));
        CBAnalytics.getInstance().updateUserProperty("email capture - msgraph",
                CBSigCapData.getInstance().getConnectedAccountCountBasedOnContext("EmailScanMicrosoftGraph"));

        AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
        Bundle parameters = new Bundle();
        parameters.putString("type", "esc connect");
        parameters.putString("network", CBSigCapUtils.accountNameModified(SigCapAccountEmailActivity.contextTypeValue));
        logger.logEvent("esc connected", parameters);

        CBSigCapManager.startFlashback();

        Intent intent = new Intent(getActivity(), ESCCardsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Each show stores a new dialog in pDialog, and a hide does nothing unless a dialog is
     * currently showing.
     */
    private void showDialog(boolean isShow) {
        if (isShow) {
            pDialog = ProgressDialog.show(getActivity(), "", CBFont.getMuseo300Font(R.string.loading));
        } else {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
                pDialog = null;
            }
        }
    }

    /**
     * Draws rows from the list it is given and shares that list by reference with the fragment.
     */
    private class ExtAdapter extends BaseAdapter {
        private final ArrayList<CBExternalPrincipal> mList;
        private Context mContext;

        ExtAdapter(Context context, ArrayList<CBExternalPrincipal> list) {
            mContext = context;
            mList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CBExternalPrincipal p = (CBExternalPrincipal) getItem(position);

            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.cs_list_image_layout_large, parent, false);

            String domain = "";
            // A null id is treated as empty, so no split happens and no icon is set.
            String oAuthUserId = CBUtil.isEmpty(p.oAuthUserId) ? "" : p.oAuthUserId;
            if (!CBUtil.isEmpty(oAuthUserId)) {
                int domainIndex = oAuthUserId.indexOf("@");
                if (domainIndex > 0) {
                    domain = oAuthUserId.substring(domainIndex);
                    oAuthUserId = oAuthUserId.substring(0, domainIndex);
                }

                // A contextType that matches none of the cases leaves whatever icon the recycled
                // view last showed.
                switch (p.contextType) {
                    case "EmailScanGmail":
                        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.network_gmail);
                        break;
                    case "EmailScanExchange":
                        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.network_exchange);
                        break;
                    case "EmailScanMicrosoftGraph":
                        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.network_microsoft);
                }
            }
            ((TextView) convertView.findViewById(R.id.title)).setText(CBFont.getMuseo500Font(oAuthUserId));
            ((TextView) convertView.findViewById(R.id.summary)).setTypeface(CBFont.TYPEFACE.museoSans300());
            ((TextView) convertView.findViewById(R.id.summary)).setText(domain);

            if (mContainer.isItemChecked(position))
                convertView.findViewById(R.id.check).setAlpha(1);
            else
                convertView.findViewById(R.id.check).setAlpha(0);

            // Rows whose id contains the cs_connect_different_email text get the generic mail icon
            // and a hidden summary; this line dereferences oAuthUserId, so it must be non-null.
            if (p.oAuthUserId.contains(getString(R.string.cs_connect_different_email))) {
                ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.network_email);
                convertView.findViewById(R.id.summary).setVisibility(View.GONE);
            }

            convertView.findViewById(R.id.check).setAlpha((float) 0);
            convertView.findViewById(R.id.check).setAlpha((float) 1);

            // Set in both branches because recycled views may carry the state of another position.
            if (position == getCount() - 1)
                convertView.findViewById(R.id.line).setAlpha(0);
            else
                convertView.findViewById(R.id.line).setAlpha(1);

            return convertView;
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
            return 0;
        }
    }
}
