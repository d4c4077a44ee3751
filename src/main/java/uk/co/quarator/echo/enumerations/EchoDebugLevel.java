/*
 * INFO ranks below ERROR, so an INFO threshold logs both.
 */
package uk.co.quarator.echo.enumerations;

/**
 * Declared in threshold order: EchoDebug logs the levels declared at or after its threshold.
 */
public enum EchoDebugLevel {
  INFO,
  ERROR
}
