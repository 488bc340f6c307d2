package it.near.sdk.Models;

/**
 * Content delivered by a recipe; no member is used by this program.
 */
public class Content {
}
