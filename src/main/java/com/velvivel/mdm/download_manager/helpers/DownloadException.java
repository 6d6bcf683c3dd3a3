package com.velvivel.mdm.download_manager.helpers;

/**
 * A failed download; code 4352 means the download is already queued, 4358 that its URL must be
 * fetched again.
 */
public class DownloadException extends Exception {
    public final int code;

    public DownloadException(int code, String message) {
        super(message);
        this.code = code;
    }
}
