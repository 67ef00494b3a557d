package com.cyledor.cocosplay.callback;

/**
 * Receives one result, e.g. each file unpacked or patched, or whether a download succeeded.
 */
public interface OnCallbackListener<T> {
    void onCallBack(T data);
}
