package uk.co.quarator.echo.enumerations;

/** Stand-in for the Echo analytics library's application types: only the one the app uses. */
public enum ApplicationType {
  MOBILE_APP
}
