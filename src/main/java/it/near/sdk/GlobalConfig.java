package it.near.sdk;

/**
 * The SDK's global configuration; no member is used by this program.
 */
public class GlobalConfig {
}
