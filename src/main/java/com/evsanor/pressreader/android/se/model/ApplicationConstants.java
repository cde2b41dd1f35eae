/*
 * Holds shared integer codes: a milliseconds-per-second factor and a set of MSG_ codes for
 * progress, purchase, subscription, print-subscriber, authorization, error, redirect and sign-in
 * events.
 */
package com.evsanor.pressreader.android.se.model;

public interface ApplicationConstants {
	/**
	 * Multiply a count of seconds by this to get milliseconds, so 5 seconds gives 5000.
	 */
	public final static int MILLISECONDS_IN_SECOND = 1000;

	/**
	 * The MSG_ codes run from 0 to 19 with no gaps or repeats, so each value names exactly one
	 * event.
	 */
	public final static int MSG_SHOW_PROGRESS_DIALOG = 0;
	public final static int MSG_HIDE_PROGRESS_DIALOG = 1;
	public final static int MSG_PURCHASE_BUNDLE_ERROR = 2;
	public final static int MSG_PURCHASE_BUNDLE_OK = 3;
	public final static int MSG_START_ACTIVITY = 4;
	public final static int MSG_NOT_VALID_CC = 5;
	public final static int MSG_REGISTRATION_REQUIRED = 6;
	public final static int MSG_BUNDLE_INFO = 7;
	public final static int MSG_PROMOCODE_ALREADY_APPLIED = 8;
	public final static int MSG_SUBSCRIPTIONS_LOADED = 9;
	public final static int MSG_ERROR_LOAD_SUBSCRIPTIONS = 10;
	public final static int MSG_ERROR_NOT_VALID_PRINT_VALIDATION_KEY = 11;
	public final static int MSG_ERROR_PRINT_VALIDATION_KEY_IN_USE = 12;
	public final static int MSG_PRINT_SUBSCRIBER_INFO_RECEIVED = 13;
	public final static int MSG_PRINT_SUBSCRIBER_VALIDATED = 14;
	public final static int MSG_AUTHORIZED = 15;
	public final static int MSG_ERROR = 16;
	public final static int MSG_BUNDLE_ADJUSTED_PRICE = 17;
	public final static int MSG_DO_REDIRECT = 18;
	public final static int MSG_PROVIDE_SOCIAL_SIGN_IN_ACCOUNT = 19;
}
