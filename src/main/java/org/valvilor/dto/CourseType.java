/*
 * The two course command kinds kept in MyBoat's lastCommandType field.
 */
package org.valvilor.dto;

public enum CourseType {
	cc, twa
}
