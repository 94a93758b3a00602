/*
 * Shows a welcome screen with a connect button and a learn-more button, and hides both buttons
 * when the arguments carry a non-empty action. The Connect button checks the shared CBSigCapData
 * principals. If at least one has an OAuth user id, it asks the host SigCapWelcomeActivity to show
 * the account list; otherwise it starts the account-email screen in "add_esc" mode. The Learn More
 * button opens the educational screen.
 */
package com.fenratix.circleback.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenratix.circleback.ESCEducationalActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SigCapAccountEmailActivity;
import com.fenratix.circleback.SigCapWelcomeActivity;
import com.fenratix.circleback.bean.CBExternalPrincipal;
import com.fenratix.circleback.data.CBSigCapData;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

public class SigCapWelcomeFragment extends Fragment {
    private Button btnConnect, btnLearnMore;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Hides the host activity's action bar while this view is built.
        getActivity().getActionBar().hide();
        View view =inflater.inflate(R.layout.fragment_sig_cap_welcome, container, false);

        ((TextView)view.findViewById(R.id.title)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView)view.findViewById(R.id.desc)).setTypeface(CBFont.TYPEFACE.museoSans300());
        btnConnect = (Button)view.findViewById(R.id.btnConnect);
        btnConnect.setTypeface(CBFont.TYPEFACE.museoSans300());
        btnLearnMore = (Button)view.findViewById(R.id.btnLearnMore);
        btnLearnMore.setTypeface(CBFont.TYPEFACE.museoSans300());

        // The arguments must hold a non-null action string under this key, or isEmpty() throws;
        // any non-empty value leaves only the title and description visible.
        if(!getArguments().getString(getString(R.string.action)).isEmpty()){
            btnConnect.setVisibility(View.GONE);
            btnLearnMore.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here, after onCreateView has assigned both buttons.
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be a SigCapWelcomeActivity for this cast to succeed.
                if(isConnectedAccountAvailable()){
                    ((SigCapWelcomeActivity)getActivity()).showAccountList();
                }else {
                    Intent intent = new Intent(getActivity(), SigCapAccountEmailActivity.class);
                    intent.putExtra(getString(R.string.action), "add_esc");
                    // Started from the host activity, so the result for request code 1002 is
                    // delivered to that activity.
                    getActivity().startActivityForResult(intent, 1002);
                }
            }
        });

        btnLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ESCEducationalActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Counts the shared principals that are non-null and have a non-empty oAuthUserId; for
     * example, a list holding null and one principal with an id gives total 1, so the method
     * returns true.
     */
    private boolean isConnectedAccountAvailable(){
        boolean bool = false;
        int total=0;
        for(int i=0; i< CBSigCapData.getInstance().getPrincipals().size();i++){
            CBExternalPrincipal principal = (CBExternalPrincipal) CBSigCapData.getInstance().getPrincipals().get(i);
            if(principal != null){
                if(!CBUtil.isEmpty(principal.oAuthUserId))
                total++;
            }
        }
        // An empty principal list, or one with only null entries or empty ids, leaves total at 0
        // and returns false.
        if(total>0)
            bool = true;
        return bool;
    }
}
