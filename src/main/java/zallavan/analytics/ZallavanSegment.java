/*
 * A mutable pair of millisecond positions, both zero by default.
 */
package zallavan.analytics;

/**
 * One span of played media in milliseconds: first is where it starts, second where it ends.
 */
class ZallavanSegment {
    long first;
    long second;
}
