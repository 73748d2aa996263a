/*
 * Checked exception with an optional detail message that is passed straight to Exception.
 */
package org.ixvivik.exehda.services.ox;

public class WrongHandleException extends Exception {

  //~ Constructors

  public WrongHandleException() {
    super();
  }

  public WrongHandleException(final String s) {
    super(s);
  }

}
