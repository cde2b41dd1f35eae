package com.evsanor.pressreader.android.core;

/**
 * Profile of the signed-in user of a service, as returned by get-user-profile.
 */
public class UserSocialProfile {

	/**
	 * Each field is null until its setter runs, so getFullName is null until setFullName is
	 * called.
	 */
	private String mFullName;
	private String mUserName;
	private String mLogonName;
	private String mProfilePhotoUrl;
	private String mUserRegisteredCountry;

	/**
	 * Missing name parts become empty and the joining space is trimmed, so "Ann" and null give
	 * "Ann", and two missing parts give "".
	 */
	public void setFullName(String firstName, String lastName) {
		// The same holds the other way: null and "Lee" give "Lee".
		mFullName = String.format("%s %s", firstName != null ? firstName : "", lastName != null ? lastName : "").trim();
	}

	public String getFullName() {
		return mFullName;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public void setLogonName(String logonName) {
		mLogonName = logonName;
	}

	public String getLogonName() {
		return mLogonName;
	}

	public void setProfilePhotoUrl(String profilePhotoUrl) {
		mProfilePhotoUrl = profilePhotoUrl;
	}

	public String getProfilePhotoUrl() {
		return mProfilePhotoUrl;
	}

	public void setUserRegisteredCountry(String userRegisteredCountry) {
		mUserRegisteredCountry = userRegisteredCountry;
	}

	/**
	 * Two-letter ISO code of the country the user registered in; may be null.
	 */
	public String getUserRegisteredCountry() {
		return mUserRegisteredCountry;
	}
}
