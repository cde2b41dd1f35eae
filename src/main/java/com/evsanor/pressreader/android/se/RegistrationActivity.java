/*
 * Makes the shared registration screen use this package's registration fragment.
 */
package com.evsanor.pressreader.android.se;

import androidx.fragment.app.Fragment;

import com.evsanor.pressreader.android.se.view.RegistrationFragment;

public class RegistrationActivity extends com.evsanor.pressreader.android.RegistrationActivity {
	@Override
	protected Fragment createRegistrationFragment() {
		return new RegistrationFragment();
	}
}
