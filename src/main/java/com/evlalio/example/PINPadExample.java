/*
 * Takes one PIN from the device named "PINPad" in jpos.xml and prints what the control returns.
 * The main thread opens, claims and enables the device, starts an EFT transaction for the account
 * in args[0] with the command set in args[1], and starts PIN entry. It then blocks on a latch. The
 * error listener or the data listener releases that latch, and then the transaction ends and the
 * device closes. Two arguments are needed: with fewer, args[0] or args[1] throws before any
 * JposException handler is reached.
 */
package com.evlalio.example;

import java.util.concurrent.CountDownLatch;

import jpos.JposConst;
import jpos.JposException;
import jpos.PINPad;
import jpos.PINPadConst;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

/**
 * Takes one PIN through the JavaPOS control jpos.PINPad, with the "PINPad" entry of jpos.xml.
 * Arguments: the account number and the command set ("DUKPT" or "M/S").
 */
public class PINPadExample {
    public static void main(String[] args) throws Exception {
        final PINPad pinPad = new PINPad();
        // A count of one means the first data or error event releases the main thread, and any
        // later countDown has no further effect.
        final CountDownLatch ended = new CountDownLatch(1);
        pinPad.addDirectIOListener(new DirectIOListener() {
            public void directIOOccurred(DirectIOEvent e) {
                // The event's int data is printed as a character with no newline, so each key echo
                // appears on the same line.
                System.out.print((char) e.getData());
            }
        });
        pinPad.addDataListener(new DataListener() {
            public void dataOccurred(DataEvent e) {
                try {
                    System.out.println();
                    System.out.println("Status: " + e.getStatus());
                    System.out.println("EncryptedPIN: " + pinPad.getEncryptedPIN());
                    System.out.println("AdditionalSecurityInformation: "
                            + pinPad.getAdditionalSecurityInformation());
                } catch (JposException ex) {
                    // A listener method cannot throw JposException, so the getter failures are
                    // printed here instead.
                    System.out.println(ex.getMessage());
                }
                // This sits outside the try so that main is released even when a getter fails.
                ended.countDown();
            }
        });
        pinPad.addErrorListener(new ErrorListener() {
            public void errorOccurred(ErrorEvent e) {
                System.out.println();
                System.out.println("Error: " + e.getErrorCode());
                ended.countDown();
            }
        });
        try {
            pinPad.open("PINPad");
            pinPad.claim(1000);
            pinPad.setDeviceEnabled(true);
            pinPad.setAccountNumber(args[0]);
            pinPad.beginEFTTransaction(args[1], 1);
            // Until DataEventEnabled is true, a finished entry stays queued, so the data listener
            // never runs and the latch is never released.
            pinPad.setDataEventEnabled(true);
            System.out.println("Type the PIN, then Enter (Enter alone cancels):");
            pinPad.enablePINEntry();
            // There is no timeout, so this waits for as long as no event arrives.
            ended.await();
            // The transaction ends as normal whether the entry completed, was cancelled or
            // reported an error.
            pinPad.endEFTTransaction(PINPadConst.PPAD_EFT_NORMAL);
        } catch (JposException e) {
            System.out.println("Error " + e.getErrorCode() + ": " + e.getMessage());
        }
        // Close only when the control is not already closed, for example after open failed.
        if (pinPad.getState() != JposConst.JPOS_S_CLOSED)
            pinPad.close();
    }
}
