/*
 * Checked exception whose two constructors only forward an optional detail message to Exception.
 */
package org.ixvivik.exehda.services.ox;

public class WrongOwnershipCodeException extends Exception {

  //~ Constructors

  public WrongOwnershipCodeException() {
    super();
  }

  public WrongOwnershipCodeException(final String s) {
    super(s);
  }

}
