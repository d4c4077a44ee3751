/*
 * Stand-in for the Echo analytics library's destinations. The id is what the page passes as `destination`.
 */
package uk.co.quarator.echo.enumerations;

public enum Destination {
  PRODUCTION("production"),
  STAGING("staging"),
  TEST("test");

  public final String id;

  Destination(String id) {
    this.id = id;
  }
}
