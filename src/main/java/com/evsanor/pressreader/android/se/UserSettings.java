/*
 * Turns tips off for every user, because isShowTips ignores its argument and returns false; it
 * also adds a preference key constant.
 */
package com.evsanor.pressreader.android.se;

public class UserSettings extends com.evsanor.pressreader.android.core.configuration.UserSettings {

	public static final String GIGYA_ONLINE_KEY = "gigya_online_key";

	@Override
	public boolean isShowTips(String externalUserId) {
		return false;
	}

}
