/*
 * Stand-in for the Echo analytics library's user: a signed-in flag and four optional values.
 */
package uk.co.quarator.echo;

public class BBCUser {
  public final boolean signedIn;
  public final String id;
  public final String accessToken;
  public final String hashedId;
  public final String tokenRefreshTimestamp;

  public BBCUser(boolean signedIn, String id, String accessToken, String hashedId, String tokenRefreshTimestamp) {
    this.signedIn = signedIn;
    this.id = id;
    this.accessToken = accessToken;
    this.hashedId = hashedId;
    this.tokenRefreshTimestamp = tokenRefreshTimestamp;
  }
}
