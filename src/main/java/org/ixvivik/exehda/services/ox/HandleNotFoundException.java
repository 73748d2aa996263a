package org.ixvivik.exehda.services.ox;

/**
 * Signals that a requested handle could not be found.
 */
public class HandleNotFoundException extends Exception {

  //~ Constructors

  /**
   * Constructs a new <code>HandleNotFoundException</code> with no detail
   * message.
   */
  public HandleNotFoundException() {
  }

  /**
   * Constructs a new <code>HandleNotFoundException</code>
   * with the specified detail message.
   *
   * @param msg the detail message.
   */
  public HandleNotFoundException(final String msg) {
    // The message is passed unchanged to Exception and is returned by getMessage().
    super(msg);
  }

}
