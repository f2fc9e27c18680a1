/**
 * Holds the player character's state and advances it one tick per update(): timers count down, a
 * death fall runs on its own ballistic path, and otherwise vertical then horizontal collision is
 * resolved against GameView.mapArray, a 32-column grid of tile codes indexed as column + (row <<
 * 5). Positions are pixels, 16 per tile. spawn() must run before update() so that position,
 * velocity and the safe window are set, and reset() restores health and ammo from GameView's saved
 * values. Codes of 12 or less block sideways and upward motion, while codes of 16 or less act as
 * floor.
 */
public final class Hero
{

    /**
     * worldX, worldY and facing are static, so all Hero instances share one position and
     * direction.
     */
    public static int worldX;
    public static int worldY;
    public int ammo;
    public int health;
    public byte deathTimer;
    public static byte facing;
    public int landTile;
    public int pose;
    public int cooldown;
    public int fireCooldown;
    public byte stepTimer;
    public int safeTimer;
    public int invulnerable;
    public int flashTimer;
    public boolean sliding;
    public int velY;
    public int velX;
    public boolean safe;
    public int animFrame;
    public boolean onPlatform;
    public boolean standing;
    public boolean climbing;
    public boolean upPressed;
    public boolean downPressed;
    public boolean wasClimbing;
    public boolean bombRequested;

    public final void reset()
    {
        // Initialize Hero
        deathTimer = 0;
        health = GameView.saveHealth;
        ammo = GameView.saveAmmo;
        facing = 1;
        pose = 0;
    }

    public final void spawn(int spawnX, int spawnY)
    {
        // Converts tiles to pixels: spawnX 3 gives worldX 48, and spawnY 5 gives worldY 72, which
        // is 8 pixels above the row's top edge.
        worldX = spawnX << 4;
        worldY = (spawnY << 4) - 8;
        velY = 0;
        velX = 0;
        onPlatform = false;
        standing = false;
        climbing = false;
        wasClimbing = false;
        cooldown = 0;
        deathTimer = 0;
        animFrame = 0;
        pose = 0;
        facing = 1;
        sliding = false;
        invulnerable = 0;
        flashTimer = 0;
        safe = true;
        // safe stays forced true for 20 ticks after spawn, which blocks die() for that time.
        safeTimer = 20;
    }

    public final void die()
    {
        // This runs only when the hero is not safe and not falling already. It starts an
        // 80-tick death fall during which update() applies only the ballistic motion.
        if (safe || deathTimer > 0)
        {
            return;
        }
        onPlatform = false;
        climbing = false;
        wasClimbing = false;
        safe = true;
        deathTimer = 80;

        velY = -6;
        animFrame = 82;
        if (facing > 0) velX = 6;
        else velX = -6;
        GameView.playSoundEffect(2);
    }

    public final void hit()
    {
        // A shot overlaps the hero for several frames, and invulnerable outlasts it, so one shot
        // costs one point. The last point starts the death fall.
        if (invulnerable > 0) return;
        invulnerable = 16;
        health--;
        if (health <= 0) die();
    }

    public final void update()
    {
        if (fireCooldown > 0) fireCooldown--;
        if (cooldown > 0) cooldown--;
        if (invulnerable > 0) invulnerable--;
        if (flashTimer > 0) flashTimer--;

        if (deathTimer > 0)
        {
            // During the fall, gravity is capped at 8 and horizontal speed decays toward ±2.
            // Below y 512 the counter is cut to 1.
            if (worldY < 512)
            {
                // 512 pixels is 32 rows of 16, the map's bottom edge. A fall that reaches it sets
                // deathTimer to 1 instead of stepping further.
                if (velY < 8) velY++;
                if (velX > 2) velX--;
                else if (velX < -2) velX++;
                worldY += velY;
                worldX += velX;
                if (GameView.animation % 4 == 0) pose = 24;
                else pose = 0;
            }
            else
            {
                deathTimer = 1;
            }
            return;
        }

        int leftTile = worldX >> 4;
        if (leftTile < 0) leftTile = 0;
        // Right probe column: worldX 50 gives 62 >> 4 = 3, and since 62 % 16 = 14 is over 8,
        // rightTile becomes 4.
        int rightTile = (worldX + 12) >> 4;
        if ((worldX + 12) % 16 > 8) rightTile++;
        // The probe row uses the next vertical position, worldY + velY, plus 12 pixels into the
        // body.
        int tileY = (worldY + velY + 12) >> 4;
        if (tileY < 0) tileY = 0;
        if (stepTimer > 0)
        {
            stepTimer--;
        }
        else
        {
            // stepTimer alternates between 1 and 0, so walk frames advance on every second update
            // (14, 28, 42, 56, then back to 14), and cooldown pins the frame at 42.
            stepTimer = 1;
            if (standing || onPlatform)
            {
                if (!sliding)
                {
                    if (velX != 0) animFrame += 14;
                    if (animFrame > 56) animFrame = 14;
                    if (cooldown > 0) animFrame = 42;
                }
                else
                {
                    animFrame = 0;
                }
            }
        }

        // Rising continues only when both head tiles have codes above 12; otherwise upward speed
        // is cancelled.
        if (velY < 0)
        {
            if (tileY < 0)
            {
                standing = false;
                animFrame = 14;
            }
            else if (GameView.mapArray[leftTile + (tileY << 5)] > 12
                     && GameView.mapArray[rightTile + (tileY << 5)] > 12)
            {
                standing = false;
                animFrame = 14;
            }
            else
            {
                velY = 0;
            }
        }
        else
        {
            // Falling to row 32 or beyond starts the death fall.
            if (tileY >= 32)
            {
                die();
            }
			else if (tileY < 0)
            {
                if (!onPlatform)
                {
                    standing = false;
                    animFrame = 14;
                }
            }
			else if (GameView.mapArray[leftTile + ((tileY + 1) << 5)] > 16
                     && GameView.mapArray[rightTile + ((tileY + 1) << 5)] > 16)
            {
                if (!onPlatform)
                {
                    standing = false;
                    animFrame = 14;
                }
            }
            else
            {
                // Reached when the row below has a floor code of 16 or less under at least one
                // probe column.
                if (!standing && !onPlatform) animFrame = 14;
                standing = true;
                // landTile starts at the left column and moves one step toward a floor neighbour.
                // With floor on both sides the two steps cancel.
                landTile = leftTile;
                if (leftTile > 0 && (GameView.mapArray[leftTile - 1 + ((tileY + 1) << 5)] <= 16))
                {
                    landTile--;
                }
                if (leftTile < 191 && (GameView.mapArray[leftTile + 1 + ((tileY + 1) << 5)] <= 16))
                {
                    landTile++;
                }
                velY = 0;
                // Snaps onto the floor: with tileY 5, worldY becomes (6 << 4) - 24 = 72.
                worldY = ((tileY + 1) << 4) - 24;
            }
        }

        // While climbing, up and down set vertical speed instead of horizontal.
        if (climbing)
        {
            if (upPressed)
            {
                velY = -2;
                standing = true;
            }
            else if (downPressed)
            {
                velY = 2;
                standing = true;
            }
            else
            {
                velY = 0;
            }
        }
        else if (bombRequested)
        {
            // bombRequested stays set until a bomb is actually dropped, so a press made during
            // cooldown drops one once the cooldown ends.
            if (ammo > 0 && fireCooldown == 0)
            {
                fireCooldown = 12;
                ammo--;
                // Drops a kind 1 Sprite on side 0, 8 pixels below worldY, with dx set to facing.
                // Sprite shifts it 10 pixels right when facing is 1.
                GameView.bullets.add(new Sprite(0, (byte) 1, worldX, worldY + 8, facing, 0));
                GameView.playSoundEffect(1);
                bombRequested = false;
            }
        }
        wasClimbing = climbing;

        if (velX < 0)
        {
            pose = 24;
            facing = -1;
            // worldX above 16 keeps leftTile - 1 at column 0 or more. Movement stops only within
            // the first 4 pixels of a tile whose left neighbour has a code of 12 or less.
            if (worldX > 16 && tileY >= 0)
            {
                if (GameView.mapArray[leftTile - 1 + (tileY << 5)] <= 12 && worldX % 16 < 4)
                {
                    velX = 0;
                }
            }
        }
        else if (velX > 0)
        {
            pose = 0;
            facing = 1;
            // Past 3 pixels into a tile the probe moves one column right, so the wall check looks
            // two columns past the tile holding worldX.
            if (worldX % 16 > 3) leftTile++;
            if (tileY >= 0)
            {
                if (GameView.mapArray[leftTile + 1 + (tileY << 5)] <= 12 && worldX % 16 > 4)
                {
                    velX = 0;
                }
            }
        }
        else if (velX == 0 && standing)
        {
            animFrame = 0;
        }
        worldX += velX;
        worldY += velY;
        // onPlatform is cleared each tick, so it holds only if other code sets it again before the
        // next update.
        onPlatform = false;
        // safe is recomputed only when the safe timer expires.
        if (safeTimer > 0)
        {
            safeTimer--;
            safe = true;
            return;
        }
        // The death branch returns before this point, so safe stays true through the whole fall,
        // which keeps die() from restarting it.
        safe = false;
    }

}
