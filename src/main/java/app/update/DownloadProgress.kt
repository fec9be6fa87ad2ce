/*
 * Bytes received so far and the expected total of one download.
 */
package app.update

data class DownloadProgress(val downloadedBytes: Long, val totalBytes: Long)
