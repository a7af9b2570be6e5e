/*
 * Connects a local "saves" folder to a Supabase backend for sharing worlds. uploadWorld scans a
 * world folder and can prune chunks on a temporary copy. It then gzips the world into a tar
 * archive, uploads the archive and any icon.png to Storage, inserts or patches a row in the worlds
 * table, and fires an asynchronous server-side scan. The download paths run the other way: fetch
 * the row with getWorldInfo, fetch the archive to a temp file (directly or through
 * ResumableDownloadManager), extract into a free folder name and bump the download counter. Every
 * request reads the URL, anon key and user token from the shared TunnelConfig singleton at call
 * time and goes through one OkHttpClient. Most methods catch their own exceptions and report
 * failure as false, null, 0, an empty list or a result with success false.
 */
package org.braretec.tunnelyrefab.worlds;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Manages world file upload/download operations
 */
public class WorldManager {
    
    /**
     * One Gson instance builds and parses every JSON body in the class. Gson instances hold no
     * per-call state, so the async scan callback and the calling threads can share it.
     */
    private static final Gson GSON = new Gson();
    /**
     * Media type for every REST and RPC body built here. Storage uploads set their own image/png
     * or application/gzip types instead.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * The int product 500 * 1024 * 1024 = 524,288,000 fits below Integer.MAX_VALUE before widening
     * to long. It is compared against the compressed archive size, not the folder size, so a
     * larger world that compresses under this limit is accepted.
     */
    private static final long MAX_COMPRESSED_SIZE = 500 * 1024 * 1024; // 500MB
    
    /**
     * Holds the singleton rather than copies of its values, so each request picks up the token,
     * user id and URL current at that moment.
     */
    private final TunnelConfig config;
    /**
     * A single client is shared by the synchronous calls and by the enqueued scan request, so they
     * share its connection pool and dispatcher.
     */
    private final OkHttpClient httpClient;
    /**
     * Tracks the one in-progress resumable download. Pause, cancel, state lookup and bandwidth
     * changes all act on it.
     */
    private ResumableDownloadManager resumableDownloadManager;
    
    public WorldManager() {
        this.config = TunnelConfig.getInstance();
        // OkHttp applies the read and write timeouts to each individual socket read or write, not
        // to a whole transfer. A slow but steady 400 MB transfer therefore does not hit the 300
        // second limit.
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS) // 5 minutes for downloads
            .writeTimeout(300, TimeUnit.SECONDS) // 5 minutes for uploads
            .build();
        // Seeds the throttle from the stored limit. setBandwidthLimit later updates both this
        // manager and the config so the value carries over to the next construction.
        this.resumableDownloadManager = new ResumableDownloadManager(
            config.getDownloadBandwidthLimit()
        );
    }
    
    /**
     * Check if user is authenticated
     */
    public boolean isAuthenticated() {
        // Answers false from local state alone, without any network call, when the config has no
        // login.
        if (!config.isAuthenticated()) {
            return false;
        }
        
        // Test if JWT token is valid by making a test request
        try {
            // limit=1 keeps the probe response to at most one row. Only the HTTP status is used,
            // so any 2xx counts as a working token and the body is ignored.
            String url = config.getSupabaseUrl() + "/rest/v1/worlds?limit=1";
            Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .build();
            
            // try-with-resources closes the response and returns its connection to the pool, even
            // though the body is never read.
            try (Response response = httpClient.newCall(request).execute()) {
                return response.isSuccessful();
            }
        } catch (Exception e) {
            // Any network error also lands here, so being offline reads as not authenticated.
            return false;
        }
    }
    
    /**
     * Upload a world to Supabase Storage and create database entry
     */
    public UploadResult uploadWorld(WorldUploadRequest request) {
        // A null existing id makes the shared pipeline insert a new row instead of patching one.
        return uploadWorld(request, null);
    }
    
    /**
     * Update an existing world upload
     */
    public UploadResult updateWorld(String worldId, WorldUploadRequest request) {
        // Runs the full upload pipeline again; only the final database step differs, using PATCH
        // on this id.
        return uploadWorld(request, worldId);
    }
    
    /**
     * Internal method to handle both new uploads and updates
     */
    private UploadResult uploadWorld(WorldUploadRequest request, String existingWorldId) {
        // Validate request
        String validationError = request.validate();
        // A non-null string from validate() is the error message. No file or network work happens
        // before this check.
        if (validationError != null) {
            return new UploadResult(false, validationError, null);
        }
        
        // Check if world folder exists
        Path savesDir = Paths.get("saves");
        // The saves path is relative, so it resolves against the process working directory.
        Path worldPath = savesDir.resolve(request.getWorldFolderName());
        
        // Both checks are needed: a plain file with the world's name exists but is not a directory
        // and must be rejected.
        if (!Files.exists(worldPath) || !Files.isDirectory(worldPath)) {
            return new UploadResult(false, "World folder not found: " + request.getWorldFolderName(), null);
        }
        
        System.out.println("[WorldManager] Starting upload for: " + request.getWorldName());
        
        // Declared outside the try so the finally block can delete the copy on every exit,
        // including early returns and exceptions.
        Path tempWorldPath = null; // Track temporary copy for cleanup
        
        try {
            // Step 1: Scan world for security issues
            System.out.println("[WorldManager] Scanning world for security issues...");
            // The scan runs on the original folder before any copy is made, so a blocked world is
            // rejected without touching disk further.
            WorldScannerUtil.ScanResult scanResult = WorldScannerUtil.scanWorld(worldPath);
            
            if (!scanResult.isSafe()) {
                // Builds a multi-line message with one "- name" line per blocked file, e.g. two
                // blocked files give a header plus two bullet lines.
                StringBuilder errorMsg = new StringBuilder("World contains dangerous files:\n");
                for (String blocked : scanResult.getBlockedFiles()) {
                    errorMsg.append("- ").append(blocked).append("\n");
                }
                return new UploadResult(false, errorMsg.toString(), null);
            }
            
            // Step 2: Create temporary copy if pruning is enabled
            Path pathToCompress = worldPath;
            // Pruning only ever touches the temporary copy; the player's own world folder is read
            // but never modified by this pipeline.
            if (request.isPruneUninhabitedChunks()) {
                System.out.println("[WorldManager] Creating temporary world copy for chunk pruning...");
                // Creates a uniquely named directory under the system temp directory, so
                // concurrent uploads do not collide.
                tempWorldPath = Files.createTempDirectory("world_prune_");
                
                // Copy world to temp directory
                copyDirectory(worldPath, tempWorldPath);
                System.out.println("[WorldManager] Temporary copy created at: " + tempWorldPath);
                
                // Prune chunks in the temporary copy
                System.out.println("[WorldManager] Pruning uninhabited chunks from temporary copy...");
                // The progress callback is passed through so the UI sees pruning progress before
                // compression starts.
                WorldChunkPruner.PruneResult pruneResult = 
                    WorldChunkPruner.pruneWorld(tempWorldPath, request.getProgressCallback());
                
                // Returning here still runs the finally block, which removes the partially pruned
                // copy.
                if (!pruneResult.isSuccess()) {
                    System.err.println("[WorldManager] Pruning failed, aborting upload to protect original world");
                    return new UploadResult(false, 
                        "Chunk pruning failed: " + pruneResult.getMessage() + 
                        ". Upload aborted to protect your world.", null);
                }
                
                System.out.println("[WorldManager] " + pruneResult.getMessage());
                // From here on compression reads the pruned copy; without pruning it reads the
                // original folder directly.
                pathToCompress = tempWorldPath; // Use pruned copy for compression
            }
            
            // Step 3: Compress the world to .tar.gz using Gzip
            System.out.println("[WorldManager] Compressing world with Gzip...");
            // The archive lives in the system temp directory. The explicit failure returns below
            // delete it, as does the line right after the database step.
            Path tempFile = Files.createTempFile("world_upload_", ".tar.gz");
            
            // Compression reports both compressed and original sizes, which later become file_size
            // and uncompressed_size in the database row.
            WorldCompressorGzip.CompressResult compressResult = 
                WorldCompressorGzip.compress(pathToCompress, tempFile, request.getProgressCallback());
            
            if (!compressResult.isSuccess()) {
                Files.deleteIfExists(tempFile);
                return new UploadResult(false, "Failed to compress world: " + compressResult.getMessage(), null);
            }
            
            // Check file size
            if (compressResult.getCompressedSize() > MAX_COMPRESSED_SIZE) {
                // The size limit is checked only after the full archive is built. A 600 MB archive
                // exceeds 524,288,000 bytes, is deleted, and the message shows both sizes through
                // formatSize.
                Files.deleteIfExists(tempFile);
                return new UploadResult(false, 
                    "Compressed world is too large: " + 
                    WorldScannerUtil.formatSize(compressResult.getCompressedSize()) + 
                    " (max: " + WorldScannerUtil.formatSize(MAX_COMPRESSED_SIZE) + ")", 
                    null);
            }
            
            // Step 4: Check for and upload screenshot (icon.png)
            System.out.println("[WorldManager] Checking for world screenshot...");
            // Reads icon.png from the original folder, not the pruned copy. A null result (no icon
            // or a failed upload) does not stop the upload; the row simply gets no screenshot_url.
            String screenshotUrl = uploadScreenshot(worldPath, request.getWorldFolderName());
            
            // Step 5: Upload to Supabase Storage
            System.out.println("[WorldManager] Uploading to Supabase Storage...");
            // A null URL covers a missing user id, a non-2xx response and I/O errors; all end the
            // upload here before any database write.
            String fileUrl = uploadToStorage(tempFile, request.getWorldFolderName());
            if (fileUrl == null) {
                Files.deleteIfExists(tempFile);
                return new UploadResult(false, "Failed to upload file to storage", null);
            }
            
            // Step 6: Create or update database entry
            WorldInfo worldInfo;
            // The presence of an existing id is the only thing deciding PATCH versus POST; the
            // archive has already been stored under a new name either way.
            if (existingWorldId != null) {
                System.out.println("[WorldManager] Updating existing world entry...");
                worldInfo = updateDatabaseEntry(existingWorldId, request, fileUrl, screenshotUrl,
                                               compressResult.getCompressedSize(), 
                                               compressResult.getOriginalSize());
            } else {
                System.out.println("[WorldManager] Creating new database entry...");
                worldInfo = createDatabaseEntry(request, fileUrl, screenshotUrl,
                                               compressResult.getCompressedSize(), 
                                               compressResult.getOriginalSize());
            }
            
            // Clean up temp file
            Files.deleteIfExists(tempFile);
            
            // With a null result the uploaded archive stays in Storage; only the local temp file
            // has been removed.
            if (worldInfo == null) {
                return new UploadResult(false, 
                    existingWorldId != null ? "Failed to update database entry" : "Failed to create database entry", 
                    null);
            }
            
            // Step 7: Trigger server-side scan
            System.out.println("[WorldManager] Triggering server-side security scan...");
            // The scan request is queued asynchronously, so its success or failure never changes
            // the result returned below.
            triggerServerScan(worldInfo.getId(), fileUrl);
            
            // The message wording is the only part of the success result that differs between a
            // new upload and an update.
            String successMessage = existingWorldId != null 
                ? "World updated successfully! Security scan in progress..."
                : "World uploaded successfully! Security scan in progress...";
            
            System.out.println("[WorldManager] " + successMessage + " World ID: " + worldInfo.getId());
            return new UploadResult(true, successMessage, worldInfo);
            
        } catch (Exception e) {
            // Catches I/O errors from temp creation and compression, plus the RuntimeException
            // that copyDirectory throws when a single file fails to copy.
            System.err.println("[WorldManager] Upload failed: " + e.getMessage());
            e.printStackTrace();
            return new UploadResult(false, "Upload failed: " + e.getMessage(), null);
        } finally {
            // Step 8: Clean up temporary world copy if it was created
            if (tempWorldPath != null) {
                // Runs after every return in the try, including the early failure returns and the
                // success return.
                try {
                    System.out.println("[WorldManager] Cleaning up temporary world copy...");
                    // deleteDirectory already logs and skips individual files it cannot delete.
                    // This catch only sees errors from opening the directory walk.
                    deleteDirectory(tempWorldPath);
                    System.out.println("[WorldManager] Temporary copy deleted");
                } catch (IOException e) {
                    System.err.println("[WorldManager] Failed to delete temporary copy: " + e.getMessage());
                    // Don't throw - cleanup failure shouldn't fail the upload
                }
            }
        }
    }
    
    /**
     * Upload world screenshot (icon.png) to Supabase Storage
     */
    private String uploadScreenshot(Path worldPath, String worldName) {
        try {
            // Only an icon.png directly in the world root is considered; subfolders are not
            // searched.
            Path iconPath = worldPath.resolve("icon.png");
            
            if (!Files.exists(iconPath)) {
                System.out.println("[WorldManager] No icon.png found in world folder");
                return null;
            }
            
            String userId = config.getSupabaseUserId();
            // The user id is the first path segment of the object name, so without it no upload is
            // attempted.
            if (userId == null || userId.isEmpty()) {
                System.err.println("[WorldManager] No user ID available for screenshot upload");
                return null;
            }
            
            // Generate unique filename for screenshot
            String fileName = userId + "/" + System.currentTimeMillis() + "_" + sanitizeFileName(worldName) + ".png";
            // The object name is userId/millis_sanitizedFolder.png; folder "My World!" becomes
            // "My_World_". The millisecond prefix lets repeated uploads of the same world get
            // distinct names.
            String url = config.getSupabaseUrl() + "/storage/v1/object/world-screenshots/" + fileName;
            
            // Create request body from the file
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/png"), iconPath.toFile());
            
            // Uploads through the authenticated object endpoint with the user's token, while the
            // URL returned on success uses the public read path.
            Request request = new Request.Builder()
                .url(url)
                .post(fileBody)
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    // The returned URL has the same object name, with object/public/ in place of
                    // object/, and is what gets stored as screenshot_url.
                    String publicUrl = config.getSupabaseUrl() + "/storage/v1/object/public/world-screenshots/" + fileName;
                    System.out.println("[WorldManager] Screenshot uploaded: " + publicUrl);
                    return publicUrl;
                } else {
                    // Reads the error body only for the log line; the caller just sees null.
                    String errorBody = response.body() != null ? response.body().string() : "No error body";
                    System.err.println("[WorldManager] Screenshot upload failed: " + response.code() + " - " + errorBody);
                    return null;
                }
            }
            
        } catch (IOException e) {
            // Only IOException is caught here; a file that disappears between the exists check and
            // the request ends up in this branch.
            System.err.println("[WorldManager] Screenshot upload error: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Upload file to Supabase Storage
     */
    private String uploadToStorage(Path archive, String worldName) {
        try {
            String userId = config.getSupabaseUserId();
            
            // Without a user id the archive cannot be placed under the user's folder, so the
            // upload stops with null.
            if (userId == null || userId.isEmpty()) {
                System.err.println("[WorldManager] No user ID available");
                return null;
            }
            
            // Generate unique filename
            String fileName = userId + "/" + System.currentTimeMillis() + "_" + sanitizeFileName(worldName) + ".tar.gz";
            // Object name follows the same userId/millis_name pattern as the screenshot. Each
            // method calls currentTimeMillis separately, so the two timestamps can differ.
            String url = config.getSupabaseUrl() + "/storage/v1/object/worlds/" + fileName;
            
            // Create request body from the file
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/gzip"), archive.toFile());
            
            Request request = new Request.Builder()
                .url(url)
                .post(fileBody)
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    // This public URL becomes the row's file_url. downloadFile later fetches it
                    // without any Authorization header.
                    return config.getSupabaseUrl() + "/storage/v1/object/public/worlds/" + fileName;
                } else {
                    String errorBody = response.body() != null ? response.body().string() : "No error body";
                    // Status and body are logged only; uploadWorld turns this null into a generic
                    // storage failure message.
                    System.err.println("[WorldManager] Storage upload failed: " + response.code() + " - " + errorBody);
                    return null;
                }
            }
            
        } catch (IOException e) {
            System.err.println("[WorldManager] Storage upload error: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Update existing database entry after re-upload
     */
    private WorldInfo updateDatabaseEntry(String worldId, WorldUploadRequest request, String fileUrl, 
                                          String screenshotUrl, long compressedSize, long originalSize) {
        try {
            // Holds the same fields as an insert except author_id and author_username, so an
            // update never changes who owns the row.
            JsonObject updateData = new JsonObject();
            updateData.addProperty("name", request.getWorldName());
            updateData.addProperty("description", request.getDescription());
            updateData.addProperty("file_url", fileUrl);
            updateData.addProperty("file_size", compressedSize);
            updateData.addProperty("uncompressed_size", originalSize);
            updateData.addProperty("minecraft_version", request.getMinecraftVersion());
            updateData.addProperty("world_type", request.getWorldType());
            updateData.addProperty("is_public", request.isPublic());
            
            // With PATCH, omitted columns keep their values, so an update without a new icon keeps
            // the previously stored screenshot_url.
            if (screenshotUrl != null) {
                updateData.addProperty("screenshot_url", screenshotUrl);
            }
            
            // The whole tags array is replaced, so tags removed from the request are removed from
            // the row.
            JsonArray tagsArray = new JsonArray();
            for (String tag : request.getTags()) {
                tagsArray.add(tag);
            }
            updateData.add("tags", tagsArray);
            
            // The id=eq filter targets exactly the row with this id. If the row does not exist or
            // the user may not change it, the server returns an empty array.
            String url = config.getSupabaseUrl() + "/rest/v1/worlds?id=eq." + worldId;
            Request dbRequest = new Request.Builder()
                .url(url)
                .patch(RequestBody.create(JSON, GSON.toJson(updateData)))
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .addHeader("Prefer", "return=representation")
                .build();
            
            // Prefer: return=representation makes the server answer with the changed rows as a
            // JSON array, which is parsed below.
            try (Response response = httpClient.newCall(dbRequest).execute()) {
                // A 2xx with no body is treated the same as an error status.
                if (!response.isSuccessful() || response.body() == null) {
                    String errorBody = response.body() != null ? response.body().string() : "No error body";
                    System.err.println("[WorldManager] Database update failed: " + response.code() + " - " + errorBody);
                    return null;
                }
                
                String responseBody = response.body().string();
                JsonArray results = GSON.fromJson(responseBody, JsonArray.class);
                
                // An empty array means no row was updated, and control falls through to the final
                // return null.
                if (results.size() > 0) {
                    return GSON.fromJson(results.get(0), WorldInfo.class);
                }
            }
            
        } catch (Exception e) {
            // Parse errors and network failures both end here and produce null, which uploadWorld
            // reports as a failed update.
            System.err.println("[WorldManager] Database update error: " + e.getMessage());
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Create entry in Supabase database
     */
    private WorldInfo createDatabaseEntry(WorldUploadRequest request, String fileUrl, 
                                          String screenshotUrl, long compressedSize, long originalSize) {
        try {
            String userId = config.getSupabaseUserId();
            // Costs one extra request per insert. Any failure there yields "User" rather than
            // aborting the insert.
            String username = getUsernameFromProfile(userId);
            
            JsonObject worldData = new JsonObject();
            worldData.addProperty("name", request.getWorldName());
            worldData.addProperty("description", request.getDescription());
            // author_id comes from the config user id, tying the row to the logged-in account;
            // getMyWorlds later filters on it.
            worldData.addProperty("author_id", userId);
            worldData.addProperty("author_username", username);
            worldData.addProperty("file_url", fileUrl);
            worldData.addProperty("file_size", compressedSize);
            worldData.addProperty("uncompressed_size", originalSize);
            worldData.addProperty("minecraft_version", request.getMinecraftVersion());
            worldData.addProperty("world_type", request.getWorldType());
            worldData.addProperty("is_public", request.isPublic());
            
            if (screenshotUrl != null) {
                worldData.addProperty("screenshot_url", screenshotUrl);
            }
            
            JsonArray tagsArray = new JsonArray();
            for (String tag : request.getTags()) {
                tagsArray.add(tag);
            }
            worldData.add("tags", tagsArray);
            
            // POST on the table inserts one row. With return=representation the response is an
            // array holding that new row, including its server-assigned id.
            String url = config.getSupabaseUrl() + "/rest/v1/worlds";
            Request dbRequest = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, GSON.toJson(worldData)))
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .addHeader("Prefer", "return=representation")
                .build();
            
            try (Response response = httpClient.newCall(dbRequest).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    String errorBody = response.body() != null ? response.body().string() : "No error body";
                    System.err.println("[WorldManager] Database insert failed: " + response.code() + " - " + errorBody);
                    return null;
                }
                
                String responseBody = response.body().string();
                JsonArray results = GSON.fromJson(responseBody, JsonArray.class);
                
                // An empty array here falls through to null, and uploadWorld then reports "Failed
                // to create database entry".
                if (results.size() > 0) {
                    return GSON.fromJson(results.get(0), WorldInfo.class);
                }
            }
            
        } catch (Exception e) {
            // Any exception, including a Gson parse failure on an unexpected body, yields null
            // rather than propagating.
            System.err.println("[WorldManager] Database entry error: " + e.getMessage());
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Download and extract a world
     */
    public DownloadResult downloadWorld(String worldId, Path savesDir, CompressionProgressCallback progressCallback) {
        try {
            // Get world info
            WorldInfo worldInfo = getWorldInfo(worldId);
            // A null info covers both a missing row and a failed lookup, since getWorldInfo
            // returns null for either.
            if (worldInfo == null) {
                return new DownloadResult(false, "World not found", null);
            }
            
            System.out.println("[WorldManager] Downloading: " + worldInfo.getName());
            
            // Download file
            Path tempFile = Files.createTempFile("world_download_", ".tar.gz");
            // Downloads the whole archive in one pass with no resume; downloadWorldResumable is
            // the path that can pause and continue.
            boolean downloadSuccess = downloadFile(worldInfo.getFileUrl(), tempFile, progressCallback);
            
            if (!downloadSuccess) {
                // The partially written temp file is removed before reporting failure.
                Files.deleteIfExists(tempFile);
                return new DownloadResult(false, "Failed to download world file", null);
            }
            
            // Determine extraction path
            String baseName = sanitizeFileName(worldInfo.getName());
            // The folder name is sanitized, so dots and slashes become underscores and the result
            // stays a single child of savesDir.
            Path worldPath = savesDir.resolve(baseName);
            
            // Handle name conflicts
            int counter = 1;
            // Picks the first free name. If "My_World" and "My_World_1" both exist, the loop
            // checks "My_World_2", finds it free and stops with counter 3.
            while (Files.exists(worldPath)) {
                worldPath = savesDir.resolve(baseName + "_" + counter);
                counter++;
            }
            
            // Extract world
            System.out.println("[WorldManager] Extracting world...");
            // Extraction reuses the caller's progress callback, so the UI sees download progress
            // followed by extraction progress.
            WorldCompressorGzip.DecompressResult decompressResult = 
                WorldCompressorGzip.decompress(tempFile, worldPath, progressCallback);
            
            // Clean up temp file
            Files.deleteIfExists(tempFile);
            
            // The temp archive has already been deleted, so a failed extraction cannot be retried
            // without downloading again.
            if (!decompressResult.isSuccess()) {
                return new DownloadResult(false, "Failed to extract world: " + decompressResult.getMessage(), null);
            }
            
            // Update download count
            incrementDownloadCount(worldId);
            
            // The download counter is bumped only after a successful extraction; its own failures
            // are logged and do not affect this result.
            System.out.println("[WorldManager] Download complete: " + worldPath.getFileName());
            // Only the final folder name is returned, which may carry a _N suffix from the
            // conflict loop.
            return new DownloadResult(true, "World downloaded successfully!", worldPath.getFileName().toString());
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Download failed: " + e.getMessage());
            e.printStackTrace();
            return new DownloadResult(false, "Download failed: " + e.getMessage(), null);
        }
    }
    
    /**
     * Download file from URL
     */
    private boolean downloadFile(String fileUrl, Path outputPath, CompressionProgressCallback callback) {
        try {
            // No Authorization or apikey headers are sent, so the request succeeds only if
            // file_url is readable without them.
            Request request = new Request.Builder()
                .url(fileUrl)
                .get()
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    System.err.println("[WorldManager] Download failed: " + response.code());
                    return false;
                }
                
                ResponseBody body = response.body();
                if (body == null) {
                    return false;
                }
                
                // contentLength() is -1 when the server sends no length; the totalBytes > 0 check
                // below then skips progress reporting entirely.
                long totalBytes = body.contentLength();
                long downloadedBytes = 0;
                
                try (InputStream input = body.byteStream();
                     FileOutputStream output = new FileOutputStream(outputPath.toFile())) {
                    
                    // Copies in 8 KiB chunks, so the callback fires once per chunk read.
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                        downloadedBytes += bytesRead;
                        
                        if (callback != null && totalBytes > 0) {
                            // Multiplies in long before dividing, so large sizes do not overflow.
                            // Example: 5,000,000 of 20,000,000 bytes gives 500,000,000 /
                            // 20,000,000 = 25.
                            int percentage = (int) ((downloadedBytes * 100) / totalBytes);
                            callback.onProgress(percentage, "Downloading...");
                        }
                    }
                }
                
                // Reaching here means the stream ended; the byte count is not compared with
                // contentLength.
                return true;
            }
            
        } catch (IOException e) {
            // Returns false on I/O errors; the caller deletes whatever part of the file was
            // written.
            System.err.println("[WorldManager] Download error: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Get world information
     */
    public WorldInfo getWorldInfo(String worldId) {
        try {
            // Filters the worlds table by exact id; the response is always a JSON array, even for
            // one match.
            String url = config.getSupabaseUrl() + "/rest/v1/worlds?id=eq." + worldId;
            Request.Builder builder = new Request.Builder()
                .url(url)
                .get()
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json");
            // Without a login only the anon key is sent, so rows hidden from anonymous reads come
            // back as an empty array.
            if (config.isAuthenticated()) {
                builder.addHeader("Authorization", "Bearer " + config.getUserJwtToken()); // the author's private worlds
            }
            Request request = builder.build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    List<WorldInfo> worlds = GSON.fromJson(responseBody, 
                        new TypeToken<List<WorldInfo>>(){}.getType());
                    
                    // An empty array maps to null, which every caller treats as "world not found".
                    return worlds.isEmpty() ? null : worlds.get(0);
                }
            }
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to get world info: " + e.getMessage());
        }
        
        // Non-2xx responses and exceptions also end here, so callers cannot tell a missing world
        // from a failed request.
        return null;
    }
    
    /**
     * List public worlds
     */
    public List<WorldInfo> listPublicWorlds(int limit, int offset) {
        try {
            // Reads the public view newest first with offset paging; limit 20 and offset 40 return
            // the third page of twenty.
            String url = config.getSupabaseUrl() + "/rest/v1/public_worlds_view?order=created_at.desc&limit=" + limit + "&offset=" + offset;
            Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    return GSON.fromJson(responseBody, 
                        new TypeToken<List<WorldInfo>>(){}.getType());
                }
            }
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to list worlds: " + e.getMessage());
        }
        
        // Collections.emptyList() is immutable, so callers that add to the result on failure get
        // UnsupportedOperationException.
        return Collections.emptyList();
    }
    
    /**
     * Search worlds by name
     */
    public List<WorldInfo> searchWorlds(String query) {
        try {
            // Encode the user's text so it cannot add further query parameters
            String encodedQuery = URLEncoder.encode(String.valueOf(query), "UTF-8").replace("+", "%20");
            // ilike with * on both sides matches names containing the text, case-insensitively.
            // Results are ranked by download count and capped at 50.
            String url = config.getSupabaseUrl() + "/rest/v1/public_worlds_view?name=ilike.*" + encodedQuery + "*&order=download_count.desc&limit=50";
            Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    return GSON.fromJson(responseBody, 
                        new TypeToken<List<WorldInfo>>(){}.getType());
                }
            }
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to search worlds: " + e.getMessage());
        }
        
        return Collections.emptyList();
    }
    
    /**
     * Get user's own worlds
     */
    public List<WorldInfo> getMyWorlds() {
        try {
            String userId = config.getSupabaseUserId();
            // Returns without a network call when no user is known, so the author filter never
            // receives an empty id.
            if (userId == null || userId.isEmpty()) {
                return Collections.emptyList();
            }
            
            // deleted_at=is.null hides worlds removed by deleteWorld, since that method only sets
            // the timestamp.
            String url = config.getSupabaseUrl() + "/rest/v1/worlds?author_id=eq." + userId + "&deleted_at=is.null&order=created_at.desc";
            Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    return GSON.fromJson(responseBody, 
                        new TypeToken<List<WorldInfo>>(){}.getType());
                }
            }
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to get my worlds: " + e.getMessage());
        }
        
        return Collections.emptyList();
    }
    
    /**
     * Delete world (soft delete)
     */
    public boolean deleteWorld(String worldId) {
        try {
            JsonObject updateData = new JsonObject();
            // Instant.toString() gives an ISO-8601 UTC timestamp, which marks the row as deleted
            // without removing it.
            updateData.addProperty("deleted_at", Instant.now().toString());
            
            // Only rows with this exact id are patched. No Prefer header is sent, so the response
            // carries no rows to confirm a match.
            String url = config.getSupabaseUrl() + "/rest/v1/worlds?id=eq." + worldId;
            Request request = new Request.Builder()
                .url(url)
                .patch(RequestBody.create(JSON, GSON.toJson(updateData)))
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                // A 2xx is reported as success even when the filter matched no row.
                return response.isSuccessful();
            }
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to delete world: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Increment download count for a world
     */
    private void incrementDownloadCount(String worldId) {
        try {
            JsonObject params = new JsonObject();
            // The RPC receives its argument as a JSON object keyed by parameter name.
            params.addProperty("world_id", worldId);
            
            // Calls a server-side function rather than patching the row, so the client never sends
            // the new count itself.
            String url = config.getSupabaseUrl() + "/rest/v1/rpc/increment_world_downloads";
            Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, GSON.toJson(params)))
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();
            
            // The response is closed at once to free the connection; its status is ignored and
            // failures are only logged.
            httpClient.newCall(request).execute().close();
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to increment download count: " + e.getMessage());
        }
    }
    
    /**
     * Trigger server-side security scan for uploaded world
     */
    private void triggerServerScan(String worldId, String fileUrl) {
        try {
            JsonObject scanRequest = new JsonObject();
            // The scan function receives both the row id and the stored file URL, so it can fetch
            // the archive itself.
            scanRequest.addProperty("world_id", worldId);
            scanRequest.addProperty("file_url", fileUrl);
            scanRequest.addProperty("trigger_mode", "client");
            
            // Edge functions live under /functions/v1, separate from the /rest/v1 table endpoints.
            String url = config.getSupabaseUrl() + "/functions/v1/scan-world";
            Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, GSON.toJson(scanRequest)))
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();
            
            // Fire and forget - don't wait for response
            httpClient.newCall(request).enqueue(new Callback() {
                // Runs on OkHttp's dispatcher thread after the calling method has already
                // returned.
                @Override
                public void onFailure(Call call, IOException e) {
                    System.err.println("[WorldManager] Failed to trigger server scan: " + e.getMessage());
                }
                
                @Override
                public void onResponse(Call call, Response response) {
                    // With enqueue the callback owns the response, so the finally block must close
                    // it or the connection is never released.
                    try {
                        if (response.isSuccessful()) {
                            System.out.println("[WorldManager] Server-side scan initiated successfully");
                        } else {
                            String errorBody = response.body() != null ? response.body().string() : "No error body";
                            System.err.println("[WorldManager] Server scan trigger failed: " + response.code() + " - " + errorBody);
                        }
                    } catch (IOException e) {
                        System.err.println("[WorldManager] Error reading scan response: " + e.getMessage());
                    } finally {
                        response.close();
                    }
                }
            });
            
        } catch (Exception e) {
            // Catches only errors raised while building or queueing the request; network failures
            // arrive later in onFailure.
            System.err.println("[WorldManager] Error triggering server scan: " + e.getMessage());
        }
    }
    
    /**
     * Rate a world (1-5 stars)
     */
    public boolean rateWorld(String worldId, int rating) {
        // Accepts exactly 1 to 5 inclusive; 0 or 6 is rejected without any request.
        if (rating < 1 || rating > 5) {
            System.err.println("[WorldManager] Invalid rating: " + rating);
            return false;
        }
        
        try {
            String userId = config.getSupabaseUserId();
            // Ratings are keyed by user, so none can be written without a user id.
            if (userId == null || userId.isEmpty()) {
                return false;
            }
            
            JsonObject ratingData = new JsonObject();
            ratingData.addProperty("world_id", worldId);
            ratingData.addProperty("user_id", userId);
            ratingData.addProperty("rating", rating);
            
            // POSTs one rating row. With the merge Prefer header a second rating by the same user
            // for the same world updates the existing row instead of adding another.
            String url = config.getSupabaseUrl() + "/rest/v1/world_ratings";
            Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, GSON.toJson(ratingData)))
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .addHeader("Prefer", "resolution=merge-duplicates") // Upsert if exists
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                // Only the status is checked; the response body is never read.
                if (response.isSuccessful()) {
                    System.out.println("[WorldManager] Rated world " + worldId + " with " + rating + " stars");
                    return true;
                } else {
                    System.err.println("[WorldManager] Failed to rate world: " + response.code());
                    return false;
                }
            }
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Rating failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Get user's rating for a world
     */
    public int getUserRating(String worldId) {
        try {
            String userId = config.getSupabaseUserId();
            if (userId == null || userId.isEmpty()) {
                // 0 serves as "no rating" and also covers a missing user, a failed request and an
                // absent row.
                return 0;
            }
            
            // Filters on both world and user, so at most the caller's own rating is expected back.
            String url = config.getSupabaseUrl() + "/rest/v1/world_ratings?world_id=eq." + worldId + "&user_id=eq." + userId;
            Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    JsonArray ratings = GSON.fromJson(responseBody, JsonArray.class);
                    // Takes only the first row if several are returned.
                    if (ratings.size() > 0) {
                        JsonObject ratingObj = ratings.get(0).getAsJsonObject();
                        // A row whose rating is JSON null makes getAsInt throw, which the catch
                        // below turns into 0.
                        return ratingObj.get("rating").getAsInt();
                    }
                }
            }
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to get user rating: " + e.getMessage());
        }
        
        return 0; // No rating
    }
    
    /**
     * Get username from profile
     */
    private String getUsernameFromProfile(String userId) {
        try {
            // Looks up the profile row whose id equals the auth user id.
            String url = config.getSupabaseUrl() + "/rest/v1/user_profiles?id=eq." + userId;
            Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    JsonArray profiles = GSON.fromJson(responseBody, JsonArray.class);
                    if (profiles.size() > 0) {
                        JsonObject profile = profiles.get(0).getAsJsonObject();
                        // has() is true even for a JSON null value. getAsString then throws, and
                        // the catch returns the fallback.
                        if (profile.has("minecraft_name")) {
                            return profile.get("minecraft_name").getAsString();
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to fetch username: " + e.getMessage());
            e.printStackTrace();
        }
        // Every failure path, including a missing profile or missing minecraft_name field, yields
        // the literal "User".
        return "User"; // Fallback
    }
    
    /**
     * Post a comment on a world (with moderation check)
     */
    public CommentResult postComment(String worldId, String commentText) {
        try {
            // Check moderation first
            ContentModerator.ModerationResult modResult = ContentModerator.moderate(commentText);
            if (!modResult.isApproved()) {
                return new CommentResult(false, "Comment rejected: " + modResult.getReason(), null);
            }
            
            String userId = config.getSupabaseUserId();
            // Uses the same profile lookup as world inserts, with the same "User" fallback.
            String username = getUsernameFromProfile(userId);
            
            JsonObject commentData = new JsonObject();
            commentData.addProperty("world_id", worldId);
            commentData.addProperty("user_id", userId);
            commentData.addProperty("username", username);
            // Stores the moderator's sanitized text, not the raw commentText the caller passed in.
            commentData.addProperty("comment", modResult.getSanitizedContent());
            // The client marks the comment approved itself. getComments filters on exactly this
            // moderation_status value.
            commentData.addProperty("is_moderated", true);
            commentData.addProperty("moderation_status", "approved");
            
            // An approved comment can still carry flagged words; they and the reason are attached
            // only when the list is non-empty.
            if (!modResult.getFlaggedWords().isEmpty()) {
                JsonArray flaggedArray = new JsonArray();
                for (String word : modResult.getFlaggedWords()) {
                    flaggedArray.add(word);
                }
                commentData.add("flagged_words", flaggedArray);
                commentData.addProperty("moderation_reason", modResult.getReason());
            }
            
            String url = config.getSupabaseUrl() + "/rest/v1/world_comments";
            Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, GSON.toJson(commentData)))
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .addHeader("Prefer", "return=representation")
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    String errorBody = response.body() != null ? response.body().string() : "No error body";
                    System.err.println("[WorldManager] Comment post failed: " + response.code() + " - " + errorBody);
                    // Error details go to the log; the caller gets only the generic message.
                    return new CommentResult(false, "Failed to post comment", null);
                }
                
                String responseBody = response.body().string();
                JsonArray results = GSON.fromJson(responseBody, JsonArray.class);
                
                // An empty array falls through to the same generic failure result returned after
                // the catch.
                if (results.size() > 0) {
                    WorldComment comment = GSON.fromJson(results.get(0), WorldComment.class);
                    return new CommentResult(true, "Comment posted successfully", comment);
                }
            }
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to post comment: " + e.getMessage());
            e.printStackTrace();
        }
        
        return new CommentResult(false, "Failed to post comment", null);
    }
    
    /**
     * Get user's uploaded worlds
     * @return List of WorldInfo for user's uploads
     */
    public List<WorldInfo> getUserWorlds() {
        // Filled row by row, so if one element fails to parse the catch keeps the rows already
        // added and returns a partial list.
        List<WorldInfo> worlds = new ArrayList<>();
        
        try {
            String userId = config.getSupabaseUserId();
            
            // Same filter and ordering as getMyWorlds: the user's rows, excluding soft-deleted
            // ones, newest first.
            String url = config.getSupabaseUrl() + "/rest/v1/worlds?author_id=eq." + userId + "&deleted_at=is.null&order=created_at.desc";
            Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    JsonArray results = GSON.fromJson(responseBody, JsonArray.class);
                    
                    for (int i = 0; i < results.size(); i++) {
                        // Each array element is converted separately rather than parsing the body
                        // as a typed list in one step.
                        WorldInfo world = GSON.fromJson(results.get(i), WorldInfo.class);
                        worlds.add(world);
                    }
                }
            }
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to fetch user worlds: " + e.getMessage());
            e.printStackTrace();
        }
        
        return worlds;
    }
    
    /**
     * Get comments for a world
     * @param worldId World ID
     * @param limit Maximum number of comments to return
     * @return List of approved comments (newest first)
     */
    public List<WorldComment> getComments(String worldId, int limit) {
        // A mutable list that holds whatever was parsed before any failure.
        List<WorldComment> comments = new ArrayList<>();
        
        try {
            // Returns only approved comments for this world, newest first, capped at the given
            // limit.
            String url = config.getSupabaseUrl() + "/rest/v1/world_comments?world_id=eq." + worldId + "&moderation_status=eq.approved&order=created_at.desc&limit=" + limit;
            Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    JsonArray results = GSON.fromJson(responseBody, JsonArray.class);
                    
                    for (int i = 0; i < results.size(); i++) {
                        WorldComment comment = GSON.fromJson(results.get(i), WorldComment.class);
                        comments.add(comment);
                    }
                }
            }
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to fetch comments: " + e.getMessage());
            e.printStackTrace();
        }
        
        return comments;
    }
    
    /**
     * Delete a comment
     * @param commentId Comment ID to delete
     * @return true if deleted successfully
     */
    public boolean deleteComment(String commentId) {
        try {
            // Deletes by exact comment id. The server decides whether this user may delete that
            // row.
            String url = config.getSupabaseUrl() + "/rest/v1/world_comments?id=eq." + commentId;
            Request request = new Request.Builder()
                .url(url)
                .delete()
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("apikey", config.getSupabaseAnonKey())
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                // A 2xx is returned as true whether or not a row matched the filter.
                return response.isSuccessful();
            }
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to delete comment: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Sanitize filename for filesystem
     */
    private String sanitizeFileName(String name) {
        // Each character outside ASCII letters, digits, underscore and hyphen is replaced
        // one-for-one, so length is kept: "Sky Block v2.1" becomes "Sky_Block_v2_1". Accented
        // letters are replaced as well.
        return name.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }
    
    /**
     * Result of comment post
     */
    public static class CommentResult {
        /**
         * true only when the server returned the inserted comment row.
         */
        private final boolean success;
        private final String message;
        /**
         * null on every failure result; set only from the parsed server row on success.
         */
        private final WorldComment comment;
        
        public CommentResult(boolean success, String message, WorldComment comment) {
            this.success = success;
            this.message = message;
            this.comment = comment;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public WorldComment getComment() { return comment; }
    }
    
    /**
     * Result of upload operation
     */
    public static class UploadResult {
        /**
         * The final outcome of the whole upload pipeline; intermediate steps report through the
         * log and the message.
         */
        private final boolean success;
        private final String message;
        /**
         * null on every failure result; on success it is the row returned by the insert or patch.
         */
        private final WorldInfo worldInfo;
        
        public UploadResult(boolean success, String message, WorldInfo worldInfo) {
            this.success = success;
            this.message = message;
            this.worldInfo = worldInfo;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public WorldInfo getWorldInfo() { return worldInfo; }
    }
    
    /**
     * Get detailed scan result for a world
     * @param worldId World UUID
     * @return ScanResultDetails or null if unavailable
     */
    public ScanResultDetails getDetailedScanResult(String worldId) {
        try {
            // Scan details come from the same worlds row that getWorldInfo fetches, so no separate
            // request is made.
            WorldInfo world = getWorldInfo(worldId);
            if (world == null) {
                return null;
            }
            
            // May itself be null when the row carries no scan details.
            return world.getScanResultDetails();
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to get scan result: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Manually trigger a security scan for a world
     * @param worldId World UUID
     * @return true if scan was triggered successfully
     */
    public boolean manualTriggerScan(String worldId) {
        try {
            // Get world info to verify ownership
            WorldInfo world = getWorldInfo(worldId);
            // A failed lookup is treated the same as a missing world.
            if (world == null) {
                System.err.println("[WorldManager] World not found: " + worldId);
                return false;
            }
            
            // Check if user owns this world
            String userId = config.getSupabaseUserId();
            // Compares the row's author with the config user id. A row with no author id throws
            // here, and the catch returns false.
            if (!world.getAuthorId().equals(userId)) {
                System.err.println("[WorldManager] Cannot trigger scan: not world owner");
                return false;
            }
            
            // Trigger scan via edge function
            triggerServerScan(worldId, world.getFileUrl());
            
            // true means only that the scan request was queued; its outcome is logged by the async
            // callback.
            return true;
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to trigger manual scan: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Get notification manager for this world manager
     * @return NotificationManager instance
     */
    public NotificationManager getNotificationManager() {
        // A new NotificationManager is built on every call. It shares this class's HTTP client.
        return new NotificationManager(httpClient, new NotificationManager.SupabaseConfig() {
            @Override
            public String getSupabaseUrl() {
                // Each getter forwards to the config at call time, so a token refreshed later is
                // seen by the notification manager.
                return config.getSupabaseUrl();
            }
            
            @Override
            public String getSupabaseAnonKey() {
                return config.getSupabaseAnonKey();
            }
            
            @Override
            public String getUserToken() {
                return config.getUserJwtToken();
            }
        });
    }
    
    /**
     * Get scan statistics for display in UI
     * @return Statistics JSON or null
     */
    public String getScanStatistics() {
        try {
            // The RPC is called with an empty JSON object and only the anon key, no user token.
            String url = config.getSupabaseUrl() + "/rest/v1/rpc/get_scan_statistics";
            Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, "{}"))
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // The raw JSON text is returned unparsed; its shape is left to the caller.
                    return response.body().string();
                }
            }
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to get scan statistics: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * Check if world has security issues
     * @param worldId World UUID
     * @return true if world is quarantined, infected or a high threat
     */
    public boolean hasSecurityIssues(String worldId) {
        try {
            WorldInfo world = getWorldInfo(worldId);
            if (world == null) {
                // A missing world or failed lookup reads as "no issues".
                return false;
            }
            
            // Any one of the three flags is enough; the equals call on the literal also handles a
            // null scan status.
            return world.isQuarantined() ||
                   "infected".equals(world.getScanStatus()) ||
                   world.isHighThreat();
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Failed to check security issues: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Download world with resume support
     */
    public DownloadResult downloadWorldResumable(String worldId, Path savesDir, 
                                                  CompressionProgressCallback progressCallback) {
        try {
            // Get world info
            WorldInfo worldInfo = getWorldInfo(worldId);
            if (worldInfo == null) {
                return new DownloadResult(false, "World not found", null);
            }
            
            System.out.println("[WorldManager] Starting resumable download: " + worldInfo.getName());
            
            // Determine target path
            String baseName = sanitizeFileName(worldInfo.getName());
            // The target folder is chosen before the download starts, with the same
            // sanitize-and-suffix rule as downloadWorld.
            Path worldPath = savesDir.resolve(baseName);
            
            // Handle name conflicts
            int counter = 1;
            // If "Name" exists the loop tries "Name_1", "Name_2" and so on until one is free.
            while (Files.exists(worldPath)) {
                worldPath = savesDir.resolve(baseName + "_" + counter);
                counter++;
            }
            
            // Start resumable download
            ResumableDownloadManager.DownloadResult downloadResult = 
                resumableDownloadManager.startDownload(
                    worldId,
                    worldInfo.getName(),
                    worldInfo.getFileUrl(),
                    worldPath,
                    progressCallback
                );
            
            // The manager's message, for example on pause or cancel, is passed straight through to
            // the caller.
            if (!downloadResult.isSuccess()) {
                return new DownloadResult(false, downloadResult.getMessage(), null);
            }
            
            // Download complete - extract
            System.out.println("[WorldManager] Extracting world...");
            // The archive path comes from the manager's result, not from a temp file created here.
            Path tempFile = Paths.get(downloadResult.getTempFilePath());
            
            WorldCompressorGzip.DecompressResult decompressResult = 
                WorldCompressorGzip.decompress(tempFile, worldPath, progressCallback);
            
            // Clean up temp file
            Files.deleteIfExists(tempFile);
            // After extraction the manager's current state is cleaned up so it no longer refers to
            // this finished download.
            if (resumableDownloadManager.getCurrentDownload() != null) {
                resumableDownloadManager.getCurrentDownload().cleanup();
            }
            
            // Cleanup has already run, so a failed extraction leaves no archive to retry from.
            if (!decompressResult.isSuccess()) {
                return new DownloadResult(false, 
                    "Failed to extract world: " + decompressResult.getMessage(), null);
            }
            
            // Update download count
            incrementDownloadCount(worldId);
            
            System.out.println("[WorldManager] Download complete: " + worldPath.getFileName());
            return new DownloadResult(true, "World downloaded successfully!", 
                worldPath.getFileName().toString());
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Resumable download failed: " + e.getMessage());
            e.printStackTrace();
            return new DownloadResult(false, "Download failed: " + e.getMessage(), null);
        }
    }
    
    /**
     * Resume a paused download
     */
    public DownloadResult resumePausedDownload(Path stateFile, Path savesDir,
                                                CompressionProgressCallback progressCallback) {
        try {
            System.out.println("[WorldManager] Resuming paused download...");
            
            // Continues the download described by the state file; world id and target name come
            // from that file.
            ResumableDownloadManager.DownloadResult downloadResult = 
                resumableDownloadManager.resumeDownload(stateFile, progressCallback);
            
            if (!downloadResult.isSuccess()) {
                return new DownloadResult(false, downloadResult.getMessage(), null);
            }
            
            // Download complete - extract
            DownloadState state = resumableDownloadManager.getCurrentDownload();
            // Extraction needs the state's target name and world id, so it stops here if the
            // manager holds no current download.
            if (state == null) {
                return new DownloadResult(false, "Download state not found", null);
            }
            
            System.out.println("[WorldManager] Extracting world...");
            // The completed archive path is reported by the manager's result.
            Path tempFile = Paths.get(downloadResult.getTempFilePath());
            
            // Determine target path from state
            Path worldPath = savesDir.resolve(state.getTargetFileName());
            
            // Unlike a fresh download, no conflict loop runs here; the stored target name is used
            // as is.
            WorldCompressorGzip.DecompressResult decompressResult = 
                WorldCompressorGzip.decompress(tempFile, worldPath, progressCallback);
            
            // Clean up
            Files.deleteIfExists(tempFile);
            // Cleans up the state tracked for this download once the temp archive is gone.
            state.cleanup();
            
            if (!decompressResult.isSuccess()) {
                return new DownloadResult(false, 
                    "Failed to extract world: " + decompressResult.getMessage(), null);
            }
            
            // The world id is taken from the saved state because the caller only supplied the
            // state file.
            incrementDownloadCount(state.getWorldId());
            
            System.out.println("[WorldManager] Download complete: " + worldPath.getFileName());
            return new DownloadResult(true, "World downloaded successfully!", 
                worldPath.getFileName().toString());
            
        } catch (Exception e) {
            System.err.println("[WorldManager] Resume failed: " + e.getMessage());
            e.printStackTrace();
            return new DownloadResult(false, "Resume failed: " + e.getMessage(), null);
        }
    }
    
    /**
     * Pause current download
     */
    public void pauseCurrentDownload() {
        // Signals the manager; whether and when the transfer stops is up to the manager.
        if (resumableDownloadManager != null) {
            resumableDownloadManager.pauseDownload();
            System.out.println("[WorldManager] Download pause requested");
        }
    }
    
    /**
     * Cancel current download
     */
    public void cancelCurrentDownload() {
        if (resumableDownloadManager != null) {
            // Delegates cancellation to the manager; this method does no file cleanup itself.
            resumableDownloadManager.cancelDownload();
            System.out.println("[WorldManager] Download cancelled");
        }
    }
    
    /**
     * Get current download state
     */
    public DownloadState getCurrentDownloadState() {
        if (resumableDownloadManager != null) {
            // Returns the manager's live state object, or null if no download is tracked.
            return resumableDownloadManager.getCurrentDownload();
        }
        return null;
    }
    
    /**
     * Set bandwidth limit
     */
    public void setBandwidthLimit(long bytesPerSecond) {
        // Updates the live throttle first, then stores the value in config so new WorldManager
        // instances start with it.
        resumableDownloadManager.setBandwidthLimit(bytesPerSecond);
        config.setDownloadBandwidthLimit(bytesPerSecond);
        // 0 is logged as "Unlimited"; any other value goes through formatBytesPerSecond.
        System.out.println("[WorldManager] Bandwidth limit set to: " + 
            (bytesPerSecond == 0 ? "Unlimited" : formatBytesPerSecond(bytesPerSecond)));
    }
    
    /**
     * Get current bandwidth limit
     */
    public long getBandwidthLimit() {
        // Without a throttle object this reports 0, the same value that means unlimited.
        if (resumableDownloadManager != null && resumableDownloadManager.getThrottle() != null) {
            return resumableDownloadManager.getThrottle().getMaxBytesPerSecond();
        }
        return 0;
    }
    
    private String formatBytesPerSecond(long bytesPerSecond) {
        // Values below 1024 print in plain bytes, which also keeps exp at least 1 on the path
        // below.
        if (bytesPerSecond < 1024) return bytesPerSecond + " B/s";
        // exp is floor(log base 1024): 1,572,864 gives about 2.06, so exp is 2.
        int exp = (int) (Math.log(bytesPerSecond) / Math.log(1024));
        // exp 1 selects 'K', 2 selects 'M', and so on through the six prefixes.
        String pre = ("KMGTPE").charAt(exp-1) + "";
        // 1,572,864 / 1024^2 = 1.5, formatted as "1.5 MB/s".
        return String.format("%.1f %sB/s", bytesPerSecond / Math.pow(1024, exp), pre);
    }
    
    /**
     * List paused downloads
     */
    public List<Path> listPausedDownloads() {
        List<Path> pausedDownloads = new ArrayList<>();
        try {
            // State files are looked for directly in the JVM temp directory only.
            Path tempDir = Paths.get(System.getProperty("java.io.tmpdir"));
            try (Stream<Path> list = Files.list(tempDir)) {
                // Files.list is not recursive, so only state files sitting directly in the temp
                // directory are matched by this suffix.
                list.filter(path -> path.toString().endsWith(".tar.gz.part.state"))
                    .forEach(pausedDownloads::add);
            }
        } catch (IOException e) {
            System.err.println("[WorldManager] Failed to list paused downloads: " + e.getMessage());
        }
        // On an I/O error the list is still returned, possibly empty.
        return pausedDownloads;
    }
    
    /**
     * Get paused download info
     */
    public DownloadState getPausedDownloadInfo(Path stateFile) {
        try {
            // Only reads the state file; no download is started or resumed here.
            return DownloadState.load(stateFile);
        } catch (IOException e) {
            System.err.println("[WorldManager] Failed to load download state: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Result of download operation
     */
    public static class DownloadResult {
        /**
         * The flag callers check first; message is filled in both the success and failure cases.
         */
        private final boolean success;
        private final String message;
        /**
         * Holds only the last path segment of the extracted folder, null on failure.
         */
        private final String worldFolderName;
        
        public DownloadResult(boolean success, String message, String worldFolderName) {
            this.success = success;
            this.message = message;
            this.worldFolderName = worldFolderName;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public String getWorldFolderName() { return worldFolderName; }
    }
    
    /**
     * Copy directory recursively using Java NIO
     */
    private void copyDirectory(Path source, Path target) throws IOException {
        // Files.walk visits a directory before its contents, so each target directory is created
        // before any file is copied into it.
        try (Stream<Path> walk = Files.walk(source)) {
            walk.forEach(sourcePath -> {
                try {
                    // Maps each source path onto the target; saves/W/region/x.mca becomes
                    // tmp/region/x.mca. The root maps to the already existing target and is
                    // skipped.
                    Path targetPath = target.resolve(source.relativize(sourcePath));
                    if (Files.isDirectory(sourcePath)) {
                        if (!Files.exists(targetPath)) {
                            Files.createDirectories(targetPath);
                        }
                    } else {
                        // REPLACE_EXISTING lets the copy overwrite a file already at the target
                        // path instead of failing.
                        Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    // The forEach lambda cannot throw IOException, so the error is wrapped. The
                    // first failure stops the walk and reaches uploadWorld's catch.
                    throw new RuntimeException("Failed to copy: " + sourcePath, e);
                }
            });
        }
    }
    
    /**
     * Delete directory recursively
     */
    private void deleteDirectory(Path directory) throws IOException {
        // A missing directory is a no-op, so repeated cleanup does not fail.
        if (Files.exists(directory)) {
            try (Stream<Path> walk = Files.walk(directory)) {
                // Reverse ordering puts "dir/a/b" before "dir/a", so files and subfolders are
                // deleted before the directories holding them.
                walk.sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            // A failed file is logged and skipped. Its parent directory then fails
                            // as not empty and is logged too, and the method still returns
                            // normally.
                            System.err.println("Failed to delete: " + path + " - " + e.getMessage());
                        }
                    });
            }
        }
    }
}
