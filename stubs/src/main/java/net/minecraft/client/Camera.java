// Stand-in for Minecraft's Camera: the view position and rotation, with the derived left and up vectors.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    /** Host: puts the camera at a point. */
    public void m_90584_(Vec3 position) { this.position = position; }

    /** Host: turns the camera (degrees; yaw 0 looks south, pitch positive looks down). */
    public void m_90572_(float yRot, float xRot) {
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0);
    }

    public Vec3 m_90583_() { return position; }

    public float m_90590_() { return yRot; }

    public Vector3f m_252775_() { return new Vector3f(1, 0, 0).rotate(rotation); }

    public Vector3f m_253028_() { return new Vector3f(0, 1, 0).rotate(rotation); }
}
