/*
 * Holds four string keys and one int request code, 999, as public constants for other classes,
 * with no behaviour of its own.
 */
package org.valvilor.solclient.helpers;

public class ActivityTransitionHelper {

	public static final String SELECT_RACE_USER = "selectRace_user";
	public static final String SELECT_RACE_PASSW = "selectRace_passw";
	public static final String SELECT_RACE_RACEID = "selectRace_raceid";
	public static final int SELECT_RACE_RACE_REQUEST_ID = 999;
	public static final String RACE_LOGIN_FAILURE = "race_loginFailure";
	
}
