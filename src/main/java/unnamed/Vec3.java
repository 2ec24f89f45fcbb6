package unnamed;

/**
 * A vector in 24.8 fixed point: 256 is one pixel, and a factor of 256 is 1.0.
 */
public final class Vec3 {

    public int x;
    public int y;
    public int z;

    public Vec3() {
    }

    public Vec3(int x, int y, int z) {
        set(x, y, z);
    }

    public Vec3(Vec3 v) {
        copyFrom(v);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Sets x and y; z is kept. */
    public final void setXY(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Vec3 v) {
        set(v.x, v.y, v.z);
    }

    /** Copies x and y; z is kept. */
    public final void copyXY(Vec3 v) {
        setXY(v.x, v.y);
    }

    public final void add(Vec3 v) {
        set(x + v.x, y + v.y, z + v.z);
    }

    /** Adds x and y; z is kept. */
    public final void addXY(Vec3 v) {
        setXY(x + v.x, y + v.y);
    }

    public final void subtract(Vec3 v) {
        set(x - v.x, y - v.y, z - v.z);
    }

    /** Multiplies by factor / 256: 128 halves the vector. */
    public final void scale(int factor) {
        set(x * factor >> 8, y * factor >> 8, z * factor >> 8);
    }

    /** Multiplies x and y by factor / 256; z is kept. */
    public final void scaleXY(int factor) {
        // x * factor is int arithmetic, and >> 8 rounds down: -1 * 128 >> 8 is -1, not 0.
        setXY(x * factor >> 8, y * factor >> 8);
    }

    /** Keeps the direction and makes the length the given one; a zero vector stays zero. */
    public final void setLength(int length) {
        // (768, 1024, 0) has magnitude 1280; setLength(2560) gives (1536, 2048, 0). Integer
        // division can leave the result slightly short.
        int current = magnitude();
        // The check keeps a zero vector from dividing by zero.
        if (current != 0) {
            set((int) ((long) x * length / current), (int) ((long) y * length / current),
                    (int) ((long) z * length / current));
        }
    }

    public final int magnitude() {
        // In the same units as the components, not divided by 256; doubles keep the squares from
        // overflowing.
        return (int) Math.sqrt((double) x * x + (double) y * y + (double) z * z);
    }

    /** The squared length divided by 256, so it stays in 24.8 units. */
    public final int lengthSquared() {
        // (256, 0, 0), one pixel, gives 256.
        return (int) (((long) x * x + (long) y * y + (long) z * z) >> 8);
    }

    public final int distanceTo(Vec3 v) {
        double dx = x - v.x;
        double dy = y - v.y;
        double dz = z - v.z;
        return (int) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The squared distance divided by 256, as lengthSquared. */
    public final int distanceSquared(Vec3 v) {
        long dx = x - v.x;
        long dy = y - v.y;
        long dz = z - v.z;
        return (int) ((dx * dx + dy * dy + dz * dz) >> 8);
    }

    public final int dot(Vec3 v) {
        // Divided by 256 so that (256, 0, 0) with itself gives 256, i.e. 1.0.
        return (int) (((long) x * v.x + (long) y * v.y + (long) z * v.z) >> 8);
    }

    /**
     * On the ground: drops what is left of a dying motion in the plane, so that it ends at exactly
     * zero, and any motion downward or too small to lift off.
     */
    public final void settle() {
        set(Math.abs(x) < 32 ? 0 : x, Math.abs(y) < 32 ? 0 : y, z < 32 ? 0 : z);
    }

    /** Follows v in the plane, keeping its own height. */
    public final void lerpTo(Vec3 v) {
        copyXY(v);
    }

    /** Moves by the offset in the plane, and rises to at least the offset's height. */
    public final void clampTo(Vec3 offset) {
        set(x + offset.x, y + offset.y, Math.max(z, offset.z));
    }

    public static int sqrt(int value) {
        // Truncates; a negative value gives NaN, which casts to 0.
        return (int) Math.sqrt(value);
    }
}
