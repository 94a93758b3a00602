/*
 * Thanks the user after an ignore and offers a toggle to stop showing this screen in future; the
 * toggle writes CBPreferences.setEscShowThankYou, which ESCNotContactActivity reads before
 * launching this screen.
 */
package com.fenratix.circleback;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;

public class ESCProblemThankYouActivity extends CBActivity {
    /**
     * Mirrors the check mark and starts false whatever the stored preference is, so the first tap
     * always turns the thank-you screen off.
     */
    private boolean dontShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esc_thank_you);
        // Set at once, so both Done and Back report OK to ESCNotContactActivity, which then
        // finishes too.
        setResult(Activity.RESULT_OK);

        ((TextView)findViewById(R.id.text)).setTypeface(CBFont.TYPEFACE.museoSans300());

        ((TextView)findViewById(R.id.text_show_again)).setTypeface(CBFont.TYPEFACE.museoSans500());

        findViewById(R.id.show_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and saves it at once. The check is visible when the
                // screen should not be shown again.
                dontShow = !dontShow;
                CBPreferences.setEscShowThankYou(!dontShow);
                findViewById(R.id.esc_thank_you_check).setVisibility(dontShow ? View.VISIBLE : View.GONE);
            }
        });

        ((Button)findViewById(R.id.btn_done)).setTypeface(CBFont.TYPEFACE.museoSans500());

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
