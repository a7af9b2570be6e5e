/*
 * Holds the progress of one world share download so it can be resumed later, saved as
 * pretty-printed JSON at stateFilePath and read back with load. Gson writes every field, including
 * stateFilePath itself, so a loaded state can save and clean up its own file. Timestamps are kept
 * as ISO-8601 strings in the fields and turned into Instant only by the getters and setters.
 * Progress, speed and size text are all computed from totalBytes and downloadedBytes.
 */
package org.braretec.tunnelyrefab.worlds;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;

/**
 * Tracks the state of a world share download, supporting resume capability.
 * State is persisted to disk so downloads can be resumed later.
 */
public class DownloadState {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	
	private String worldId;
	private String worldName;
	private String fileUrl;
	private long totalBytes;
	private long downloadedBytes;
	private String tempFilePath;
	private String stateFilePath;
	private String startedAt;
	private String lastUpdateAt;
	private boolean paused;
	private boolean completed;
	private String targetFileName;
	
	/**
	 * Gson calls this no-argument constructor when loading, so any field missing from the JSON
	 * keeps its Java default (null, 0 or false).
	 */
	public DownloadState() {
		// Default constructor for Gson
	}
	
	public DownloadState(String worldId, String worldName, String fileUrl, String tempFilePath, String stateFilePath, String targetFileName) {
		this.worldId = worldId;
		this.worldName = worldName;
		this.fileUrl = fileUrl;
		this.tempFilePath = tempFilePath;
		this.stateFilePath = stateFilePath;
		this.targetFileName = targetFileName;
		this.totalBytes = 0;
		this.downloadedBytes = 0;
		// Stored as text so Gson writes plain ISO-8601 instead of the internal fields of Instant.
		this.startedAt = Instant.now().toString();
		this.lastUpdateAt = Instant.now().toString();
		this.paused = false;
		this.completed = false;
	}
	
	/**
	 * Saves the download state to disk.
	 */
	public void save() throws IOException {
		// Refreshed before serializing so the written JSON carries the time of this save.
		this.lastUpdateAt = Instant.now().toString();
		String json = GSON.toJson(this);
		// By default writeString creates the file or overwrites it, so each save replaces the
		// previous snapshot.
		Files.writeString(Paths.get(stateFilePath), json);
	}
	
	/**
	 * Loads a download state from disk.
	 */
	public static DownloadState load(Path stateFile) throws IOException {
		String json = Files.readString(stateFile);
		// The path is passed in rather than taken from a field, since no instance exists until the
		// JSON is parsed.
		return GSON.fromJson(json, DownloadState.class);
	}
	
	/**
	 * Deletes the state file, used after download completes or is cancelled.
	 */
	public void cleanup() {
		try {
			// deleteIfExists makes a second cleanup, or one for a never-saved state, a no-op; any
			// I/O error is only logged.
			Files.deleteIfExists(Paths.get(stateFilePath));
		} catch (IOException e) {
			System.err.println("Failed to cleanup state file: " + e.getMessage());
		}
	}
	
	/**
	 * Gets the download progress as a percentage (0-100).
	 */
	public int getProgressPercentage() {
		// totalBytes stays 0 until it is set, and this guard keeps the division below from
		// dividing by zero.
		if (totalBytes == 0) {
			return 0;
		}
		// Integer division rounds down, so 512 of 2048 bytes gives 25 and 2047 of 2048 gives 99.
		return (int) ((downloadedBytes * 100) / totalBytes);
	}
	
	/**
	 * Gets the download speed in bytes per second.
	 * Returns 0 if unable to calculate.
	 */
	public long getDownloadSpeed() {
		if (startedAt == null || startedAt.isEmpty()) {
			return 0;
		}
		
		try {
			Instant started = Instant.parse(startedAt);
			// Whole epoch seconds are used, so speed is an average over the whole time since
			// startedAt and stays 0 for the first second.
			long elapsedSeconds = Instant.now().getEpochSecond() - started.getEpochSecond();
			if (elapsedSeconds == 0) {
				return 0;
			}
			return downloadedBytes / elapsedSeconds;
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Gets the downloaded size in a human-readable format.
	 */
	public String getDownloadedBytesFormatted() {
		return formatBytes(downloadedBytes);
	}
	
	/**
	 * Gets the total size in a human-readable format.
	 */
	public String getTotalBytesFormatted() {
		return formatBytes(totalBytes);
	}
	
	/**
	 * Formats bytes in a human-readable format.
	 */
	static String formatBytes(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		// The exponent is the power of 1024 the value reaches, so 1536 bytes gives exp 1, prefix K
		// and "1.5 KB".
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		String pre = ("KMGTPE").charAt(exp - 1) + "";
		return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
	}
	
	// Getters and setters
	public String getWorldId() {
		return worldId;
	}
	
	public void setWorldId(String worldId) {
		this.worldId = worldId;
	}
	
	public String getWorldName() {
		return worldName;
	}
	
	public void setWorldName(String worldName) {
		this.worldName = worldName;
	}
	
	public String getFileUrl() {
		return fileUrl;
	}
	
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
	
	public long getTotalBytes() {
		return totalBytes;
	}
	
	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}
	
	public long getDownloadedBytes() {
		return downloadedBytes;
	}
	
	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}
	
	public String getTempFilePath() {
		return tempFilePath;
	}
	
	public void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}
	
	public String getStateFilePath() {
		return stateFilePath;
	}
	
	public void setStateFilePath(String stateFilePath) {
		this.stateFilePath = stateFilePath;
	}
	
	public Instant getStartedAt() {
		try {
			// An unparsable stored string yields null, the same as a missing one.
			return startedAt != null ? Instant.parse(startedAt) : null;
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setStartedAt(Instant startedAt) {
		this.startedAt = startedAt != null ? startedAt.toString() : null;
	}
	
	public Instant getLastUpdateAt() {
		try {
			return lastUpdateAt != null ? Instant.parse(lastUpdateAt) : null;
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setLastUpdateAt(Instant lastUpdateAt) {
		this.lastUpdateAt = lastUpdateAt != null ? lastUpdateAt.toString() : null;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public boolean isCompleted() {
		return completed;
	}
	
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	
	public String getTargetFileName() {
		return targetFileName;
	}
	
	public void setTargetFileName(String targetFileName) {
		this.targetFileName = targetFileName;
	}
}
