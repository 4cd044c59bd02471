/*
 * A JavaPOS PIN pad service that keeps open, claim and enable flags plus a JPOS state value, and
 * passes PIN length, terminal ID, PIN entry and cancel requests to a PINConnector. The call order
 * is fixed: open must succeed before claim, setDeviceEnabled needs both, beginEFTTransaction needs
 * an enabled device, and enablePINEntry needs a running transaction and a 16-digit account number.
 * Connector callbacks (PINEntried, PINStopped, PINError, PINChar) append events to eventQueue and
 * call fireEvent, which passes queued events to the EventCallbacks given to open. setFreezeEvents
 * and setDataEventEnabled start delivery again on a new thread. Delivering a data event copies its
 * PIN and KSN into encryptedPIN and additionalSecurityInformation.
 */
package com.evlalio.service;

import com.evlalio.connector.PINConnector;

import java.io.FileWriter;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.PINPadConst;
import jpos.config.JposEntry;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.EventCallbacks;
import jpos.services.PINPadService113;
import jpos.util.tracing.Tracer;

/**
 * The class also implements PINEventListener so that beginEFTTransaction can register this same
 * object with the connector and receive its callbacks.
 */
public class PINService implements PINPadService113, JposConst, PINPadConst,
        PINEventListener, JposServiceInstance {
    /**
     * Created by open if no connector is already assigned. It is set back to null when the device
     * does not report a version.
     */
    protected PINConnector connector;

    /**
     * Set by open; fireEvent passes every event to the application through it.
     */
    private EventCallbacks eventCallbacks;

    /**
     * Holds PINDataEvent, ErrorEvent and IOEvent objects in arrival order. It is created by open
     * and emptied by release and clearInput.
     */
    private Vector eventQueue;

    private JposEntry jposEntries;

    private String version;

    private boolean isOpened;

    private boolean deviceEnabled;

    private boolean isClaimed;

    private boolean dataEventEnabled;

    private boolean freezeEvents;

    private String physicalDeviceDescription;

    /**
     * Holds one of the JPOS_S_* values set by the four state helpers. Calls that succeed usually
     * set idle, unsupported calls set error before throwing, and an open transaction sets busy.
     */
    private int state;

    /**
     * True from the moment the connector accepts getPIN until a PIN callback, endEFTTransaction or
     * release clears it.
     */
    private boolean PINEntryEnabled;

    /**
     * Filled from the PIN part of a PINDataEvent when that event is delivered. open and
     * clearInputProperties reset it to "".
     */
    private String encryptedPIN;

    private String accountNumber;

    private long amount;

    private byte[] track1Data;

    private byte[] track2Data;

    private byte[] track3Data;

    private byte[] track4Data;

    /**
     * Receives the KSN part of a delivered data event. It stays "" for M/S key types because
     * PINEntried builds an empty KSN for them.
     */
    private String additionalSecurityInformation;

    private int transactionHost;

    private int transactionType;

    private String terminalID;

    /**
     * While true, the account, amount, merchant, prompt, track, terminal and transaction type
     * setters refuse changes.
     */
    private boolean isEFTTransactionBegin;

    private String merchantID;

    private String checkHealthText;

    private String availablePromptsList;

    private FileWriter fw = null;

    private static final String LINE_SEPARATOR = System
            .getProperty("line.separator");

    /**
     * Only stores the configuration entry. No connector or device is touched until open.
     */
    public PINService(JposEntry jposEntry) {
        Tracer.getInstance().println("Enter PINPadService constructor\n");

        jposEntries = jposEntry;
    }

    /**********************************************************************
     * the definition of the interface (Standard Object) and related methods
     **********************************************************************/
    public void open(String logicalName, EventCallbacks cb)
            throws JposException {
        Tracer.getInstance().println("Enter SO open");
        if (isOpened)
            throw new JposException(JPOS_E_FAILURE, "Service is already opened");

        // All three entry properties are needed to open the connector; if any one is missing, open
        // fails before a connector is created.
        String cntorClass = (String) jposEntries.getPropertyValue("DeviceClass");
        String cntorName = (String) jposEntries.getPropertyValue("DeviceName");
        String cntorSDK = (String) jposEntries.getPropertyValue("SDK");
        if (cntorClass == null || cntorName == null || cntorSDK == null)
            throw new JposException(JPOS_E_FAILURE,
                    "No connector class found in the jpos.xml");

        // Keeps a connector that is already assigned and creates one only when none exists.
        if (connector == null) {
            connector = new PINConnector();
        }

        boolean reVal = connector.open(cntorClass, cntorName, cntorSDK);
        if (!reVal)
            throw new JposException(JPOS_E_NOHARDWARE,
                    "Fail to open connector," + cntorClass + ":" + cntorName);

        // check on if device exist
        version = connector.getVersion();
        // A null version is taken to mean no device responds. The connector is closed and dropped
        // so the next open starts with a new one.
        if (version == null) {
            connector.close();
            connector = null;
            throw new JposException(JPOS_E_NOHARDWARE,
                    "The device fail to response or no device.");
        }

        // Callbacks and a new queue are set only after the device has answered. A failed open
        // leaves isOpened false, so open can be called again.
        eventCallbacks = cb;
        eventQueue = new Vector();

        idleState();

        encryptedPIN = "";

        additionalSecurityInformation = "";

        deviceEnabled = false;

        freezeEvents = false;

        isOpened = true;
    }

    /**
     * The timeout argument is not used; claiming only sets the flag, and a second claim fails with
     * JPOS_E_ILLEGAL.
     */
    public void claim(int timeout) throws JposException {
        if (!isOpened) {
            errorState();
            throw new JposException(JPOS_E_ILLEGAL,
                    "Device is closed.");
        }
        if (isClaimed) {
            errorState();
            throw new JposException(JPOS_E_ILLEGAL,
                    "Device is already claimed.");
        }

        isClaimed = true;

        idleState();
    }

    public void release() throws JposException {
        if (!isClaimed) // nothing to release
            return;
        // Any PIN entry is cancelled first. Disabling may then end an open transaction abnormally,
        // and last the events still waiting are thrown away.
        if (PINEntryEnabled) {
            connector.cancelPIN();
            PINEntryEnabled = false;
        }

        if (deviceEnabled)
            setDeviceEnabled(false);
        eventQueue.removeAllElements();
        isClaimed = false;

        idleState();
    }

    /**
     * Releases before closing the connector so that PIN entry and any transaction are ended while
     * the connector is still open.
     */
    public void close() throws JposException {
        if (!isOpened)
            return;

        if (isClaimed)
            release();

        connector.close();

        clearInputProperties();

        isOpened = false;

        closedState();
    }

    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        if (!isOpened)
            throw new JposException(JPOS_E_ILLEGAL,
                    "Service is not opened.");
        if (!this.getClaimed())
            throw new JposException(JPOS_E_ILLEGAL,
                    "Service is not claimed");
        // endEFTTransaction cancels PIN entry, unregisters the listener and clears the transaction
        // flag before the new enabled value is stored.
        if (this.deviceEnabled && !deviceEnabled && isEFTTransactionBegin) {
            // disabling in the middle of a transaction ends it abnormally
            this.endEFTTransaction(PPAD_EFT_ABNORMAL);
        }

        this.deviceEnabled = deviceEnabled;

        idleState();
    }

    public boolean getDeviceEnabled() throws JposException {
        return deviceEnabled;
    }

    /**
     * Unfreezing lets queued events flow again. Delivery runs on a new thread, because fireEvent
     * is synchronized and this caller should not block on it.
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        this.freezeEvents = freezeEvents;

        idleState();

        this.fireEventThread();
    }

    public boolean getFreezeEvents() throws JposException {

        return freezeEvents;
    }

    public boolean getClaimed() throws JposException {

        return isClaimed;
    }

    public void directIO(int command, int[] data, Object object)
            throws JposException {
        // No support yet
        // set state
        idleState();
    }

    /**
     * The level argument is not used. The health text is fixed and no device call is made.
     */
    public void checkHealth(int level) throws JposException {
        checkHealthText = "Complete checking health.";
        idleState();
    }

    public String getCheckHealthText() throws JposException {
        return checkHealthText;
    }

    public String getDeviceServiceDescription() throws JposException {
        return DEVICE_SERVICE_DESCRIPTION;
    }

    public int getDeviceServiceVersion() throws JposException {

        return DEVICE_SERVICE_VERSION;
    }

    public String getPhysicalDeviceDescription() throws JposException {
        if (!isOpened)
            throw new JposException(JPOS_E_CLOSED,
                    "Service is closed.");

        // Computed once and cached. Because a successful open requires a non-null version, this is
        // normally the device's version string.
        if (physicalDeviceDescription == null) {
            physicalDeviceDescription = (version == null) ? getPhysicalDeviceName()
                    + "PINPad "
                    : version;
        }
        return physicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException {

        return PHYSICAL_DEVICE_NAME;
    }

    public int getState() throws JposException {

        return state;
    }

    /*********************************************************************
     *  the definition of the interface specified by PINPadService113
     **********************************************************************/
    public void deleteInstance() throws JposException {
        // No support yet
        // set state
        idleState();
    }

    public int getCapDisplay() throws JposException {
        return PPAD_DISP_RESTRICTED_LIST;
    }

    public int getCapLanguage() throws JposException {
        return PPAD_LANG_PINRESTRICTED;
    }

    public boolean getCapKeyboard() throws JposException {
        return false;
    }

    public boolean getCapMACCalculation() throws JposException {
        return false;
    }

    public int getCapPowerReporting() throws JposException {
        return JPOS_PR_NONE;
    }

    public boolean getCapTone() throws JposException {
        return false;
    }

    public boolean getCapStatisticsReporting() throws JposException {
        return false;
    }

    public boolean getCapUpdateStatistics() throws JposException {
        return false;
    }

    public boolean getCapCompareFirmwareVersion() throws JposException {
        return false;
    }

    public boolean getCapUpdateFirmware() throws JposException {
        return false;
    }

    public String getAccountNumber() throws JposException {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) throws JposException {
        if (isEFTTransactionBegin) {
            errorState();
            throw new JposException(JPOS_E_ILLEGAL,
                    "EFT Transaction is beginning to run.");
        }
        // The field is assigned before the check. A rejected number therefore leaves accountNumber
        // null, and enablePINEntry then refuses to start.
        this.accountNumber = checkAccount(accountNumber);
        if (this.accountNumber == null) {
            errorState();
            throw new JposException(JPOS_E_ILLEGAL, "Illegal account number: "
                    + accountNumber + ". " + 16
                    + " digits can be set!");
        }
        idleState();
    }

    public String getAdditionalSecurityInformation() throws JposException {
        return additionalSecurityInformation;
    }

    public long getAmount() throws JposException {
        return amount;
    }

    public void setAmount(long amount) throws JposException {
        if (isEFTTransactionBegin) {
            errorState();
            throw new JposException(JPOS_E_ILLEGAL,
                    "EFT Transaction is beginning to run.");
        }
        this.amount = amount;
        idleState();
    }

    public String getAvailableLanguagesList() throws JposException {
        return "EN,US";
    }

    public String getAvailablePromptsList() throws JposException {
        availablePromptsList = "";
        // Joins all 13 prompt strings with commas. The bounds 13 and 12 follow the length of
        // prompts.
        for (int i = 0; i < 13; i++) {
            availablePromptsList += prompts[i];
            if (i < 12)
                availablePromptsList += ",";
        }

        return availablePromptsList;
    }

    /**
     * Counts only PINDataEvent entries. For example, a queue holding two key events and one data
     * event gives 1.
     */
    public int getDataCount() throws JposException {
        int dc = 0;
        int sz = eventQueue.size();
        for (int i = 0; i < sz; i++) {
            if (isDataEvent(eventQueue.elementAt(i))) {
                dc++;
            }
        }
        return dc;
    }

    public boolean getDataEventEnabled() throws JposException {
        return dataEventEnabled;
    }

    /**
     * Enabling lets a waiting data event be delivered on a new thread. fireEvent turns this flag
     * off again before each data event, so the application must re-enable it for every PIN.
     */
    public void setDataEventEnabled(boolean dataEventEnabled)
            throws JposException {
        this.dataEventEnabled = dataEventEnabled;

        idleState();

        fireEventThread();
    }

    public String getEncryptedPIN() throws JposException {
        return encryptedPIN;
    }

    public int getMaximumPINLength() throws JposException {
        // The first argument 0 reads the value; setMaximumPINLength passes 1 with a value to write
        // it.
        return connector.PIN_MaxPINLen(0, 0);
    }

    public void setMaximumPINLength(int maximumPINLength) throws JposException {
        connector.PIN_MaxPINLen(1, maximumPINLength);
        idleState();
    }

    public String getMerchantID() throws JposException {
        return merchantID;
    }

    public void setMerchantID(String merchantID) throws JposException {
        if (isEFTTransactionBegin) {
            errorState();
            throw new JposException(JPOS_E_ILLEGAL,
                    "EFT Transaction is already beginning to run.");
        }
        this.merchantID = merchantID;
        idleState();
    }

    public int getMinimumPINLength() throws JposException {
        // Reads with 0 as the first argument, in the same way as getMaximumPINLength.
        return connector.PIN_MinPINLen(0, 0);
    }

    public void setMinimumPINLength(int minimumPINLength) throws JposException {
        connector.PIN_MinPINLen(1, minimumPINLength);
        idleState();
    }

    public boolean getPINEntryEnabled() throws JposException {
        return PINEntryEnabled;
    }

    public int getPowerNotify() throws JposException {
        // we do not support power management
        return JPOS_PN_DISABLED;
    }

    public void setPowerNotify(int powerNotify) throws JposException {
        // we do not support power management

        errorState();
        throw new JposException(JPOS_E_ILLEGAL,
                "Unsupported operation: setPowerNotify");

    }

    public int getPowerState() throws JposException {
        // we do not support power management

        return JPOS_PS_UNKNOWN;
    }

    public int getPrompt() throws JposException {
        return Prompt;
    }

    /**
     * The index is stored without a range check here. beginEFTTransaction uses it to pick the
     * display message.
     */
    public void setPrompt(int prompt) throws JposException {
        if (isEFTTransactionBegin) {
            busyState();
            throw new JposException(JPOS_E_ILLEGAL,
                    "an EFT transaction is already beginning to run");
        }
        this.Prompt = prompt;
        idleState();
    }

    public String getPromptLanguage() throws JposException {
        return PromptLanguage;
    }

    /**
     * Only "EN,US" is accepted. Nothing is stored because PromptLanguage already holds that value.
     */
    public void setPromptLanguage(String promptLanguage) throws JposException {
        if (isEFTTransactionBegin) {
            busyState();
            throw new JposException(JPOS_E_ILLEGAL,
                    "an EFT transaction is already beginning to run");
        }
        if (!"EN,US".equals(promptLanguage)) {
            errorState();
            throw new JposException(JPOS_E_FAILURE,
                    "Set PromptLanguage: Only support " + PromptLanguage);
        }
        idleState();
    }

    public String getTerminalID() throws JposException {
        // Asks the connector for the ID on every call and returns its first 10 characters. A null
        // reply gives "".
        terminalID = connector.PIN_TerminalID(true, "", 0);
        return (terminalID == null) ? "" : terminalID.substring(0, 10);
    }

    public void setTerminalID(String terminalID) throws JposException {
        if (isEFTTransactionBegin) {
            busyState();
            throw new JposException(JPOS_E_ILLEGAL,
                    "an EFT transaction is already beginning to run");
        }
        // The ID must be exactly 10 characters, for example "0123456789". This failure throws
        // without changing state.
        int length = terminalID.length();
        if (length != 10) {
            throw new JposException(JPOS_E_FAILURE,
                    "set TerminalID is not 10 digits");
        }
        connector.PIN_TerminalID(false, terminalID, length);
        this.terminalID = terminalID;
        idleState();
    }

    public byte[] getTrack1Data() throws JposException {
        return track1Data;
    }

    /**
     * Stores a copy of the bytes, or an empty array for null or empty input. The getter returns
     * the stored array itself.
     */
    public void setTrack1Data(byte[] track1Data) throws JposException {
        if (isEFTTransactionBegin) {
            busyState();
            throw new JposException(JPOS_E_ILLEGAL,
                    "an EFT transaction is already beginning to run");
        }
        idleState();
        this.track1Data = copyTrack(track1Data);
    }

    public byte[] getTrack2Data() throws JposException {
        return track2Data;
    }

    public void setTrack2Data(byte[] track2Data) throws JposException {
        if (isEFTTransactionBegin) {
            busyState();
            throw new JposException(JPOS_E_ILLEGAL,
                    "an EFT transaction is already beginning to run");
        }
        idleState();
        this.track2Data = copyTrack(track2Data);
    }

    public byte[] getTrack3Data() throws JposException {
        return track3Data;
    }

    public void setTrack3Data(byte[] track3Data) throws JposException {
        if (isEFTTransactionBegin) {
            busyState();
            throw new JposException(JPOS_E_ILLEGAL,
                    "an EFT transaction is already beginning to run");
        }
        idleState();
        this.track3Data = copyTrack(track3Data);
    }

    public int getTransactionType() throws JposException {
        return transactionType;
    }

    /**
     * Stored only for the application to read back; no other method here uses it.
     */
    public void setTransactionType(int transactionType) throws JposException {
        if (isEFTTransactionBegin) {
            busyState();
            throw new JposException(JPOS_E_ILLEGAL,
                    "an EFT transaction is already beginning to run");
        }
        idleState();
        this.transactionType = transactionType;
    }

    public byte[] getTrack4Data() throws JposException {
        return track4Data;
    }

    public void setTrack4Data(byte[] track4Data) throws JposException {
        if (isEFTTransactionBegin) {
            busyState();
            throw new JposException(JPOS_E_ILLEGAL,
                    "an EFT transaction is already beginning to run");
        }
        this.track4Data = copyTrack(track4Data);
        idleState();
    }

    /**
     * Checks the enabled and busy conditions, chooses the key type, picks the prompt text,
     * registers for callbacks, and only then marks the transaction as begun and busy.
     */
    public void beginEFTTransaction(String commandSet, int transactionHost)
            throws JposException {
        if (!deviceEnabled) {
            throw new JposException(JPOS_E_ILLEGAL, "Device is disabled.");
        }
        if (isEFTTransactionBegin)
            throw new JposException(JPOS_E_BUSY, "Another tranaction is beginning to runing.");
        // Matched case-insensitively. Any other command set keeps the current keyType, which
        // starts as M/S.
        if (commandSet.compareToIgnoreCase("DUKPT") == 0)
            keyType = KEY_TYPE_DUKPT;
        else if (commandSet.compareToIgnoreCase("M/S") == 0)
            keyType = KEY_TYPE_MS;
        // Prompt is an index into prompts, so it must be 0 to 12, or this throws
        // ArrayIndexOutOfBoundsException.
        int promptNum = getPrompt();
        displayLCDMessage = prompts[promptNum];
        // Registers this service as the connector's listener, so PIN results come back through the
        // callback methods below.
        this.PIN_StartListener(this);
        this.transactionHost = transactionHost;
        isEFTTransactionBegin = true;

        busyState();
    }

    /**
     * Drops every queued event, including errors and key events. encryptedPIN and
     * additionalSecurityInformation are kept; clearInputProperties resets those.
     */
    public void clearInput() throws JposException {
        eventQueue.clear();
    }

    public void computeMAC(String message, String[] MACValue)
            throws JposException {

        // we do not support this function
        errorState();
        throw new JposException(JPOS_E_ILLEGAL,
                "Unsupported operation: computeMAC");
    }

    public void enablePINEntry() throws JposException {
        Tracer.getInstance().println("Enter enablePINEntry");
        if (!isEFTTransactionBegin)
            throw new JposException(JPOS_E_ILLEGAL,
                    "EFTTransaction is not ready to start.");

        if (accountNumber == null || accountNumber == "") {
            throw new JposException(JPOS_E_ILLEGAL, "Bad account number");
        }

        if (PINEntryEnabled) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "Already in a PIN entry process");
        }
        // PINEntryEnabled is set only after the connector accepts the request, and each callback
        // that ends the entry clears it again.
        boolean reVal = connector.getPIN(keyType, accountNumber, displayLCDMessage);
        if (reVal == false) {
            throw new JposException(JPOS_E_FAILURE, "Enable PINEntry failed");
        }
        PINEntryEnabled = true;
    }

    /**
     * completionCode is not used. Any PIN entry is cancelled before the listener is removed, and
     * then the state goes back to idle.
     */
    public void endEFTTransaction(int completionCode) throws JposException {
        if (isEFTTransactionBegin) {
            if (PINEntryEnabled) {
                connector.cancelPIN();
                PINEntryEnabled = false;
            }

            this.PIN_StopListener();

            isEFTTransactionBegin = false;

            idleState();
        } else {
            throw new JposException(JPOS_E_ILLEGAL, "Tranaction is not beginning to runing.");
        }
    }

    public void updateKey(int mode, String textBlock) throws JposException {

        // we do not support this function
        errorState();
        throw new JposException(JPOS_E_ILLEGAL,
                "Unsupported operation: updateKey");
    }

    public void verifyMAC(String macBlock) throws JposException {

        // we do not support this function
        errorState();
        throw new JposException(JPOS_E_ILLEGAL,
                "Unsupported operation: verifyMAC");

    }

    public void resetStatistics(String statisticsBuffer) throws JposException {

        // we do not support this function
        errorState();
        throw new JposException(JPOS_E_FAILURE,
                "Unsupported operation: resetStatistics");
    }

    public void retrieveStatistics(String[] statisticsBuffer)
            throws JposException {

        // we do not support this function
        errorState();
        throw new JposException(JPOS_E_FAILURE,
                "Unsupported operation: retrieveStatistics");
    }

    public void updateStatistics(String statisticsBuffer) throws JposException {

        // we do not support this function
        errorState();
        throw new JposException(JPOS_E_FAILURE,
                "Unsupported operation: updateStatistics");
    }

    public void compareFirmwareVersion(String firmwareFileName,
                                       int[] compareFirmwareResult) throws JposException {

        // we do not support this function
        errorState();
        throw new JposException(JPOS_E_FAILURE,
                "Unsupported operation: compareFirmwareVersion");
    }

    public void updateFirmware(String firmwareFileName) throws JposException {

        // we do not support this function
        errorState();
        throw new JposException(JPOS_E_FAILURE,
                "Unsupported operation: updateFirmware");
    }

    /**
     * Resets only the two values filled by data events; queued events stay in place.
     */
    public void clearInputProperties() throws JposException {

        encryptedPIN = "";

        additionalSecurityInformation = "";

    }

    /** *******************************************************************
     *  private interfaces and utilities
     * *******************************************************************
     */

    // accepts exactly 16 digits
    private String checkAccount(String ac) {
        // For example, "1234567890123456" returns an equal new string. Fifteen or seventeen
        // characters, or any non-digit such as a space, return null.
        String ret = null;
        if (ac.length() < 16)
            return null;
        if (ac.length() > 16)
            return null;
        for (int i = 0; i < ac.length(); i++) {
            if (!Character.isDigit(ac.charAt(i)))
                return null;
        }
        ret = new String("");
        for (int i = 0; i < ac.length(); i++)
            ret += ac.charAt(i);

        return ret;
    }

    /**
     * The four helpers below only set state; every public method that changes state does it
     * through them.
     */
    private void idleState() {
        state = JPOS_S_IDLE;
    }

    private void errorState() {
        state = JPOS_S_ERROR;
    }

    private void busyState() {
        state = JPOS_S_BUSY;
    }

    private void closedState() {
        state = JPOS_S_CLOSED;
    }

    private boolean isDataEvent(Object obj) {
        return (obj instanceof PINDataEvent);
    }

    /**
     * Starts a new anonymous thread for each call. The synchronized fireEvent makes these threads
     * run their passes one after another.
     */
    private void fireEventThread() {
        new Thread() {
            public void run() {
                fireEvent();
            }
        }.start();
    }

    /**
     * Delivers at most one event per call, taken from the head of the queue. DirectIO deliveries
     * are the exception: they start another pass on a new thread. Frozen events or an empty queue
     * deliver nothing. One pass runs at a time, so no two take the same head event.
     */
    private synchronized void fireEvent() {
        if (freezeEvents) {
            return;
        }
        if (eventQueue.size() == 0) {
            return;
        }
        // Only the head event is examined here. If a PINDataEvent is at the head while data events
        // are disabled, it stays there and the code falls through to the DirectIOEvent scan below.
        JposEvent e = (JposEvent) eventQueue.firstElement();
        if (e instanceof PINDataEvent && dataEventEnabled) {
            eventQueue.remove(0);
            try {
                // Data events are switched off before delivery, so each enable lets through only
                // one PIN. This call also starts a thread that waits for this pass to finish.
                this.setDataEventEnabled(false);
                PINDataEvent pe = (PINDataEvent) e;

                // The properties are filled before fireDataEvent, so the application's handler can
                // read encryptedPIN and additionalSecurityInformation.
                additionalSecurityInformation = pe.getksn();
                encryptedPIN = pe.getpin();

                this.eventCallbacks.fireDataEvent(pe);

                return;
            } catch (Exception ex) {
                // The event has already been removed, so after a failure it is lost and the checks
                // below run on the new head.
                Tracer.getInstance().print(ex);
            }
        }
        if (e instanceof ErrorEvent) {
            eventQueue.remove(0);
            this.eventCallbacks.fireErrorEvent((ErrorEvent) e);
            Tracer.getInstance().println("A ErrorEvent is fired");
            return;
        }
        // Key events at the head are delivered one per pass, with a new pass started for the next
        // one. A burst of keypresses is therefore delivered in order.
        if (e instanceof IOEvent) {
            eventQueue.remove(0);
            this.eventCallbacks.fireDirectIOEvent((DirectIOEvent) e);
            Tracer.getInstance().println("A directIOEvent is fired");

            fireEventThread();
            return;
        }
        // Reached when a held data event sits at the head. Key events are still taken from behind
        // it; for example, a queue of data, key, key delivers the first key now and the second key
        // on the next thread.
        e = null;
        int len = eventQueue.size(), n;
        Tracer.getInstance().println("Total event count: " + len);
        for (n = 0; n < len; n++) {
            e = (JposEvent) eventQueue.get(n);
            if (e instanceof DirectIOEvent) {
                break;
            }
        }

        if (n == len) {
            return;
        } else {
            eventQueue.remove(n);
            this.eventCallbacks.fireDirectIOEvent((DirectIOEvent) e);

            fireEventThread(); // give chances of other events to be fired
        }

        return;
    }

    /**
     * Marks keypress events from PINChar so fireEvent can recognise them at the head of the queue.
     * Other DirectIOEvents are found only by the scan.
     */
    class IOEvent extends DirectIOEvent {
        public IOEvent(Object s, int id, int data, Object p) {
            super(s, id, data, p);
        }
    }

    /**
     * Copies byte by byte into a new array, so later changes to the caller's array do not affect
     * the stored track.
     */
    private byte[] copyTrack(byte[] track) {
        if ((track == null) || (track.length == 0))
            return new byte[0];
        byte[] t = new byte[track.length];
        for (int i = 0; i < track.length; i++)
            t[i] = track[i];
        return t;
    }

    /***************************************************************************
     *  member variables
     ***************************************************************************/
    private static String DEVICE_SERVICE_DESCRIPTION = "JPOS service for SmartPIN L100 PINPad";

    /**
     * Returned as is by getDeviceServiceVersion.
     */
    private static int DEVICE_SERVICE_VERSION = 1013000;

    private static String PHYSICAL_DEVICE_NAME = "SmartPIN L100";

    private static int MAX_PIN_LENGTH = 12;

    private static int MIN_PIN_LENGTH = 4;

    // PIN block layout and key types
    public static final int LEN_KSN_COUNT = 20;

    /**
     * In a DUKPT block, bytes 0 to 19 hold the KSN and bytes 20 to 35 hold the PIN, so the block
     * must be at least 36 bytes long.
     */
    public static final int LEN_PIN_TOTAL = 36;

    /**
     * The key type values are passed to connector.getPIN and decide how PINEntried splits the
     * block.
     */
    public static final int KEY_TYPE_MS = 2;

    public static final int KEY_TYPE_DUKPT = 1;

    /**
     * Chosen from the command set in beginEFTTransaction, and read by enablePINEntry and
     * PINEntried.
     */
    private int keyType = KEY_TYPE_MS;

    private String PromptLanguage = "EN,US";

    /**
     * An index into prompts; getAvailablePromptsList returns the same strings in index order.
     */
    private int Prompt = 0;

    /**
     * Thirteen prompt texts, indexed 0 to 12, which matches the loop bounds in
     * getAvailablePromptsList.
     */
    private String[] prompts = {"Enter PIN", "Processing", "Enter Error",
            "Exceeded", "Approved", "Declined", "Cancelled", "Amount",
            "No Ready", "Idle", "Slide Card", "Insert Card", "Credit/Debit"};

    /**
     * Set by beginEFTTransaction from prompts[Prompt] and sent to the connector with the PIN
     * request.
     */
    private String displayLCDMessage;

    /**
     * The listener registered with the connector for the current transaction; PIN_StopListener
     * sets it back to null.
     */
    private PINEventListener listener;

    /**
     * Called by the connector when a PIN block arrives. It clears PINEntryEnabled, splits the
     * block by keyType and queues the result as a PINDataEvent.
     */
    public void PINEntried(byte[] pinData) {
        // Each byte is turned into a char on its own. With DUKPT, a 36-byte block gives a
        // 20-character ksn and a 16-character pin. With M/S, the first 16 bytes become pin and ksn
        // stays "". Any other keyType queues an event with both fields empty.
        PINEntryEnabled = false;
        String ksn = "";
        String pin = "";
        int i;
        if (keyType == KEY_TYPE_DUKPT) {
            for (i = 0; i < LEN_KSN_COUNT; i++) {
                ksn += (char) pinData[i];
            }
            for (; i < LEN_PIN_TOTAL; i++) {
                pin += (char) pinData[i];
            }
        } else if (keyType == KEY_TYPE_MS) {
            int iLen = 16;
            for (i = 0; i < iLen; i++)
                pin += (char) pinData[i];
        }

        // Queued with PPAD_SUCCESS status and delivered at once only if events are not frozen and
        // data events are enabled.
        PINDataEvent ee = new PINDataEvent(this, PPAD_SUCCESS, ksn, pin);
        eventQueue.add(ee);
        fireEvent();
    }

    public void PINStopped() {
        PINEntryEnabled = false;
        // A cancel is reported as a data event with PPAD_CANCEL status. Delivering it sets
        // encryptedPIN and additionalSecurityInformation to "".
        PINDataEvent ee = new PINDataEvent(this, PPAD_CANCEL, "", "");
        eventQueue.add(ee);
        fireEvent();
    }

    public void PINError() {
        PINEntryEnabled = false;
        // Queued as an input error with JPOS_ER_CLEAR as the suggested response. Unlike data
        // events, it is delivered whenever events are not frozen.
        ErrorEvent ee = new ErrorEvent(this, 201, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
        eventQueue.add(ee);
        fireEvent();
    }

    /**
     * Each keypress is queued as a DirectIO event whose data is the byte and whose object is a
     * one-byte array holding it. PIN entry goes on, so PINEntryEnabled stays as it is.
     */
    public void PINChar(byte c) {
        Tracer.getInstance().println("PIN char received");

        byte[] r = new byte[1];
        r[0] = c;
        // The event id is 0. The byte is both the int data, sign-extended, and the content of the
        // one-byte array.
        IOEvent ee = new IOEvent(this, 0, c, r);
        eventQueue.add(ee);
        fireEvent();
    }

    private void removeListener() {
        listener = null;
    }

    /**
     * Any earlier registration on the connector is removed first, so only this listener stays
     * registered.
     */
    public void PIN_StartListener(PINEventListener listener) {
        this.listener = listener;
        connector.removePINEventListener();
        connector.registerPINEventListener(this.listener);

    }

    /**
     * Unregisters from the connector first and then clears the stored listener reference.
     */
    public void PIN_StopListener() {
        connector.removePINEventListener();
        this.removeListener();
    }
}
