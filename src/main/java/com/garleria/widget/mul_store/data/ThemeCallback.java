/*
 * Receives either a fetched response body as text or a failure signal.
 */
package com.garleria.widget.mul_store.data;

public interface ThemeCallback {
    void onSuccess(String json);

    void onFailure();
}
