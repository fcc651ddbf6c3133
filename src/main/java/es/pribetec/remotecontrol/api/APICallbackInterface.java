package es.pribetec.remotecontrol.api;

/**
 * Answer of an API call. Both methods are called on a background thread.
 */
public interface APICallbackInterface {
    void success(String response);

    void failure();
}
