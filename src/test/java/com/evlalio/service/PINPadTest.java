/*
 * Runs the PINPad service through the jpos.PINPad control and checks open/claim/enable rules,
 * property validation, unsupported operations and the PIN entry event flow. Before each open, the
 * test writes the keys to type into a file and points the shared jpos.xml entry's DeviceName at
 * it. The before-method adds one queue as the data, error and directIO listener, so each test
 * reads events in arrival order with next(). The after-method closes the control whenever it is
 * still open.
 */
package com.evlalio.service;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.PINPad;
import jpos.PINPadConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.loader.JposServiceLoader;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the service as applications do: through jpos.PINPad, loaded by JCL from jpos.xml, with
 * the device's stand-in reading keys from a keypad file that each test writes.
 */
public class PINPadTest implements JposConst, PINPadConst {
    /**
     * This one registry entry is shared by every test and changes made to it persist, so each test
     * sets DeviceName before opening, and any test that removes a property puts it back.
     */
    private static final JposEntry ENTRY = JposServiceLoader.getManager().getEntryRegistry()
            .getJposEntry("PINPad");

    private static final String ACCOUNT = "4111111111111111";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PINPad pinPad = new PINPad();

    /**
     * A single queue keeps the relative order of key echoes, data events and error events.
     */
    private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();

    @Before
    public void listen() {
        // Each listener interface has a single method, so the queue's add method fits all three.
        pinPad.addDataListener(events::add);
        pinPad.addErrorListener(events::add);
        pinPad.addDirectIOListener(events::add);
    }

    @After
    public void closePINPad() throws JposException {
        // Closing a control that is already closed would throw, so the state is checked first.
        if (pinPad.getState() != JPOS_S_CLOSED)
            pinPad.close();
    }

    /**
     * Writes the keys to a new temporary file and points DeviceName at it; this must happen before
     * open for that open to read the file.
     */
    private void keypad(String keys) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), keys.getBytes());
        ENTRY.modifyPropertyValue("DeviceName", file.getPath());
    }

    private void openEnabled(String keys) throws Exception {
        keypad(keys);
        pinPad.open("PINPad");
        pinPad.claim(0);
        pinPad.setDeviceEnabled(true);
    }

    private JposEvent next() throws InterruptedException {
        // Waits up to five seconds; a null result fails the test with "no event".
        JposEvent e = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event", e);
        return e;
    }

    /**
     * Returns nothing; it asserts that the call throws JposException with exactly this error code.
     */
    private static void assertError(int code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(JposException.class, call).getErrorCode());
    }

    @Test
    public void openReadsTheDeviceAndCloseReleasesIt() throws Exception {
        openEnabled("");
        assertEquals(JPOS_S_IDLE, pinPad.getState());
        assertEquals("SmartPIN L100 stand-in 1.0", pinPad.getPhysicalDeviceDescription());
        pinPad.close();
        assertEquals(JPOS_S_CLOSED, pinPad.getState());
    }

    @Test
    public void openFailsWithoutAPropOrADevice() throws Exception {
        // A DeviceName path that does not exist makes open fail with NOHARDWARE.
        ENTRY.modifyPropertyValue("DeviceName", new File(folder.getRoot(), "none").getPath());
        assertError(JPOS_E_NOHARDWARE, () -> pinPad.open("PINPad"));
        // Without the SDK property open fails with FAILURE; the finally block restores the
        // property so later tests can still open.
        Object sdk = ENTRY.removeProperty("SDK");
        try {
            assertError(JPOS_E_FAILURE, () -> pinPad.open("PINPad"));
        } finally {
            ENTRY.addProperty("SDK", sdk);
        }
    }

    @Test
    public void claimIsRefusedTwiceAndReleaseDisables() throws Exception {
        openEnabled("");
        // A second claim from the same control is refused as ILLEGAL.
        assertError(JPOS_E_ILLEGAL, () -> pinPad.claim(0));
        pinPad.release();
        assertFalse(pinPad.getClaimed());
        assertFalse(pinPad.getDeviceEnabled());
    }

    @Test
    public void enableNeedsAClaimAndDisableEndsTheTransaction() throws Exception {
        keypad("");
        pinPad.open("PINPad");
        assertError(JPOS_E_ILLEGAL, () -> pinPad.setDeviceEnabled(true));
        pinPad.claim(0);
        pinPad.setDeviceEnabled(true);
        pinPad.beginEFTTransaction("DUKPT", 1);
        // Disabling ends the open transaction, so there is nothing left for endEFTTransaction to
        // end.
        pinPad.setDeviceEnabled(false);
        assertError(JPOS_E_ILLEGAL, () -> pinPad.endEFTTransaction(PPAD_EFT_NORMAL));
    }

    @Test
    public void describesTheDeviceAndTheService() throws Exception {
        openEnabled("");
        assertEquals("SmartPIN L100", pinPad.getPhysicalDeviceName());
        assertEquals("JPOS service for SmartPIN L100 PINPad", pinPad.getDeviceServiceDescription());
        assertEquals(1013000, pinPad.getDeviceServiceVersion());
        assertEquals(3, pinPad.getCapDisplay());
        assertFalse(pinPad.getCapMACCalculation());
        pinPad.checkHealth(JPOS_CH_INTERNAL);
        assertEquals("Complete checking health.", pinPad.getCheckHealthText());
        assertEquals(JPOS_PN_DISABLED, pinPad.getPowerNotify());
        assertEquals(JPOS_PS_UNKNOWN, pinPad.getPowerState());
    }

    @Test
    public void transactionPropertiesAreCheckedAndHeldDuringATransaction() throws Exception {
        openEnabled("");
        // The first two account numbers are refused for being fifteen characters long or
        // containing a non-digit; ACCOUNT has sixteen digits.
        assertError(JPOS_E_ILLEGAL, () -> pinPad.setAccountNumber("411111111111111"));
        assertError(JPOS_E_ILLEGAL, () -> pinPad.setAccountNumber("411111111111111x"));
        pinPad.setAccountNumber(ACCOUNT);
        byte[] track = {1, 2};
        pinPad.setTrack1Data(track);
        // Changing the caller's array after the set must not change the stored track data.
        track[0] = 9;
        assertArrayEquals(new byte[] {1, 2}, pinPad.getTrack1Data());
        assertError(JPOS_E_FAILURE, () -> pinPad.setPromptLanguage("FR,FR"));
        assertTrue(pinPad.getAvailablePromptsList().startsWith("Enter PIN,Processing,"));
        pinPad.beginEFTTransaction("M/S", 1);
        // Setting the amount is refused during a transaction, while the account number set before
        // it can still be read.
        assertError(JPOS_E_ILLEGAL, () -> pinPad.setAmount(100));
        assertEquals(ACCOUNT, pinPad.getAccountNumber());
    }

    @Test
    public void terminalIDIsStoredOnTheDevice() throws Exception {
        openEnabled("");
        // "123" is refused, and the ten-character ID must still be readable after close and a
        // fresh open.
        assertError(JPOS_E_FAILURE, () -> pinPad.setTerminalID("123"));
        pinPad.setTerminalID("T123456789");
        pinPad.close();
        openEnabled("");
        assertEquals("T123456789", pinPad.getTerminalID());
    }

    @Test
    public void pinLengthLimitsAreHeldAndAppliedByTheDevice() throws Exception {
        openEnabled("1234\n");
        pinPad.setMaximumPINLength(6);
        pinPad.setMinimumPINLength(5);
        try {
            assertEquals(6, pinPad.getMaximumPINLength());
            assertEquals(5, pinPad.getMinimumPINLength());
            pinPad.setAccountNumber(ACCOUNT);
            pinPad.beginEFTTransaction("M/S", 1);
            // The device refuses the PIN before enablePINEntry returns, so it fails as well.
            assertError(JPOS_E_FAILURE, pinPad::enablePINEntry);
            // Four echoes arrive, one per digit typed, and then an ErrorEvent follows.
            for (int i = 0; i < 4; i++)
                assertTrue(next() instanceof DirectIOEvent);
            assertTrue(next() instanceof ErrorEvent);
        } finally {
            // The defaults are restored in finally because later tests type four-digit PINs.
            pinPad.setMaximumPINLength(12);
            pinPad.setMinimumPINLength(4);
        }
    }

    @Test
    public void unsupportedOperationsAreRefused() throws Exception {
        openEnabled("");
        // MAC and key operations are refused as ILLEGAL, statistics and firmware calls fail with
        // FAILURE, and directIO is accepted.
        assertError(JPOS_E_ILLEGAL, () -> pinPad.computeMAC("m", new String[1]));
        assertError(JPOS_E_ILLEGAL, () -> pinPad.verifyMAC("m"));
        assertError(JPOS_E_ILLEGAL, () -> pinPad.updateKey(0, "k"));
        assertError(JPOS_E_FAILURE, () -> pinPad.retrieveStatistics(new String[1]));
        assertError(JPOS_E_FAILURE, () -> pinPad.updateFirmware("f"));
        assertError(JPOS_E_ILLEGAL, () -> pinPad.setPowerNotify(JPOS_PN_ENABLED));
        pinPad.directIO(0, new int[1], null);
    }

    @Test
    public void eftTransactionDeliversTheKeysAndThePINBlock() throws Exception {
        // The file holds two lines, one PIN for each pass of the loop below.
        openEnabled("1234\n1234\n");
        pinPad.setAccountNumber(ACCOUNT);
        for (String commandSet : new String[] {"DUKPT", "M/S"}) {
            pinPad.beginEFTTransaction(commandSet, 1);
            pinPad.setDataEventEnabled(true);
            pinPad.enablePINEntry();
            for (int i = 0; i < 4; i++)
                assertEquals('*', ((DirectIOEvent) next()).getData());
            // Status 1 marks a completed entry; the cancel tests below expect status 2 instead.
            assertEquals(1, ((DataEvent) next()).getStatus());
            assertEquals("041225EEEEEEEEEE", pinPad.getEncryptedPIN());
            // DUKPT must add 20 characters of security information, and M/S must add none.
            assertEquals(commandSet.equals("DUKPT") ? 20 : 0,
                    pinPad.getAdditionalSecurityInformation().length());
            pinPad.endEFTTransaction(PPAD_EFT_NORMAL);
        }
    }

    @Test
    public void eftTransactionNeedsAnEnabledDeviceAnAccountAndNoOtherTransaction()
            throws Exception {
        keypad("");
        pinPad.open("PINPad");
        pinPad.claim(0);
        // Begin is refused before enable, and enablePINEntry is refused with no transaction, and
        // again when no account number has been set.
        assertError(JPOS_E_ILLEGAL, () -> pinPad.beginEFTTransaction("DUKPT", 1));
        pinPad.setDeviceEnabled(true);
        assertError(JPOS_E_ILLEGAL, pinPad::enablePINEntry);
        pinPad.beginEFTTransaction("DUKPT", 1);
        // A second begin while a transaction is open fails with BUSY rather than ILLEGAL.
        assertError(JPOS_E_BUSY, () -> pinPad.beginEFTTransaction("DUKPT", 1));
        assertError(JPOS_E_ILLEGAL, pinPad::enablePINEntry);
    }

    @Test
    public void cancelAndTimeOutEndWithoutAPIN() throws Exception {
        // Enter alone cancels; then the keypad's input has ended, which times out.
        openEnabled("\n");
        pinPad.setAccountNumber(ACCOUNT);
        for (int i = 0; i < 2; i++) {
            pinPad.beginEFTTransaction("M/S", 1);
            pinPad.setDataEventEnabled(true);
            pinPad.enablePINEntry();
            // Both passes end with status 2 and an empty EncryptedPIN, so each ends ABNORMAL.
            assertEquals(2, ((DataEvent) next()).getStatus());
            assertEquals("", pinPad.getEncryptedPIN());
            pinPad.endEFTTransaction(PPAD_EFT_ABNORMAL);
        }
    }

    @Test
    public void hostCancelAbortsTheDevice() throws Exception {
        File pipe = new File(folder.getRoot(), "keypad");
        // A named pipe delivers keys only when they are written here, so the entry stays running;
        // this needs a system that provides mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ENTRY.modifyPropertyValue("DeviceName", pipe.getPath());
        pinPad.open("PINPad");
        pinPad.claim(0);
        pinPad.setDeviceEnabled(true);
        pinPad.setAccountNumber(ACCOUNT);
        pinPad.beginEFTTransaction("DUKPT", 1);
        pinPad.setDataEventEnabled(true);
        pinPad.enablePINEntry();
        try (FileOutputStream keys = new FileOutputStream(pipe)) {
            // Keys already typed leave the entry running.
            keys.write("12".getBytes());
            for (int i = 0; i < 2; i++)
                assertTrue(next() instanceof DirectIOEvent);
            assertError(JPOS_E_ILLEGAL, pinPad::enablePINEntry);
            // An abnormal end aborts the running entry, and that entry then reports status 2.
            pinPad.endEFTTransaction(PPAD_EFT_ABNORMAL);
            assertEquals(2, ((DataEvent) next()).getStatus());

            // Release aborts as well and drops the event that the abort queued.
            pinPad.beginEFTTransaction("DUKPT", 1);
            // Frozen events keep the abort's event queued, so the release below must discard it
            // for DataCount to read 0 after the new claim.
            pinPad.setFreezeEvents(true);
            pinPad.enablePINEntry();
            pinPad.release();
            pinPad.claim(0);
            assertEquals(0, pinPad.getDataCount());
        }
    }

    /**
     * The timeout bounds the DataCount polling loops, which have no limit of their own.
     */
    @Test(timeout = 20000)
    public void dataEventsWaitUntilEnabledAndUnfrozen() throws Exception {
        // The first line completes a PIN, and the lone Enter cancels the second entry.
        openEnabled("1234\n\n");
        pinPad.setAccountNumber(ACCOUNT);
        pinPad.beginEFTTransaction("M/S", 1);
        pinPad.enablePINEntry();
        for (int i = 0; i < 4; i++)
            assertTrue(next() instanceof DirectIOEvent);
        // The completed entry is queued while data events are disabled, so no event may have been
        // delivered yet.
        while (pinPad.getDataCount() == 0)
            Thread.sleep(10);
        assertTrue(events.isEmpty());
        pinPad.setFreezeEvents(true);
        pinPad.setDataEventEnabled(true);
        // While events are frozen, enabling data events still delivers nothing within 300 ms.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        pinPad.setFreezeEvents(false);
        assertEquals(1, ((DataEvent) next()).getStatus());
        // Delivering the data event resets DataEventEnabled to false.
        assertFalse(pinPad.getDataEventEnabled());
        assertEquals("041225EEEEEEEEEE", pinPad.getEncryptedPIN());
        // Clearing the input properties empties EncryptedPIN even though the transaction is still
        // open.
        pinPad.clearInputProperties();
        assertEquals("", pinPad.getEncryptedPIN());
        pinPad.endEFTTransaction(PPAD_EFT_NORMAL);

        pinPad.beginEFTTransaction("M/S", 1);
        pinPad.enablePINEntry();
        while (pinPad.getDataCount() == 0)
            Thread.sleep(10);
        // clearInput discards the queued cancel event without delivering it.
        pinPad.clearInput();
        assertEquals(0, pinPad.getDataCount());
    }
}
