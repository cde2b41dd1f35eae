package com.evsanor.pressreader.android.core;

import java.util.HashSet;

/**
 * Error codes carried in the error-code element of a delivery queue response; 0 means no error.
 */
public final class HttpResponseCodes
{
	public static final int Unable2ParseRequest = 1;
	public static final int SubscriptionError = 2;

	public static final int AutomaticDownloadNotConfirmed = 3; //Automatic download not confirmed

	public static final int GetLatestIssueNotConfirmed = 4; //	Get latest issue not confirmed

	public static final int RestrictedOnMobileDevices = 5; //	Query is restricted on mobile devices

	public static final int CannotFindIssue = 6; //	Cannot find specified issue. Issue is removed from catalog

	public static final int IssueNotAvailableForSale = 7; //	Issue not available for sale.

	public static final int Unable2ProcessRequest = 100; // Unable to process request
	
	public static final int UnknownRequestType = 101; // Unknown request type
	
	public static final int DuplicatedClientName = 200; // Duplicated client name.

	public static final int TooManyActivations = 201; // Too many activations using this number 
	
	public static final int TooManyMobileActivations = 202; // Too many activations on mobile device. 
	
	public static final int WrongActivationNumber = 203; // Wrong activation number
	
	public static final int WrongClientNumber = 204; // Wrong client number
	
	public static final int UserBlackList = 206; // User blacklisted
	
	public static final int AuthenticationRequired = 400; // Authentication required
	
	public static final int IssueIsInArchive = 401; // Specified issue is in archive
	
	/**
	 * Shares 401 with IssueIsInArchive, so the two cannot be told apart by value and the set below
	 * holds 401 once.
	 */
	public static final int InvalidUserNamePassword = 401; // Invalid user name or password.
	
	public static final int DownloadingNotAllowed = 410; // Downloading of this issue is not allowed.
	
	public static final int ContentNotAllowed = 411; // Content not allowed.
	
	public static final int DownloadingProhibited = 420; // Downloading of this issue 
														//            (yet) prohibited.
	
	public static final int ReadingProhibited = 421; // Reading of this issue prohibited.
	
    public static final int RegionProhibited = 450; // Country/region prohibited.
    
	public static final int CityProhibited = 451; // City prohibited.
	
	/**
	 * Set of every code named above, used to spot codes this client has no name for.
	 */
	private final static HashSet<Integer> codes = new HashSet<Integer>();
	
	static {
		codes.add(Unable2ParseRequest);
		codes.add(SubscriptionError); 
		codes.add(AutomaticDownloadNotConfirmed);
		codes.add(GetLatestIssueNotConfirmed);
		codes.add(RestrictedOnMobileDevices);
		codes.add(CannotFindIssue);
		codes.add(IssueNotAvailableForSale);
		codes.add(Unable2ProcessRequest);
		codes.add(UnknownRequestType);
		codes.add(DuplicatedClientName);
		codes.add(TooManyActivations);
		codes.add(TooManyMobileActivations);
		codes.add(WrongActivationNumber);
		codes.add(WrongClientNumber);
		codes.add(UserBlackList);
		codes.add(AuthenticationRequired);
		codes.add(IssueIsInArchive);
		codes.add(InvalidUserNamePassword);
		codes.add(DownloadingNotAllowed);
		codes.add(ContentNotAllowed);
		codes.add(DownloadingProhibited);
		codes.add(ReadingProhibited);
		codes.add(RegionProhibited);
		codes.add(CityProhibited);
	}
	
	/**
	 * Zero counts as success, not unknown; any nonzero value outside the list is unknown.
	 */
	public static boolean isUnknownError(int code) {
		return code != 0 && !codes.contains(code);
	}
}
