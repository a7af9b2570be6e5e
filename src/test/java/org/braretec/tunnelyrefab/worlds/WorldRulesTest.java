/*
 * Checks the world utilities directly, with no client running. Each test builds a small world
 * folder with TestWorlds under JUnit's temporary directory and calls one utility at a time: the
 * scanner, the chunk pruner, the gzip archiver, the throttle, the moderator and the upload
 * request. Each result is checked against worked numbers. No state is shared between tests,
 * because every test gets a fresh temporary directory.
 */
package org.braretec.tunnelyrefab.worlds;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the world jobs rest on: what the scan blocks, what pruning keeps, that archives round-trip,
 * the throttle's rate, comment moderation and upload request validation
 */
class WorldRulesTest {
    @TempDir
    Path tmp;

    @Test
    void scanBlocksFilesThatCanRun() throws Exception {
        Path world = TestWorlds.make(tmp.resolve("w"), Map.of(0, 5L));
        WorldScannerUtil.ScanResult clean = WorldScannerUtil.scanWorld(world);
        assertTrue(clean.isSafe());
        // The plain world made from one chunk counts four files, and the upload screen in
        // WorldShareJobsTest expects the same count.
        assertEquals(4, clean.getFileCount());

        Files.writeString(world.resolve("data/run.bat"), "echo hi");
        Files.write(world.resolve("data/mods.jar"), new byte[] {'P', 'K', 3, 4});
        // The blocked set shows that the scan judges content as well as names. notes.txt and
        // readme.md have harmless extensions but begin with an MZ header and a #! line, while
        // stats.json passes.
        Files.write(world.resolve("data/notes.txt"), new byte[] {'M', 'Z', 0, 0});      // a program renamed
        Files.writeString(world.resolve("data/readme.md"), "#!/bin/sh\nrm -rf /");
        Files.writeString(world.resolve("data/stats.json"), "{}");
        WorldScannerUtil.ScanResult dirty = WorldScannerUtil.scanWorld(world);
        assertFalse(dirty.isSafe());
        assertEquals(Set.of("data/run.bat", "data/mods.jar", "data/notes.txt", "data/readme.md"),
            Set.copyOf(dirty.getBlockedFiles()));
        // 1536 / 1024 = 1.5, shown with one decimal and the KB unit.
        assertEquals("1.5 KB", WorldScannerUtil.formatSize(1536));
    }

    @Test
    void pruningKeepsInhabitedChunksAndDropsTheRest() throws Exception {
        // Chunks are keyed by index in the region. Those with value 0 (indexes 0, 33 and 1023)
        // should go, while 1 and 500 stay.
        Path world = TestWorlds.make(tmp.resolve("w"), Map.of(0, 0L, 1, 120L, 33, 0L, 500, 7L, 1023, 0L));
        Files.createDirectories(world.resolve("entities"));
        // Every entities chunk has value 0, yet chunk 1 survives pruning because its region chunk
        // is kept. Entity chunks are not counted in the totals.
        Files.write(world.resolve("entities/r.0.0.mca"), TestWorlds.region(Map.of(0, 0L, 1, 0L, 1023, 0L)));
        Files.createDirectories(world.resolve("DIM-1/region"));
        Files.write(world.resolve("DIM-1/region/r.-1.0.mca"), TestWorlds.region(Map.of(4, 0L)));
        byte[] keptBefore = chunkBytes(world.resolve("region/r.0.0.mca"), 500);

        List<Integer> progress = new ArrayList<>();
        WorldChunkPruner.PruneResult result = WorldChunkPruner.pruneWorld(world, (p, m) -> progress.add(p));

        assertTrue(result.isSuccess(), result.getMessage());
        // The main region loses 0, 33 and 1023, and the DIM-1 region loses 4: 3 + 1 = 4. The
        // entities drops are not included.
        assertEquals(4, result.getChunksRemoved());
        assertEquals(2, result.getChunksKept());
        assertEquals(Set.of(1, 500), TestWorlds.chunksIn(world.resolve("region/r.0.0.mca")));
        assertEquals(Set.of(1), TestWorlds.chunksIn(world.resolve("entities/r.0.0.mca")));
        assertFalse(Files.exists(world.resolve("DIM-1/region/r.-1.0.mca")), "a region left empty is removed");
        // The kept chunk's bytes must be identical after the region is rewritten, even if its
        // sector moves.
        assertArrayEquals(keptBefore, chunkBytes(world.resolve("region/r.0.0.mca"), 500));
        assertEquals(100, progress.get(progress.size() - 1));

        // A second pass over an already pruned world removes nothing, and a null progress callback
        // is accepted.
        WorldChunkPruner.PruneResult again = WorldChunkPruner.pruneWorld(world, null);
        assertEquals(0, again.getChunksRemoved());
    }

    /**
     * Reads one chunk's stored bytes from an Anvil region file. The header entry at index*4 holds
     * the sector offset in its top three bytes. The length at that offset is followed by the data,
     * so 4 is added to keep the length field too. For index 500 the entry sits at bytes 2000 to
     * 2003.
     */
    private static byte[] chunkBytes(Path region, int index) throws Exception {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(Files.readAllBytes(region));
        int offset = (b.getInt(index * 4) >>> 8) * 4096;
        byte[] chunk = new byte[b.getInt(offset) + 4];
        b.get(offset, chunk);
        return chunk;
    }

    @Test
    void compressThenDecompressGivesTheSameTree() throws Exception {
        Path world = TestWorlds.make(tmp.resolve("w"), Map.of(0, 9L, 7, 0L));
        Files.createDirectories(world.resolve("empty"));
        // The folder name is 17 * 8 = 136 characters, longer than the classic 100-byte tar name
        // field, so the archive must carry long paths.
        Path deep = world.resolve("datapacks/" + "long_folder_name_".repeat(8) + "/data/pack.mcmeta");
        Files.createDirectories(deep.getParent());
        Files.writeString(deep, "{\"pack\":{}}");
        // session.lock is deleted from the source before the trees are compared, so the archive is
        // expected to leave it out.
        Files.writeString(world.resolve("session.lock"), "locked");

        Path archive = tmp.resolve("w.tar.gz");
        WorldCompressorGzip.CompressResult packed = WorldCompressorGzip.compress(world, archive, null);
        assertTrue(packed.isSuccess(), packed.getMessage());
        // The reported compressed size must match the file written on disk.
        assertEquals(Files.size(archive), packed.getCompressedSize());

        List<String> messages = new ArrayList<>();
        Path out = tmp.resolve("out");
        WorldCompressorGzip.DecompressResult unpacked = WorldCompressorGzip.decompress(archive, out, (p, m) -> messages.add(m));
        assertTrue(unpacked.isSuccess(), unpacked.getMessage());
        Files.delete(world.resolve("session.lock"));
        assertEquals(TestWorlds.tree(world), TestWorlds.tree(out));
        assertTrue(Files.isDirectory(out.resolve("empty")));
        // Every progress message during extraction starts with "Extracting".
        assertTrue(messages.stream().allMatch(m -> m.startsWith("Extracting")));
        Files.writeString(out.resolve("level.dat"), "older");  // extracting again replaces the files already there
        assertTrue(WorldCompressorGzip.decompress(archive, out, null).isSuccess());
        assertEquals(TestWorlds.tree(world), TestWorlds.tree(out));

        // Three bytes are not a gzip stream. Decompression must fail and must not leave the output
        // folder behind.
        Files.write(tmp.resolve("bad.tar.gz"), new byte[] {1, 2, 3});
        assertFalse(WorldCompressorGzip.decompress(tmp.resolve("bad.tar.gz"), tmp.resolve("bad"), null).isSuccess());
        assertFalse(Files.exists(tmp.resolve("bad")));
    }

    @Test
    void throttleHoldsTheRate() {
        BandwidthThrottle throttle = new BandwidthThrottle(512 * 1024);
        long start = System.nanoTime();
        // The loop sends 1 MiB as 128 pieces of 8 KiB through a throttle set to 512 KiB per
        // second.
        for (int sent = 0; sent < 1024 * 1024; sent += 8192) {
            throttle.throttle(8192);
        }
        double seconds = (System.nanoTime() - start) / 1e9;
        // the first second's worth goes at once, the second half takes a second
        assertTrue(seconds > 0.85 && seconds < 1.6, "took " + seconds + " s");
    }

    @Test
    void moderationRefusesListedWords() {
        ContentModerator.ModerationResult ok = ContentModerator.moderate("  Great build, love the castle!  ");
        assertTrue(ok.isApproved());
        // Surrounding spaces are trimmed from the approved text.
        assertEquals("Great build, love the castle!", ok.getSanitizedContent());
        assertTrue(ok.getFlaggedWords().isEmpty());

        ContentModerator.ModerationResult mild = ContentModerator.moderate("What a SHIT world, shit.");
        assertTrue(mild.isApproved());
        // Matching ignores case, and a word found twice is flagged once, in lower case. Each
        // occurrence is masked with one asterisk per letter.
        assertEquals(List.of("shit"), mild.getFlaggedWords());
        assertEquals("What a **** world, ****.", mild.getSanitizedContent());
        assertNotNull(mild.getReason());

        ContentModerator.ModerationResult bad = ContentModerator.moderate("Damn, what a Bitch of a world");
        assertFalse(bad.isApproved());
        // Only "bitch" is flagged here, although "Damn" is also in the text.
        assertEquals(List.of("bitch"), bad.getFlaggedWords());
        assertFalse(ContentModerator.quickCheck("bitch castle"));

        // "Shitake" passes, so matching works on whole words rather than substrings.
        assertTrue(ContentModerator.quickCheck("Shitake mushrooms farm"));
        assertFalse(ContentModerator.quickCheck("   "));
        // Blank text and text over 500 characters both fail the quick check.
        assertFalse(ContentModerator.quickCheck("a".repeat(501)));
    }

    @Test
    void uploadRequestValidation() {
        WorldUploadRequest r = new WorldUploadRequest();
        // The checks run in a fixed order: folder, then name (blank counts as missing), name
        // length over 100, description over 500, and more than five tags. The first failing
        // check's message is returned.
        assertEquals("No world folder selected", r.validate());
        r.setWorldFolderName("New World");
        assertEquals("World name is required", r.validate());
        r.setWorldName("  ");
        assertEquals("World name is required", r.validate());
        r.setWorldName("x".repeat(101));
        assertTrue(r.validate().contains("name is too long"));
        r.setWorldName("Castle");
        r.setDescription("d".repeat(501));
        assertTrue(r.validate().contains("Description is too long"));
        r.setDescription("d".repeat(500));
        r.setTags(List.of("a", "b", "c", "d", "e", "f"));
        assertTrue(r.validate().contains("Too many tags"));
        r.setTags(List.of("a", "b", "c", "d", "e"));
        // A description of exactly 500 characters and exactly five tags are both allowed, so
        // validate returns null.
        assertNull(r.validate());
    }
}
