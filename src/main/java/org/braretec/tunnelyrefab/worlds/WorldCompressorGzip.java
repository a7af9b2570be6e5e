/*
 * Turns a world folder into a gzip-compressed tar archive and back, using Commons Compress for the
 * tar layer and java.util.zip for gzip. compress first walks the folder to list and size its
 * paths, then streams each directory and regular file into the archive under its folder-relative,
 * slash-separated name, and reports progress by source bytes copied. decompress reads entries back
 * under a target folder, rejects any entry that would land outside it, and skips entries that are
 * neither directories nor files. It reports progress by how far it has read into the archive file.
 * Both methods catch any exception and return a result object with a success flag and a message
 * instead of throwing.
 */
package org.braretec.tunnelyrefab.worlds;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Packs a world folder into a .tar.gz (paths relative to the world folder) and unpacks it again
 */
public class WorldCompressorGzip {

    /**
     * Result of compressing a world
     */
    public static class CompressResult {
        /**
         * The sizes are byte counts, set only on success; after a failure both are 0 and the
         * message is the exception's message, which may be null.
         */
        private final boolean success;
        private final String message;
        private final long compressedSize;
        private final long originalSize;

        public CompressResult(boolean success, String message, long compressedSize, long originalSize) {
            this.success = success;
            this.message = message;
            this.compressedSize = compressedSize;
            this.originalSize = originalSize;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public long getCompressedSize() { return compressedSize; }
        public long getOriginalSize() { return originalSize; }
    }

    /**
     * Result of extracting a world
     */
    public static class DecompressResult {
        /**
         * Like CompressResult, a failure carries the exception's message, which may be null.
         */
        private final boolean success;
        private final String message;

        public DecompressResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }

    /**
     * Compress the world folder into a .tar.gz archive
     */
    public static CompressResult compress(Path worldPath, Path destTarGz, CompressionProgressCallback callback) {
        try {
            // Files.walk lists the root folder first, and the equals test drops it. Sorting by
            // path then puts each directory ahead of everything inside it, e.g. region before
            // region/r.0.0.mca, so the archive lists a folder before its files.
            List<Path> paths;
            try (Stream<Path> walk = Files.walk(worldPath)) {
                // session.lock is held by the game while the world is open and is never needed elsewhere
                paths = walk.filter(p -> !p.equals(worldPath) && !p.getFileName().toString().equals("session.lock"))
                    .sorted()
                    .collect(Collectors.toList());
            }
            // Only regular files count toward the total, and it is taken before anything is
            // written, so it serves as the fixed denominator for progress. A folder holding only
            // directories or empty files gives 0.
            long originalSize = 0;
            for (Path p : paths) {
                if (Files.isRegularFile(p)) originalSize += Files.size(p);
            }

            long done = 0;
            // The streams close in reverse order: tar writes its end records, gzip writes its
            // trailer, and then the buffer flushes to the file.
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(destTarGz));
                 GZIPOutputStream gzip = new GZIPOutputStream(out, 65536);
                 TarArchiveOutputStream tar = new TarArchiveOutputStream(gzip)) {
                // The POSIX modes write PAX headers for names longer than a plain tar header holds
                // and for numbers too large for its fields, rather than failing on them.
                tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);

                for (Path p : paths) {
                    // Backslashes become slashes so that names built from Windows paths match
                    // those built elsewhere, e.g. region\r.0.0.mca becomes region/r.0.0.mca.
                    String name = worldPath.relativize(p).toString().replace('\\', '/');
                    if (Files.isDirectory(p)) {
                        // The trailing slash marks the entry as a directory. It carries no data,
                        // so it is closed at once and adds nothing to progress.
                        tar.putArchiveEntry(new TarArchiveEntry(p, name + "/"));
                        tar.closeArchiveEntry();
                        continue;
                    }
                    // A path that is neither a directory nor a regular file, such as a link whose
                    // target is gone, is left out of the archive.
                    if (!Files.isRegularFile(p)) continue;

                    tar.putArchiveEntry(new TarArchiveEntry(p, name));
                    Files.copy(p, tar);
                    tar.closeArchiveEntry();

                    // Progress counts source bytes, not compressed ones. With 200 bytes in total
                    // and 50 copied, percent is 25; with a total of 0 it reports 100.
                    done += Files.size(p);
                    if (callback != null) {
                        int percent = originalSize > 0 ? (int) (done * 100 / originalSize) : 100;
                        callback.onProgress(percent, "Compressing: " + name);
                    }
                }
            }

            // This is read after the try-with-resources has closed every stream, so the gzip
            // trailer is already on disk and counted.
            long compressedSize = Files.size(destTarGz);
            System.out.println("[WorldCompressor] Compressed " + WorldScannerUtil.formatSize(originalSize) +
                " to " + WorldScannerUtil.formatSize(compressedSize));
            // The count includes directory entries and any skipped paths, not only the files
            // written.
            return new CompressResult(true, "Compressed " + paths.size() + " entries", compressedSize, originalSize);

        } catch (Exception e) {
            System.err.println("[WorldCompressor] Compression failed: " + e.getMessage());
            return new CompressResult(false, e.getMessage(), 0, 0);
        }
    }

    /**
     * Extract a .tar.gz world archive into the target folder
     */
    public static DecompressResult decompress(Path archive, Path targetDir, CompressionProgressCallback callback) {
        // The target is made absolute and normalized so the startsWith check below compares two
        // paths of the same form.
        Path target = targetDir.toAbsolutePath().normalize();
        // This is recorded before the folder is created here, so cleanup after a failure removes
        // only a folder this call made.
        boolean existed = Files.exists(target);
        try (FileChannel channel = FileChannel.open(archive, StandardOpenOption.READ);
             InputStream in = new BufferedInputStream(Channels.newInputStream(channel), 65536);
             GZIPInputStream gzip = new GZIPInputStream(in, 65536);
             TarArchiveInputStream tar = new TarArchiveInputStream(gzip)) {

            // The size is kept at least 1 so the percentage never divides by zero.
            long archiveSize = Math.max(1, channel.size());
            Files.createDirectories(target);
            int files = 0;

            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                // Normalizing resolves .. parts. An entry such as ../other/level.dat ends up
                // outside target, and the exception aborts the whole extraction through the catch
                // below.
                Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target)) {
                    throw new IOException("Archive entry outside the world folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else if (entry.isFile()) {
                    // Parents are created for each file because an archive need not hold a
                    // directory entry before the files inside it.
                    Files.createDirectories(out.getParent());
                    // Only the current entry's bytes are read from the tar stream, and an existing
                    // file with the same name is overwritten.
                    Files.copy(tar, out, StandardCopyOption.REPLACE_EXISTING);
                    files++;
                } else {
                    continue; // links and devices have no place in a world
                }

                if (callback != null) {
                    // The position counts compressed bytes pulled from the file, and the 64 KiB
                    // buffer reads ahead, so this can run ahead of real progress; min caps it at
                    // 100. For example, 3 MB read of a 12 MB archive gives 25.
                    int percent = (int) Math.min(100, channel.position() * 100 / archiveSize);
                    callback.onProgress(percent, "Extracting: " + entry.getName());
                }
            }

            System.out.println("[WorldCompressor] Extracted " + files + " files to " + target.getFileName());
            return new DecompressResult(true, "Extracted " + files + " files");

        } catch (Exception e) {
            System.err.println("[WorldCompressor] Extraction failed: " + e.getMessage());
            if (!existed) deleteQuietly(target); // no half-extracted world left in saves/
            return new DecompressResult(false, e.getMessage());
        }
    }

    /**
     * Reverse order puts deeper paths before their parents, e.g. w/region/r.0.0.mca before
     * w/region, so each directory is already empty when its turn comes. A failed delete is
     * ignored.
     */
    private static void deleteQuietly(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }
}
