package unnamed;

/**
 * A collision volume that can block or redirect a {@link Player}.
 *
 * <p>The shape is chosen by {@link #kind}:
 * <ul>
 *   <li>{@link #BOX} – only reports the ray contact found by {@link #findContact}.</li>
 *   <li>{@link #TOP_BOUNDARY} – face at constant Z.</li>
 *   <li>{@link #LEFT_BOUNDARY} – face at constant Y.</li>
 *   <li>{@link #SIDE_BOUNDARY} – face at constant X.</li>
 *   <li>{@link #CORNER} – cylinder along the X axis; the velocity is reflected.</li>
 *   <li>{@link #TILE_COLLISION} – cylinder along the Z axis; the velocity is reflected.</li>
 * </ul>
 */
public final class Collider {

    /* collider type constants */
    public static final int BOX = 0;
    public static final int TOP_BOUNDARY = 1;
    public static final int LEFT_BOUNDARY = 2;
    public static final int SIDE_BOUNDARY = 3;
    public static final int CORNER = 4;
    public static final int TILE_COLLISION = 6;

    /** Type of this collider (one of the constants above). */
    private int kind;

    /** World position of the collider's origin / face. */
    private Vec3 area;

    /** Width (X extent) of the collider. */
    private int width;

    /** Height (Y extent) of the collider. */
    private int height;

    /** Depth (Z extent) of the collider. */
    private int depth;

    /** Value passed to {@link Vec3#scale} on a bounce. */
    private int effect;
    /**
     * These shared scratch vectors make collide and findContact unsafe to run on more than one
     * thread at a time.
     */
    private static final Vec3 scratchG = new Vec3();
    private static final Vec3 scratchH = new Vec3();
    private static final Vec3 scratchI = new Vec3();
    private static final Vec3 scratchJ = new Vec3();

    /**
     * Creates a collider.
     *
     * @param type   collider type constant (BOX, LEFT_BOUNDARY, etc.)
     * @param x      world X origin
     * @param y      world Y origin
     * @param z      world Z origin
     * @param width  X extent
     * @param height Y extent
     * @param depth  Z extent
     * @param effect value passed to {@link Vec3#scale}
     */
    public Collider(int type, int x, int y, int z, int width, int height,
            int depth, int effect) {
        this.kind = type;
        this.area = new Vec3(x, y, z);
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.effect = effect;
    }

    /**
     * Tests whether {@code player} intersects this collider and, if so,
     * resolves the collision by modifying the player's position and/or
     * velocity.
     *
     * <p>The behaviour differs per type:
     * <ul>
     *   <li><b>BOX</b> – returns the result of {@link #findContact} and
     *       changes nothing.</li>
     *   <li><b>TOP / LEFT / SIDE boundary</b> – checks whether the player
     *       crosses the face; a player of kind 10 bounces off it, any other
     *       steps back.</li>
     *   <li><b>CORNER / TILE_COLLISION</b> – use {@link #findContact} and
     *       reflect the velocity about the contact normal.</li>
     * </ul>
     *
     * <p>{@link SoccerGame#carry} is reset to 0 whenever the result is not -1.
     *
     * @param player player entity to test and update
     * @return -1 if no collision was found, otherwise a non-negative value
     */
    public final int collide(Player player) {
        int tmp;
        int result = -1;
        int direction;

        switch (kind) {
            default:
                break;

            case BOX:
                result = findContact(player.pos, player.vel, width);
                break;

            case TOP_BOUNDARY:
                if (player.vel.z == 0) {
                    break;
                }
                direction = player.pos.z;
                tmp = direction + player.vel.z;

                // The face is hit only if the position and the position after one step are not
                // strictly on the same side of area.z.
                if (direction < area.z && tmp < area.z || direction > area.z &&
                        tmp > area.z) {
                    break;
                }

                // direction is the fraction of this step, scaled by 256, needed to reach the face
                // moved out by 640 toward the player. The divisor cannot be zero because vel.z ==
                // 0 already returned.
                direction = ((area.z - direction + ((area.z > direction) ? (-640) : 640)) << 8) / player.vel.z;

                /* get collision point */
                tmp = player.pos.x + ((player.vel.x * direction) >> 8);
                int new_y = player.pos.y + ((player.vel.y * direction) >> 8);
                // The player is put just off the face: 896 below it when moving up, or 256 above
                // it when moving down.
                int new_z = area.z + ((player.vel.z > 0) ? (-896)
                        : (256));

                // The hit counts only when it falls inside the face's X and Y extent.
                if (tmp < area.x || tmp > area.x + width) {
                    break;
                }

                if (new_y < area.y || new_y > area.y + height) {
                    break;
                }

                /* set new player position */
                player.pos.set(tmp, new_y, new_z);

                /* check player type */
                if (player.kind == 10) {
                    // This sets vel.z to zero rather than reversing it, unlike the Y and X
                    // boundaries, which negate the velocity.
                    player.vel.z -= player.vel.z;
                    player.vel.scale(effect);
                } else {
                    /* step back */
                    player.pos.z -= player.vel.z;
                }

                result = 0;
                break;

            case LEFT_BOUNDARY:
                if (player.vel.y == 0) {
                    break;
                }
                direction = player.pos.y;
                tmp = direction + player.vel.y;

                if (direction < area.y && tmp < area.y || direction > area.y &&
                        tmp > area.y) {
                    break;
                }

                direction = ((area.y - direction + ((area.y > direction) ? (-640) : 640)) << 8) / player.vel.y;

                /* get collision point */
                tmp = player.pos.x + ((player.vel.x * direction) >> 8);
                // On this face the player is placed 256 before the plane on the side it came from.
                new_y = area.y + ((player.vel.y > 0) ? (-256)
                        : (256));
                new_z = player.pos.z + ((player.vel.z * direction) >> 8);

                // The contact height is floored at zero, so hits are never below ground level.
                if (new_z < 0) {
                    new_z = 0;
                }

                if (tmp < area.x || tmp > area.x + width) {
                    break;
                }

                if (new_z < area.z || new_z > area.z + depth) {
                    break;
                }

                /* set new player position */
                player.pos.set(tmp, new_y, new_z);

                /* check player type */
                if (player.kind == 10) {
                    player.vel.y = -player.vel.y;
                    player.vel.scale(effect);
                } else {
                    /* step back */
                    player.pos.y -= player.vel.y;
                }

                result = 0;
                break;

            case SIDE_BOUNDARY:
                if (player.vel.x == 0) {
                    break;
                }
                direction = player.pos.x;
                tmp = direction + player.vel.x;

                if (direction < area.x && tmp < area.x || direction > area.x &&
                        tmp > area.x) {
                    break;
                }

                direction = ((area.x - direction + ((area.x > direction) ? (-640) : 640)) << 8) / player.vel.x;

                /* get collision point */
                tmp = area.x + ((player.vel.x > 0) ? (-256)
                        : (256));
                new_y = player.pos.y + ((player.vel.y * direction) >> 8);
                new_z = player.pos.z + ((player.vel.z * direction) >> 8);

                if (new_z < 0) {
                    new_z = 0;
                }

                if (new_y < area.y || new_y > area.y + height) {
                    break;
                }

                if (new_z < area.z || new_z > area.z + depth) {
                    break;
                }

                /* set new player position */
                player.pos.set(tmp, new_y, new_z);

                /* check player type */
                if (player.kind == 10) {
                    player.vel.x = -player.vel.x;
                    player.vel.scale(effect);
                } else {
                    /* step back */
                    player.pos.x -= player.vel.x;
                }

                result = 0;
                break;

            case CORNER:
                /* project position and velocity onto the plane x = area.x */
                scratchG.copyFrom(player.pos);
                scratchG.x = area.x;

                scratchH.copyFrom(player.vel);
                scratchH.x = 0;

                if ((direction = findContact(scratchG, scratchH, height)) == -1) {
                    break;
                }

                // direction is the distance along the ray, and the scale is expected to shorten
                // the velocity to reach the contact point.
                scratchH.setLength(direction);

                /* contact point */
                scratchG.x = player.pos.x;
                scratchG.add(scratchH);

                // The contact must fall within the cylinder's length from area.x to area.x +
                // width.
                if (scratchG.x < area.x || scratchG.x > area.x + width) {
                    break;
                }

                /* contact normal, without its X part */
                scratchG.subtract(area);
                scratchG.x = 0;

                /* calc player's reflection from vector */
                direction = ((player.vel.dot(scratchG) << 8) / scratchG.magnitude()) << 1;

                scratchG.setLength(direction);

                player.vel.subtract(scratchG);

                /* add the bounce effect from collider */
                player.vel.scale(effect);

                result = 0;

                break;

            case TILE_COLLISION:
                /* project position and velocity onto the plane z = area.z */
                scratchG.copyFrom(player.pos);
                scratchG.z = area.z;

                scratchH.copyFrom(player.vel);
                scratchH.z = 0;

                if ((direction = findContact(scratchG, scratchH, width)) == -1) {
                    // Unlike the other cases, a miss here returns at once, which has the same
                    // result because no collision resets carry.
                    return -1;
                }

                scratchH.setLength(direction);

                /* contact point */
                scratchG.z = player.pos.z;
                scratchG.add(scratchH);

                if (scratchG.z < area.z || scratchG.z > area.z + depth) {
                    return -1;
                }

                /* contact normal, without its Z part */
                scratchG.subtract(area);
                scratchG.z = 0;

                direction = ((player.vel.dot(scratchG) << 8) / scratchG.magnitude()) << 1;

                scratchG.setLength(direction);

                player.vel.subtract(scratchG);

                /* add the bounce effect from collider */
                if (player.kind == 10) {
                    player.vel.scale(effect);
                } else {
                    // Kinds other than 10 always use the fixed value 76 instead of this collider's
                    // effect.
                    player.vel.scale(76);
                }

                result = 0;
                break;
        }

        /* reset on any collision */
        if (result != -1) {
            // Any contact clears the shared carry counter.
            SoccerGame.carry = 0;
        }

        return result;
    }

    /**
     * Finds where a ray enters a sphere.
     *
     * <p>Tests whether the ray from {@code pos} in direction {@code vel}
     * reaches the sphere having this collider's {@link #area} as
     * centre and {@code radius + 640} as the radius.
     *
     * @param pos      ray origin
     * @param vel      ray direction
     * @param radius   sphere radius before the fixed 640 is added
     * @return the distance along the ray to the entry point,
     *         or -1 if no intersection
     */
    private int findContact(Vec3 pos, Vec3 vel, int radius) {
        /* distance from collider centre to ray origin */
        int dist = area.distanceTo(pos);
        // 640 is added to every radius, so each contact test is widened by this margin.
        int sumRadius = radius + 640;

        /* ray too short to reach the sphere */
        if (vel.magnitude() < dist - sumRadius) {
            return -1;
        }

        /* ray direction scaled to 256 */
        scratchI.copyFrom(vel);
        scratchI.setLength(256);

        /* vector from ray origin to centre */
        scratchJ.copyFrom(area);
        scratchJ.subtract(pos);

        /* projection on the ray; not positive means the centre is behind the origin */
        if ((dist = scratchI.dot(scratchJ)) <= 0) {
            return -1;
        }

        /* distance from origin to centre */
        int l2C = scratchJ.magnitude();

        /* squared distance from the centre to the ray */
        int len = (((l2C * l2C) >> 8) - ((dist * dist) >>
                8));

        /* if radius^2 not greater than that, the ray misses the sphere */
        int radiusSquared = (sumRadius * sumRadius) >> 8;

        if (len >= radiusSquared) {
            return -1;
        }

        // This check is unreachable after the comparison above, but it guards against a negative
        // square root.
        if ((len = ((radiusSquared) - (len))) < 0) {
            return -1;
        }

        /* step back from the closest point to the entry point */
        dist -= (Vec3.sqrt(len) << 4);

        /* if vel is smaller than dist, then ray does not intersect */
        if (vel.magnitude() < dist) {
            return -1;
        }

        return dist;
    }
}
