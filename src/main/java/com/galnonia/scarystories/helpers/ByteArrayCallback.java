/*
 * Receives downloaded bytes; fetchRemoteFile passes null when its download fails.
 */
package com.galnonia.scarystories.helpers;

public interface ByteArrayCallback {
    void onBytesReceived(byte[] bytes);
}
