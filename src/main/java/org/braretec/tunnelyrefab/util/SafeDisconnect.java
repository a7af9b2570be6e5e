package org.braretec.tunnelyrefab.util;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * Utility class for safely disconnecting from worlds and servers.
 */
public class SafeDisconnect {
	
	/**
	 * Checks if the client is currently in a world or connected to a server.
	 */
	public static boolean isInWorldOrServer() {
		class_310 minecraft = class_310.method_1551();
		// Either field being non-null counts as being in a world.
		return minecraft.field_1687 != null || minecraft.field_1724 != null;
	}
	
	/**
	 * Checks if the client is currently connected to a multiplayer server.
	 */
	public static boolean isInMultiplayer() {
		class_310 minecraft = class_310.method_1551();
		return minecraft.method_1558() != null;
	}
	
	/**
	 * Checks if the client is currently in a singleplayer world.
	 */
	public static boolean isInSingleplayer() {
		class_310 minecraft = class_310.method_1551();
		// Requires method_1558() to be null, so this and isInMultiplayer never both return true.
		return minecraft.field_1687 != null && minecraft.method_1558() == null && minecraft.method_1496();
	}
	
	/**
	 * Disconnects from the current world or server and shows the title screen.
	 * If not connected, does nothing.
	 *
	 * @param targetScreen Currently unused; the title screen is always shown
	 * @return true if a disconnect was initiated, false if not in world/server
	 */
	public static boolean disconnect(class_437 targetScreen) {
		class_310 minecraft = class_310.method_1551();
		
		// Check if we're actually in a world or server
		if (!isInWorldOrServer()) {
			System.out.println("[Tunnely SafeDisconnect] Not in world or server, no disconnect needed");
			return false;
		}
		
		System.out.println("[Tunnely SafeDisconnect] Disconnecting from current world/server...");
		
		if (isInSingleplayer()) {
			System.out.println("[Tunnely SafeDisconnect] In singleplayer world - saving and exiting");
			// For singleplayer, we should disconnect gracefully to save
			minecraft.field_1687.method_8525();
			minecraft.method_18096(new class_442());
		} else if (isInMultiplayer()) {
			System.out.println("[Tunnely SafeDisconnect] In multiplayer server - disconnecting");
			// For multiplayer, disconnect from server
			minecraft.field_1687.method_8525();
			minecraft.method_18096(new class_442());
		} else {
			// This branch does not call field_1687.method_8525(), since field_1687 may be null in
			// this state.
			System.out.println("[Tunnely SafeDisconnect] Unknown state - clearing level");
			// For unknown state, just clear and go to title
			minecraft.method_18096(new class_442());
		}
		
		return true;
	}
	
	/**
	 * Disconnects from current world/server and executes a callback once the disconnection is complete.
	 * This is useful when you need to perform actions after disconnecting is fully processed.
	 * 
	 * @param callback The Runnable to execute after disconnect completes
	 */
	public static void disconnectAndThen(Runnable callback) {
		class_310 minecraft = class_310.method_1551();
		
		if (!isInWorldOrServer()) {
			System.out.println("[Tunnely SafeDisconnect] Not in world, running callback immediately");
			// This path runs the callback synchronously on the caller's thread. After a
			// disconnect, it runs through minecraft.execute instead.
			callback.run();
			return;
		}
		
		System.out.println("[Tunnely SafeDisconnect] Disconnecting, will run callback after disconnect");
		
		boolean disconnected = disconnect(null);
		if (disconnected) {
			// Wait on a separate thread to give the disconnect time to process
			new Thread(() -> {
				try {
					// The callback is posted after a fixed 500 ms delay, not on a signal that the
					// disconnect has finished.
					Thread.sleep(500); // Give disconnect time to process
					// Execute callback on the main thread
					minecraft.execute(callback);
					System.out.println("[Tunnely SafeDisconnect] Callback executed after disconnect");
				} catch (InterruptedException e) {
					// If the thread is interrupted, the callback is never run.
					System.err.println("[Tunnely SafeDisconnect] Error waiting for disconnect: " + e.getMessage());
					e.printStackTrace();
				}
			}, "Tunnely-SafeDisconnect").start();
		} else {
			// If no disconnect was needed, run the callback immediately
			callback.run();
		}
	}
	
	/**
	 * Gets a description of the current connection state (for user-facing messages).
	 */
	public static String getConnectionStateDescription() {
		// Singleplayer and multiplayer are checked before the generic in-world case, so "world"
		// covers only the remaining in-world states.
		if (isInSingleplayer()) {
			return "singleplayer world";
		} else if (isInMultiplayer()) {
			return "multiplayer server";
		} else if (isInWorldOrServer()) {
			return "world";
		}
		return "none";
	}
}
