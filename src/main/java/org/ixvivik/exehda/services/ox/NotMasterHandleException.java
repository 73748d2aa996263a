package org.ixvivik.exehda.services.ox;

/**
 * Checked exception for an operation that needs the master handle of an object when the caller
 * holds a different kind of handle.
 */
public class NotMasterHandleException extends Exception {

  //~ Constructors

  /**
   * Constructs a new <code>NotMasterHandleException</code> with no detail
   * message.
   */
  public NotMasterHandleException() {
  }

  /**
   * Constructs a new <code>NotMasterHandleException</code> with the specified
   * detail message.
   *
   * @param msg the detail message.
   */
  public NotMasterHandleException(final String msg) {
    // Keeps the message for getMessage(); the no-argument form leaves it null.
    super(msg);
  }

}
