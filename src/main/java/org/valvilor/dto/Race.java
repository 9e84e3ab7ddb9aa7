/*
 * A race contract whose only member returns the race's identifier.
 */
package org.valvilor.dto;

public interface Race {

    public abstract Long getRaceId();

}
