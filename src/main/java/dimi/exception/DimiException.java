/*
 * Abstract checked base of the dimi exceptions; each constructor passes its message or root cause
 * straight to Exception.
 */
package dimi.exception;

import java.io.Serializable;

public abstract class DimiException extends Exception implements Serializable{
    
  public DimiException() {
      super();
  }
  
  public DimiException(String msg) {
    super(msg);
  }

  public DimiException(Throwable rootCause) {
    super(rootCause);
  }

}
