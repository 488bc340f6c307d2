package it.near.sdk.trackings;

/**
 * Sends trackings to the platform; no member is used by this program.
 */
public class TrackManager {
}
