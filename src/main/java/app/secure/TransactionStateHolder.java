package app.secure;

import javacard.framework.TransactionException;

/**
 * Holds the shared state objects and tracks whether a state transaction is in progress.
 * Nested transactions are not allowed.
 */
public class TransactionStateHolder implements StateProvider {
  /**
   * The fields are static, so every instance shares one state holder, one crypto context and one
   * transaction depth. The depth is only ever 0 or 1.
   */
  private static byte transactionDepth;
  private static StateHolder stateHolder;
  private static CryptoContext cryptoContext;
  private static byte statusByte;

  @Override
  public synchronized StateHolder getStateHolder() {
    // Created on first use.
    if (stateHolder == null) {
      stateHolder = new StateHolder();
    }

    return stateHolder;
  }

  @Override
  public byte getStatusByte() {
    return statusByte;
  }

  @Override
  public synchronized CryptoContext getCryptoContext() {
    if (cryptoContext == null) {
      cryptoContext = new CryptoContext();
    }

    return cryptoContext;
  }

  /**
   * Outermost transaction starts.
   * <p>
   *   Throws exception if a transaction already exists.
   * </p>
   */
  @Override
  public synchronized void beginTransaction() {
    if (transactionDepth != 0) {
      TransactionException.throwIt(TransactionException.IN_PROGRESS);
    }
    transactionDepth = 1;
  }

  @Override
  public void flushState() {
    getStateHolder().flush();
  }

  @Override
  public synchronized void resetTransaction() {
    // Clears the depth without a check, so unlike endTransaction it never throws.
    transactionDepth = 0;
  }

  @Override
  public synchronized byte getTransactionDepth() {
    return transactionDepth;
  }

  @Override
  public void setStatusByte(byte status) {
    statusByte = status;
  }

  /**
   * Outermost transaction ends.
   *
   * @throws TransactionException if no transaction exists.
   */
  @Override
  public synchronized void endTransaction() {
    if (transactionDepth == 0) {
      TransactionException.throwIt(TransactionException.NOT_IN_PROGRESS);
    }
    transactionDepth = 0;
  }
}
