package org.braretec.tunnelyrefab.worlds;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Shrinks a world by dropping the chunks no player ever stayed in.
 * Works on the Anvil region files (region/r.X.Z.mca): an 8 KiB header of chunk locations and timestamps,
 * then each chunk as [length][compression type][compressed NBT]. A chunk whose InhabitedTime is 0 was only
 * generated, never played in, so the game regenerates it identically; it is removed from the region file
 * and from the entities/ and poi/ files of the same region. Run it on a copy of the world.
 */
public class WorldChunkPruner {
    private static final int SECTOR = 4096;
    private static final int CHUNKS = 1024;

    /**
     * Result of pruning a world
     */
    public static class PruneResult {
        private final boolean success;
        private final String message;
        private final int chunksRemoved;
        private final int chunksKept;

        public PruneResult(boolean success, String message, int chunksRemoved, int chunksKept) {
            this.success = success;
            this.message = message;
            this.chunksRemoved = chunksRemoved;
            this.chunksKept = chunksKept;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public int getChunksRemoved() { return chunksRemoved; }
        public int getChunksKept() { return chunksKept; }
    }

    /**
     * Prune every dimension's region files of the world in place
     */
    public static PruneResult pruneWorld(Path worldPath, CompressionProgressCallback callback) {
        try {
            List<Path> regionFiles;
            try (Stream<Path> walk = Files.walk(worldPath)) {
                regionFiles = walk.filter(p -> p.getFileName().toString().endsWith(".mca")
                        && p.getParent().getFileName().toString().equals("region"))
                    .sorted()
                    .collect(Collectors.toList());
            }

            long sizeBefore = 0, sizeAfter = 0;
            int removed = 0, kept = 0;
            for (int i = 0; i < regionFiles.size(); i++) {
                Path region = regionFiles.get(i);
                if (callback != null) {
                    callback.onProgress(i * 100 / regionFiles.size(),
                        "Pruning: " + worldPath.relativize(region).toString().replace('\\', '/'));
                }

                boolean[] drop = new boolean[CHUNKS];
                Path dimension = region.getParent().getParent();
                for (Path file : List.of(region,
                        dimension.resolve("entities").resolve(region.getFileName()),
                        dimension.resolve("poi").resolve(region.getFileName()))) {
                    if (!Files.isRegularFile(file)) continue;
                    sizeBefore += Files.size(file);
                    boolean isRegion = file.equals(region);
                    int[] counts = rewrite(file, drop, isRegion);
                    if (isRegion) {
                        removed += counts[0];
                        kept += counts[1];
                    }
                    if (Files.exists(file)) sizeAfter += Files.size(file);
                }
            }
            if (callback != null) callback.onProgress(100, "Pruning complete");

            String message = "Pruned " + removed + " uninhabited chunks, kept " + kept +
                " (saved " + WorldScannerUtil.formatSize(Math.max(0, sizeBefore - sizeAfter)) + ")";
            System.out.println("[ChunkPruner] " + message);
            return new PruneResult(true, message, removed, kept);

        } catch (Exception e) {
            System.err.println("[ChunkPruner] Pruning failed: " + e.getMessage());
            return new PruneResult(false, String.valueOf(e.getMessage()), 0, 0);
        }
    }

    /**
     * Rewrite one region file without the dropped chunks. When decide is set, a chunk is dropped if its
     * InhabitedTime is 0 and the choice is written into drop; otherwise drop is followed as given.
     * Returns {removed, kept}; a region file left without chunks is deleted.
     */
    private static int[] rewrite(Path file, boolean[] drop, boolean decide) throws IOException {
        byte[] data = Files.readAllBytes(file);
        if (data.length < 2 * SECTOR) return new int[] {0, 0};
        ByteBuffer in = ByteBuffer.wrap(data);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
        int removed = 0, kept = 0;

        for (int i = 0; i < CHUNKS; i++) {
            int location = in.getInt(i * 4);
            if (location == 0) continue;
            int offset = (location >>> 8) * SECTOR;
            int length = offset >= 2 * SECTOR && offset + 5 <= data.length ? in.getInt(offset) : -1;
            if (length < 1 || offset + 4 + length > data.length) {
                drop[i] = true; // points past the file: the game would regenerate this chunk anyway
            } else if (decide) {
                drop[i] = isUninhabited(data, offset + 5, length - 1, data[offset + 4]);
            }
            if (drop[i]) {
                removed++;
                continue;
            }

            int sectors = (4 + length + SECTOR - 1) / SECTOR;
            header.putInt(i * 4, ((2 + body.size() / SECTOR) << 8) | sectors);
            header.putInt(SECTOR + i * 4, in.getInt(SECTOR + i * 4));
            body.write(data, offset, 4 + length);
            body.write(new byte[sectors * SECTOR - 4 - length]);
            kept++;
        }

        if (removed == 0) return new int[] {0, kept};
        if (kept == 0) {
            Files.delete(file);
        } else {
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (var out = Files.newOutputStream(tmp)) {
                out.write(header.array());
                body.writeTo(out);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return new int[] {removed, kept};
    }

    /**
     * True only when the chunk's NBT says InhabitedTime is 0; chunks that can't be read are kept
     */
    private static boolean isUninhabited(byte[] data, int start, int length, byte compression) {
        InputStream raw = new ByteArrayInputStream(data, start, length);
        try {
            InputStream in;
            switch (compression) {
                case 1: in = new GZIPInputStream(raw); break;
                case 2: in = new InflaterInputStream(raw); break;
                case 3: in = raw; break;
                default: return false; // stored outside the region file (.mcc) or unknown compression
            }
            DataInputStream nbt = new DataInputStream(new BufferedInputStream(in));
            if (nbt.readByte() != 10) return false;
            nbt.skipNBytes(nbt.readUnsignedShort()); // root name
            Long inhabited = findInhabitedTime(nbt);
            return inhabited != null && inhabited == 0L;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Read a compound's entries looking for InhabitedTime (at the top level since 1.18, under "Level" before)
     */
    private static Long findInhabitedTime(DataInputStream in) throws IOException {
        byte type;
        while ((type = in.readByte()) != 0) {
            String name = in.readUTF();
            if (type == 4 && name.equals("InhabitedTime")) {
                return in.readLong();
            }
            if (type == 10 && name.equals("Level")) {
                Long inhabited = findInhabitedTime(in);
                if (inhabited != null) return inhabited;
                continue;
            }
            skipTag(in, type);
        }
        return null;
    }

    private static void skipTag(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: in.skipNBytes(1); break;                      // byte
            case 2: in.skipNBytes(2); break;                      // short
            case 3: case 5: in.skipNBytes(4); break;              // int, float
            case 4: case 6: in.skipNBytes(8); break;              // long, double
            case 7: in.skipNBytes(in.readInt()); break;           // byte array
            case 8: in.skipNBytes(in.readUnsignedShort()); break; // string
            case 9: {                                             // list
                int elementType = in.readByte();
                int count = in.readInt();
                for (int i = 0; i < count; i++) skipTag(in, elementType);
                break;
            }
            case 10: {                                            // compound
                byte t;
                while ((t = in.readByte()) != 0) {
                    in.skipNBytes(in.readUnsignedShort());
                    skipTag(in, t);
                }
                break;
            }
            case 11: in.skipNBytes(4L * in.readInt()); break;     // int array
            case 12: in.skipNBytes(8L * in.readInt()); break;     // long array
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
