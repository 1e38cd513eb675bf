/*
 * Runs one BLE session as an abstract base whose subclasses supply the session-end, fragment and
 * close callbacks. connect sets up the timers and a ConnectionState from the session keys.
 * onReceive parses each incoming fragment and feeds it to the codec; once a message is complete,
 * respond passes it through the ConnectionState and either hands it to onFragmentReady or splits
 * it into the FragmentBuffer, which nextApdu then drains one fragment at a time. close and
 * onTimeout both stop timers, release the ConnectionState and reset the codec and buffer.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.api.ble.SessionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BleSessionHandler implements ConnectionListener, SessionTimers.SessionCallback<TimeoutReason> {
  private static final Logger log = LoggerFactory.getLogger(BleSessionHandler.class);
  private final ApduChannel apduChannel;
  private final BleSessionKeys bleSessionKeys;
  /**
   * Holds the BleSecurityConfig passed in. It parses incoming fragments, splits outgoing data into
   * the buffer and receives MTU updates.
   */
  private final BleSecurityConfig fragmentSplitter;
  private final ConnectionManager connectionManager;
  private final GattConfig gattConfig;
  private final ApduCodec apduCodec;
  private final FragmentBuffer fragmentBuffer;
  private final SessionTimers sessionTimers;
  private SessionState sessionState;
  /**
   * Null until the first successful connect, which sets it from bleSessionKeys.copy(). close and
   * onTimeout call release on it, so they rely on connect having run.
   */
  private ConnectionState connectionState;
  private Device device;
  /**
   * Read from gattConfig at connect. onMtuChanged ignores MTU changes while it is false.
   */
  private boolean negotiateMtu;

  public BleSessionHandler(ApduChannel apduChannel, BleSecurityConfig bleSecurityConfig, BleSessionKeys bleSessionKeys, ConnectionManager connectionManager, GattConfig gattConfig, ApduCodec apduCodec, FragmentBuffer fragmentBuffer, SessionTimers sessionTimers) {
    this.sessionState = SessionState.CLOSED;
    this.negotiateMtu = false;
    this.apduChannel = apduChannel;
    this.fragmentSplitter = bleSecurityConfig;
    this.bleSessionKeys = bleSessionKeys;
    this.connectionManager = connectionManager;
    this.gattConfig = gattConfig;
    this.apduCodec = apduCodec;
    this.fragmentBuffer = fragmentBuffer;
    this.sessionTimers = sessionTimers;
  }

  @Override
  public boolean connect(Device device) {
    // Dereferences device first, so a null device throws before any state changes.
    device.address();
    if (!this.isConnected()) {
      this.sessionState = SessionState.CONNECTED;
      this.device = device;
      this.negotiateMtu = this.gattConfig.shouldNegotiateMtu();
      // Registers this handler as the timer callback, so expiries arrive in onTimeout. This must
      // precede any start call on the timers.
      this.sessionTimers.initialize(this.connectionManager, this, this.gattConfig.getConnectionTimeout(), this.gattConfig.getDisconnectionTimeout(), this.gattConfig.getApduTimeout(), this.gattConfig.getApduFragmentTimeout());
      this.connectionState = this.bleSessionKeys.copy();
      this.sessionTimers.startConnectionTimer();
      this.sessionState = SessionState.CONNECTED;
      return true;
    } else {
      // A repeat connect succeeds only for the same address, and only while a loaded response sits
      // unsent at its first fragment.
      return this.device != null && this.device.address().equals(device.address()) && this.fragmentBuffer.isAtStart();
    }
  }

  @Override
  public void close() {
    this.sessionTimers.stopAllTimers();
    this.connectionState.release();
    this.apduCodec.reset();
    // Clearing leaves an empty list at index zero, which hasPendingFragments reports as nothing to
    // send.
    this.fragmentBuffer.clear();
    this.device = null;
    this.sessionState = SessionState.CLOSED;
    this.sessionTimers.stopDisconnectionTimer();
  }

  public abstract void onSessionEnd();

  public abstract void onResponseReceived(LockProfileFragment fragment);

  public abstract void onFragmentReady(byte[] response, byte[] encoded);

  public abstract void onSessionClosed();

  public ApduChannel getApduChannel() {
    return this.apduChannel;
  }

  public SessionTimers getSessionTimers() {
    return this.sessionTimers;
  }

  @Override
  public void onTimeout(TimeoutReason timeoutEvent, long tMillis) {
    // State becomes TIMEOUT before the subclass and channel are notified, so they observe it.
    this.sessionState = SessionState.TIMEOUT;
    this.sessionTimers.stopAllTimers();
    this.onSessionClosed();
    this.apduChannel.onTimeout(timeoutEvent, tMillis);
    this.connectionState.release();
    this.apduCodec.reset();
    this.fragmentBuffer.clear();
  }

  @Override
  public byte[] nextApdu() {
    if (this.hasPendingFragments()) {
      // Read before next() advances the cursor, so the APDU timer starts only for the first
      // fragment of a response.
      boolean firstFragment = this.fragmentBuffer.isAtStart();
      LockProfileFragment fragment = this.fragmentBuffer.next();
      this.onResponseReceived(fragment);
      if (firstFragment) {
        this.sessionTimers.startApduTimer();
      }

      this.sessionState = SessionState.TRANSMIT;
      byte[] bytes = fragment.toBytes();
      this.apduChannel.onSendingFragment(bytes);
      return bytes;
    } else {
      return null;
    }
  }

  private void respond() {
    byte[] response = this.apduCodec.takeMessage();
    // In direct mode, both the taken message and its transceived form go to the subclass.
    // Otherwise the transceived bytes are split into fragments for nextApdu to send.
    byte[] encoded = this.connectionState.transceive(response);
    if (this.connectionState.isDirect()) {
      this.onFragmentReady(response, encoded);
    } else {
      this.fragmentBuffer.load(encoded, this.getFragmentSplitter());
      this.setState(SessionState.TRANSMIT);
    }

  }

  @Override
  public void onReceive(byte[] bytes) {
    // With no open session, direct mode drops the bytes entirely, while other modes open a session
    // first and continue.
    if (!this.connectionState.isSessionOpen()) {
      if (this.connectionState.isDirect()) {
        return;
      }
      this.connectionState.initSession();
    }

    this.apduChannel.onFragmentReceived(bytes);
    // Each arrival stops the fragment timer. It restarts below only if the message is still
    // incomplete.
    this.sessionTimers.stopFragmentTimer();
    LockProfileFragment fragment = this.fragmentSplitter.parseFragment(bytes);
    if (fragment.isExtension()) {
      // The EOT answer is built from the configured payload but not sent; the session closes
      new LockProfileMessage(fragment.getBody()).sendEot(this.gattConfig.getEotPayload());
      this.onSessionEnd();
      this.sessionState = SessionState.CLOSED;
      this.device = null;
      this.apduChannel.onEotReceived(fragment.getBody());
    } else {
      // A complete message stops the APDU timer started in nextApdu and is answered at once. A
      // partial one leaves the session in RECEIVE.
      this.apduCodec.feed(fragment);
      if (this.apduCodec.isComplete()) {
        this.sessionTimers.stopApduTimer();
        this.respond();
      } else {
        this.sessionState = SessionState.RECEIVE;
        this.sessionTimers.startFragmentTimer();
      }

    }
  }

  public void setState(SessionState state) {
    this.sessionState = state;
  }

  @Override
  public void onMtuChanged(int mtu) {
    // MTU changes are applied only when negotiation was enabled at connect time.
    if (this.negotiateMtu) {
      this.fragmentSplitter.updateMtu(mtu);
    }

  }

  @Override
  public void onNotificationReceived() {
    this.sessionTimers.stopConnectionTimer();
  }

  public ConnectionState getConnectionState() {
    return this.connectionState;
  }

  public BleSecurityConfig getFragmentSplitter() {
    return this.fragmentSplitter;
  }

  public GattConfig getConnectionParams() {
    return this.gattConfig;
  }

  public FragmentBuffer getFragmentBuffer() {
    return this.fragmentBuffer;
  }

  @Override
  public boolean isConnected() {
    return this.connectionState != null && this.connectionState.isSessionOpen();
  }

  // True while fragments remain to be sent
  @Override
  public boolean hasPendingFragments() {
    return !this.fragmentBuffer.isExhausted();
  }
}
