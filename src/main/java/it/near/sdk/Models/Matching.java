package it.near.sdk.Models;

/**
 * Matching that produced a content; no member is used by this program.
 */
public class Matching {
}
