package org.braretec.tunnelyrefab.worlds;

/**
 * Receives progress of a long world operation (pruning, compressing, downloading, extracting)
 */
@FunctionalInterface
public interface CompressionProgressCallback {
    /**
     * @param percent progress of the current step, 0-100
     * @param message what is being done, e.g. "Compressing: region/r.0.0.mca" or "Extracting: level.dat"
     */
    void onProgress(int percent, String message);
}
