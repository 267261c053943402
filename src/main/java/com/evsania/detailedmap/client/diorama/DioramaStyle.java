package com.evsania.detailedmap.client.diorama;

/**
 * The map look: one of two presets, chosen by the depth shading config option.
 */
public record DioramaStyle(
    /** Preset name; {@link #looksLike} compares it. */
    String name,
    /** Projection pitch adopted on switch (degrees). */
    double pitchDegrees,
    /** Colour saturation factor. */
    float saturation,
    /** Brightness factor. */
    float exposure,
    /** RGB tint of sunlit surfaces. */
    float[] sunTint,
    /** RGB tint of shaded surfaces. */
    float[] shadowTint,
    /** Strength of the outline pass. */
    float outline,
    /** Per-block colour variation; 0 = off. */
    float blockVariation,
    /** Whether water is rendered clear. */
    boolean clearWater,
    /** Strength of sky occlusion. */
    float skyOcclusion,
    /** Sun elevation angle in degrees. */
    double sunElevation,
    /** Ambient light factor. */
    float ambient,
    /** Directional light strength. */
    float sunStrength,
    /** Weight of height-based shading. */
    float heightShade
) {
    /** Allowed range for the sun elevation, in degrees. */
    public static final double MIN_SUN_ELEVATION = 25.0;
    /**
     * Both presets lie inside this range: 51.3 for flat, 38.0 for default.
     */
    public static final double MAX_SUN_ELEVATION = 60.0;

    /** Flat look without depth shading. */
    public static final DioramaStyle FLAT = new DioramaStyle(
        "flat", 50, 1.18f, 1.06f,
        new float[] {1.06f, 1.0f, 0.90f}, new float[] {0.90f, 0.95f, 1.08f},
        0.38f, 0.0f, false, 0.0f, 51.3, 0.50f, 0.484f, 0.0f);

    /** Default look with depth shading. */
    public static final DioramaStyle DEFAULT = new DioramaStyle(
        "default", 50, 1.35f, 1.16f,
        new float[] {1.14f, 1.00f, 0.80f}, new float[] {0.74f, 0.86f, 1.18f},
        0.38f, 0.04f, true, 0.85f, 38.0, 0.34f, 0.62f, 0.22f);

    /**
     * Volatile, so a switch made on one thread is seen by readers on other threads without
     * locking.
     */
    private static volatile DioramaStyle current = DEFAULT;

    public static DioramaStyle get() {
        return current;
    }

    /** Switch the style and adopt its pitch. */
    public static void set(DioramaStyle style) {
        // Every call resets the pitch; applyStyleFromConfig calls this only when the style
        // actually differs.
        current = style;
        Projection.setPitch(style.pitchDegrees);
    }

    /**
     * Only names are compared. The record's own equals would compare the tint arrays by reference.
     */
    public boolean looksLike(DioramaStyle o) {
        return this.name.equals(o.name);
    }
}
