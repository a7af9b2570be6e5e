/*
 * Builds tiny worlds on disk for tests and inspects them afterwards. make writes a gzipped
 * level.dat, a data file, a 16 by 16 icon and one region file built by region, which packs each
 * chunk's NBT from compound into the Anvil sector layout. chunksIn reads back which chunk slots a
 * region header fills. tree fingerprints each file under a folder by SHA-256 so that two world
 * folders can be compared, and delete removes a folder from the bottom up.
 */
package org.braretec.tunnelyrefab.worlds;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Small Minecraft-like worlds for the tests: level.dat, an icon and Anvil region files whose chunks carry
 * the given InhabitedTime
 */
public final class TestWorlds {
    private TestWorlds() {}

    /** A world with region/r.0.0.mca: chunk index -> InhabitedTime */
    public static Path make(Path dir, Map<Integer, Long> chunks) throws IOException {
        Files.createDirectories(dir.resolve("region"));
        Files.createDirectories(dir.resolve("data"));
        // level.dat is a gzipped NBT compound, and it also gets an InhabitedTime of 0 because
        // compound always writes one.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("level.dat")))) {
            out.write(compound(Map.of("LevelName", dir.getFileName().toString()), 0L));
        }
        Files.writeString(dir.resolve("data/raids.dat"), "raids");
        BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // Sixteen opaque green pixels fill a 4 by 4 block from (2,2) to (5,5).
        for (int i = 0; i < 16; i++) icon.setRGB(2 + i % 4, 2 + i / 4, 0xFF00FF00);
        ImageIO.write(icon, "png", dir.resolve("icon.png").toFile());
        Files.write(dir.resolve("region/r.0.0.mca"), region(chunks));
        return dir;
    }

    /** An Anvil region file holding zlib-compressed chunks (1.18+ layout, InhabitedTime at the top level) */
    public static byte[] region(Map<Integer, Long> chunks) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // 8192 bytes hold a 4 KB location table followed by a 4 KB timestamp table, 1024 four-byte
        // entries each.
        ByteBuffer header = ByteBuffer.allocate(8192);
        // The TreeMap orders chunks by index, so their sectors follow one another in ascending
        // index order.
        for (Map.Entry<Integer, Long> e : new TreeMap<>(chunks).entrySet()) {
            int i = e.getKey();
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (OutputStream z = new DeflaterOutputStream(zipped)) {
                // The extra key depends on the index and its value on i mod 7, so chunk sizes
                // differ; for index 5 the value is pad written five times.
                z.write(compound(Map.of("Status", "minecraft:full", "xPos" + i, "pad".repeat(i % 7)), e.getValue()));
            }
            byte[] data = zipped.toByteArray();
            // Sectors needed for the 4-byte length, the compression byte and the data, rounded up;
            // 5000 bytes of data give (5005 + 4095) / 4096 = 2 sectors.
            int sectors = (data.length + 5 + 4095) / 4096;
            // The start sector goes in the upper three bytes and the sector count in the low byte.
            // The body begins at sector 2, after both header tables, and body.size() stays a
            // multiple of 4096 because each chunk is padded. A first chunk of one sector therefore
            // gets (2 << 8) | 1 = 513.
            header.putInt(i * 4, ((2 + body.size() / 4096) << 8) | sectors);
            // Timestamp-table entry, distinct for each chunk.
            header.putInt(4096 + i * 4, 1_700_000_000 + i);
            DataOutputStream out = new DataOutputStream(body);
            // The length counts the compression byte plus the data.
            out.writeInt(data.length + 1);
            // In the Anvil format, compression type 2 is zlib, which DeflaterOutputStream
            // produces.
            out.writeByte(2);
            out.write(data);
            // Pads to the sector boundary so that the next chunk's start stays a whole sector.
            out.write(new byte[sectors * 4096 - data.length - 5]);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(header.array());
        body.writeTo(file);
        return file.toByteArray();
    }

    /** Root compound with string entries, a list of compounds, an int array and InhabitedTime */
    static byte[] compound(Map<String, String> strings, long inhabited) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // NBT tag ids used here: 10 compound, 8 string, 9 list, 12 long array, 11 int array, 4
        // long, 0 end.
        out.writeByte(10);
        out.writeUTF("");
        // Sorted keys keep the output bytes identical for equal input.
        for (Map.Entry<String, String> e : new TreeMap<>(strings).entrySet()) {
            out.writeByte(8);
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue());
        }
        out.writeByte(9);                 // sections: a list of compounds with a long array each
        out.writeUTF("sections");
        // List header: element type compound, then a count of 2.
        out.writeByte(10);
        out.writeInt(2);
        for (int s = 0; s < 2; s++) {
            out.writeByte(12);
            out.writeUTF("data");
            out.writeInt(3);
            for (int k = 0; k < 3; k++) out.writeLong(k);
            // End tag closing each section compound.
            out.writeByte(0);
        }
        out.writeByte(11);
        out.writeUTF("Heightmap");
        out.writeInt(2);
        out.writeInt(1);
        out.writeInt(2);
        out.writeByte(4);
        out.writeUTF("InhabitedTime");
        out.writeLong(inhabited);
        // End tag closing the root compound.
        out.writeByte(0);
        return bytes.toByteArray();
    }

    /** Chunk indexes present in a region file */
    public static java.util.Set<Integer> chunksIn(Path regionFile) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(regionFile));
        java.util.Set<Integer> present = new java.util.TreeSet<>();
        // A chunk counts as present when its location entry is non-zero; the 1024 entries cover a
        // 32 by 32 chunk region.
        for (int i = 0; i < 1024; i++) if (b.getInt(i * 4) != 0) present.add(i);
        return present;
    }

    /** Relative path -> content of every file under dir */
    public static Map<String, String> tree(Path dir) throws IOException {
        Map<String, String> tree = new TreeMap<>();
        java.security.MessageDigest sha256;
        try {
            sha256 = java.security.MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                if (Files.isRegularFile(p)) {
                    // Keyed by path relative to dir and valued by the hex SHA-256 of the file's
                    // bytes, so equal maps mean equal contents at equal paths.
                    tree.put(dir.relativize(p).toString(), java.util.HexFormat.of().formatHex(sha256.digest(Files.readAllBytes(p))));
                }
            }
        }
        return tree;
    }

    public static void delete(Path dir) throws IOException {
        // A missing folder is ignored.
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order visits children before their parent, so each directory is already
            // empty when its turn comes.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
