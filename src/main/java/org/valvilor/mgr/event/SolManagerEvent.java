/*
 * Carries the SolManager that raised the event; getSolManager returns the constructor argument.
 */
package org.valvilor.mgr.event;

import java.util.EventListener;

import org.valvilor.mgr.SolManager;

public class SolManagerEvent implements EventListener {
    private SolManager sourceManger;

    public SolManagerEvent(SolManager sourceManger) {
        this.sourceManger = sourceManger;
    }

    public SolManager getSolManager() {
        return sourceManger;
    }

}
