package com.evlalio.service;

import jpos.events.DataEvent;

/**
 * A DataEvent that carries the KSN and the PIN block of one PIN entry.
 */
public class PINDataEvent extends DataEvent {
    private String ksn;

    private String pin;

    public PINDataEvent(Object source, int status, String ksn, String pin) {
        super(source, status);
        this.ksn = ksn;
        this.pin = pin;
    }

    public String getksn() {
        return ksn;
    }

    public String getpin() {
        return pin;
    }
}
