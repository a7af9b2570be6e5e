package org.braretec.tunnelyrefab.worlds;

/**
 * Manages bandwidth throttling for world share downloads.
 * Uses a simple token bucket algorithm to limit the rate of data transfer.
 */
public class BandwidthThrottle {
	private final long maxBytesPerSecond;
	/**
	 * Can go negative after a large transfer. It is capped at maxBytesPerSecond, so a burst is at
	 * most one second's worth.
	 */
	private long tokensAvailable;
	private long lastRefillTime;
	private final Object lock = new Object();
	
	/**
	 * Creates a new bandwidth throttle.
	 * 
	 * @param maxBytesPerSecond Maximum bytes per second. Use 0 for unlimited.
	 */
	public BandwidthThrottle(long maxBytesPerSecond) {
		this.maxBytesPerSecond = maxBytesPerSecond;
		// The bucket starts full, so the first second's worth of bytes passes without sleeping.
		this.tokensAvailable = maxBytesPerSecond;
		this.lastRefillTime = System.nanoTime();
	}
	
	/**
	 * Consumes tokens for the transferred bytes and throttles if necessary.
	 * Blocks while the token balance is negative to keep within the rate limit.
	 * 
	 * @param bytesTransferred Number of bytes to transfer
	 */
	public void throttle(int bytesTransferred) {
		if (maxBytesPerSecond <= 0) {
			// Unlimited bandwidth
			return;
		}
		
		synchronized (lock) {
			// Refill tokens based on elapsed time
			refillTokens();
			
			// Consume tokens for this transfer
			tokensAvailable -= bytesTransferred;
			if (tokensAvailable < 0) {
				// Calculate how long to sleep to recover
				long tokensNeeded = Math.abs(tokensAvailable);
				// Example: at 1,000,000 B/s with a balance of -250,000, this gives 250,000,000 ns,
				// which is 250 ms.
				long sleepTimeNanos = (tokensNeeded * 1_000_000_000L) / maxBytesPerSecond;
				
				try {
					// Sleep while holding the lock so other callers are throttled too
					long sleepMillis = sleepTimeNanos / 1_000_000L;
					// The remainder is below 1,000,000, which fits the 0-999999 nanos range
					// Thread.sleep requires.
					int sleepNanos = (int) (sleepTimeNanos % 1_000_000L);
					if (sleepMillis > 0 || sleepNanos > 0) {
						Thread.sleep(sleepMillis, sleepNanos);
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag. The call still refills and returns, possibly
					// with a negative balance.
					Thread.currentThread().interrupt();
				}
				
				// Refill after sleep
				refillTokens();
			}
		}
	}
	
	/**
	 * Refills the token bucket based on elapsed time since last refill.
	 */
	private void refillTokens() {
		long currentTime = System.nanoTime();
		long elapsedNanos = currentTime - lastRefillTime;
		
		if (elapsedNanos > 0) {
			// Calculate tokens to add based on elapsed time
			long tokensToAdd = (elapsedNanos * maxBytesPerSecond) / 1_000_000_000L;
			if (tokensToAdd > 0) {
				tokensAvailable = Math.min(maxBytesPerSecond, tokensAvailable + tokensToAdd);
				// Advanced only when at least one token is added, so intervals shorter than one
				// token accumulate instead of being lost.
				lastRefillTime = currentTime;
			}
		}
	}
	
	/**
	 * Gets the maximum bandwidth in bytes per second.
	 * 
	 * @return Maximum bytes per second, or 0 for unlimited
	 */
	public long getMaxBytesPerSecond() {
		return maxBytesPerSecond;
	}
	
	/**
	 * Checks if bandwidth throttling is enabled.
	 * 
	 * @return true if throttling is enabled, false if unlimited
	 */
	public boolean isEnabled() {
		return maxBytesPerSecond > 0;
	}
	
	/**
	 * Gets the bandwidth limit as a human-readable string.
	 * 
	 * @return Human-readable bandwidth limit (e.g., "5.0 MB/s" or "Unlimited")
	 */
	public String getSpeedLimitFormatted() {
		if (maxBytesPerSecond <= 0) {
			return "Unlimited";
		}
		return formatBytesPerSecond(maxBytesPerSecond);
	}
	
	/**
	 * Formats bytes per second as a human-readable string.
	 * 
	 * @param bytesPerSecond Bytes per second
	 * @return Formatted string (e.g., "5.0 MB/s")
	 */
	private static String formatBytesPerSecond(long bytesPerSecond) {
		if (bytesPerSecond < 1024) {
			return bytesPerSecond + " B/s";
		}
		
		// Example: 5,242,880 gives exp 2, which formats as "5.0 MB/s".
		int exp = (int) (Math.log(bytesPerSecond) / Math.log(1024));
		String pre = ("KMGTPE").charAt(exp - 1) + "";
		return String.format("%.1f %sB/s", bytesPerSecond / Math.pow(1024, exp), pre);
	}
	
	/**
	 * Resets the throttle bucket to full.
	 */
	public void reset() {
		synchronized (lock) {
			tokensAvailable = maxBytesPerSecond;
			lastRefillTime = System.nanoTime();
		}
	}
}
