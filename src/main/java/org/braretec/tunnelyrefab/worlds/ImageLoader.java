package org.braretec.tunnelyrefab.worlds;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Utility class for loading and managing images from URLs for use in Minecraft UI.
 * Implements async loading and caching to avoid blocking the UI thread.
 */
public class ImageLoader {
	/**
	 * Keyed by URL. Failed loads cache PLACEHOLDER, so a failed URL is not retried until it is
	 * removed or the cache is cleared.
	 */
	private static final Map<String, class_2960> imageCache = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Holds pending loads so a second call for the same URL returns the placeholder instead of
	 * starting another fetch.
	 */
	private static final Map<String, CompletableFuture<class_2960>> loadingImages = Collections.synchronizedMap(new HashMap<>());
	private static final class_2960 PLACEHOLDER = new class_2960("textures/misc/unknown_pack.png");
	
	/**
	 * Loads an image from a URL asynchronously.
	 * Returns a placeholder texture immediately while the image loads in the background.
	 * 
	 * @param imageUrl The URL of the image to load
	 * @return Identifier for the texture (placeholder initially, actual image once loaded)
	 */
	public static class_2960 loadImage(String imageUrl) {
		if (imageUrl == null || imageUrl.isEmpty()) {
			return PLACEHOLDER;
		}
		
		// Check if already cached
		if (imageCache.containsKey(imageUrl)) {
			return imageCache.get(imageUrl);
		}
		
		// Check if already loading
		if (loadingImages.containsKey(imageUrl)) {
			return PLACEHOLDER; // Return placeholder while loading
		}
		
		// Start async loading
		CompletableFuture<class_2960> future = CompletableFuture.supplyAsync(() -> {
			try {
				return downloadAndRegisterImage(imageUrl);
			} catch (Exception e) {
				System.err.println("[ImageLoader] Failed to load image: " + imageUrl);
				e.printStackTrace();
				return PLACEHOLDER;
			}
		});
		
		loadingImages.put(imageUrl, future);
		
		// Cache the result once loading completes
		future.thenAccept(resourceLocation -> {
			// A load still in flight during clearCache or removeFromCache will put its result back
			// here when it finishes.
			imageCache.put(imageUrl, resourceLocation);
			loadingImages.remove(imageUrl);
		});
		
		return PLACEHOLDER; // Return placeholder while loading
	}
	
	/**
	 * Checks if an image is cached and ready to use.
	 * 
	 * @param imageUrl The URL to check
	 * @return true if the image is cached
	 */
	public static boolean isImageLoaded(String imageUrl) {
		return imageCache.containsKey(imageUrl);
	}
	
	/**
	 * Gets the resource location for a cached image, or placeholder if not cached.
	 * 
	 * @param imageUrl The URL to get the image for
	 * @return Identifier for the texture
	 */
	public static class_2960 getImage(String imageUrl) {
		// Unlike loadImage, this never starts a load.
		return imageCache.getOrDefault(imageUrl, PLACEHOLDER);
	}
	
	/**
	 * Downloads an image from a URL and registers it as a texture in Minecraft.
	 */
	private static class_2960 downloadAndRegisterImage(String imageUrl) throws Exception {
		URL url = new URL(imageUrl);
		
		// Download the image
		try (InputStream inputStream = url.openStream()) {
			// Read image using Java ImageIO
			BufferedImage bufferedImage = ImageIO.read(inputStream);
			if (bufferedImage == null) {
				System.err.println("[ImageLoader] Failed to read image from: " + imageUrl);
				return PLACEHOLDER;
			}
			
			// Convert Java BufferedImage to Minecraft NativeImage
			class_1011 nativeImage = convertToNativeImage(bufferedImage);
			class_1043 dynamicTexture = new class_1043(nativeImage);
			
			// Generate an identifier for this world screenshot from the URL hash
			String textureName = "world_screenshot_" + Math.abs(imageUrl.hashCode());
			class_2960 resourceLocation = new class_2960("tunnelyrefab", textureName);
			
			// Register the texture on the main thread
			class_310.method_1551().execute(() -> {
				class_310.method_1551().method_1531().method_4616(resourceLocation, dynamicTexture);
			});
			
			return resourceLocation;
		}
	}
	
	/**
	 * Converts a Java AWT BufferedImage to Minecraft's NativeImage format.
	 * Java images use ARGB format, while Minecraft uses ABGR format.
	 */
	private static class_1011 convertToNativeImage(BufferedImage bufferedImage) {
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();
		class_1011 nativeImage = new class_1011(width, height, false);
		
		// Convert from Java's ARGB to Minecraft's ABGR format
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = bufferedImage.getRGB(x, y);
				
				// Extract ARGB components from Java format
				int alpha = (rgb >> 24) & 0xFF;
				int red = (rgb >> 16) & 0xFF;
				int green = (rgb >> 8) & 0xFF;
				int blue = rgb & 0xFF;
				
				// Minecraft uses ABGR format
				int abgr = (alpha << 24) | (blue << 16) | (green << 8) | red;
				
				nativeImage.method_4305(x, y, abgr);
			}
		}
		
		return nativeImage;
	}
	
	/**
	 * Clears the image cache.
	 */
	public static void clearCache() {
		// Only forgets identifiers; nothing here unregisters textures that were already
		// registered.
		imageCache.clear();
		loadingImages.clear();
	}
	
	/**
	 * Removes a specific image from the cache.
	 */
	public static void removeFromCache(String imageUrl) {
		imageCache.remove(imageUrl);
		loadingImages.remove(imageUrl);
	}
}
