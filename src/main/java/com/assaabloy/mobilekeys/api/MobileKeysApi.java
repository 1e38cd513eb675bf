/*
 * Keeps one process-wide SDK instance that initialize fills in. It opens a secure element
 * connection and builds a MobileKeysProvider on it, then builds the reader connection controller
 * with the session keys of that provider's MobileKeys. Every public method is synchronized on the
 * instance, so a getter never sees a half-wired state, and both getters go through
 * checkInitialized.
 */
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.internal.MobileKeysFactory;

import app.secure.DefaultSecureElementConnectionFactory;
import app.secure.DeviceInfo;
import app.secure.EventBridge;
import app.secure.LockHandler;
import app.secure.MobileKeysImpl;
import app.secure.MobileKeysProvider;
import app.secure.ReaderConnectionControllerImpl;
import app.secure.SessionFactory;
import app.secure.TaskExecutor;
import app.secure.UserUnlockGate;

/**
 * The SDK's entry point. initialize opens the secure element and wires the MobileKeys and the BLE
 * reader connection controller; until then both getters throw IllegalStateException.
 */
public final class MobileKeysApi {
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private MobileKeysFactory mobileKeysFactory;
    private ReaderConnectionController readerConnectionController;

    private MobileKeysApi() {
    }

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isInitialized() {
        return mobileKeysFactory != null;
    }

    public synchronized void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        // The application context outlives any activity passed in, so the long-lived singleton
        // does not keep an activity alive.
        Context appContext = context.getApplicationContext();
        MobileKeysFactory factory = new MobileKeysProvider(apiConfiguration,
                new DefaultSecureElementConnectionFactory(appContext).openConnection(), new DeviceInfo(appContext),
                new UserUnlockGate(appContext), new SessionFactory());
        // The cast needs getMobileKeys to return a MobileKeysImpl; otherwise initialize throws
        // ClassCastException before either field changes.
        readerConnectionController = new ReaderConnectionControllerImpl(appContext, scanConfiguration,
                new TaskExecutor(Looper.getMainLooper()), new EventBridge(), new LockHandler(), new SessionFactory(),
                ((MobileKeysImpl) factory.getMobileKeys()).getSessionKeys());
        // Assigned last, so if a step above throws on a first call, isInitialized stays false. It
        // also means readerConnectionController is already set whenever this field is.
        mobileKeysFactory = factory;
    }

    public synchronized MobileKeys getMobileKeys() {
        checkInitialized();
        return mobileKeysFactory.getMobileKeys();
    }

    public synchronized ReaderConnectionController getReaderConnectionController() {
        checkInitialized();
        return readerConnectionController;
    }

    private void checkInitialized() {
        if (mobileKeysFactory == null) {
            throw new IllegalStateException("MobileKeysApi is not initialized");
        }
    }
}
