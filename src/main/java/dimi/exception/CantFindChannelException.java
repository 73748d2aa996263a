/*
 * Checked exception for a channel that cannot be found, built with no detail, a message, or a
 * cause.
 */
package dimi.exception;

public class CantFindChannelException extends dimi.exception.DimiException {

  public CantFindChannelException() {
      super();
  }
  
  public CantFindChannelException(String msg) {
    super(msg);
  }

  public CantFindChannelException(Throwable rootCause) {
    super(rootCause);
  }

}
