package com.evsanor.pressreader.android;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.MenuItem;

import com.evsanor.pressreader.android.view.RegistrationFragment;

/**
 * Hosts the registration form. Each edition supplies its own form through
 * createRegistrationFragment; the intent extras are handed to the form as its arguments.
 */
public abstract class RegistrationActivity extends BaseActivity {

    private static final String FRAGMENT_TAG = "registration";

    /**
     * Called only when the screen is first created. After a restore the form comes back from the
     * fragment manager, and this is not called.
     */
    protected abstract Fragment createRegistrationFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // After a configuration change the fragment manager restores the form itself.
        if (savedInstanceState == null) {
            Fragment fragment = createRegistrationFragment();
            if (getIntent().getExtras() != null) {
                // The form gets its own copy of the extras, so changes to its arguments stay out
                // of the intent.
                fragment.setArguments(new Bundle(getIntent().getExtras()));
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The form steps back through its own pages before the screen is left.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // onBackClicked returns true when the form used the back step itself. On false, or for any
        // other kind of fragment, the screen closes.
        if (fragment instanceof RegistrationFragment && ((RegistrationFragment) fragment).onBackClicked()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through the same path as the back key, so it also steps back through the
            // form's pages first.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
