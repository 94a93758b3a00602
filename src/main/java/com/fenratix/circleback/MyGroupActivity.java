/*
 * Hosts MyGroupFragment in R.id.container below a data-bound toolbar that acts as the action bar.
 */
package com.fenratix.circleback;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.fenratix.circleback.databinding.ActivityMyGroupBinding;
import com.fenratix.circleback.fragment.MyGroupFragment;
import com.fenratix.circleback.util.CBFont;

public class MyGroupActivity extends AppCompatActivity {

    private MyGroupFragment myGroupFragment;
    private ActivityMyGroupBinding mBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding gives typed access to the layout's views, such as the toolbar used below.
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_my_group);

        mBinding.toolbar.setTitle(CBFont.forActionBar(R.string.my_groups));
        setSupportActionBar(mBinding.toolbar);

        // The fragment is added on first creation only; after the activity is recreated the
        // restored fragment is kept.
        if (savedInstanceState == null) {
            // Runs only on first creation, so rotation or another recreation does not add a second
            // fragment on top of the restored one.
            myGroupFragment = MyGroupFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, myGroupFragment)
                    .commit();
        } else {
            // On recreation the fragment manager has already restored the fragment, and it is
            // looked up by its container id.
            myGroupFragment = (MyGroupFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

    }

}
