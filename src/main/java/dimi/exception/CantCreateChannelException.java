/*
 * Checked exception for failing to create a channel, built with no detail, a message, or a root
 * cause.
 */
package dimi.exception;

public class CantCreateChannelException extends dimi.exception.DimiException {

  public CantCreateChannelException() {
      super();
  }
  
  public CantCreateChannelException(String msg) {
    super(msg);
  }

  public CantCreateChannelException(Throwable rootCause) {
    super(rootCause);
  }

}
