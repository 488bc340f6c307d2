/*
 * Declares a two-outcome callback: a no-argument success call, or a failure call carrying an int
 * code and a message.
 */
package it.near.sdk.Recipes;

/**
 * Event handler notified of success or failure.
 */
public interface NearITEventHandler {

    void onSuccess();

    void onFail(int code, String message);

}
