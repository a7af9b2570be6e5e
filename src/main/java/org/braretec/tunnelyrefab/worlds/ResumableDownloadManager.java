/*
 * Downloads a file over HTTP into a temporary .part file and keeps a saveable DownloadState, so a
 * later call can continue with an HTTP Range request from the byte count it recorded.
 * startDownload and resumeDownload both set the shared currentDownload and pass it to
 * performDownload. performDownload streams the body in chunks through the bandwidth throttle and
 * reports progress to the callback. pauseDownload and cancelDownload set volatile flags that the
 * read loop checks before writing each chunk, so another thread can stop the download at the next
 * chunk boundary.
 */
package org.braretec.tunnelyrefab.worlds;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Resumable download manager with pause/resume support
 * Tracks download progress and can resume from where it left off
 */
public class ResumableDownloadManager {
    private final OkHttpClient httpClient;
    /**
     * Volatile so that a throttle swapped in by setBandwidthLimit is seen by the download thread,
     * which reads this field again for every chunk.
     */
    private volatile BandwidthThrottle throttle;
    /**
     * The state that the read loop, pauseDownload and cancelDownload all act on; each
     * startDownload or resumeDownload call replaces it.
     */
    private DownloadState currentDownload;
    private volatile boolean isPaused = false;
    private volatile boolean isCancelled = false;

    /**
     * Result of a download operation
     */
    public static class DownloadResult {
        private final boolean success;
        private final String message;
        /**
         * Set only for a successful or paused download, so the caller can find the partial or
         * finished file; it is null for every other failure.
         */
        private final String tempFilePath;

        public DownloadResult(boolean success, String message) {
            this(success, message, null);
        }

        public DownloadResult(boolean success, String message, String tempFilePath) {
            this.success = success;
            this.message = message;
            this.tempFilePath = tempFilePath;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public String getTempFilePath() { return tempFilePath; }
    }

    public ResumableDownloadManager(long maxBytesPerSecond) {
        // The read and write timeouts are long so that a slow or throttled transfer of a large
        // file is not cut off between reads.
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)  // 5 minutes for large files
            .writeTimeout(300, TimeUnit.SECONDS)
            .build();
        this.throttle = new BandwidthThrottle(maxBytesPerSecond);
    }

    /**
     * Start a new download
     */
    public DownloadResult startDownload(String worldId, String worldName,
                                        String fileUrl, Path outputPath,
                                        CompressionProgressCallback callback) {
        try {
            // Create temp file for download
            Path tempFile = Files.createTempFile("world_download_", ".tar.gz.part");
            Path stateFile = Paths.get(tempFile.toString() + ".state");

            // Create download state
            currentDownload = new DownloadState(
                worldId, worldName, fileUrl,
                tempFile.toString(), stateFile.toString(),
                outputPath.getFileName().toString()
            );

            return performDownload(currentDownload, callback);

        } catch (Exception e) {
            System.err.println("[ResumableDownloadManager] Failed to start download: " + e.getMessage());
            return new DownloadResult(false, "Download failed: " + e.getMessage());
        }
    }

    /**
     * Resume an existing download
     */
    public DownloadResult resumeDownload(Path stateFile, CompressionProgressCallback callback) {
        try {
            // Load download state
            currentDownload = DownloadState.load(stateFile);
            // Cleared so that the state saved during this run no longer records the download as
            // paused.
            currentDownload.setPaused(false);

            System.out.println("[ResumableDownloadManager] Resuming download from " +
                currentDownload.getDownloadedBytesFormatted() + " / " +
                currentDownload.getTotalBytesFormatted());

            return performDownload(currentDownload, callback);

        } catch (Exception e) {
            System.err.println("[ResumableDownloadManager] Failed to resume download: " + e.getMessage());
            return new DownloadResult(false, "Resume failed: " + e.getMessage());
        }
    }

    /**
     * Pause current download
     */
    public void pauseDownload() {
        // The flag is set before the state is saved, so the read loop stops at its next chunk
        // without writing it. The saved count therefore matches the bytes already on disk.
        isPaused = true;
        if (currentDownload != null) {
            currentDownload.setPaused(true);
            try {
                currentDownload.save();
                System.out.println("[ResumableDownloadManager] Download paused at " +
                    currentDownload.getDownloadedBytesFormatted());
            } catch (IOException e) {
                System.err.println("[ResumableDownloadManager] Failed to save pause state: " + e.getMessage());
            }
        }
    }

    /**
     * Cancel current download
     */
    public void cancelDownload() {
        // The temp file and state are removed here on the calling thread. The download loop only
        // notices the flag when its next read returns, and then exits without a temp path.
        isCancelled = true;
        if (currentDownload != null) {
            try {
                // Delete temp files
                Files.deleteIfExists(Paths.get(currentDownload.getTempFilePath()));
                currentDownload.cleanup();
                System.out.println("[ResumableDownloadManager] Download cancelled");
            } catch (Exception e) {
                System.err.println("[ResumableDownloadManager] Cleanup error: " + e.getMessage());
            }
        }
    }

    /**
     * Perform the actual download
     */
    private DownloadResult performDownload(DownloadState state, CompressionProgressCallback callback) {
        // Both flags are reset so that a pause or cancel left over from an earlier run does not
        // stop this one.
        isPaused = false;
        isCancelled = false;

        try {
            Path tempFile = Paths.get(state.getTempFilePath());
            long startPosition = state.getDownloadedBytes();

            // Build request with Range header for resume
            Request.Builder requestBuilder = new Request.Builder()
                .url(state.getFileUrl())
                .get();

            // A Range header is sent only when bytes are already recorded; "bytes=N-" asks for
            // everything from offset N to the end. For example, 4,000,000 saved bytes gives
            // "bytes=4000000-".
            if (startPosition > 0) {
                requestBuilder.addHeader("Range", "bytes=" + startPosition + "-");
                System.out.println("[ResumableDownloadManager] Requesting resume from byte " + startPosition);
            }

            Request request = requestBuilder.build();

            try (Response response = httpClient.newCall(request).execute()) {
                // Any 2xx status passes this check; 206 is itself a 2xx code.
                if (!response.isSuccessful() && response.code() != 206) {
                    // 206 = Partial Content (for resume)
                    return new DownloadResult(false, "Download failed: HTTP " + response.code());
                }

                ResponseBody body = response.body();
                if (body == null) {
                    return new DownloadResult(false, "No response body");
                }

                // A 200 reply to a range request carries the whole file. Resetting the count to 0
                // makes the seek below write from the start and overwrite the old partial data.
                if (startPosition > 0 && response.code() != 206) {
                    // The server ignored the range and sends the whole file: start over
                    startPosition = 0;
                    state.setDownloadedBytes(0);
                }

                long contentLength = body.contentLength();
                // The total is set only once. For a 206 reply the content length counts only the
                // remaining bytes, so the start offset is added: 4,000,000 + 6,000,000 gives
                // 10,000,000. A length of -1 (unknown) leaves the total at 0, and no progress
                // callbacks are sent.
                if (state.getTotalBytes() == 0 && contentLength >= 0) {
                    state.setTotalBytes(startPosition + contentLength);
                }

                System.out.println("[ResumableDownloadManager] Downloading: " +
                    state.getTotalBytesFormatted() +
                    (throttle.isEnabled() ? " at " + throttle.getSpeedLimitFormatted() : ""));

                // Use RandomAccessFile for resume support
                try (InputStream input = body.byteStream();
                     RandomAccessFile output = new RandomAccessFile(tempFile.toFile(), "rw")) {

                    // Seek to resume position
                    output.seek(startPosition);

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long lastSaveTime = System.currentTimeMillis();

                    // The pause and cancel flags are checked after a read but before the write.
                    // The chunk just read is dropped, downloadedBytes still equals the bytes
                    // written, and a resume requests that chunk again. A paused result keeps the
                    // temp path; a cancelled one has none.
                    while ((bytesRead = input.read(buffer)) != -1) {
                        // Check if paused or cancelled
                        if (isPaused) {
                            System.out.println("[ResumableDownloadManager] Download paused by user");
                            return new DownloadResult(false, "Download paused", state.getTempFilePath());
                        }
                        if (isCancelled) {
                            System.out.println("[ResumableDownloadManager] Download cancelled by user");
                            return new DownloadResult(false, "Download cancelled");
                        }

                        // Write data
                        output.write(buffer, 0, bytesRead);

                        // Update progress
                        state.setDownloadedBytes(state.getDownloadedBytes() + bytesRead);

                        // Apply bandwidth throttling
                        throttle.throttle(bytesRead);

                        // Report progress
                        if (callback != null && state.getTotalBytes() > 0) {
                            int percentage = state.getProgressPercentage();
                            String message = String.format("Downloading... %s / %s (%d%%) @ %s",
                                state.getDownloadedBytesFormatted(),
                                state.getTotalBytesFormatted(),
                                percentage,
                                formatSpeed(state.getDownloadSpeed()));
                            callback.onProgress(percentage, message);
                        }

                        // Save state every 5 seconds
                        long currentTime = System.currentTimeMillis();
                        // State is saved once more than 5000 ms have passed since the last save.
                        // After a crash, a resume starts from the last saved count and overwrites
                        // any bytes written after it.
                        if (currentTime - lastSaveTime > 5000) {
                            state.save();
                            lastSaveTime = currentTime;
                        }
                    }
                }

                // Download completed successfully
                state.setCompleted(true);
                // Saving with the completed flag set lets the state file show that the temp file
                // holds the whole download.
                state.save();

                System.out.println("[ResumableDownloadManager] Download complete: " +
                    state.getTotalBytesFormatted());

                return new DownloadResult(true, "Download complete", state.getTempFilePath());
            }

        } catch (Exception e) {
            // The state is saved on error unless the download was cancelled, because cancelling
            // has already deleted the files. The result carries no temp path.
            System.err.println("[ResumableDownloadManager] Download error: " + e.getMessage());
            e.printStackTrace();

            // Save state on error so we can resume later
            if (currentDownload != null && !isCancelled) {
                try {
                    currentDownload.save();
                } catch (IOException saveError) {
                    System.err.println("[ResumableDownloadManager] Failed to save state: " + saveError.getMessage());
                }
            }

            return new DownloadResult(false, "Download error: " + e.getMessage());
        }
    }

    /**
     * Get current download state
     */
    public DownloadState getCurrentDownload() {
        return currentDownload;
    }

    /**
     * Check if download is paused
     */
    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Check if download is cancelled
     */
    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Change the bandwidth limit, also for the download under way
     */
    public void setBandwidthLimit(long maxBytesPerSecond) {
        // The download loop reads this field for each chunk, so the new limit applies from the
        // next chunk of a download already running.
        this.throttle = new BandwidthThrottle(maxBytesPerSecond);
    }

    /**
     * Get bandwidth throttle for configuration
     */
    public BandwidthThrottle getThrottle() {
        return throttle;
    }

    /**
     * Format speed
     */
    private String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024) {
            return bytesPerSecond + " B/s";
        }
        // exp is the floor of log base 1024, and exp - 1 picks the prefix letter. For example,
        // 1536 gives exp 1 and "1.5 KB/s", and 5,242,880 gives exp 2 and "5.0 MB/s".
        int exp = (int) (Math.log(bytesPerSecond) / Math.log(1024));
        String pre = ("KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB/s", bytesPerSecond / Math.pow(1024, exp), pre);
    }
}
