// Stand-in for Sable (physics sub-levels): only what this mod calls.
package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;

/**
 * Where a sub-level sits: plot-space rotationPoint is shown at world-space position. Rotation
 * and scale are not modelled.
 */
public class Pose3d {
    private final Vector3d position = new Vector3d();
    private final Vector3d rotationPoint = new Vector3d();

    public Vector3d position() {
        return position;
    }

    public Vector3d rotationPoint() {
        return rotationPoint;
    }
}
