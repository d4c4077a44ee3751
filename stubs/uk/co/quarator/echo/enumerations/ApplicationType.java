/*
 * Stand-in for the Echo analytics library's application types: only the one the app uses.
 */
package uk.co.quarator.echo.enumerations;

public enum ApplicationType {
  MOBILE_APP
}
