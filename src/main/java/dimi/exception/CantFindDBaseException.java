/*
 * Checked exception for a dbase that cannot be found, built with no detail, a message, or a cause.
 */
package dimi.exception;

public class CantFindDBaseException extends dimi.exception.DimiException {

  public CantFindDBaseException() {
      super();
  }
  
  public CantFindDBaseException(String msg) {
    super(msg);
  }

  public CantFindDBaseException(Throwable rootCause) {
    super(rootCause);
  }

  }
