package com.evlalio.service;

/**
 * Callbacks from the PINConnector's reader thread to the service that registered itself.
 */
public interface PINEventListener {
    void PINEntried(byte[] pinData);

    void PINStopped();

    void PINError();

    void PINChar(byte c);
}
