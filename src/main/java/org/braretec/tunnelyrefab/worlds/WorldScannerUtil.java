package org.braretec.tunnelyrefab.worlds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Checks a world folder before upload: a world never needs files that can run
 * (executables, scripts, native libraries, archives of code), so those are blocked.
 */
public class WorldScannerUtil {

    private static final Set<String> BLOCKED_EXTENSIONS = Set.of(
        // executables and installers
        "exe", "com", "scr", "msi", "app", "apk", "run", "elf",
        // native libraries
        "dll", "so", "dylib", "sys", "drv", "ocx", "cpl",
        // scripts
        "bat", "cmd", "ps1", "psm1", "vbs", "vbe", "js", "jse", "wsf", "wsh", "hta",
        "sh", "bash", "zsh", "command", "py", "pyc", "pyw", "rb", "pl", "php",
        // archives of code, links and registry files
        "jar", "war", "ear", "class", "jnlp", "lnk", "reg", "url"
    );

    /**
     * Result of a world scan
     */
    public static class ScanResult {
        private final List<String> blockedFiles;
        private final int fileCount;
        private final long totalSize;

        public ScanResult(List<String> blockedFiles, int fileCount, long totalSize) {
            this.blockedFiles = blockedFiles;
            this.fileCount = fileCount;
            this.totalSize = totalSize;
        }

        public boolean isSafe() { return blockedFiles.isEmpty(); }
        public List<String> getBlockedFiles() { return blockedFiles; }
        public int getFileCount() { return fileCount; }
        public long getTotalSize() { return totalSize; }
        public String getFormattedSize() { return formatSize(totalSize); }
    }

    /**
     * Walk the world folder, counting files and sizes and collecting the blocked files
     * (paths relative to the world folder)
     */
    public static ScanResult scanWorld(Path worldPath) throws IOException {
        List<String> blocked = new ArrayList<>();
        int fileCount = 0;
        long totalSize = 0;

        try (Stream<Path> paths = Files.walk(worldPath)) {
            for (Path file : (Iterable<Path>) paths::iterator) {
                if (Files.isDirectory(file)) continue;
                fileCount++;
                totalSize += Files.size(file);

                String relative = worldPath.relativize(file).toString().replace('\\', '/');
                if (Files.isSymbolicLink(file) || isBlocked(file)) {
                    blocked.add(relative);
                }
            }
        }

        if (!blocked.isEmpty()) {
            System.out.println("[WorldScanner] Blocked " + blocked.size() + " file(s) in " + worldPath.getFileName());
        }
        return new ScanResult(blocked, fileCount, totalSize);
    }

    /**
     * A file is blocked by its extension, or by its first bytes when it is a program under another name
     */
    private static boolean isBlocked(Path file) throws IOException {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && BLOCKED_EXTENSIONS.contains(name.substring(dot + 1))) {
            return true;
        }

        byte[] head = new byte[4];
        int read;
        try (InputStream in = Files.newInputStream(file)) {
            read = in.readNBytes(head, 0, 4);
        }
        if (read >= 2 && head[0] == 'M' && head[1] == 'Z') return true;                  // Windows executable
        if (read >= 2 && head[0] == '#' && head[1] == '!') return true;                  // script
        if (read == 4 && head[0] == 0x7F && head[1] == 'E' && head[2] == 'L' && head[3] == 'F') return true; // Linux executable
        return read == 4 && (head[0] & 0xFF) == 0xCF && (head[1] & 0xFF) == 0xFA
            && (head[2] & 0xFF) == 0xED && (head[3] & 0xFF) == 0xFE;                       // macOS executable
    }

    /**
     * Format a byte count for display, e.g. "1.5 MB"
     */
    public static String formatSize(long bytes) {
        return DownloadState.formatBytes(bytes);
    }
}
