package app.download.state;

/**
 * State of a DownloadTask, also stored by name in the status column of the Downloads table.
 */
public enum DownloadStatus {
    Waiting, Paused, Downloading, CopyingDownload, WaitingForNetwork, WaitingToDownload, Verifying,
    Completed, Failed, Cancelled
}
