/*
 * Models every entity on the pitch as one class: team players (kind 1 or 2, goalkeepers being role
 * 8), the ball (kind 10) and static props (kind 20). think runs the role-based AI, which either
 * takes an action (pass, shot, tackle, jump) or adds to the shared steer vector and turns it into
 * a destination in home. update turns toward targetHeading, detects the ball leaving play,
 * integrates motion with gravity and friction, resolves ball contact through claimBall and steps
 * the animation records. Kicks run in two steps: setAnim, aimAt and shootAt fill target and set
 * flag 0x10, and the contact frame later copies target into the ball's velocity. Possession, the
 * last toucher and the kick type live in SoccerGame's target, previous and carry, and this code
 * reads the ball's own position and velocity through SoccerGame.cursor.
 */
package unnamed;

import app.App;

import java.io.IOException;

/**
 * Instances sit in SoccerGame.units and are compared by identity with SoccerGame's target,
 * previous, ball, player, rival and nextPlayer, so a change of possession or control swaps
 * references. Positions and velocities are fixed point with 8 fractional bits: the pitch limits of
 * 216 and 180 whole units tested in update appear elsewhere as 55296 and 46080.
 */
public final class Player {
    // state

    /**
     * Team (1 or 2), 10 for the ball, 20 for a static prop.
     */
    public byte kind;

    /**
     * Position role; 8 is the goalkeeper.
     */
    public byte role;

    /**
     * First animation record per animation id, -1 until looked up.
     */
    private static short[] playerFrameCache;

    /**
     * Same lazy lookup cache as playerFrameCache, but for keeperAnims and sized 132. Goalkeeper
     * clip ids must therefore stay below 132, while outfield ids may go up to 141.
     */
    private static short[] keeperFrameCache;

    // animations

    /**
     * current animation id.
     */
    public short animId;

    /**
     * direction slot animId was resolved for.
     */
    private byte animVariant;

    /**
     * state bits (0x10 kick pending, 0x20 booked, 0x40 sent off).
     */
    public byte flags;

    /**
     * jugador.spr / paletas.pal.
     */
    public static PngSheetLoader playerSprite;

    /**
     * Second decode of jugador.spr, coloured with the palette record chosen by GameData.kits[1].
     * It is disposed together with playerSprite.
     */
    public static PngSheetLoader playerSpriteAlt;

    /**
     * jugador.ani records.
     */
    private static RecordTable playerAnims;

    /**
     * portero.spr for goalkeepers.
     */
    public static PngSheetLoader keeperSprite;

    /**
     * Goalkeeper animation records from portero.ani. setAnim reads clips from here instead of
     * playerAnims whenever role is 8.
     */
    private static RecordTable keeperAnims;

    /**
     * world position.
     */
    public Vec3 pos;

    /**
     * Per-tick displacement that update adds to pos. z is vertical and loses 153 each tick in the
     * air. Props get no vel, which is why update returns at once for kind 20.
     */
    public Vec3 vel;

    /**
     * current facing.
     */
    public short heading;

    /**
     * Heading that update turns toward, one 45-degree step per tick while the frame's stateFlags
     * bit 4 is set. setVelocity and runTo write it, while kicks and dives write heading directly.
     */
    public short targetHeading;

    /**
     * shirt number.
     */
    public byte shirtNumber;

    /**
     * Read only in configure, where radius = 96 + 96 * tier, so tier 2 gives 288.
     */
    private byte tier;

    /**
     * Base of randomDelay rolls: claim thresholds, shot scatter, runFree's side choice, the
     * keeper's guess error and jumps. It also sets the opponent separation radius in think and
     * patience in configure.
     */
    public byte skill;

    /**
     * Filled from configure's fourth argument and multiplied by 38 into range. range is the step
     * speed and arrival tolerance in think, and the keeper's walking reach in chaseBall.
     */
    private byte lane;

    /**
     * Filled from configure's third argument. It feeds the pass and dive rolls, the wobble spread
     * in think, the keeper's reach in chaseBall and how far role 4 hangs back in moveKeeper.
     */
    private byte speed;

    /**
     * kick strength.
     */
    public int radius;

    /**
     * running speed.
     */
    public int range;

    /**
     * kick impulse.
     */
    public Vec3 target;

    /**
     * ticks before the ball can be touched again.
     */
    public byte cooldown;

    /**
     * AI state: 2 ready to act, 4 running to a spot.
     */
    public byte state;

    /**
     * current sprite frame.
     */
    public short shotPower;

    /**
     * sprite flip bits for drawing.
     */
    public byte facing;

    /**
     * current animation record.
     */
    private Record frame;

    /**
     * index of the current animation record.
     */
    private short clipIndex;

    /**
     * flip bits of the current direction variant.
     */
    private byte flipBits;

    /**
     * offset of the current frame in the record.
     */
    private byte framePos;

    /**
     * ticks left on the current frame.
     */
    private byte frameTimer;

    /**
     * flags of the current frame.
     */
    public byte stateFlags;

    /**
     * home position in world units.
     */
    public int homeX;

    /**
     * home position in world units.
     */
    public int homeY;

    /**
     * current move destination.
     */
    public Vec3 home;

    /**
     * current random steering bias.
     */
    private int wobbleX;

    /**
     * current random steering bias.
     */
    private int wobbleY;

    /**
     * ticks until the steering bias is rerolled.
     */
    private short kickTimer;

    /**
     * crowding level that counts as blocked.
     */
    private byte patience = 5;

    /**
     * how long opponents have crowded this player.
     */
    private byte blockCount;
    // Per direction variant: record offset and flip bits.
    private static byte[] animSteps = {2, 1, 1, 1, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 3, 1};
    /**
     * Ball offset from its holder, written by draw. It is one shared static, so it holds the
     * result of whichever holder called draw last.
     */
    public static Vec3 drawPos = new Vec3();
    /**
     * Steering offset built during think: think clears it, then chaseBall, moveKeeper, decideMove
     * and think's own positioning add to it, and think finally turns it into an absolute
     * destination. It is static, so these calls must not interleave between players.
     */
    private static final Vec3 steer = new Vec3();
    /**
     * Scratch vector shared by almost every method. Callees such as shootAt, passBall and
     * findOpenMate overwrite it, so nothing held in it survives another Player call.
     */
    public static final Vec3 scratch = new Vec3();

    /**
     * Props (kind 20) get only pos. Every other kind also gets vel and animation state, and kinds
     * 2 and below also get the AI vectors target and home.
     */
    public Player(int kindValue) {
        pos = new Vec3();
        if ((kind = (byte) kindValue) != 20) {
            vel = new Vec3();
            targetHeading = 0;
            heading = 0;
            range = 0;
            if (kindValue <= 2) {
                // Integer.MAX_VALUE marks the home spot as unset; think replaces it with the
                // position at its first call.
                homeX = Integer.MAX_VALUE;
                target = new Vec3();
                cooldown = 0;
                home = new Vec3(pos);
                wobbleY = 0;
                wobbleX = 0;
                kickTimer = 0;
            }
            animId = 0;
            animVariant = 0;
            // -1 means no record selected yet, and frame stays null until setAnim runs. update
            // calls setAnim(1) on a grounded entity whose animId is still 0, before the frame step
            // reads frame.
            clipIndex = -1;
            blockCount = 0;
        }
        // Bit 8 is set for every kind. update requires it before testing the ball against the goal
        // colliders, and think requires it for crowding.
        flags = 8;
    }

    /**
     * Creates a static prop (kind 20) showing the given sprite frame at (x, y).
     */
    public static final Player create(int kindValue, int x, int y, int z) {
        // The sprite frame goes into shotPower, which applyFrame fills from animation records for
        // animated entities. A prop is never animated, because update returns early for kind 20.
        Player player;
        (player = new Player(20)).shotPower = (short) kindValue;
        player.pos.set(x, y, 0);
        return player;
    }

    /**
     * Loads the player and keeper sprites plus their animation records.
     */
    public static final void loadSprites() {
        try {
            // One 42-byte palette record is read from paletas.pal per kit. The buffer is reused,
            // so the first sheet is fully built before the second read overwrites it.
            byte[] buffer = new byte[42];
            App.readRecord("/paletas.pal", buffer, GameData.kits[0]);
            playerSprite = new PngSheetLoader().loadFrames("/jugador.spr", buffer, 0, -1, -1);
            App.readRecord("/paletas.pal", buffer, GameData.kits[1]);
            playerSpriteAlt = new PngSheetLoader().loadFrames("/jugador.spr", buffer, 0, -1, -1);
            // Animation tables are skipped once SoccerGame.exiting is set; unloadSprites checks
            // the same flag before clearing them.
            if (!SoccerGame.exiting) {
                playerAnims = new RecordTable().load("/jugador.ani", playerSprite);
            }
            keeperSprite = new PngSheetLoader().load("/portero.spr");
            if (!SoccerGame.exiting) {
                keeperAnims = new RecordTable().load("/portero.ani", keeperSprite);
            }
            System.gc();
            return;
        } catch (IOException ioe) {
            // A read failure returns quietly: sheets assigned before the failure stay loaded, and
            // the rest stay null.
            return;
        }
    }

    /**
     * Tears down player sprites and animation records.
     */
    public static final void unloadSprites() {
        // Expects all three sheets to be loaded; a null sheet throws here.
        playerSprite.dispose();
        playerSprite = null;
        playerSpriteAlt.dispose();
        playerSpriteAlt = null;
        // Anim tables are cleared only while not exiting, matching loadSprites, which does not
        // load them in that state.
        if (!SoccerGame.exiting) {
            playerAnims.clear();
            playerAnims = null;
        }
        keeperSprite.dispose();
        keeperSprite = null;
        if (!SoccerGame.exiting) {
            keeperAnims.clear();
            keeperAnims = null;
        }
    }

    /**
     * Sets the player's attributes and the values derived from them.
     */
    public final void configure(int newRole, int newSkill, int newLane, int newSpeed) {
        tier = (byte) newRole;
        skill = (byte) newSkill;
        // The fourth argument is stored in lane and the third in speed, so range follows newSpeed.
        lane = (byte) newSpeed;
        speed = (byte) newLane;
        // Worked values: tier 1 gives radius 192, lane 5 gives range 190, and skill 12 gives
        // patience 5 + 2 = 7. Each is computed from the stored bytes.
        radius = 96 + 96 * tier;
        range = 38 * lane;
        patience = (byte) (5 + (skill - 10));
    }

    /**
     * Random attribute roll: 1..20 plus the given base.
     */
    private static int randomDelay(int baseValue) {
        // Serves as a contest roll: two results are compared, for example a skill-12 roll (13..32)
        // against a threshold. Passing speed or skill as the base shifts the whole range.
        return 1 + App.randomBelow(20) + baseValue;
    }

    /**
     * Applies the current frame record: sprite, flags, offset and duration.
     */
    private void applyFrame() {
        // Each frame takes five bytes: sprite index, x and y nudge in whole units, duration in
        // ticks, then flags. Only the sprite read is guarded.
        try {
            shotPower = (short) (frame.data[framePos] & 0xff);
        } catch (Exception ignored) {
        }
        // Bit 4 of stateFlags lets the player turn, jump and make AI decisions. Bit 8 marks the
        // contact frame at which update strikes or claims the ball.
        stateFlags = frame.data[framePos + 4];
        // & binds before ^, so only the two low flip bits toggle the frame's flip bits; the higher
        // flag bits pass into facing unchanged.
        facing = (byte) (stateFlags ^ flipBits & 3);
        // Nudges are shifted into world units and negated per flip bit, so a mirrored variant
        // moves the body the other way.
        int dx = frame.data[framePos + 1] << 8;
        int dy = frame.data[framePos + 2] << 8;
        if ((flipBits & 1) != 0) {
            dx = -dx;
        }
        if ((flipBits & 2) != 0) {
            dy = -dy;
        }
        pos.x += dx;
        pos.y += dy;
        // update advances when the timer is 0 after its guarded decrement, so a duration of 0 or
        // of 1 both show the frame for one tick.
        frameTimer = frame.data[framePos + 3];
    }

    /**
     * Stops the carried ball and sets its offset from the player for the current animation.
     */
    private void draw() {
        // Called when this player takes the ball and on clip changes while holding it. Outfield
        // players stop only the ball's horizontal motion, and the offset in drawPos follows
        // heading and clip.
        if (role != 8) {
            SoccerGame.cursor.vel.setXY(0, 0);
            switch (animId) {
                case 51:
                case 61:
                    // Clips 51 and 61 hold the ball straight above, at height 4352, instead of in
                    // front.
                    drawPos.set(0, 0, 4352);
                    return;
                default:
                    // Default offset: 5 times the heading's x component and -3 times its y
                    // component, from the same stateData pair setVelocity uses.
                    drawPos.set(5 * SoccerGame.stateData[heading + 90], -3 * SoccerGame.stateData[heading], 0);
                    return;
            }
        }
        // Goalkeepers also stop the ball's vertical motion, and their carrying clips set their own
        // heights.
        SoccerGame.cursor.vel.set(0, 0, 0);
        switch (animId) {
            case 21:
                drawPos.set(2 * SoccerGame.stateData[heading + 90], -1, 0);
                return;
            case 51:
            case 61:
                drawPos.set(4 * SoccerGame.stateData[heading + 90], -2 * SoccerGame.stateData[heading], 1280);
                return;
            case 91:
                // In clip 91 a keeper facing 90 or 270 holds the ball closer and higher, at 3840.
                if (heading != 90 && heading != 270) {
                    drawPos.set(5 * SoccerGame.stateData[heading + 90], -3 * SoccerGame.stateData[heading], 1536);
                    return;
                }
                drawPos.set(3 * SoccerGame.stateData[heading + 90], -1 * SoccerGame.stateData[heading], 3840);
                return;
            default:
                drawPos.set(5 * SoccerGame.stateData[heading + 90], -3 * SoccerGame.stateData[heading], 0);
                return;
        }
    }

    /**
     * Switches to the given animation, picking the direction variant from heading and position.
     */
    public final void setAnim(int anim) {
        // -1 means no forced variant, in which case the heading default below applies.
        int variant = -1;
        // A holder who is also the set-piece taker swaps idle 1 for 51 in mode 3 and keeps 1 in
        // mode 6.
        if (anim == 1 && this == SoccerGame.target && this == SoccerGame.ball) {
            switch (SoccerGame.mode) {
                case 3:
                    anim = 51;
                    break;
                case 6:
                    anim = 1;
                    break;
                default:
                    break;
            }
        }
        // Outfield clips 51 and 61 pick a variant only when facing 90 or 270, using the sign of
        // pos.x.
        if (role != 8) {
            switch (anim) {
                case 51:
                case 61:
                    if (heading == 90) {
                        variant = pos.x < 0 ? 2 : 6;
                        break;
                    }
                    if (heading == 270) {
                        variant = pos.x < 0 ? 14 : 10;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (anim) {
                case 1:
                    // Keeper idle becomes 121, with the variant from the y sign, in mode 8. It
                    // also does so in mode 1 when his side does not hold the ball, the ball exists
                    // and its x is within ±9088. From stage 5 on, this applies only to the side
                    // awaySide() returns.
                    if (SoccerGame.mode != 1 && SoccerGame.mode != 8 || SoccerGame.mode != 8 && (SoccerGame.target != null && kind == SoccerGame.target.kind || SoccerGame.cursor == null || Math.abs(SoccerGame.cursor.pos.x) >= 9088) || SoccerGame.stage >= 5 && kind != SoccerGame.awaySide()) {
                        break;
                    }
                    anim = 121;
                    variant = pos.y < 0 ? 12 : 4;
                    break;
                case 11:
                    // Keeper run becomes 131 in mode 1 with the ball within ±9088 in x, unless he
                    // holds the ball or vel.y is 256 or more.
                    if (SoccerGame.mode == 1 && SoccerGame.mode == 1 && this != SoccerGame.target && SoccerGame.cursor != null && Math.abs(SoccerGame.cursor.pos.x) < 9088 && vel.y < 256) {
                        anim = 131;
                        variant = pos.y < 0 ? 12 : 4;
                    }
                    break;
                case 91:
                case 101:
                case 111:
                    // Clips 91, 101 and 111 facing 0 or 180 choose their variant by the sign of
                    // pos.y.
                    if (heading == 180) {
                        variant = pos.y < 0 ? 10 : 6;
                        break;
                    }
                    if (heading == 0) {
                        variant = pos.y < 0 ? 14 : 2;
                    }
                    break;
                case 121:
                case 131:
                    variant = pos.y < 0 ? 12 : 4;
                    break;
                default:
                    break;
            }
        }
        if (variant == -1) {
            // Default variant is heading / 45, doubled to index the animSteps pairs. Heading 135
            // gives 6, which is record offset 1 with no flip. Heading 315 gives 14, which is
            // offset 3 with flip bit 1.
            variant = heading / 45 << 1;
        }
        // The clip restarts only when the id or the variant changes, so repeating the same setAnim
        // every tick leaves the current frame running.
        if (anim != animId || animVariant != variant) {
            int id = anim;
            short start;
            if (role != 8) {
                // The cache is created on first use and filled with -1. The clip id indexes it
                // directly, so outfield ids must stay below 142.
                if (playerFrameCache == null) {
                    for (int idx = (playerFrameCache = new short[142]).length - 1; idx >= 0; idx--) {
                        playerFrameCache[idx] = -1;
                    }
                }
                short cached;
                if ((cached = playerFrameCache[id]) == -1) {
                    // A stored -1 is looked up again on the next call for that id.
                    cached = playerFrameCache[id] = (short) playerAnims.indexOf(id);
                }
                start = cached;
            } else {
                if (keeperFrameCache == null) {
                    for (int idx = (keeperFrameCache = new short[132]).length - 1; idx >= 0; idx--) {
                        keeperFrameCache[idx] = -1;
                    }
                }
                short cached;
                if ((cached = keeperFrameCache[id]) == -1) {
                    cached = keeperFrameCache[id] = (short) keeperAnims.indexOf(id);
                }
                start = cached;
            }
            int frameIndex;
            // The variant's record lies animSteps[variant] records after the clip's first record.
            // The switch is skipped only when that sum is -1.
            if ((frameIndex = start + animSteps[variant]) != -1) {
                clipIndex = (short) frameIndex;
                animId = (short) anim;
                animVariant = (byte) variant;
                frame = role != 8 ? playerAnims.records[clipIndex] : keeperAnims.records[clipIndex];
                flipBits = animSteps[variant + 1];
                framePos = 0;
                // The first frame is applied at once, with its sprite, flags and position nudge.
                applyFrame();
                // A holder re-anchors the ball offset for the new clip.
                if (this == SoccerGame.target) {
                    draw();
                }
                // Any clip change cancels a pending kick, so the kick methods set 0x10 after their
                // setAnim call.
                flags &= ~0x10;
            }
        }
    }

    /**
     * Sets heading and velocity from an angle and speed, then starts the animation.
     */
    public final void setVelocity(int newHeading, int mag, int anim, boolean flag) {
        if (this == SoccerGame.target) {
            // The holder runs at 217/256 of the requested speed, so 256 becomes 217.
            mag = mag * 217 >> 8;
        }
        targetHeading = (short) newHeading;
        // Velocity is mag times the heading's x component and negated y component, shifted down 8.
        // y grows downward, so heading 90 moves toward negative y.
        vel.x = mag * SoccerGame.stateData[newHeading + 90] >> 8;
        vel.y = -mag * SoccerGame.stateData[newHeading] >> 8;
        setAnim(anim);
    }

    /**
     * Runs along the given direction vector at the given speed.
     */
    private void runTo(Vec3 dest, int speedValue, int extra, boolean flag) {
        if (this == SoccerGame.target) {
            speedValue = speedValue * 217 >> 8;
        }
        // Callers pass dest already normalised with setLength(256). Its direction sets
        // targetHeading, and scaling it by speedValue sets the run speed.
        targetHeading = (short) directionIndex(dest);
        vel.copyXY(dest);
        vel.scale(speedValue);
        // Starts run clip 11; for a keeper in mode 1, setAnim may swap it for 131.
        setAnim(11);
    }

    /**
     * Builds the kick vector along the heading with the given power and elevation angle.
     */
    private void aimAt(int mag, int dirValue) {
        // Builds a flat kick of length mag along heading, then scales it by the elevation's x
        // component and sets z from its y component. dirValue 0 kicks flat, and a larger angle
        // trades distance for height.
        target.set(SoccerGame.stateData[heading + 90] * mag >> 8, -SoccerGame.stateData[heading] * mag >> 8, 0);
        target.scaleXY(SoccerGame.stateData[dirValue + 90]);
        target.z = SoccerGame.stateData[dirValue] * mag >> 8;
    }

    /**
     * Jumps with the given vertical speed; 0 picks a default from the radius.
     */
    public final void lob(int power) {
        // Jumps only from the ground, and only while the current frame allows actions.
        if (pos.z == 0 && (stateFlags & 4) != 0) {
            int height;
            if (power == 0) {
                // With radius 288 the default height is 117 for outfield players and 135 for
                // keepers.
                height = role != 8 ? radius * 104 >> 8 : radius * 120 >> 8;
            } else {
                // A given power is raised to at least 256 and then capped at radius * 120 >> 8.
                // With radius 288 any power gives 135, because the cap wins whenever it is below
                // 256.
                height = Math.min(Math.max(power, 256), radius * 120 >> 8);
            }
            vel.z = height;
            // Clip 91 is the rising jump; update switches it to 101 once vel.z turns negative.
            setAnim(91);
        }
    }

    /**
     * Lunges at the ball (a tackle, or a save for the goalkeeper).
     */
    public final void kickBall() {
        // Within squared distance 76800 the lunge aims straight at the ball; farther away it
        // follows heading.
        if (pos.distanceSquared(SoccerGame.cursor.pos) < 76800) {
            vel.copyXY(SoccerGame.cursor.pos);
            vel.subtract(pos);
            vel.setLength(256);
        } else {
            vel.setXY(SoccerGame.stateData[heading + 90], -SoccerGame.stateData[heading]);
        }
        // A keeper's lunge is scaled by 768, takes on half the ball's velocity and lifts off at z
        // speed 409. In carry 3 the y part is dropped, so the dive is purely sideways.
        if (role == 8) {
            vel.scale(768);
            vel.x += SoccerGame.cursor.vel.x >> 1;
            if (SoccerGame.carry == 3) {
                vel.y = 0;
            } else {
                vel.y += SoccerGame.cursor.vel.y >> 1;
            }
            vel.z = 409;
            if (SoccerGame.carry == 3) {
                Player previousHolder;
                // In carry 3 the keeper's speed roll must reach the last toucher's speed roll plus
                // 5, or the dive goes the mirrored way in x.
                if (randomDelay(speed) < randomDelay((previousHolder = SoccerGame.previous).speed) + 5) {
                    vel.x = -vel.x;
                }
            }
        } else {
            // Outfield tackles travel at radius * 230 >> 8, so radius 192 gives 172.
            vel.scale(radius * 230 >> 8);
        }
        // heading is taken from a unit-length copy of the lunge velocity.
        scratch.copyFrom(vel);
        scratch.setLength(256);
        heading = (short) directionIndex(scratch);
        setAnim(21);
        // Only outfield lunges set the kick flag; a keeper's lunge reaches the ball through the
        // possession path of claimBall.
        if (role != 8) {
            flags |= 0x10;
        }
        // The lunge velocity is kept as the impulse a won tackle gives the ball in claimBall.
        target.copyFrom(vel);
    }

    /**
     * Turns toward a nearby ball and dives at it.
     */
    public final void dive() {
        // Turns to face the ball only within the same squared range of 76800 as kickBall;
        // otherwise the current heading stays.
        scratch.copyXY(SoccerGame.cursor.pos);
        scratch.subtract(pos);
        if (scratch.lengthSquared() < 76800) {
            // The offset to the ball is normalised, as directionIndex compares it with sines.
            scratch.setLength(256);
            heading = (short) directionIndex(scratch);
        }
        // A flat kick at radius * 230 >> 8 in clip 121. The contact frame in update copies target
        // into the ball.
        aimAt(radius * 230 >> 8, 0);
        setAnim(121);
        flags |= 0x10;
    }

    /**
     * Heads the ball along the current heading.
     */
    public final void header() {
        // A header is a flat kick at radius * 204 >> 8 along heading, so radius 192 gives 153.
        aimAt(radius * 204 >> 8, 0);
        setAnim(31);
        flags |= 0x10;
    }

    /**
     * Picks the kicking animation for the current set piece and ball height.
     */
    public final void selectPose() {
        // Clip 61 in modes 3 and 6. Otherwise clip 71 for a ball below this player's height plus
        // 2560, and 121 above that.
        switch (SoccerGame.mode) {
            case 3:
                setAnim(61);
                return;
            case 6:
                setAnim(61);
                return;
            default:
                if (SoccerGame.cursor.pos.z < pos.z + 2560) {
                    setAnim(71);
                    return;
                }
                setAnim(121);
                return;
        }
    }

    /**
     * Kicks the ball with the given power and elevation angle.
     */
    public final void pass(int mag, int dirValue) {
        // In mode 3 the elevation argument is replaced by aimAngles[1].
        if (SoccerGame.mode != 3) {
            aimAt(mag, dirValue);
        } else {
            aimAt(mag, SoccerGame.aimAngles[1]);
        }
        selectPose();
        // carry records what kind of kick this was: 1 here and after most shootAt calls, 2 for
        // passBall, 3 for a mode 8 shootAt. claimBall and chaseBall branch on it.
        SoccerGame.carry = 1;
        flags |= 0x10;
    }

    /**
     * Kicks the ball toward dest with the given elevation angle.
     */
    public final void shootAt(Vec3 dest, int mag) {
        int radiusLocal;
        // Modes 3 and 6 kick at 204/256 of radius with the fixed angle aimAngles[1].
        if (SoccerGame.mode != 3 && SoccerGame.mode != 6) {
            radiusLocal = this.radius;
        } else {
            radiusLocal = this.radius * 204 >> 8;
            mag = SoccerGame.aimAngles[1];
        }
        target.setXY(dest.x, dest.y);
        int gap = pos.distanceTo(dest);
        int extra;
        // Scatter grows with distance and shrinks with skill: extra = (24 - (roll - gap / 8192))
        // << 8. With skill 10, a roll of 15 and a gap of 65536 this gives (24 - 7) << 8 = 4352 on
        // each axis. Zero or less means no scatter.
        if ((extra = 24 - (randomDelay(skill) - (gap >> 8 >> 5)) << 8) > 0) {
            target.x += App.randomRange(-extra, extra);
            target.y += App.randomRange(-extra, extra);
        }
        // The direction is taken from the ball's position, not the kicker's, and made unit length
        // for the heading and the angle split.
        target.subtract(SoccerGame.cursor.pos);
        target.setLength(256);
        heading = (short) directionIndex(target);
        // The unit vector is split by the elevation: x and y are scaled by its x component, and z
        // becomes its y component.
        target.scaleXY(SoccerGame.stateData[mag + 90]);
        target.z = SoccerGame.stateData[mag];
        if (SoccerGame.mode != 8) {
            // Angles below 70 flatten z once more by the x component.
            if (mag < 70) {
                target.z = target.z * SoccerGame.stateData[mag + 90] >> 8;
            }
            // The speed comes from the ball-to-target distance through a square root with 856 as
            // the fixed coefficient. It is capped at radiusLocal, so short passes are soft and
            // long ones reach the cap.
            int stepA = 856 * target.z >> 8;
            int stepB = SoccerGame.stateData[mag + 90] * stepA >> 8;
            int min = Math.min(Vec3.sqrt((SoccerGame.cursor.pos.distanceTo(dest) << 8) / ((stepB * SoccerGame.stateData[mag + 90] >> 8) * stepA >> 8)) << 4, radiusLocal);
            target.scaleXY(min);
        } else {
            // Mode 8 kicks use the full radius without the distance solve.
            target.scaleXY(this.radius);
        }
        selectPose();
        // A mode 8 kick is carry 3, which changes how the keeper guesses and dives.
        SoccerGame.carry = (byte) (SoccerGame.mode == 8 ? 3 : 1);
        flags |= 0x10;
    }

    /**
     * Auto-pass to receiver (AI).
     */
    public final void passBall(Player receiver) {
        // nextPlayer makes think treat the receiver as a chaser. update clears it once a loose
        // ball slows.
        SoccerGame.nextPlayer = receiver;
        // Passes beyond squared distance 1228800 use the far tier: the offset is scaled by 230
        // instead of 115, and the elevation is aimAngles[1] instead of [0].
        int tierIndex = pos.distanceSquared(receiver.pos) > 1228800 ? 1 : 0;
        scratch.copyXY(receiver.pos);
        scratch.subtract(pos);
        scratch.scale(tierIndex == 0 ? 115 : 230);
        scratch.addXY(pos);
        shootAt(scratch, SoccerGame.aimAngles[tierIndex]);
        // Overrides the carry 1 set by shootAt. claimBall lowers a teammate's receiving threshold
        // by 5 while carry is 2.
        SoccerGame.carry = 2;
    }

    /**
     * Resolves contact with the ball: a tackle, a save, a deflection or taking possession.
     */
    public final void claimBall() {
        // Neither the holder nor a player on cooldown can claim, which prevents an immediate
        // re-claim after a kick or a lost contest.
        if (this == SoccerGame.target) {
            return;
        }
        if (cooldown != 0) {
            return;
        }
        int threshold = 0;
        // Against a holder, the claimant must reach the holder's skill roll minus 2.
        if (SoccerGame.target != null) {
            Player tgt;
            threshold = randomDelay((tgt = SoccerGame.target).skill) - 2;
        } else {
            int gap;
            // A loose ball faster than 3 whole units per tick sets threshold 18 plus that speed.
            // Against the last toucher's side it blends 102/256 of this with 153/256 of his roll,
            // then adds 2: speed 8 and a roll of 16 give ((26*102 + 16*153) >> 8) + 2 = 21.
            if (SoccerGame.previous != null && (gap = SoccerGame.cursor.vel.magnitude() >> 8) > 3) {
                threshold = gap + 18;
                if (this.kind != SoccerGame.previous.kind) {
                    Player prev;
                    threshold = threshold * 102 + randomDelay((prev = SoccerGame.previous).skill) * 153 >> 8;
                    threshold += 2;
                } else if (SoccerGame.carry == 2) {
                    threshold -= 5;
                }
            }
        }
        // Bonuses: +2 for a lunge in clip 21, and +2 for keepers except in carry 3, where the
        // threshold rises by 5 instead.
        int myDelay = randomDelay(skill);
        if (this.animId == 21) {
            myDelay += 2;
        }
        if (role == 8) {
            if (SoccerGame.carry != 3) {
                myDelay += 2;
            } else {
                threshold += 5;
            }
        }
        // With a kick pending, contact resolves this player's tackle or kick rather than an
        // ordinary claim.
        if ((this.flags & 0x10) != 0) {
            if (this.animId == 21 && myDelay >= threshold) {
                if (SoccerGame.target != null) {
                    SoccerGame.target.vel.z = 768;
                    SoccerGame.target.setAnim(31);
                    int gap;
                    // gap is the squared distance to the holder minus the squared distance to the
                    // ball. The tackle is clean when the ball was nearer by at least 3000 and
                    // either by 8000 or more or won by a margin of 5; otherwise it is a foul.
                    if ((gap = pos.distanceSquared(SoccerGame.target.pos) - pos.distanceSquared(SoccerGame.cursor.pos)) >= 3000 && (gap >= 8000 || myDelay - threshold >= 5)) {
                        SoccerGame.target.flags &= ~7;
                        // The dispossessed holder gets low flag bits 5, the same marker a player
                        // gets after a clear miss on a loose ball.
                        SoccerGame.target.flags |= 5;
                    } else {
                        int targetX = SoccerGame.target.pos.x;
                        Player tgt = SoccerGame.target;
                        int mirroredY;
                        // A foul where the holder's mirrored y is 36864 or more and x is within
                        // ±23040 gives mode 8, with the ball at x 0 on the mirrored 41216 line.
                        // Elsewhere the foul gives mode 7 from the holder's spot.
                        if ((mirroredY = tgt.mirror(tgt.pos.y)) >= 36864 && targetX >= -23040 && targetX <= 23040) {
                            SoccerGame.setMode((byte) 8, (byte) 1, 16);
                            SoccerGame.ball = SoccerGame.target;
                            SoccerGame.ballX = 0;
                            SoccerGame.ballY = SoccerGame.ball.mirror(41216);
                        } else {
                            SoccerGame.setMode((byte) 7, (byte) 1, 48);
                            SoccerGame.ball = SoccerGame.target;
                            SoccerGame.ballX = SoccerGame.target.pos.x;
                            SoccerGame.ballY = SoccerGame.target.pos.y;
                            // phase grows with depth: mirrored y 30720, which is 120 units, gives
                            // (120 - 60) / 24 + 1 = 3, capped at 4. At 15360 or less phase is not
                            // written.
                            if (mirroredY > 15360 && (SoccerGame.phase = (byte) (((mirroredY >> 8) - 60) / 24 + 1)) > 4) {
                                SoccerGame.phase = 4;
                            }
                        }
                        SoccerGame.playSound(1);
                        SoccerGame.popupTimer = (byte) SoccerGame.timer;
                        // The card depends on how much nearer the holder was than the ball. Below
                        // -6000 is a sending off (0x40, icon 22); below -4000 is a booking (0x20,
                        // icon 21), and a second booking sends off; anything else shows icon 19.
                        if (gap < -6000) {
                            SoccerGame.popupIcon = 22;
                            this.flags |= 0x40;
                        } else if (gap < -4000) {
                            if ((this.flags & 0x20) != 0) {
                                this.flags |= 0x40;
                                SoccerGame.popupIcon = 22;
                            } else {
                                SoccerGame.popupIcon = 21;
                            }
                            this.flags |= 0x20;
                        } else {
                            SoccerGame.popupIcon = 19;
                        }
                        if ((this.flags & 0x40) != 0) {
                            // When countPlayers reports fewer than 7 for this kind, scoreA/scoreB
                            // become 0/3 for kind 1 or 3/0 otherwise and play resets. With 7 or
                            // more, spawnReplacement is called for this player.
                            if (SoccerGame.countPlayers(this.kind, -1) < 7) {
                                if (this.kind == 1) {
                                    SoccerGame.scoreA = 0;
                                    SoccerGame.scoreB = 3;
                                } else {
                                    SoccerGame.scoreA = 3;
                                    SoccerGame.scoreB = 0;
                                }
                                SoccerGame.refreshScoreText();
                                SoccerGame.resetPlay();
                            } else {
                                SoccerGame.spawnReplacement(this);
                            }
                        }
                    }
                    // The tackled holder waits 10 ticks before reclaiming, unless already cooling
                    // down.
                    if (SoccerGame.target.cooldown == 0) {
                        SoccerGame.target.cooldown = 10;
                    }
                    SoccerGame.target = null;
                }
                // The ball takes the lunge velocity that kickBall stored in target and becomes
                // loose with carry 0.
                SoccerGame.cursor.vel.copyFrom(target);
                SoccerGame.carry = 0;
                SoccerGame.previous = this;
            } else if (SoccerGame.target != null && this.animId == 21) {
                // A lost lunge at a holder makes the holder hop, with power 512 capped by his
                // radius.
                SoccerGame.target.lob(512);
            }
            if (cooldown == 0) {
                // The tackler waits 15 ticks either way, and clearing the pending flag makes the
                // next contact an ordinary claim.
                cooldown = 15;
            }
            this.flags &= ~0x10;
            return;
        }
        // Any ordinary claim ends the pass receiver marker.
        SoccerGame.nextPlayer = null;
        if (myDelay >= threshold) {
            // A holder in clip 71 keeps the ball against claims.
            if (SoccerGame.target == null || SoccerGame.target.animId != 71) {
                if (role == 8) {
                    // A keeper's claim in open play damps a lunge to 76/256 and starts a set piece
                    // with him as taker. It is mode 4 when a teammate other than himself touched
                    // the ball last, and mode 6 otherwise.
                    if (SoccerGame.mode == 1) {
                        if (this.animId == 21) {
                            vel.scaleXY(76);
                        }
                        if (this.kind == SoccerGame.previous.kind && this != SoccerGame.previous) {
                            SoccerGame.setMode((byte) 4, (byte) 1, 32);
                        } else {
                            SoccerGame.setMode((byte) 6, (byte) 1, 32);
                        }
                    }
                    SoccerGame.ballX = pos.x;
                    SoccerGame.ballY = pos.y;
                    SoccerGame.ball = this;
                }
                // The previous holder loses the ball with 10 ticks of cooldown and low flag bits
                // 5.
                if (SoccerGame.target != null) {
                    SoccerGame.target.cooldown = 10;
                    SoccerGame.target.flags &= ~7;
                    SoccerGame.target.flags |= 5;
                }
                SoccerGame.target = this;
                draw();
                state = 2;
                SoccerGame.previous = this;
                SoccerGame.carry = 0;
                // A new holder of the controlled player's kind takes over control: the old
                // controlled player goes to state 2 and this one to state 1.
                if (this.kind == SoccerGame.player.kind) {
                    SoccerGame.player.state = 2;
                    SoccerGame.player = this;
                    state = 1;
                    return;
                }
            }
        } else {
            // A miss by 6 or less on a loose ball deflects it; a larger miss only marks the
            // player.
            if (SoccerGame.target == null && threshold - myDelay <= 6) {
                // A near miss deflects the ball.
                if (role != 8) {
                    // Outfield players send the ball straight back at 25/256 of its speed.
                    SoccerGame.cursor.vel.x = -SoccerGame.cursor.vel.x;
                    SoccerGame.cursor.vel.y = -SoccerGame.cursor.vel.y;
                    SoccerGame.cursor.vel.scaleXY(25);
                } else {
                    // Keepers reverse only y, add their own velocity (a lunge damped first) and
                    // scale the result to 76/256.
                    if (this.animId == 21) {
                        vel.scaleXY(76);
                    }
                    SoccerGame.cursor.vel.y = -SoccerGame.cursor.vel.y;
                    SoccerGame.cursor.vel.add(vel);
                    SoccerGame.cursor.vel.scaleXY(76);
                }
                if (SoccerGame.target != null) {
                    if (SoccerGame.target.cooldown == 0) {
                        SoccerGame.target.cooldown = 10;
                    }
                    SoccerGame.target = null;
                }
                // The deflector counts as last toucher, which update uses to choose restarts.
                SoccerGame.previous = this;
                SoccerGame.carry = 1;
            } else {
                if (SoccerGame.target == null) {
                    // A clear miss on a loose ball sets this player's low flag bits to 5.
                    this.flags &= ~7;
                    this.flags |= 5;
                }
                // A keeper lunging at a holder still makes the holder hop.
                if (SoccerGame.target != null && role == 8 && this.animId == 21 && cooldown == 0) {
                    SoccerGame.target.lob(512);
                }
            }
            if (cooldown == 0) {
                // A failed claim costs 5 ticks of cooldown.
                cooldown = 5;
            }
        }
    }

    /**
     * Per-frame update: turn toward the target heading, handle the ball leaving the pitch,
     * integrate the motion and advance the animation.
     */
    public final void update() {
        // Props neither move nor animate.
        if (this.kind == 20) {
            return;
        }
        // Turning is allowed only while the frame permits actions, and a difference over 180 turns
        // the other way. Heading 0 toward 315 gives diff 315, so heading steps to -45, which wraps
        // to 315.
        if (heading != targetHeading && (stateFlags & 4) != 0) {
            int diff;
            if (Math.abs(diff = targetHeading - heading) <= 180) {
                heading += diff >= 0 ? 45 : -45;
            } else {
                heading -= diff >= 0 ? 45 : -45;
            }
            if (heading == -45) {
                heading = 315;
            } else if (heading == 360) {
                heading = 0;
            }
        }
        if (this.kind == 10 && (flags & 8) != 0) {
            // Near either goal line the ball is tested against that goal's colliders.
            Collider[] colliders = TileMap.TILE_DEFS;
            // Goal colliders are tested only within x ±24320 and beyond y ±52736. The first seven
            // belong to the negative-y end and the next seven to the positive-y end.
            if (this.pos.x > -24320 && this.pos.x < 24320) {
                if (this.pos.y < -52736) {
                    for (int idx = 0; idx < 7; idx++) {
                        colliders[idx].collide(this);
                    }
                } else if (this.pos.y > 52736) {
                    for (int idx = 7; idx < 14; idx++) {
                        colliders[idx].collide(this);
                    }
                }
            }
        }
        // Out-of-play checks run for the ball in mode 1, or in state 1 while someone holds it.
        if (this.kind == 10 && (SoccerGame.mode == 1 || SoccerGame.state == 1 && SoccerGame.target != null)) {
            Player self = this;
            // Side-line restarts go to the side that did not touch the ball last.
            int opponentKind = SoccerGame.previous.kind == 1 ? 2 : 1;
            int homeKind = SoccerGame.homeSide();
            int awayKind = SoccerGame.awaySide();
            int hit = 0;
            // Next-tick position in whole units; the lines tested below are ±216 in y and ±180 in
            // x.
            int nextX = self.pos.x + self.vel.x >> 8;
            int nextY;
            if ((nextY = self.pos.y + self.vel.y >> 8) < -216) {
                hit = 1;
                // A loose ball is extrapolated to the line at -55296, and a held one is checked
                // one tick ahead. From y -54016 at speed -512, steps is 2.
                int steps = SoccerGame.target == null ? (-55296 - self.pos.y) / self.vel.y : 1;
                // A goal needs x within ±9088 and height below 5120 at the crossing; at this end
                // it scores for homeKind.
                if (self.pos.x + self.vel.x * steps > -9088 && self.pos.x + self.vel.x * steps < 9088 && self.pos.z + self.vel.z * steps < 5120) {
                    SoccerGame.addPoint(homeKind);
                } else if (SoccerGame.previous.kind == homeKind) {
                    SoccerGame.setMode((byte) 4, (byte) 1, 32);
                    SoccerGame.ballY = -50176;
                    SoccerGame.ballX = 4352;
                    SoccerGame.ball = findAny(awayKind, 8, null, false);
                } else {
                    SoccerGame.setMode((byte) 5, (byte) 1, 32);
                    SoccerGame.ballY = -54016;
                    if (nextX < 0) {
                        SoccerGame.ballX = -44800;
                    } else {
                        SoccerGame.ballX = 44800;
                    }
                    SoccerGame.ball = findNearestTo(homeKind, 2, SoccerGame.ballX, SoccerGame.ballY);
                }
            } else if (nextY > 216) {
                hit = 1;
                // As at the other line: extrapolated to the line, or one step with a holder.
                int steps = SoccerGame.target == null ? (55296 - self.pos.y) / self.vel.y : 1;
                if (self.pos.x + self.vel.x * steps > -9088 && self.pos.x + self.vel.x * steps < 9088 && self.pos.z + self.vel.z * steps < 5120) {
                    SoccerGame.addPoint(awayKind);
                } else if (SoccerGame.previous.kind == homeKind) {
                    SoccerGame.setMode((byte) 5, (byte) 1, 32);
                    SoccerGame.ballY = 54016;
                    if (nextX < 0) {
                        SoccerGame.ballX = -44800;
                    } else {
                        SoccerGame.ballX = 44800;
                    }
                    SoccerGame.ball = findNearestTo(awayKind, 2, SoccerGame.ballX, SoccerGame.ballY);
                } else {
                    SoccerGame.setMode((byte) 4, (byte) 1, 32);
                    SoccerGame.ballY = 50176;
                    SoccerGame.ballX = 4352;
                    SoccerGame.ball = findAny(homeKind, 8, null, false);
                }
            }
            // Crossing x ±180 gives mode 3 at x ±46080. A loose ball's y is extrapolated to that
            // line, while a held ball uses its current y.
            if (nextX < -180) {
                hit = 1;
                SoccerGame.setMode((byte) 3, (byte) 1, 32);
                SoccerGame.ballX = -46080;
                if (SoccerGame.target == null) {
                    int steps = (-46080 - self.pos.x) / self.vel.x;
                    SoccerGame.ballY = self.pos.y + self.vel.y * steps;
                } else {
                    SoccerGame.ballY = self.pos.y;
                }
                SoccerGame.ball = findNearestTo(opponentKind, 2, SoccerGame.ballX, SoccerGame.ballY);
            } else if (nextX > 180) {
                hit = 1;
                SoccerGame.ballX = 46080;
                if (SoccerGame.target == null) {
                    int steps = (46080 - self.pos.x) / self.vel.x;
                    SoccerGame.ballY = self.pos.y + self.vel.y * steps;
                } else {
                    SoccerGame.ballY = self.pos.y;
                }
                SoccerGame.ball = findNearestTo(opponentKind, 2, SoccerGame.ballX, SoccerGame.ballY);
                SoccerGame.setMode((byte) 3, (byte) 1, 32);
            }
            // Any stoppage drops the holder, stops the controlled player through tryAction(true),
            // plays a sound and shows icon 19.
            if (hit != 0) {
                SoccerGame.target = null;
                SoccerGame.player.tryAction(true);
                SoccerGame.playSound(1);
                SoccerGame.popupTimer = (byte) SoccerGame.timer;
                SoccerGame.popupIcon = 19;
            }
        }
        // Position moves first. Gravity of 153 applies while the next height is above ground;
        // otherwise the entity lands.
        this.pos.add(this.vel);
        if (this.pos.z + this.vel.z > 0) {
            this.vel.z -= 153;
        } else {
            Player self = this;
            if (this.kind != 20) {
                // animId 0 means no clip has been set since construction, so landing supplies the
                // first one.
                if (self.animId == 0) {
                    self.setAnim(1);
                }
                if (self.kind == 10) {
                    // A ball at rest with no holder has no intended receiver.
                    if (self.vel.x == 0 && self.vel.y == 0 && self.vel.z == 0) {
                        if (SoccerGame.target == null) {
                            SoccerGame.nextPlayer = null;
                        }
                    } else {
                        // On a bounce each component keeps 230/256 and z then flips at 179/256, so
                        // vel.z -512 becomes -460 and then 321. A held ball bounces half as high,
                        // and upward speeds below 153 are dropped.
                        self.vel.x = self.vel.x * 230 >> 8;
                        self.vel.y = self.vel.y * 230 >> 8;
                        self.vel.z = self.vel.z * 230 >> 8;
                        self.vel.z = -self.vel.z * 179 >> 8;
                        if (SoccerGame.target != null) {
                            self.vel.z >>= 1;
                        }
                        if (self.vel.z > 0 && self.vel.z < 153) {
                            self.vel.z = 0;
                        }
                        self.vel.settle();
                        // Once the ball has slowed below 128 on both axes, either way, the intended
                        // pass receiver is cleared.
                        if (SoccerGame.nextPlayer != null && SoccerGame.target == null && Math.abs(self.vel.x) < 128 && Math.abs(self.vel.y) < 128) {
                            SoccerGame.nextPlayer = null;
                        }
                    }
                } else if (self.animId != 11 && self.animId != 131) {
                    if (self.animId == 21) {
                        if (self.role == 8 && self == SoccerGame.target) {
                            self.vel.scaleXY(76);
                        } else {
                            self.vel.scaleXY(179);
                        }
                    } else {
                        Vec3 velocity = self.vel;
                        velocity.x >>= 1;
                        velocity.y >>= 1;
                        velocity.z >>= 1;
                    }
                    self.vel.settle();
                }
                self.pos.z = 0;
            }
        }
        // Landing ends clips: a tackle (21) or knock (31) returns to idle once motion stops, and
        // 101 turns into 111 for keepers or idle for others. In the air, a rising 91 becomes 101
        // at the top.
        int stopped = this.vel.x == 0 && this.vel.y == 0 && this.vel.z == 0 ? 1 : 0;
        if (this.pos.z == 0) {
            switch (animId) {
                case 21:
                    if (stopped != 0) {
                        setAnim(1);
                    }
                    break;
                case 31:
                    if (stopped != 0) {
                        setAnim(1);
                    }
                    break;
                case 101:
                    if (role == 8) {
                        setAnim(111);
                        break;
                    }
                    setAnim(1);
                    break;
                default: break;
            }
        } else {
            switch (animId) {
                case 91:
                    if (this.vel.z < 0) {
                        setAnim(101);
                    }
                    break;
                default: break;
            }
        }
        // Contact frames act only in open play, or for the set-piece taker in state 3.
        if ((stateFlags & 8) != 0 && (SoccerGame.mode == 1 || SoccerGame.state == 3 && this == SoccerGame.ball)) {
            // A holder with a pending kick releases the ball with the stored impulse and a 5-tick
            // cooldown. A taker's kick also returns play to mode 1.
            if ((flags & 0x10) != 0 && this == SoccerGame.target) {
                SoccerGame.cursor.vel.copyFrom(target);
                if (cooldown == 0) {
                    cooldown = 5;
                }
                SoccerGame.previous = this;
                SoccerGame.target = null;
                if (SoccerGame.state == 3) {
                    SoccerGame.setMode((byte) 1, (byte) 0, 0);
                }
                flags &= ~0x10;
            } else if (Math.abs(SoccerGame.cursor.pos.x - this.pos.x) < 1152 && Math.abs(SoccerGame.cursor.pos.y - this.pos.y) < 960 && SoccerGame.cursor.pos.z >= this.pos.z - 768 && SoccerGame.cursor.pos.z <= this.pos.z + 4096) {
                claimBall();
            }
        }
        if (cooldown != 0) {
            cooldown--;
        }
        // Only team entities (kind 3 or less) step animation frames.
        if (this.kind <= 3) {
            if (frameTimer > 0) {
                frameTimer--;
            }
            if (frameTimer == 0) {
                framePos += 5;
                // At the end of a record, a frame.kind other than -1 is a loop start in frames, so
                // kind 2 restarts at byte 10. With -1 the clip ends and idle starts, except that a
                // grounded keeper ending 111 while not facing 90 or 270 gets clip 41.
                if (framePos >= frame.data.length) {
                    if (frame.kind != -1) {
                        framePos = (byte) (frame.kind * 5);
                        applyFrame();
                        return;
                    }
                    Player self = this;
                    int nextAnim = 1;
                    if (self.pos.z <= 0 && self.role == 8 && self.animId == 111 && self.heading != 270 && self.heading != 90) {
                        nextAnim = 41;
                    }
                    self.setAnim(nextAnim);
                    return;
                }
                applyFrame();
            }
        }
    }

    /**
     * True if the other player is inside the cone ahead of this one.
     */
    public final boolean canReach(Player other) {
        // The cone is taken around the current heading toward the other player's position.
        return inCone(other.pos.x, other.pos.y, heading);
    }

    /**
     * True when (dx,dy) falls inside the cone around direction dirValue seen from this player.
     */
    private boolean inCone(int dx, int dy, int dirValue) {
        // Straight headings accept a side offset under half the forward distance, about 26.6
        // degrees each way, and diagonals accept slopes between 1/3 and 3. For heading 0, the
        // offset (1000, 400) lies inside because 400 is between -500 and 500. Headings that are
        // not multiples of 45 never match.
        int relX = dx - pos.x;
        int relY = dy - pos.y;
        switch (dirValue) {
            case 0:
                if (relY > -relX >> 1 && relY < relX >> 1) {
                    return true;
                }
                return false;
            case 45:
                if (-relY > relX / 3 && -relY < relX * 3) {
                    return true;
                }
                return false;
            case 90:
                if (relX > relY >> 1 && relX < -relY >> 1) {
                    return true;
                }
                return false;
            case 135:
                if (-relY > -relX / 3 && -relY < -relX * 3) {
                    return true;
                }
                return false;
            case 180:
                if (relY > relX >> 1 && relY < -relX >> 1) {
                    return true;
                }
                return false;
            case 225:
                if (relY > -relX / 3 && relY < -relX * 3) {
                    return true;
                }
                return false;
            case 270:
                if (relX > -relY >> 1 && relX < relY >> 1) {
                    return true;
                }
                return false;
            case 315:
                if (relY > relX / 3 && relY < relX * 3) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Finds the player of team side whose shirt matches, or null if missing.
     */
    public static final Player findByNumber(int kindValue, int number) {
        // Scans from the last unit down, so with duplicate shirt numbers the highest index wins.
        for (int idx = SoccerGame.units.length - 1; idx >= 0; idx--) {
            Player candidate;
            if ((candidate = SoccerGame.units[idx]).kind == kindValue && candidate.shirtNumber == number) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Finds a teammate of the given role close enough to pass to (AI passing).
     */
    private static Player findOpenMate(int kindValue, int roleValue, Player from, boolean check) {
        int bestDist = Integer.MAX_VALUE;
        // Starts from from, so a caller gets its own player back when no mate qualifies.
        Player best = from;
        for (int idx = SoccerGame.units.length - 1; idx >= 0; idx--) {
            Player cand;
            int dist;
            // A candidate must share kind and role, not be sent off, be farther than squared
            // 147456 and be nearer than the best so far.
            if ((cand = SoccerGame.units[idx]).kind == kindValue && cand.role == roleValue && cand != from && (cand.flags & 0x40) == 0 && (dist = from.pos.distanceSquared(cand.pos)) > 147456 && dist < bestDist) {
                // With check, a candidate is skipped when a non-ball opponent who is not sent off
                // stands inside the cone toward him and nearer than him.
                if (check) {
                    Player candA = cand;
                    Player candB = from;
                    int distA = from.pos.distanceSquared(candA.pos);
                    scratch.copyXY(candA.pos);
                    scratch.subtract(candB.pos);
                    scratch.setLength(256);
                    // The passer-to-candidate direction is snapped to a heading that inCone
                    // accepts.
                    int dir = directionIndex(scratch);
                    int k = SoccerGame.units.length - 1;
                    Player blocker;
                    for (; ; ) {
                        if (k < 0) {
                            blocker = null;
                            break;
                        }
                        Player other;
                        if ((other = SoccerGame.units[k]).kind != candB.kind && other.kind != 10 && (other.flags & 0x40) == 0 && candB.inCone(other.pos.x, other.pos.y, dir) && candB.pos.distanceSquared(other.pos) < distA) {
                            blocker = other;
                            break;
                        }
                        k--;
                    }
                    if (blocker != null) {
                        continue;
                    }
                }
                best = cand;
                bestDist = dist;
            }
        }
        return best;
    }

    /**
     * Finds the nearest eligible player on team kindValue with the given role to (px,py).
     */
    public static final Player findNearestTo(int kindValue, int roleValue, int px, int py) {
        int bestDist = Integer.MAX_VALUE;
        // Returns null when no player qualifies.
        Player best = null;
        for (int idx = SoccerGame.units.length - 1; idx >= 0; idx--) {
            Player cand;
            if ((cand = SoccerGame.units[idx]).kind == kindValue && cand.role == roleValue && (cand.flags & 0x40) == 0) {
                // Uses long arithmetic because squared offsets across the pitch overflow int:
                // 46080 squared alone is about 2.1e9. The sum is shifted down 8 before narrowing.
                long dx = (long) cand.pos.x - px;
                long dy = (long) cand.pos.y - py;
                int dist;
                if ((dist = (int) (dx * dx + dy * dy >> 8)) < bestDist) {
                    best = cand;
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    /**
     * First player on team specified by kindValue with  role.
     */
    public static final Player findAny(int kindValue, int roleValue, Player from, boolean check) {
        // Scans from the end and returns the highest-index match that is not sent off.
        for (int idx = SoccerGame.units.length - 1; idx >= 0; idx--) {
            Player cand;
            if ((cand = SoccerGame.units[idx]).kind == kindValue && cand.role == roleValue && cand != null && (cand.flags & 0x40) == 0) {
                return cand;
            }
        }
        return null;
    }

    /**
     * Maps a direction vector to one of the eight headings.
     */
    private static int directionIndex(Vec3 v) {
        int absY;
        int index;
        // Classifies by |y| against the table values at 22 and 67: horizontal (code 1), diagonal
        // (9) or vertical (8). Negative x turns bit 1 into bit 2, and positive y turns bit 8 into
        // bit 4, so (-256, 0) ends as code 2.
        if ((absY = Math.abs(v.y)) < SoccerGame.stateData[22]) {
            index = 1;
        } else if (absY < SoccerGame.stateData[67]) {
            index = 9;
        } else {
            index = 8;
        }
        if ((index & 1) != 0 && v.x < 0) {
            index ^= 3;
        }
        if ((index & 8) != 0 && v.y > 0) {
            index ^= 0xc;
        }
        return SoccerGame.aimAngleTable[index];
    }

    /**
     * Flips a y coordinate into this team's attacking direction.
     */
    public final int mirror(int value) {
        // Negates for kind 1 unless the pitch is mirrored, and for kind 2 only when it is.
        if (kind == 1 ^ SoccerGame.mirrored) {
            return -value;
        }
        return value;
    }

    /**
     * Swaps the up/down direction bits when the pitch is mirrored.
     */
    private static short mirrorBits(short bits) {
        // Bits 4 and 8 are the y halves of the direction code that aimAngleTable maps, so
        // mirroring turns code 4 into 8 and back.
        if (SoccerGame.mirrored && (bits & 0xc) != 0) {
            bits ^= 0xc;
        }
        return bits;
    }

    /**
     * Picks a teammate to pass to by role; returns this player when none is open.
     */
    private Player chooseTarget() {
        Player result = null;
        // close is a speed roll of 25 or more, which lets roles 2 and 4 try a more forward mate
        // first.
        int close = randomDelay(speed) >= 25 ? 1 : 0;
        // A result equal to this means a step found no one. null remains when roles 1 or 4 break
        // early after a failed roll, and for any unlisted role.
        switch (role) {
            case 1: {
                // A role-1 taker in state 3 passes to the nearest open role-2 mate without the
                // blocking check.
                if (SoccerGame.state == 3) {
                    result = findOpenMate(kind, 2, this, false);
                    break;
                }
                // On a roll of 20 or more, try an unblocked role-1 mate; 40% of the remaining
                // cases stop here. Then try an unblocked role-2 mate, and finally any role-1 mate.
                if (randomDelay(speed) >= 20 && (result = findOpenMate(kind, 1, this, true)) != this || App.randomBelow(100) >= 60) {
                    break;
                }
                if (randomDelay(speed) >= 20 && (result = findOpenMate(kind, 2, this, true)) != this) {
                    break;
                }
                result = findOpenMate(kind, 1, this, false);
                break;
            }
            case 2: {
                if (SoccerGame.state == 3) {
                    // Role-2 takers look for role 2, except in mode 5, where they look for role 1.
                    if (SoccerGame.mode != 5) {
                        if (randomDelay(speed) >= 20 && (result = findOpenMate(kind, 2, this, true)) != this) {
                            break;
                        }
                        result = findOpenMate(kind, 2, this, false);
                        break;
                    }
                    result = findOpenMate(kind, 1, this, false);
                    break;
                }
                if (close != 0 && (result = findOpenMate(kind, 1, this, true)) != this) {
                    break;
                }
                if (randomDelay(speed) >= 20 && (result = findOpenMate(kind, 2, this, true)) != this) {
                    break;
                }
                // With no unblocked mate, 70% pick any role-2 mate and the rest pick a role-4
                // mate.
                if (App.randomBelow(100) < 70) {
                    result = findOpenMate(kind, 2, this, false);
                    break;
                }
                result = findOpenMate(kind, 4, this, false);
                break;
            }
            case 4: {
                if (close != 0 && (result = findOpenMate(kind, 2, this, true)) != this) {
                    break;
                }
                // 20% of role-4 cases stop after the first two tries fail.
                if (randomDelay(speed) >= 20 && (result = findOpenMate(kind, 4, this, true)) != this || App.randomBelow(100) >= 80) {
                    break;
                }
                result = findOpenMate(kind, 2, this, false);
                break;
            }
            case 8: {
                // Keepers try an unblocked role 2, then an unblocked role 4, then any role 2.
                if (randomDelay(speed) >= 20 && (result = findOpenMate(kind, 2, this, true)) != this) {
                    break;
                }
                if (randomDelay(speed) >= 20 && (result = findOpenMate(kind, 4, this, true)) != this) {
                    break;
                }
                result = findOpenMate(kind, 2, this, false);
                break;
            }
            default: break;
        }
        return result;
    }

    /**
     * Shoots at a random point of the opponent's goal.
     */
    private void runFree() {
        // The aim spans x ±8448 on the line. A skill roll of 30 or more keeps only the half on the
        // far side of the opposing keeper's x.
        int minX = -8448;
        int maxX = 8448;
        if (randomDelay(skill) >= 30) {
            if (findAny(kind == 1 ? 2 : 1, 8, null, false).pos.x < 0) {
                minX = 0;
            } else {
                maxX = 0;
            }
        }
        int c;
        // Both range bounds are the same mirrored line, so y is fixed at ±55296.
        int mirroredY = c = mirror(55296);
        scratch.setXY(App.randomRange(minX, maxX), App.randomRange(c, mirroredY));
        int anim;
        if (SoccerGame.mode != 8) {
            int dist;
            int tierIdx;
            // Outside mode 8 the elevation tier is random: tier 0 for squared distance under 12288
            // on a 20% roll, tier 2 within 18432 on a 30% roll, and tier 1 otherwise.
            if ((dist = pos.distanceSquared(scratch)) < 12288 && App.randomBelow(100) < 20) {
                tierIdx = 0;
            } else if (dist <= 18432 && App.randomBelow(100) >= 70) {
                tierIdx = 2;
            } else {
                tierIdx = 1;
            }
            // Except in tier 2, the offset from this player is scaled by a random 256..384 before
            // being added back.
            if (tierIdx != 2) {
                scratch.subtract(pos);
                scratch.scale(App.randomRange(256, 384));
                scratch.addXY(pos);
            }
            anim = SoccerGame.aimAngles[tierIdx];
        } else {
            // Mode 8 uses a random elevation of 0..35 instead of a tier angle.
            anim = App.randomRange(0, 35);
        }
        shootAt(scratch, anim);
    }

    /**
     * Decides what the team in possession does: pass, shoot or pick a spot to run to.
     * Returns true when an action was taken.
     */
    private boolean decideMove() {
        // The set-piece taker always counts as urgent. Others are urgent only when crowded past
        // patience and a speed roll reaches 25.
        int isBall = SoccerGame.state == 3 && this == SoccerGame.ball ? 1 : 0;
        int tired = blockCount > patience ? 1 : 0;
        int urgent;
        if (isBall == 0) {
            if (tired != 0) {
                if (randomDelay(speed) >= 25) {
                    urgent = 1;
                } else {
                    urgent = 0;
                }
            } else {
                urgent = 0;
            }
        } else {
            urgent = 1;
        }
        int move = urgent;
        // blocked is 1 when this player may act now, that is, when ready (state 2) or urgent.
        int blocked = state != 2 && move == 0 ? 0 : 1;
        int distY = mirror(pos.y);
        // Shooting needs blink 0 or being the taker, and a mode other than 5. It then needs distY
        // beyond 39936 on a 50% roll, or beyond (141 - 5 * skill) << 8 on a 25% roll (tiredness
        // adds a 60% roll). Skill 10 puts that limit at 91 << 8 = 23296. Otherwise the role logic
        // runs.
        if (isBall == 0 && SoccerGame.blink != 0 || SoccerGame.mode == 5 || (distY <= 39936 || App.randomBelow(100) >= 50) && (distY <= 216 - (75 + skill * 5) << 8 || App.randomBelow(100) >= 25 && (tired == 0 || App.randomBelow(100) >= 60))) {
            int lowX = 0;
            int highX = 0;
            int lowY = 0;
            int highY = 0;
            Player pick = null;
            switch (role) {
                case 1:
                    if (isBall != 0) {
                        if (SoccerGame.mode != 8) {
                            pick = chooseTarget();
                            break;
                        }
                        runFree();
                        state = 2;
                        return true;
                    }
                    if (blocked != 0) {
                        // A tired role-1 player tries a pass on a 90% roll. If nobody is open and
                        // distY exceeds 30720, he shoots on a 70% roll.
                        if (tired != 0 && App.randomBelow(100) < 90 && (pick = chooseTarget()) == this) {
                            pick = null;
                            if (distY > 30720 && App.randomBelow(100) < 70) {
                                runFree();
                                state = 2;
                                return true;
                            }
                        }
                        if (pick == null) {
                            // Run box: x within ±6144 of the current spot, not widened outward
                            // beyond ±23040, and y from 6144 ahead of distY up to 49152, in this
                            // team's frame.
                            lowX = pos.x < -23040 ? pos.x : pos.x - 6144;
                            highX = pos.x > 23040 ? pos.x : pos.x + 6144;
                            highY = 49152;
                            lowY = Math.min(distY + 6144, 49152);
                        }
                    }
                    break;
                case 2:
                    if (blocked != 0) {
                        if ((move != 0 || App.randomBelow(100) < 30) && (pick = chooseTarget()) == this) {
                            pick = null;
                        }
                        if (pick == null) {
                            // Role 2 uses ±5120 and stops at 27648.
                            lowX = pos.x < -23040 ? pos.x : pos.x - 5120;
                            highX = pos.x > 23040 ? pos.x : pos.x + 5120;
                            highY = 27648;
                            lowY = Math.min(distY + 6144, 27648);
                        }
                    }
                    break;
                case 4:
                    if (blocked != 0) {
                        if ((move != 0 || App.randomBelow(100) < 40) && (pick = chooseTarget()) == this) {
                            pick = null;
                        }
                        if (pick == null) {
                            lowX = pos.x < -23040 ? pos.x : pos.x - 6144;
                            highX = pos.x > 23040 ? pos.x : pos.x + 6144;
                            // Role 4 stays back: the box ends at -18432 and starts no further
                            // forward than distY.
                            highY = -18432;
                            lowY = Math.min(distY, -18432);
                        }
                    }
                    break;
                case 8:
                    // Keepers choose a pass only as the set-piece taker.
                    if (isBall != 0) {
                        pick = chooseTarget();
                    }
                    break;
                default: break;
            }
            // With no pass, a ready player steers to a random point of the box, mirrored back to
            // world y; otherwise he steers home. Either way state becomes 4 and false is returned.
            if (pick == null) {
                if (blocked != 0) {
                    scratch.setXY(App.randomRange(lowX, highX), App.randomRange(lowY, highY));
                    scratch.y = mirror(scratch.y);
                } else {
                    scratch.copyXY(home);
                }
                scratch.subtract(pos);
                steer.addXY(scratch);
                state = 4;
                return false;
            }
            // pick equal to this means nobody was open, so the turn ends in state 2 without a
            // kick.
            if (pick != this) {
                scratch.copyXY(pick.pos);
                scratch.subtract(pos);
                scratch.scale(204);
                scratch.addXY(pos);
                passBall(pick);
            }
            state = 2;
            return true;
        }
        // Shooting path: aim at the goal line through runFree.
        runFree();
        state = 2;
        return true;
    }

    /**
     * Goalkeeper decision: lunge at, intercept or jump for the ball, else steer toward it.
     * Returns true when an action was taken.
     */
    private boolean chaseBall() {
        // When his own side holds the ball the keeper uses the outfield decision, and crowding
        // that ran past patience is reset.
        if (SoccerGame.target != null && kind == SoccerGame.target.kind) {
            boolean moving = decideMove();
            if (blockCount > patience) {
                blockCount = 0;
            }
            return moving;
        }
        if (SoccerGame.state == 3 && this != SoccerGame.ball) {
            return false;
        }
        // Reacts only to a moving ball travelling toward his own end (mirrored y sign -1) and
        // lower than 5760.
        if (mirror(App.sign(SoccerGame.cursor.vel.y)) == -1 && (SoccerGame.cursor.vel.x != 0 || SoccerGame.cursor.vel.y != 0) && SoccerGame.cursor.pos.z < 5760) {
            int dist = pos.distanceSquared(SoccerGame.cursor.pos);
            // Reach grows with speed: speed 10 gives (50 * 192) >> 8 = 37, compared as 37 squared
            // << 8 = 350464 against the squared distance.
            int reach = (40 + speed) * 192 >> 8;
            // He reacts to balls last touched by the other side or by himself.
            if ((kind != SoccerGame.previous.kind || this == SoccerGame.previous) && dist < reach * reach << 8) {
                // A close, low ball gets a straight lunge.
                if (dist < 76800 && SoccerGame.cursor.pos.z < 960) {
                    kickBall();
                    return true;
                }
                if (SoccerGame.cursor.vel.y != 0 && SoccerGame.cursor.pos.z > 1536) {
                    // abs is the time, in 1/256 ticks, for the ball to reach his y, and interceptX
                    // extrapolates the ball's x to that moment.
                    int abs = Math.abs((pos.y - SoccerGame.cursor.pos.y << 8) / SoccerGame.cursor.vel.y);
                    int interceptX = SoccerGame.cursor.pos.x + (SoccerGame.cursor.vel.x * abs >> 8);
                    if (SoccerGame.carry != 3) {
                        Player self = this;
                        int myDist = randomDelay(speed);
                        int gapSpread;
                        // The guess error comes from the mean of the speed and skill rolls: a mean
                        // of 14 gives ±((20 - 14) >> 1) << 8 = ±768, and a mean of 20 or more
                        // gives none.
                        if ((gapSpread = myDist + randomDelay(skill) >> 1) < 20) {
                            int wobble = 20 - gapSpread >> 1 << 8;
                            interceptX += App.randomRange(-wobble, wobble);
                        }
                    } else {
                        // In carry 3 the error base is 40, and losing the speed contest mirrors
                        // the guess in x.
                        int myDist = randomDelay(speed);
                        int wobble = 40 - (myDist + randomDelay(skill) >> 1) >> 1 << 8;
                        interceptX += App.randomRange(-wobble, wobble);
                        Player prev;
                        if (randomDelay(speed) < randomDelay((prev = SoccerGame.previous).speed) + 5) {
                            interceptX = -interceptX;
                        }
                    }
                    int diffX;
                    // If the keeper cannot walk to the crossing point in time he dives sideways,
                    // with the dive speed capped at 896; a ball already on his line gives the cap.
                    if (Math.abs(diffX = interceptX - pos.x) > range * abs >> 8) {
                        vel.setXY(diffX, (SoccerGame.cursor.pos.y - pos.y) / 8);
                        vel.setLength(256);
                        heading = (short) directionIndex(vel);
                        int minSpeed = Math.min(Math.abs((diffX << 8) / Math.max(abs, 1)) + 512, 896);
                        vel.scale(minSpeed);
                        lob((SoccerGame.cursor.pos.z + (SoccerGame.cursor.vel.z * abs >> 8) - 1280) / 5);
                        state = 2;
                        return true;
                    }
                    // With the ball within 1536 in x and above 3072, he jumps in place, facing 270
                    // at the negative-y end and 90 at the other, with power from the ball's
                    // expected height divided by 5.
                    if (Math.abs(diffX) < 1536 && SoccerGame.cursor.pos.z > 3072) {
                        vel.setXY(0, 0);
                        heading = pos.y < 0 ? (short) 270 : (short) 90;
                        lob((SoccerGame.cursor.pos.z + (SoccerGame.cursor.vel.z * abs >> 8)) / 5);
                        state = 2;
                        return true;
                    }
                }
            }
        }
        // With no action taken, he steers toward the ball plus its velocity scaled by 512.
        scratch.copyXY(SoccerGame.cursor.pos);
        scratch.subtract(pos);
        steer.addXY(scratch);
        scratch.copyXY(SoccerGame.cursor.vel);
        scratch.scale(512);
        steer.addXY(scratch);
        return false;
    }

    /**
     * Decision for a player chasing the ball: tackle, jump or steer toward it.
     * Goalkeepers use chaseBall. Returns true when an action was taken.
     */
    private boolean moveKeeper() {
        // Role 8 goes to chaseBall; the rest of this method serves outfield players.
        if (role == 8) {
            return chaseBall();
        }
        if (SoccerGame.target != null && kind == SoccerGame.target.kind) {
            boolean moving = decideMove();
            if (blockCount > patience) {
                blockCount = 0;
            }
            return moving;
        }
        if (SoccerGame.state == 3 && this != SoccerGame.ball) {
            return false;
        }
        // When the ball is held and blink is 0, roles 1 and 2 tackle on a 5% roll and role 4 on a
        // 10% roll, within squared 76800.
        if (SoccerGame.blink == 0 && SoccerGame.target != null) {
            int chance = 0;
            switch (role) {
                case 1:
                    chance = 5;
                    break;
                case 2:
                    chance = 5;
                    break;
                case 4:
                    chance = 10;
                    break;
                default: break;
            }
            if (App.randomBelow(100) < chance && pos.distanceSquared(SoccerGame.cursor.pos) < 76800) {
                kickBall();
                return true;
            }
        }
        scratch.copyXY(SoccerGame.cursor.pos);
        // Crowded past half of patience, the aim point jitters by up to ±1280 on each axis.
        if (blockCount > patience >> 1) {
            scratch.x += App.randomRange(-1280, 1280);
            scratch.y += App.randomRange(-1280, 1280);
        }
        // Role 4 lags a held ball by (speed - 10) << 8 in this team's frame, so speed 12 gives
        // 512.
        if (role == 4 && SoccerGame.target != null) {
            scratch.y -= mirror(speed - 10 << 8);
        }
        scratch.subtract(pos);
        steer.addXY(scratch);
        // Within 3840 on both axes of a ball above 3840 that the other side touched last, a skill
        // roll over 20 jumps with the default height.
        if (Math.abs(pos.x - SoccerGame.cursor.pos.x) < 3840 && Math.abs(pos.y - SoccerGame.cursor.pos.y) < 3840 && kind != SoccerGame.previous.kind && SoccerGame.cursor.pos.z > 3840) {
            if (randomDelay(skill) > 20) {
                lob(0);
                return true;
            }
        }
        // A fast ball (squared speed over 4096) adds its velocity scaled by 512 as a lead.
        if (SoccerGame.cursor.vel.lengthSquared() > 4096) {
            scratch.copyXY(SoccerGame.cursor.vel);
            scratch.scale(512);
            steer.addXY(scratch);
        }
        return false;
    }

    /**
     * When ready and on the ground, stops and turns toward the ball (the set-piece taker just idles).
     */
    private boolean tryAction(boolean reset) {
        // reset forces the ready state first; think passes true in state 1, and update does so for
        // the controlled player after a stoppage.
        if (reset) {
            state = 2;
        }
        switch (state) {
            case 2:
                // Acts only when the frame allows actions and the player is on the ground;
                // otherwise it returns false.
                if ((stateFlags & 4) != 0 && pos.z == 0) {
                    vel.setXY(0, 0);
                    // Magnitude 0 keeps him still while targetHeading turns toward the ball and
                    // the idle clip starts.
                    if (this != SoccerGame.ball) {
                        scratch.copyXY(SoccerGame.cursor.pos);
                        scratch.subtract(pos);
                        scratch.setLength(256);
                        setVelocity(directionIndex(scratch), 0, 1, true);
                    } else {
                        setAnim(1);
                    }
                    return true;
                }
                break;
            default: break;
        }
        return false;
    }

    /**
     * AI for a non-controlled player: compute its role-based home and steering
     * target.
     */
    public final void think() {
        // Ball and props have no AI, and nothing is decided while the frame blocks actions.
        if (this.kind > 3) {
            return;
        }
        if ((stateFlags & 4) == 0) {
            return;
        }
        // From stage 5 in open play only keepers think.
        if (SoccerGame.mode == 1 && SoccerGame.stage >= 5 && role != 8) {
            return;
        }
        // The first call records the current position as home.
        if (homeX == Integer.MAX_VALUE) {
            homeX = pos.x;
            homeY = pos.y;
        }
        if (SoccerGame.state == 1) {
            tryAction(true);
            return;
        }
        // The controlled player is skipped outside state 2.
        if (this == SoccerGame.player && SoccerGame.state != 2) {
            return;
        }
        // teamLead is SoccerGame.player for kind 1 and SoccerGame.rival otherwise. Roles 1, 2 and
        // 4 position against him in open play.
        Player teamLead = this.kind == 1 ? SoccerGame.player : SoccerGame.rival;
        // kickTimer counts down each call. At zero the wobble is rerolled and the timer reset to
        // 80..160 ticks in steps of 16. The spread is (50 - speed) << 8, so speed 10 gives ±10240.
        if (kickTimer-- == 0) {
            Player self = this;
            int spread = 50 - self.speed << 8;
            // Outside open play the wobble is zero, so set-piece spots are exact.
            if (SoccerGame.mode == 1) {
                switch (self.role) {
                    case 1:
                        self.wobbleX = App.randomRange(-spread, spread);
                        self.wobbleY = App.randomRange(-spread, 0);
                        break;
                    case 2:
                        self.wobbleX = App.randomRange(-spread, spread);
                        self.wobbleY = App.randomRange(-spread, spread);
                        break;
                    case 4:
                        self.wobbleX = App.randomRange(-spread >> 1, spread >> 1);
                        self.wobbleY = App.randomRange(-spread >> 1, spread >> 1);
                        break;
                    case 8:
                        self.wobbleX = App.randomRange(-spread >> 3, spread >> 3);
                        self.wobbleY = App.randomRange(-spread >> 3, spread >> 3);
                        break;
                    default: break;
                }
            } else {
                self.wobbleY = 0;
                self.wobbleX = 0;
            }
            self.kickTimer = (short) (16 * App.randomRange(5, 10));
        }
        int rivalIndex;
        if (this != SoccerGame.rival) {
            rivalIndex = 0;
        } else {
            rivalIndex = 1;
        }
        int sameTeam = SoccerGame.target != null && this.kind == SoccerGame.target.kind ? 1 : 0;
        int maxDist = Math.max(Math.abs(SoccerGame.cursor.pos.x - pos.x), Math.abs(SoccerGame.cursor.pos.y - pos.y));
        int near;
        // near marks chasers: the rival, the pass receiver, or anyone within 6144 of the ball on
        // the larger axis while his side does not hold it.
        if ((near = rivalIndex == 0 && this != SoccerGame.nextPlayer && (sameTeam != 0 || maxDist >= 6144) ? 0 : 1) != 0 && role == 8) {
            int minY;
            int maxY;
            // A keeper chases only with the ball inside x ±27648 and the y band of his own end.
            if (kind == 1 ^ SoccerGame.mirrored) {
                minY = 36864;
                maxY = 55296;
            } else {
                minY = -55296;
                maxY = -36864;
            }
            if (!(SoccerGame.cursor.pos.x >= -27648 && SoccerGame.cursor.pos.x <= 27648 && SoccerGame.cursor.pos.y >= minY && SoccerGame.cursor.pos.y <= maxY)) {
                near = 0;
            }
        }
        // blocked here means allowed to act. It is cleared for non-rival outfield players who are
        // not ready during a blink in open play, in state 2 before roundOver, and for sent-off
        // players.
        int blocked = SoccerGame.blink != 0 && SoccerGame.mode == 1 && rivalIndex == 0 && role != 8 && state != 2 ? 0 : 1;
        if (SoccerGame.state == 2 && !SoccerGame.roundOver) {
            blocked = 0;
        }
        if ((flags & 0x40) != 0) {
            blocked = 0;
        }
        // accel is both the step speed and the arrival tolerance, and it doubles in state 2.
        int accel = SoccerGame.state != 2 ? range : range << 1;
        if (pos.z == 0) {
            if (blocked != 0) {
                steer.setXY(0, 0);
                // Open-play chasers and the taker in state 3 use the ball-chasing logic. If it
                // acts, steering is skipped this tick.
                if (SoccerGame.mode == 1 && near != 0 || SoccerGame.state == 3 && this == SoccerGame.ball) {
                    if (moveKeeper()) {
                        return;
                    }
                } else {
                    Player cursorRef = teamLead;
                    Player self = this;
                    int tx = 0;
                    int ty = 0;
                    int offsetY = self.homeY - self.pos.y;
                    if (SoccerGame.mode == 1) {
                        switch (self.role) {
                            case 1:
                                // Role 1 keeps home x and sits midway between the lead's y and
                                // this team's 49152 line, pulled 25/256 toward home y.
                                tx = self.homeX;
                                ty = cursorRef.pos.y + self.mirror(49152) >> 1;
                                offsetY = offsetY * 25 >> 8;
                                break;
                            case 2:
                                // Role 2 keeps home x, follows half the lead's y and is pulled
                                // 51/256 toward home y.
                                tx = self.homeX;
                                ty = cursorRef.pos.y >> 1;
                                offsetY = offsetY * 51 >> 8;
                                break;
                            case 4:
                                // Role 4 splits x with the lead and keeps home y. He marks the
                                // ball's y (offset by mirror(8)) only when the other side has it,
                                // the ball is deeper than -((24 - speed) * 3) << 8, which is
                                // -10752 for speed 10, and it is within 12288 in x.
                                tx = cursorRef.pos.x + self.homeX >> 1;
                                if (SoccerGame.target != null && self.kind == SoccerGame.target.kind || self.mirror(SoccerGame.cursor.pos.y) >= -((24 - self.speed) * 3) << 8 || Math.abs(self.pos.x - SoccerGame.cursor.pos.x) >= 12288) {
                                    ty = self.homeY;
                                } else {
                                    ty = SoccerGame.cursor.pos.y - self.mirror(8);
                                }
                                offsetY = 0;
                                break;
                            case 8:
                                // A keeper shadows the ball's x on home y while the ball is more
                                // than 25600 from his goal line and within x ±8960. Otherwise he
                                // takes the point 10240 from the goal centre toward the ball,
                                // keeping home when that point is within range.
                                if (Math.abs(SoccerGame.cursor.pos.y - self.mirror(-55296)) > 25600 && SoccerGame.cursor.pos.x > -8960 && SoccerGame.cursor.pos.x < 8960) {
                                    tx = SoccerGame.cursor.pos.x;
                                    ty = self.homeY;
                                } else {
                                    scratch.copyXY(SoccerGame.cursor.pos);
                                    scratch.y -= self.mirror(-55296);
                                    scratch.setLength(10240);
                                    scratch.y += self.mirror(-55296);
                                    if (Math.abs(self.home.x - scratch.x) <= self.range && Math.abs(self.home.y - scratch.y) <= self.range) {
                                        tx = self.home.x;
                                        ty = self.home.y;
                                    } else {
                                        tx = scratch.x;
                                        ty = scratch.y;
                                    }
                                }
                                offsetY = 0;
                                break;
                            default: break;
                        }
                    } else {
                        offsetY = 0;
                        // Outside open play, state 1 freezes everyone and state 2 sends players to
                        // set-piece spots.
                        switch (SoccerGame.state) {
                            case 1:
                                tx = self.pos.x;
                                ty = self.pos.y;
                                break;
                            case 2: {
                                if (self == SoccerGame.ball) {
                                    // The taker walks to the ball spot.
                                    tx = SoccerGame.ballX;
                                    ty = SoccerGame.ballY;
                                    break;
                                }
                                scratch.setXY(self.pos.x, self.pos.y);
                                int lead = 48;
                                switch (SoccerGame.mode) {
                                    case 2:
                                    case 9: {
                                        // In modes 2 and 9 players go to their home spot, with y
                                        // clamped to this team's half between its goal line and
                                        // -10240.
                                        scratch.setXY(self.homeX, self.homeY);
                                        Vec3 sz = scratch;
                                        sz.y = App.clamp(sz.y, self.mirror(-55296), self.mirror(-10240));
                                        lead = 0;
                                        break;
                                    }
                                    case 4:
                                    case 6:
                                        // Modes 4 and 6, outfield: on the other side from the
                                        // taker, everyone but role 4 averages y with home, and
                                        // gapA drops from 96..120 to 48..72. On the taker's side,
                                        // roles 1 and 2 take home y. y is then clamped between
                                        // gapA units and the taker's 55296 line.
                                        if (self.role != 8) {
                                            int gapA = 144 - App.randomRange(24, 48);
                                            if (self.kind != SoccerGame.ball.kind) {
                                                if (self.role != 4) {
                                                    Vec3 sz = scratch;
                                                    sz.y = sz.y + self.homeY >> 1;
                                                }
                                                if (self.kind != SoccerGame.ball.kind) {
                                                    gapA -= 48;
                                                }
                                            } else if (self.role != 4) {
                                                scratch.y = self.homeY;
                                            }
                                            Vec3 sz = scratch;
                                            sz.y = App.clamp(sz.y, SoccerGame.ball.mirror(-gapA) << 8, SoccerGame.ball.mirror(55296));
                                            // lead 72 keeps these spots at least 72 units from the
                                            // ball spot.
                                            lead = 72;
                                        }
                                        break;
                                    case 5:
                                        // In mode 5 the keeper goes home. Roles 1 and 2 scatter to
                                        // x ±132 and 120..192 units into the taker's frame, and
                                        // role 4 keeps his position, all with lead 24.
                                        if (self.role == 8) {
                                            scratch.setXY(self.homeX, self.homeY);
                                            lead = 0;
                                            break;
                                        }
                                        if (self.role != 4) {
                                            int sideX = App.randomRange(-132, 132);
                                            int sideY = SoccerGame.ball.mirror(216 - App.randomRange(24, 96));
                                            scratch.setXY(sideX << 8, sideY << 8);
                                            lead = 24;
                                        }
                                        break;
                                    case 7:
                                        // Mode 7: each role-2 player of the other side stands 6144
                                        // from the ball toward the taker's mirrored 55296 point,
                                        // shifted sideways by 1280 * (phase - 2). phase then drops
                                        // by one, so phase 4 gives 2560, phase 3 gives 1280 and
                                        // phase 2 gives 0.
                                        if (SoccerGame.phase != 0 && self.role == 2 && self.kind != SoccerGame.ball.kind) {
                                            scratch.setXY(0 - SoccerGame.ballX, SoccerGame.ball.mirror(55296) - SoccerGame.ballY);
                                            scratch.setLength(6144);
                                            int newX = SoccerGame.ballX + scratch.x;
                                            int newY = SoccerGame.ballY + scratch.y;
                                            Vec3 sz = scratch;
                                            int swap = sz.x;
                                            // Rotating the offset by 90 degrees gives the sideways
                                            // direction.
                                            sz.x = -sz.y;
                                            sz.y = swap;
                                            scratch.setLength(1280 * (-2 + SoccerGame.phase));
                                            scratch.x += newX;
                                            scratch.y += newY;
                                            SoccerGame.phase--;
                                        }
                                        break;
                                    case 8: {
                                        // In mode 8 the other side's keeper stands at the centre
                                        // of his goal line. Everyone else is clamped between the
                                        // taker's -55296 line and 36..60 units on his side.
                                        if (self.role == 8 && self.kind != SoccerGame.ball.kind) {
                                            scratch.setXY(0, self.mirror(-55296));
                                            lead = 0;
                                            break;
                                        }
                                        int gapB = 144 - App.randomRange(24, 48);
                                        gapB -= 60;
                                        Vec3 sz = scratch;
                                        sz.y = App.clamp(sz.y, SoccerGame.ball.mirror(-55296), SoccerGame.ball.mirror(gapB) << 8);
                                        break;
                                    }
                                    default: break;
                                }
                                // Spots stay within x ±44800 and y ±54016.
                                scratch.x = App.clamp(scratch.x, -44800, 44800);
                                scratch.y = App.clamp(scratch.y, -54016, 54016);
                                tx = scratch.x;
                                ty = scratch.y;
                                // lead keeps the spot at least lead units from the ball: a spot
                                // 2048 away with lead 48 is pushed out by 12288 - 2048 = 10240,
                                // ending exactly 12288 away.
                                if (lead != 0) {
                                    scratch.x -= SoccerGame.ballX;
                                    scratch.y -= SoccerGame.ballY;
                                    int mag;
                                    if ((mag = scratch.magnitude()) < lead << 8) {
                                        scratch.setLength((lead << 8) - mag);
                                        tx += scratch.x;
                                        ty += scratch.y;
                                    }
                                }
                                break;
                            }
                            default:
                                tx = self.pos.x;
                                ty = self.pos.y;
                                break;
                        }
                    }
                    // steer gets the offset to the spot, the home pull and, in open play, the
                    // wobble.
                    steer.x += tx - self.pos.x;
                    steer.y += ty - self.pos.y;
                    steer.y += offsetY;
                    if (SoccerGame.mode == 1) {
                        steer.x += self.wobbleX;
                        steer.y += self.wobbleY;
                    }
                }
                // moved is 1 when the new destination leaves the 6144 box around the current home
                // on either axis.
                int moved = Math.abs(pos.x + steer.x - home.x) <= 6144 && Math.abs(pos.y + steer.y - home.y) <= 6144 ? 0 : 1;
                int nextX = pos.x + steer.x;
                int nextY = pos.y + steer.y;
                if (SoccerGame.mode == 1) {
                    int nearFlag = near;
                    Player self = this;
                    if (role != 8) {
                        int crowd = 0;
                        int reachX = 0;
                        int reachY = 0;
                        int ownX = self.pos.x;
                        int ownY = self.pos.y;
                        // Separation radii: a near non-holder uses 1792 (squared 12544) against
                        // everyone, and far players use 7680 (squared 230400). The holder uses
                        // 1792 for teammates and (15 - skill gap) << 8 for opponents, so a gap of
                        // 3 gives 3072 and a squared limit of 36864.
                        if (nearFlag != 0) {
                            if (self != SoccerGame.target) {
                                reachX = 1792;
                                reachY = 12544;
                                nearFlag = 0;
                            }
                        } else {
                            reachX = 7680;
                            reachY = 230400;
                        }
                        scratch.set(0, 0, 0);
                        for (int idx = SoccerGame.units.length - 1; idx >= 0; idx--) {
                            Player other = SoccerGame.units[idx];
                            if (self != other && other.kind != 10) {
                                if (nearFlag != 0) {
                                    if (self.kind != other.kind) {
                                        int sep = 15 - (self.skill - other.skill) << 8;
                                        reachX = sep;
                                        reachY = sep * sep >> 8;
                                    } else {
                                        reachX = 1792;
                                        reachY = 12544;
                                    }
                                }
                                // Each close neighbour pushes this player away from it, and each
                                // close opponent adds one to blockCount per tick.
                                if ((self.flags & 8) != 0 && Math.abs(ownX - other.pos.x) < reachX && Math.abs(ownY - other.pos.y) < reachX && self.pos.distanceSquared(other.pos) < reachY) {
                                    scratch.x += self.pos.x - other.pos.x;
                                    scratch.y += self.pos.y - other.pos.y;
                                    if (self.kind != other.kind) {
                                        crowd = 1;
                                        self.blockCount++;
                                    }
                                }
                            }
                        }
                        // The summed push is scaled to steer's length, so avoidance weighs as much
                        // as the destination.
                        if (scratch.x != 0 || scratch.y != 0) {
                            scratch.setLength(steer.magnitude());
                            steer.addXY(scratch);
                        }
                        // Without opposing crowding, blockCount decays by one per tick.
                        if (crowd == 0 && self.blockCount > 0) {
                            self.blockCount--;
                        }
                    }
                }
                steer.addXY(pos);
                // The destination is updated unless a non-chasing outfield player in open play
                // during a blink would stay inside his 6144 home box.
                if (SoccerGame.mode != 1 || near != 0 || role == 8 || moved != 0 || SoccerGame.blink == 0) {
                    home.copyXY(steer);
                    scratch.copyXY(home);
                    scratch.subtract(pos);
                    // A target at range or more starts a run at accel, or 230/256 of it for the
                    // holder, and home then stores nextX/nextY, the point before separation. A
                    // nearer target is covered in one direct step.
                    if (scratch.magnitude() >= range) {
                        scratch.setLength(256);
                        if (this == SoccerGame.target) {
                            accel = accel * 230 >> 8;
                        }
                        runTo(scratch, accel, 11, true);
                        home.setXY(nextX, nextY);
                        state = 4;
                    } else {
                        vel.copyXY(scratch);
                    }
                }
            } else if (vel.x == 0 && vel.y == 0) {
                if (home.x != pos.x || home.y != pos.y) {
                    scratch.copyXY(home);
                    scratch.subtract(pos);
                    scratch.setLength(256);
                    runTo(scratch, accel, 11, true);
                    state = 4;
                }
            } else {
                setAnim(11);
            }
            int absX = Math.abs(pos.x - home.x);
            int absY = Math.abs(pos.y - home.y);
            // Arrival within accel on both axes sets ready; the exact-spot test lets a zero accel
            // arrive too. In state 2 the player snaps to home and the taker turns by mode: in the
            // default case at x < 0 and y < 0 the code is 1 | 4 = 5.
            if ((absX == 0 || absX < accel) && (absY == 0 || absY < accel) && (stateFlags & 4) != 0) {
                state = 2;
                if (SoccerGame.state == 2) {
                    pos.copyFrom(home);
                    if (this == SoccerGame.ball) {
                        short facingBits;
                        switch (SoccerGame.mode) {
                            case 2:
                                facingBits = mirrorBits(this.kind == 1 ? (short) 4 : (short) 8);
                                break;
                            case 4:
                            case 6:
                                facingBits = mirrorBits(this.kind == 1 ? (short) 8 : (short) 4);
                                break;
                            case 8:
                                facingBits = mirrorBits(this.kind == 1 ? (short) 8 : (short) 4);
                                break;
                            default:
                                facingBits = (short) (0 | (pos.x < 0 ? 1 : 2));
                                if (SoccerGame.mode != 3) {
                                    facingBits |= pos.y < 0 ? 4 : 8;
                                }
                                break;
                        }
                        setVelocity(SoccerGame.aimAngleTable[facingBits], 0, this.animId, true);
                    }
                }
            }
            // Ready players on the ground stop and face the ball each tick.
            tryAction(false);
        }
    }
}
