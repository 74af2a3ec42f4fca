/*
 * Declares start, success and error callbacks; success receives an untyped Object result.
 */
package request;

public interface RequestCallback {
    void onError(RequestError error);

    void onStart();

    void onSuccess(Object result);
}
