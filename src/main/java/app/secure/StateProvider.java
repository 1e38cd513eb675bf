package app.secure;

/** The card runtime's shared state and its transaction. */
public interface StateProvider {

    StateHolder getStateHolder();

    CryptoContext getCryptoContext();

    byte getStatusByte();

    void setStatusByte(byte status);

    void beginTransaction();

    void endTransaction();

    void resetTransaction();

    byte getTransactionDepth();

    void flushState();
}
