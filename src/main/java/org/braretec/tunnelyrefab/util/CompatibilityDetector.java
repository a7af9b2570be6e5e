package org.braretec.tunnelyrefab.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import net.minecraft.class_155;

/**
 * Utility class to detect Minecraft version, mod loader, and modpack information
 * for compatibility checking of world shares.
 */
public class CompatibilityDetector {
	
	/**
	 * Represents compatibility information for a world share
	 */
	public static class CompatibilityInfo {
		/**
		 * isCompatibleWith calls equals on this field, so it must not be null; detect() supplies
		 * "Unknown" instead of null when detection fails.
		 */
		public final String minecraftVersion;
		public final String modLoader; // fabric, forge, neoforge, quilt, or null for vanilla
		public final String modpackId; // curse:123456, modrinth:slug, or null
		public final String modpackVersion; // version string or null
		
		public CompatibilityInfo(String minecraftVersion, String modLoader, String modpackId, String modpackVersion) {
			this.minecraftVersion = minecraftVersion;
			this.modLoader = modLoader;
			this.modpackId = modpackId;
			this.modpackVersion = modpackVersion;
		}
		
		@Override
		public String toString() {
			return String.format("MC:%s Loader:%s Modpack:%s/%s", 
				minecraftVersion, 
				modLoader != null ? modLoader : "vanilla",
				modpackId != null ? modpackId : "none",
				modpackVersion != null ? modpackVersion : "n/a");
		}
		
		/**
		 * Check if this compatibility info matches another
		 */
		public boolean isCompatibleWith(CompatibilityInfo other) {
			// Minecraft version must match exactly
			if (!this.minecraftVersion.equals(other.minecraftVersion)) {
				return false;
			}
			
			// Mod loader must match (or both be vanilla)
			String thisLoader = this.modLoader != null ? this.modLoader : "vanilla";
			// A null loader counts as "vanilla", so null and an explicit "vanilla" string compare
			// equal.
			String otherLoader = other.modLoader != null ? other.modLoader : "vanilla";
			if (!thisLoader.equals(otherLoader)) {
				return false;
			}
			
			// If both have modpack IDs, they should match
			if (this.modpackId != null && other.modpackId != null) {
				// A modpack ID present on only one side is not a mismatch. For example,
				// curse:123/1.0 against null/null is compatible.
				if (!this.modpackId.equals(other.modpackId)) {
					return false;
				}
				// If modpack IDs match, check versions if both present
				if (this.modpackVersion != null && other.modpackVersion != null) {
					// Versions are compared only when both sides have one, so a known version
					// still matches an unknown one.
					if (!this.modpackVersion.equals(other.modpackVersion)) {
						return false;
					}
				}
			}
			
			// Reached when the game version and loader agree and the modpack info either agrees or
			// is missing on at least one side.
			return true;
		}
	}
	
	/**
	 * Detect the current Minecraft version, mod loader, and modpack info
	 */
	public static CompatibilityInfo detect() {
		String minecraftVersion = detectMinecraftVersion();
		String modLoader = detectModLoader();
		String modpackId = detectModpackId();
		// The version lookup picks its file by the ID prefix, so the ID has to be detected first.
		String modpackVersion = detectModpackVersion(modpackId);
		
		return new CompatibilityInfo(minecraftVersion, modLoader, modpackId, modpackVersion);
	}
	
	/**
	 * Detect Minecraft version using SharedConstants
	 */
	private static String detectMinecraftVersion() {
		try {
			// Use SharedConstants to get the Minecraft version
			String version = class_155.method_16673().method_48019();
			// A null or empty value becomes "Unknown". Two sides that both fail detection then get
			// equal versions.
			return version != null && !version.isEmpty() ? version : "Unknown";
		} catch (Exception e) {
			System.err.println("[Tunnely] Failed to detect Minecraft version: " + e.getMessage());
			return "Unknown";
		}
	}
	
	/**
	 * Detect mod loader by checking for loader-specific classes
	 */
	private static String detectModLoader() {
		// Check for Fabric
		try {
			// The first loader class found wins. An environment exposing both the Fabric and Quilt
			// classes reports "fabric".
			Class.forName("net.fabricmc.loader.api.FabricLoader");
			return "fabric";
		} catch (ClassNotFoundException ignored) {}
		
		// Check for Forge / NeoForge
		try {
			Class.forName("net.minecraftforge.fml.common.Mod");
			// Check if it's NeoForge specifically
			try {
				// NeoForge is only reported when the Forge class also loads. The NeoForge class
				// alone falls through to the Quilt check and then to null.
				Class.forName("net.neoforged.neoforge.common.NeoForge");
				return "neoforge";
			} catch (ClassNotFoundException ignored) {}
			return "forge";
		} catch (ClassNotFoundException ignored) {}
		
		// Check for Quilt
		try {
			Class.forName("org.quiltmc.loader.api.QuiltLoader");
			return "quilt";
		} catch (ClassNotFoundException ignored) {}
		
		// Default to null (vanilla or unknown)
		return null;
	}
	
	/**
	 * Detect modpack ID from manifest files
	 */
	private static String detectModpackId() {
		// Check for CurseForge modpack
		Optional<String> curseId = detectCurseForgeModpack();
		// The CurseForge manifest takes precedence over the Modrinth index, which takes precedence
		// over the custom file.
		if (curseId.isPresent()) {
			return curseId.get();
		}
		
		// Check for Modrinth modpack
		Optional<String> modrinthId = detectModrinthModpack();
		if (modrinthId.isPresent()) {
			return modrinthId.get();
		}
		
		// Check for custom modpack ID file
		Optional<String> customId = detectCustomModpack();
		if (customId.isPresent()) {
			return customId.get();
		}
		
		return null;
	}
	
	/**
	 * Detect modpack version from manifest
	 */
	private static String detectModpackVersion(String modpackId) {
		if (modpackId == null) {
			return null;
		}
		
		// Any ID without one of these prefixes reads tunnelyrefab-modpack.json. A custom ID that
		// itself starts with "curse:" reads manifest.json instead.
		if (modpackId.startsWith("curse:")) {
			return detectCurseForgeVersion();
		} else if (modpackId.startsWith("modrinth:")) {
			return detectModrinthVersion();
		} else {
			return detectCustomModpackVersion();
		}
	}
	
	/**
	 * Check for CurseForge modpack manifest
	 */
	private static Optional<String> detectCurseForgeModpack() {
		try {
			// This relative path resolves against the process working directory.
			Path manifestPath = Paths.get("manifest.json");
			if (Files.exists(manifestPath)) {
				String content = Files.readString(manifestPath);
				JsonObject manifest = JsonParser.parseString(content).getAsJsonObject();
				
				if (manifest.has("projectID")) {
					// A non-numeric projectID throws here. The catch then returns empty, so the
					// name fallback is not tried.
					int projectId = manifest.get("projectID").getAsInt();
					return Optional.of("curse:" + projectId);
				} else if (manifest.has("name")) {
					// Fallback to name if no project ID
					String name = manifest.get("name").getAsString();
					// Drops every character outside [a-zA-Z0-9_-]. For example, "My Pack!" becomes
					// "curse:MyPack", and a name made only of dropped characters becomes "curse:".
					return Optional.of("curse:" + name.replaceAll("[^a-zA-Z0-9_-]", ""));
				}
			}
		} catch (Exception ignored) {
			// Manifest not found or invalid
		}
		// Any read or parse failure counts as no modpack, so detectModpackId moves on to the next
		// source.
		return Optional.empty();
	}
	
	/**
	 * Detect CurseForge modpack version
	 */
	private static String detectCurseForgeVersion() {
		try {
			Path manifestPath = Paths.get("manifest.json");
			if (!Files.exists(manifestPath)) {
				return null;
			}
			
			String content = Files.readString(manifestPath);
			JsonObject manifest = JsonParser.parseString(content).getAsJsonObject();
			
			if (manifest.has("version")) {
				return manifest.get("version").getAsString();
			}
		} catch (Exception ignored) {
			// Manifest not found or invalid
		}
		return null;
	}
	
	/**
	 * Check for Modrinth modpack manifest
	 */
	private static Optional<String> detectModrinthModpack() {
		try {
			Path modrinthPath = Paths.get("modrinth.index.json");
			if (Files.exists(modrinthPath)) {
				String content = Files.readString(modrinthPath);
				JsonObject index = JsonParser.parseString(content).getAsJsonObject();
				
				if (index.has("name")) {
					// Same stripping as the CurseForge name. For example, "Cool Pack 2" becomes
					// "modrinth:CoolPack2".
					String name = index.get("name").getAsString();
					// Use slug-like format for Modrinth
					return Optional.of("modrinth:" + name.replaceAll("[^a-zA-Z0-9_-]", ""));
				}
			}
		} catch (Exception ignored) {
			// Manifest not found or invalid
		}
		return Optional.empty();
	}
	
	/**
	 * Detect Modrinth modpack version
	 */
	private static String detectModrinthVersion() {
		try {
			Path modrinthPath = Paths.get("modrinth.index.json");
			if (!Files.exists(modrinthPath)) {
				return null;
			}
			
			String content = Files.readString(modrinthPath);
			JsonObject index = JsonParser.parseString(content).getAsJsonObject();
			
			if (index.has("versionId")) {
				return index.get("versionId").getAsString();
			}
		} catch (Exception ignored) {
			// Manifest not found or invalid
		}
		return null;
	}
	
	/**
	 * Check for custom modpack ID
	 * This allows modpack creators to include a custom ID file
	 */
	private static Optional<String> detectCustomModpack() {
		try {
			// Check for a custom tunnelyrefab-modpack.json
			Path customPath = Paths.get("tunnelyrefab-modpack.json");
			if (Files.exists(customPath)) {
				String content = Files.readString(customPath);
				JsonObject custom = JsonParser.parseString(content).getAsJsonObject();
				
				if (custom.has("id")) {
					// Used verbatim, with no prefix and no character stripping.
					return Optional.of(custom.get("id").getAsString());
				}
			}
		} catch (Exception ignored) {
			// Manifest not found or invalid
		}
		return Optional.empty();
	}
	
	/**
	 * Detect custom modpack version
	 */
	private static String detectCustomModpackVersion() {
		try {
			Path customPath = Paths.get("tunnelyrefab-modpack.json");
			if (!Files.exists(customPath)) {
				return null;
			}
			
			String content = Files.readString(customPath);
			JsonObject custom = JsonParser.parseString(content).getAsJsonObject();
			
			if (custom.has("version")) {
				return custom.get("version").getAsString();
			}
		} catch (Exception ignored) {
			// Manifest not found or invalid
		}
		return null;
	}
}
