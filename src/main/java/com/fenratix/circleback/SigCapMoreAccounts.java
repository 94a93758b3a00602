package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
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

import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.core.CBExternalPrincipalsManager;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * "Add another account" screen of the captured-signature list (SigCapListActivity opens it from
 * its account menu and from the "no new contacts" panel).
 *
 * It lists the email accounts already connected for signature capture, with their state
 * (connected / needs reauthorization / being removed). Tapping an account opens
 * ManageNetworkDetailActivity for it (details, reauthorize, disconnect). The button at the bottom
 * starts SigCapAccountEmailActivity with action "add_esc" to connect one more account; when that
 * succeeds this screen finishes with RESULT_OK and the list screen picks up the new captures
 * through its "broadcast_cs_fetch_complete" receiver.
 */
public class SigCapMoreAccounts extends CBActivity implements AdapterView.OnItemClickListener {

    private static final int REQUEST_ADD_ACCOUNT = 100;
    private static final int REQUEST_MANAGE_ACCOUNT = 101;

    private static final String STATUS_CONNECTED = "Completed";
    private static final String STATUS_RUNNING = "Running";
    private static final String STATUS_REAUTH = "JobFailed_NeedsReoauth";
    private static final String STATUS_REMOVING = "Removing";

    private final ArrayList<CBExternalPrincipal> accounts = new ArrayList<>();
    private AccountsAdapter adapter;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_sig_cap_mail_list);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(CBFont.forActionBar(R.string.sig_cap_add_another_account));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        list = (ListView) findViewById(R.id.list);
        list.setDividerHeight(0);
        adapter = new AccountsAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        Button btnConnect = (Button) findViewById(R.id.btnConnect);
        btnConnect.setTypeface(CBFont.TYPEFACE.museoSans500());
        btnConnect.setText(CBFont.getMuseo500Font(R.string.cs_connect_different_email));
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SigCapMoreAccounts.this, SigCapAccountEmailActivity.class);
                intent.putExtra(getString(R.string.action), "add_esc");
                startActivityForResult(intent, REQUEST_ADD_ACCOUNT);
            }
        });

        // Show what is stored locally at once; onResume refreshes it from the server.
        showAccounts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAccounts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_ADD_ACCOUNT) {
            // A new account is connected: go back to the list, which refreshes on the next
            // capture broadcast.
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            // Reauthorized or disconnected: the list of accounts changed.
            setResult(Activity.RESULT_OK);
            refreshAccounts();
        }
    }

    /**
     * Asks the server for the current principals (they are saved into CBSigCapData) and rebuilds
     * the list. Failures leave the local list on screen.
     */
    private void refreshAccounts() {
        CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
            @Override
            public void fetched() {
                if (isFinishing()) {
                    return;
                }
                showAccounts();
            }

            @Override
            public void error() {
                // keep the local list
            }
        });
    }

    private void showAccounts() {
        accounts.clear();
        List<CBExternalPrincipal> principals = CBSigCapData.getInstance().getPrincipals();
        for (CBExternalPrincipal principal : principals) {
            if (principal == null || CBUtil.isEmpty(principal.oAuthUserId) || principal.hasPendingDelete) {
                continue;
            }
            String status = principal.jobStatus == null ? "" : principal.jobStatus;
            if (status.equals(STATUS_CONNECTED) || status.equals(STATUS_RUNNING)
                    || status.equals(STATUS_REAUTH) || status.equals(STATUS_REMOVING)) {
                accounts.add(principal);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CBExternalPrincipal principal = (CBExternalPrincipal) adapter.getItem(position);
        if (STATUS_REMOVING.equals(principal.jobStatus)) {
            return;
        }
        // Read by CBAuthRedirectActivity if the reauthorization goes through the browser.
        SigCapAccountEmailActivity.optionType = "reauth_network";
        Intent intent = new Intent(this, ManageNetworkDetailActivity.class);
        intent.putExtra(ManageNetworkDetailActivity.ARG_PARAM1, principal.contextType);
        intent.putExtra(ManageNetworkDetailActivity.ARG_PARAM2, principal.oAuthUserId);
        intent.putExtra(ManageNetworkDetailActivity.ARG_PARAM3, principal.externalPrincipalId);
        intent.putExtra(ManageNetworkDetailActivity.ARG_PARAM4, principal.jobStatus);
        startActivityForResult(intent, REQUEST_MANAGE_ACCOUNT);
    }

    private class AccountsAdapter extends BaseAdapter {

        private final Context mContext;

        AccountsAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.cs_list_image_layout_large, parent, false);
            }
            CBExternalPrincipal principal = accounts.get(position);

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            String contextType = principal.contextType == null ? "" : principal.contextType;
            if (contextType.equalsIgnoreCase("EmailScanGmail")) {
                icon.setImageResource(R.drawable.network_gmail);
            } else if (contextType.equalsIgnoreCase("EmailScanExchange")) {
                icon.setImageResource(R.drawable.network_exchange);
            } else if (contextType.equalsIgnoreCase("EmailScanMicrosoftGraph")) {
                icon.setImageResource(R.drawable.network_microsoft);
            } else {
                icon.setImageResource(R.drawable.network_email);
            }

            ((TextView) view.findViewById(R.id.title)).setText(CBFont.getMuseo500Font(principal.oAuthUserId));

            TextView summary = (TextView) view.findViewById(R.id.summary);
            summary.setVisibility(View.VISIBLE);
            summary.setTypeface(CBFont.TYPEFACE.museoSans300());
            if (STATUS_REAUTH.equals(principal.jobStatus)) {
                summary.setText(R.string.reauthorize_network);
            } else if (STATUS_REMOVING.equals(principal.jobStatus)) {
                summary.setText(R.string.removing);
            } else {
                summary.setText(R.string.connected_sig_cap);
            }
            view.setEnabled(!STATUS_REMOVING.equals(principal.jobStatus));

            // The check marks the account whose captures the list currently shows.
            boolean selected = principal.externalPrincipalId != null
                    && principal.externalPrincipalId.equals(CBPreferences.getSigCapSelectedPrincipalId());
            view.findViewById(R.id.check).setAlpha(selected ? 1f : 0f);
            view.findViewById(R.id.line).setAlpha(position == getCount() - 1 ? 0f : 1f);
            return view;
        }
    }
}
