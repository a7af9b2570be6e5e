package architectury_inject_tunnelyrefab_common_a2aec9d7b5094d8db6fb2f0438997876_2151d30e26220f5bab4a95cc6dd1b039df24cb28e1dc2fbde6c5b0f1e6c29637tunnelyrefabcommon163SNAPSHOTdevjar;

/**
 * Architectury platform detection methods.
 * This class is injected by Architectury at build time.
 */
public final class PlatformMethods {
    /**
     * Always reports the fabric target. Nothing is detected at runtime, so every caller sees
     * "fabric".
     */
    public static String getCurrentTarget() {
        return "fabric";
    }
}
