package io.utk.content;

/**
 * Result of one GetContent request; exactly one method is called per request.
 */
public interface GetContentListener {
    /**
     * The request succeeded; result is a List of Content, a single Content or a User, depending on
     * the request.
     */
    void loadFinished(Exception e, Object result);

    /**
     * The request failed; code is the service's code, or 0 for a network or parse failure.
     */
    void error(Exception e, int code, String message);

    /**
     * The service found nothing (code 404).
     */
    void empty();
}
