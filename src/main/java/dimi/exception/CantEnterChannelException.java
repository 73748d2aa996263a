/*
 * Checked exception for failing to enter a channel, built with no detail, a message, or a root
 * cause.
 */
package dimi.exception;

public class CantEnterChannelException extends dimi.exception.DimiException {

  public CantEnterChannelException() {
      super();
  }
  
  public CantEnterChannelException(String msg) {
    super(msg);
  }

  public CantEnterChannelException(Throwable rootCause) {
    super(rootCause);
  }

}
