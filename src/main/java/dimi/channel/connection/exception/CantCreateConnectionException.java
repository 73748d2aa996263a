package dimi.channel.connection.exception;

/**
 * Signals that a connection could not be created.
 */
public class CantCreateConnectionException extends dimi.exception.DimiException {

  public CantCreateConnectionException() {
      super();
  }
  
  public CantCreateConnectionException(String msg) {
    super(msg);
  }

  /**
   * The underlying failure is passed to DimiException.
   */
  public CantCreateConnectionException(Throwable rootCause) {
    super(rootCause);
  }

}
