/*
 * Stand-in for the SmartPIN L100's native library (com_evlalio_connector_PINConnector), which
 * cannot be had here. It keeps the device's state in memory, shows the device's display on
 * standard error and reads the customer's keys, one line a PIN, from the keypad named by
 * DeviceName (a file, pipe or terminal). It holds no keys, so the PIN block is in clear.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define PIN_SUCCESS 0x01
#define PIN_LENGTH_ERROR 0x6f
#define PIN_TIME_OUT 0x67
#define PIN_ACTION_CANCELED 0x69
#define PIN_ACTION_ABORTED 0x6a
#define KEY_TYPE_DUKPT 1
#define KEY_TIMEOUT_MS 30000
#define POLL_MS 50
#define PIN_FIELD_DIGITS 14

static int keypad = -1;
static volatile int aborted;
static int maxPINLen = 12, minPINLen = 4;
static char terminalID[64];
static int hasTerminalID;
static char message[256];
static char reply[40];
static int replyLen;
static unsigned ksnCounter;

static void show(void) {
    fprintf(stderr, "[SmartPIN L100] %s\n", message);
}

static void copyString(JNIEnv *env, jstring s, char *to, size_t size) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(to, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static int hexValue(char c) {
    return c <= '9' ? c - '0' : c - 'A' + 10;
}

/* The ISO 9564 format 0 PIN block: the PIN field XOR the PAN field, as 16 hex characters. */
static void pinBlock(const char *pin, int n, const char *account, char *block) {
    char pinField[17], panField[17];
    int len = strlen(account), i;
    memset(pinField, 'F', 16);
    pinField[0] = '0';
    pinField[1] = "0123456789ABCDEF"[n];
    memcpy(pinField + 2, pin, n);
    /* Four zeros, then the rightmost 12 digits of the account number without its check digit. */
    memset(panField, '0', 16);
    for (i = 0; i < 12 && len - 2 - i >= 0; i++)
        panField[15 - i] = account[len - 2 - i];
    for (i = 0; i < 16; i++)
        block[i] = "0123456789ABCDEF"[hexValue(pinField[i]) ^ hexValue(panField[i])];
    block[16] = '\0';
}

/* Hands a key to the listener registered on the connector, as '*': the PIN itself stays here. */
static void echoKey(JNIEnv *env, jobject connector) {
    jclass cls = (*env)->GetObjectClass(env, connector);
    jfieldID field = (*env)->GetFieldID(env, cls, "listener", "Lcom/evlalio/service/PINEventListener;");
    jobject listener = (*env)->GetObjectField(env, connector, field);
    if (listener != NULL) {
        jmethodID pinChar = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "PINChar", "(B)V");
        (*env)->CallVoidMethod(env, listener, pinChar, (jbyte) '*');
    }
}

JNIEXPORT jboolean JNICALL Java_com_evlalio_connector_PINConnector_Pay_1Openj(
        JNIEnv *env, jobject self, jstring deviceClass, jstring deviceName, jstring sdk) {
    char name[4096];
    copyString(env, deviceName, name, sizeof name);
    if (keypad >= 0)
        close(keypad);
    keypad = open(name, O_RDONLY | O_NONBLOCK);
    return keypad >= 0;
}

JNIEXPORT jstring JNICALL Java_com_evlalio_connector_PINConnector_Pay_1GetVersionj(JNIEnv *env, jobject self) {
    return keypad >= 0 ? (*env)->NewStringUTF(env, "SmartPIN L100 stand-in 1.0") : NULL;
}

JNIEXPORT void JNICALL Java_com_evlalio_connector_PINConnector_Pay_1Closej(JNIEnv *env, jobject self) {
    if (keypad >= 0)
        close(keypad);
    keypad = -1;
}

JNIEXPORT jbyte JNICALL Java_com_evlalio_connector_PINConnector_PIN_1GetPINj(
        JNIEnv *env, jobject self, jint keyType, jstring account, jint accountLength, jstring text) {
    char pin[PIN_FIELD_DIGITS], pan[64], c;
    int n = 0, idle = 0;
    aborted = 0;
    copyString(env, text, message, sizeof message);
    show();
    for (;;) {
        struct pollfd p = {keypad, POLLIN, 0};
        ssize_t got;
        if (aborted)
            return PIN_ACTION_ABORTED;
        if (poll(&p, 1, POLL_MS) <= 0) {
            if ((idle += POLL_MS) >= KEY_TIMEOUT_MS)
                return PIN_TIME_OUT;
            continue;
        }
        got = read(keypad, &c, 1);
        if (got < 0 && errno == EAGAIN)
            continue;
        if (got <= 0) /* the keypad's input has ended */
            return PIN_TIME_OUT;
        idle = 0;
        if (c == '\n')
            break;
        if (c < '0' || c > '9')
            continue;
        if (n < PIN_FIELD_DIGITS)
            pin[n] = c;
        n++;
        echoKey(env, self);
    }
    if (n == 0)
        return PIN_ACTION_CANCELED;
    if (n < minPINLen || n > maxPINLen || n > PIN_FIELD_DIGITS)
        return PIN_LENGTH_ERROR;
    copyString(env, account, pan, sizeof pan);
    if (keyType == KEY_TYPE_DUKPT) {
        snprintf(reply, sizeof reply, "FFFF9876543210E%05X", ++ksnCounter & 0xFFFFF);
        replyLen = 20;
    } else {
        replyLen = 0;
    }
    pinBlock(pin, n, pan, reply + replyLen);
    replyLen += 16;
    return PIN_SUCCESS;
}

JNIEXPORT jbyte JNICALL Java_com_evlalio_connector_PINConnector_ReadPINNumberj(JNIEnv *env, jobject self, jbyteArray data) {
    (*env)->SetByteArrayRegion(env, data, 0, replyLen, (const jbyte *) reply);
    return (jbyte) replyLen;
}

JNIEXPORT jboolean JNICALL Java_com_evlalio_connector_PINConnector_PIN_1CancelPINj(JNIEnv *env, jobject self) {
    aborted = 1;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_evlalio_connector_PINConnector_PIN_1TerminalIDj(
        JNIEnv *env, jobject self, jboolean get, jstring id, jint length) {
    if (!get) {
        copyString(env, id, terminalID, sizeof terminalID);
        hasTerminalID = 1;
    }
    return hasTerminalID ? (*env)->NewStringUTF(env, terminalID) : NULL;
}

JNIEXPORT jint JNICALL Java_com_evlalio_connector_PINConnector_PIN_1MaxPINLenj(JNIEnv *env, jobject self, jint getSet, jint value) {
    if (getSet == 1)
        maxPINLen = value;
    return maxPINLen;
}

JNIEXPORT jint JNICALL Java_com_evlalio_connector_PINConnector_PIN_1MinPINLenj(JNIEnv *env, jobject self, jint getSet, jint value) {
    if (getSet == 1)
        minPINLen = value;
    return minPINLen;
}

JNIEXPORT jint JNICALL Java_com_evlalio_connector_PINConnector_PIN_1SetPromptj(JNIEnv *env, jobject self) {
    show();
    return 0;
}
