/*
 * Checked exception that loginToRace throws when the race data cannot be loaded.
 */
package org.valvilor.mgr;

public class LoginException extends Exception {

}
