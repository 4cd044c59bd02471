/*
 * Bridges Java to a native PIN pad library, loaded once in the static block. open, getVersion,
 * close and the PIN settings calls pass straight through to native methods. getPIN stores its
 * arguments in fields and starts a reader thread, which makes the blocking native PIN request and
 * reports the outcome to the registered listener. The isPINEntry flag is shared with that thread:
 * the reader clears it on an unknown status, so getPIN, after waiting 300 ms, can return false.
 */
package com.evlalio.connector;

import com.evlalio.service.PINEventListener;

import jpos.util.tracing.Tracer;

public class PINConnector {
    static {
        Tracer.getInstance().println("Load JNI connector library...");
        // Loading in the static initializer binds the native methods when the class is
        // initialized, before any instance can call them.
        System.loadLibrary("com_evlalio_connector_PINConnector");
    }
    
    private int keyType;
    private String account;
    private String message;
    /**
     * Volatile because the reader thread writes it while the caller of getPIN or cancelPIN reads
     * it.
     */
    private volatile boolean isPINEntry;
    
	private PINEventListener listener;
	private ThreadProc readerThread;
	
	/**
	 * Status bytes returned by PIN_GetPINj. These four count as normal endings; any other value
	 * clears isPINEntry and, if non-negative, triggers PINError.
	 */
	public static final byte PIN_SUCCESS          = 0x01;
    public static final byte PIN_TIME_OUT         = 0x67 ;
    public static final byte PIN_ACTION_CANCELED   = 0x69 ;
    public static final byte PIN_ACTION_ABORTED    = 0x6a ;

    public boolean open(String DeviceClass, String DeviceName, String SDK) {
        isPINEntry = false;
        // Clears any earlier listener, so register one after open.
        listener = null;
		return Pay_Openj(DeviceClass, DeviceName, SDK);
	}
	
	public String getVersion() {
		return Pay_GetVersionj();
	}
	
	public void close() {
	    isPINEntry = false;
		Pay_Closej();
	}
	
	public boolean getPIN(int keyType, String account, String message) {
	    // Set before the thread starts, so the reader's later write of false is not overwritten.
	    isPINEntry = true;
	    this.keyType = keyType;
	    this.account = account;
	    this.message = message;
            readerThread = new ThreadProc();
            readerThread.start();
            
            // Give the reader thread time to report an early failure
            try {
                Thread.sleep(300);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
	    // True unless the reader reported a failure within the 300 ms wait; a failure reported
	    // after that still returns true here.
	    return isPINEntry;
	}
	
   public boolean cancelPIN() {
        isPINEntry = false;
        boolean res = PIN_CancelPINj();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The interrupt only cuts short the reader's sleeps. Each one is caught and run goes on.
        // Before the first getPIN there is no reader thread to interrupt.
        if (readerThread != null)
            readerThread.interrupt();
        return res;
    }

   public String PIN_TerminalID(boolean m_bType, String sTerminal, int length) {
       return PIN_TerminalIDj(m_bType, sTerminal, length);
    }
   
   public int PIN_MaxPINLen(int lGetSet, int value) {
       return PIN_MaxPINLenj(lGetSet, value);
   }
   
   public int PIN_MinPINLen(int lGetSet, int value) {
       return PIN_MinPINLenj(lGetSet, value);
   }
   
   public int PIN_SetPrompt() {
       return PIN_SetPromptj();
   }
   
	public void registerPINEventListener(PINEventListener eventListener) {
		this.listener = eventListener;
	}
	
	public void removePINEventListener() {
		this.listener = null;
	}
	
	private native boolean Pay_Openj(String deviceClass, String deviceName, String sdk);
	private native String Pay_GetVersionj();
	private native void Pay_Closej();
	private native byte PIN_GetPINj(int keyType, String account, int accountLength, String message);
	private native byte ReadPINNumberj(byte[] data);
	private native boolean PIN_CancelPINj();
	private native String PIN_TerminalIDj(boolean m_bType, String sTerminal, int length);
	private native int PIN_MaxPINLenj(int lGetSet, int value);
	private native int PIN_MinPINLenj(int lGetSet, int value);
	private native int PIN_SetPromptj();
	
	/**
	 * Each getPIN call starts a new instance, which reads the outer keyType, account and message
	 * fields.
	 */
	class ThreadProc extends Thread {
	    @Override
	    public void run() {
	        byte[] buf = new byte[256];
            // Blocks until the device finishes. account must be non-null, since its length is
            // taken here.
            byte res = PIN_GetPINj(keyType, account, account.length(), message);
	        
            if (res == PIN_SUCCESS || res == PIN_TIME_OUT || res == PIN_ACTION_CANCELED || res == PIN_ACTION_ABORTED) {
            }else{
                isPINEntry = false;
            }
            
            try {
                ThreadProc.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            
            // Negative status bytes produce no callback. The listener is read once, since another
            // thread may remove it meanwhile.
            PINEventListener listener = PINConnector.this.listener;
            if (listener != null && res >= 0) {
                if (res == PIN_SUCCESS) {
                    // The native call fills buf and returns the count; only that many bytes are
                    // copied, so a return of 4 gives the listener a 4-byte array.
                    byte  len = ReadPINNumberj(buf);
                    byte[] data = new byte[len];
                    for (int i = 0; i < len; i++) {
                        data[i] = buf[i];
                    }
                    listener.PINEntried(data);
                } else if (res == PIN_TIME_OUT || res == PIN_ACTION_CANCELED || res == PIN_ACTION_ABORTED) {
                    listener.PINStopped();
                } else {
                    listener.PINError();
                }
            }
            
            try {
                ThreadProc.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
	}
}
