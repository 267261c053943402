package com.evsania.detailedmap.client.render;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Kamera der zuletzt gerenderten Welt - erlaubt, Weltpositionen für 2D-Overlays
 * auf den Bildschirm zu projizieren.
 */
public final class WorldProjection {

    /**
     * Overwritten by every capture; only camera is volatile.
     */
    private static final Matrix4f WORLD = new Matrix4f();
    private static volatile @Nullable Vec3 camera;

    private WorldProjection() {}

    public static void capture(Matrix4f projection, Matrix4f view, Vec3 cameraPos) {
        // Positions are passed relative to the camera, so view must hold rotation only.
        WORLD.set(projection).mul(view); // Weltposition minus Kamera → Clip
        camera = cameraPos;
    }

    public static void reset() {
        camera = null;
    }

    /**
     * Weltposition → Bildschirmkoordinaten in der übergebenen Breite/Höhe; {@code null},
     * wenn keine Kamera erfasst ist oder der Punkt hinter der Kamera liegt.
     */
    @Nullable
    public static float[] project(double x, double y, double z, float width, float height) {
        Vec3 cam = camera;
        if (cam == null) return null;
        Vector4f clip = WORLD.transform(
                new Vector4f((float) (x - cam.f_82479_), (float) (y - cam.f_82480_), (float) (z - cam.f_82481_), 1f));
        // Behind the camera or too close to the eye plane; also avoids dividing by a tiny w.
        if (clip.w <= 0.05f) return null;
        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;
        // NDC y points up and screen y down, hence the flip.
        return new float[]{(ndcX + 1f) / 2f * width, (1f - ndcY) / 2f * height};
    }

    /** Zuletzt erfasste Kamera, oder {@code null}. */
    public static @Nullable Vec3 camera() {
        return camera;
    }
}
