package com.evsania.detailedmap.client.diorama;

/**
 * The oblique projection shared by the bakers and the draw pass:
 * {@code u = x} (east) and {@code v = z*sin - y*cos} at the current camera
 * pitch. Top-down mode uses {@code sin = 1} and a tiny cos so heights still
 * break ties.
 */
public final class Projection {

    /** Current camera pitch terms. */
    private static volatile double sin = Math.sin(Math.toRadians(DioramaStyle.DEFAULT.pitchDegrees()));
    private static volatile double cos = Math.cos(Math.toRadians(DioramaStyle.DEFAULT.pitchDegrees()));

    /** Cosine used in top-down mode, small enough to leave v nearly planar. */
    private static final double TOP_COS = 1e-7;

    /** Changes the pitch at runtime. */
    static void setPitch(double degrees) {
        // HeightfieldBaker copies these terms when it is constructed, so a pitch change only
        // affects bakes started afterwards.
        sin = Math.sin(Math.toRadians(degrees));
        cos = Math.cos(Math.toRadians(degrees));
    }

    private Projection() {
    }

    public static final int TILE_UNITS = 128;
    public static final int PIXELS_PER_UNIT = 4;
    /** Pixels per tile side. */
    public static final int TILE_PIXELS = 512;

    public static double sin() {
        return sin;
    }

    public static double cos() {
        return cos;
    }

    /** Screen v of a point at height {@code y} and world z {@code z}. */
    public static double v(double y, double z) {
        // At 60° (sin 0.866, cos 0.5), z = 10 and y = 4 give v = 8.66 - 2 = 6.66.
        return z * sin - y * cos;
    }

    /**
     * Pitch terms, with top-down mode replacing them by a flat view whose
     * epsilon slope keeps faces ordered by height instead of comparing as ties.
     */
    public static double sin(boolean top) {
        return top ? 1 : sin;
    }

    public static double cos(boolean top) {
        return top ? TOP_COS : cos;
    }

    public static double v(boolean top, double y, double z) {
        return top ? z - y * TOP_COS : z * sin - y * cos;
    }

    public static double zAt(boolean top, double v, double y) {
        // Inverse of v(top, y, z) for a fixed height.
        return top ? v + y * TOP_COS : (v + y * cos) / sin;
    }

    /** World z that projects to {@code v} at height {@code y}. */
    public static double zAt(double v, double y) {
        // Requires a pitch whose sine is nonzero.
        return (v + y * cos) / sin;
    }
}
