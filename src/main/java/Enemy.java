/**
 * Models one map object whose behaviour depends on kind. The constructor turns its tile position
 * into a pixel hitbox and sets an animation range, and for several kinds it rewrites its own cell
 * in the shared GameView.mapArray. Each update call tests the hitbox against Hero.worldX and
 * Hero.worldY, steps a ping-pong animation, runs the kind's state machine and then applies
 * velocityX and velocityY. interact handles a hit and reports whether it was taken. Effects reach
 * the rest of the game only through shared statics: GameView.players, particles, bullets, mapArray
 * and the sound calls.
 */
public final class Enemy {

    int x;
    int y;
    int height;
    int width;
    int velocityX;
    int velocityY;
    /**
     * These are per-kind parameters. Kind 4 uses targetDy and kind 5 uses targetDx as bullet
     * velocity, either +12 or -12. Kind 10 reads only their signs to pick its orientation.
     */
    int targetDx;
    int targetDy;
    /**
     * This is the step of the kind's state machine in update, and the same value means different
     * things per kind. For example, 1 is knocked away for walkers but means firing without waiting
     * for the hero for kinds 4 and 5.
     */
    int state;
    int timer;
    /**
     * dead is only ever set here, never cleared. active is separate: it makes interact refuse hits
     * whose hitType is not 2.
     */
    boolean dead;
    boolean active;
    int kind;
    int frameDelay;
    int frameCounter;
    /**
     * animValue is the current frame offset. The animation step in update moves it by animStep
     * between animMin and animMax and flips animStep at either end.
     */
    int animValue;
    int animMin;
    int animMax;
    int animStep;
    /**
     * frameY is a second sprite coordinate next to animValue. Walkers set it to 0 when moving
     * right and to their height otherwise.
     */
    int frameY;
    /**
     * tileX and tileY start as tile coordinates but are rewritten per kind. Kind 6 stores its
     * retracted pixel position in one of them, and kinds 8 and 9 turn them into the pixel corner
     * of a region handed to a Sprite.
     */
    int tileX;
    int tileY;
    /**
     * facing is reused too. Kind 6 stores 0, 1 or 2 for the side whose tile passed the 16-or-less
     * test. Kinds 8 and 9 store a 128 px region width in it, and kind 2 walkers fire only when it
     * is 1.
     */
    int facing;
    int tileEndY;
    /**
     * mode is a constructor option read by kinds 4, 5 and 6. Kinds 4 and 5 clear it once read,
     * while kind 6 only flips a negative value positive.
     */
    int mode;

    // tile map is 32 columns wide: index = column + (row << 5)
    public Enemy(int tileX, int tileY, int ignored, int facing,
                 int tileEndY, byte kind, int mode)
    {
        this.kind = kind;
        this.mode = mode;
        this.active = false;
        this.tileX = tileX;
        this.tileY = tileY;
        this.facing = facing;
        this.tileEndY = tileEndY;
        // The pixel position is the tile position times 16, so tile (3, 5) starts at (48, 80).
        // Several kinds then shift it to centre a larger hitbox on the tile.
        this.x = (tileX << 4);
        this.y = (tileY << 4);
        // With a delay of 3 the animation advances on every fourth update call, because
        // frameCounter counts 3, 2, 1, 0 before each step.
        this.frameDelay = 3;
        this.frameCounter = 0;
        this.state = 0;
        this.dead = false;
        switch (this.kind)
        {
            // Kind 1 uses a 24 px box shifted up and left by 8 so it is centred on its 16 px tile,
            // and it shows a fixed frame 0.
            case 1:
                this.animMin = (this.animMax = this.animStep = this.animValue = 0);
                this.y -= 8;
                this.x -= 8;
                this.width = 24;
                this.height = 24;
                return;
            case 2:
                // Kind 2 walks left at 1 px per update and ping-pongs through frames 0, 24 and 48.
                // facing 0 keeps it from ever firing in update.
                this.velocityX = -1;
                this.animMin = 0;
                this.animMax = 48;
                this.animStep = 24;
                // Odd and even columns start on different frames: column 2 starts at frame 0,
                // column 3 at frame 24.
                this.animValue = (this.animMin + this.tileX % 2 * 24);
                // Raising y by 8 puts the 24 px body's bottom on the tile's bottom edge. For
                // example, tile row 5 gives y 72 and a bottom at 96.
                this.y -= 8;
                this.width = 24;
                this.height = 24;
                this.facing = 0;
                return;
            case 3:
                // Kind 3 rests on a fixed frame 24 and clears its own map cell to 0. interact
                // later sets that cell to 255 when the object is launched.
                this.animValue = (this.animMax = this.animMin = 24);
                this.width = (this.height = 24);
                this.y -= 8;
                GameView.mapArray[(this.tileX + (this.tileY << 5))] = 0;
                return;
            case 11:
                // Kind 11 is built exactly like kind 2 and then stored as kind 2, except that
                // facing is 1. This is the only way a walker gets facing 1, so only these walkers
                // fire.
                this.velocityX = -1;
                this.animMin = 0;
                this.animMax = 48;
                this.animStep = 24;
                this.animValue = (this.animMin + this.tileX % 2 * 24);
                this.y -= 8;
                this.width = 24;
                this.height = 24;
                this.facing = 1;
                this.kind = 2;
                return;
            case 4:
                // Kinds 4 and 5 stay in place and shoot. mode 1 or 2 gives a bullet velocity of
                // +12, and any other value gives -12. mode 2 or -2 sets state 1, so update fires
                // on every timer expiry without checking the hero, and it takes 44 instead of 40
                // off the map cell.
                this.width = 16;
                this.height = 16;
                this.timer = 0;
                if ((this.mode == 1) || (this.mode == 2))
                    this.targetDy = 12;
                else
                    this.targetDy = -12;
                if ((this.mode == 2) || (this.mode == -2)) {
                    this.state = 1;
                    GameView.mapArray[(this.tileX + (this.tileY << 5))] = GameView.mapArray[(this.tileX + (this.tileY << 5))] - 44;
                }
                else {
                    this.state = 0;
                    GameView.mapArray[(this.tileX + (this.tileY << 5))] = GameView.mapArray[(this.tileX + (this.tileY << 5))] - 40;
                }
                this.mode = 0;
                this.active = true;
                return;
            case 5:
                // Kind 5 is the same as kind 4, except that the ±12 goes into targetDx, so its
                // bullets travel horizontally.
                this.width = 16;
                this.height = 16;
                this.timer = 0;
                if ((this.mode == 1) || (this.mode == 2))
                    this.targetDx = 12;
                else
                    this.targetDx = -12;
                if ((this.mode == 2) || (this.mode == -2)) {
                    this.state = 1;
                    GameView.mapArray[(this.tileX + (this.tileY << 5))] = GameView.mapArray[(this.tileX + (this.tileY << 5))] - 44;
                }
                else {
                    this.state = 0;
                    GameView.mapArray[(this.tileX + (this.tileY << 5))] = GameView.mapArray[(this.tileX + (this.tileY << 5))] - 40;
                }
                this.mode = 0;
                this.active = true;
                return;
            case 6:
                // Kind 6 attaches to the first neighbour whose map value is 16 or less, checked
                // below, then right, then left. A tile with open neighbours both below and right
                // therefore gets facing 0, and the retracted hitbox is a thin strip on that side.
                if (GameView.mapArray[(this.tileX + (this.tileY + 1 << 5))] <= 16) {//solid tile below
                    this.height = 2;
                    this.width = 16;
                    // For facing 0 the box is a 16 x 2 strip on the tile's bottom; tile row 5
                    // gives y 94. tileY keeps that y as the position that state 2 in update
                    // shrinks back to.
                    this.y += 14;
                    this.tileY = this.y;
                    this.state = 0;
                    this.animValue = (this.animMax = this.animMin = 24);
                    this.facing = 0;
                }
                else if (GameView.mapArray[(this.tileX + 1 + (this.tileY << 5))] <= 16) {//solid tile on the right
                    this.width = 1;
                    this.height = 16;
                    // For facing 1 the box is a 1 x 16 strip at the right edge. tileX keeps this x
                    // because extending moves x to the left.
                    this.x += 15;
                    this.tileX = this.x;
                    this.state = 0;
                    this.animValue = (this.animMax = this.animMin = 36);
                    this.frameY = 16;
                    this.facing = 1;
                }
                else if (GameView.mapArray[(this.tileX - 1 + (this.tileY << 5))] <= 16) {//solid tile on the left
                    // For facing 2, x stays at the tile's left edge and the strip grows rightward,
                    // so only width changes. The drawn frame is pinned at 67 by animMin equal to
                    // animMax, and it moves with width when the strip extends.
                    this.width = 1;
                    this.height = 16;
                    this.tileX = this.x;
                    this.state = 0;
                    this.animValue = 52;
                    this.frameY = 16;
                    this.animValue += 15;
                    this.animMax = (this.animMin = this.animValue);
                    this.facing = 2;
                }
                // negative mode: start already extended
                if (this.mode < 0) {
                    // The hitbox grows by 15 px toward the open side. Update's kind 6 switch has
                    // no case for state 3, so such an object never retracts.
                    this.mode = -this.mode;
                    switch (this.facing) {
                        case 0:
                            this.y -= 15;
                            this.height += 15;
                            break;
                        case 1:
                            this.x -= 15;
                            this.width += 15;
                            break;
                        case 2:
                            this.width += 15;
                            this.animValue -= 15;
                            this.animMax = (this.animMin = this.animValue);
                            break;
                    }
                    this.state = 3;
                }
                this.active = true;
                return;
            case 7:
                // Kind 7 is 24 px wide and centred by moving x 4 px left. A timer of 48 makes it
                // wait 48 updates before its first move.
                this.width = 24;
                this.height = 16;
                this.x -= 4;
                this.animMax = (this.animMin = this.animValue = 16 + 3 * 8);
                this.state = 0;
                this.timer = 48;
                this.active = true;
                // A neighbour cell equal to 22 makes it move horizontally (state 4) along cells of
                // 22; otherwise it moves vertically (state 0) along cells of 21. Its own cell gets
                // the matching value, so the track test in update counts the start tile as part of
                // the track.
                if ((GameView.mapArray[(this.tileX + 1 + (this.tileY << 5))] == 22) || (GameView.mapArray[(this.tileX - 1 + (this.tileY << 5))] == 22)) {
                    this.state = 4;
                    GameView.mapArray[(this.tileX + (this.tileY << 5))] = 22;
                } else {
                    this.state = 0;
                    GameView.mapArray[(this.tileX + (this.tileY << 5))] = 21;
                }
                return;
            case 8:
                // Kind 8 first replaces its own cell with the cell above.
                this.width = 5;
                this.height = 6;
                GameView.mapArray[(this.tileX + (this.tileY << 5))] = GameView.mapArray[(this.tileX + (this.tileY - 1 << 5))];
                // Frame 13 and a shift 12 px right apply when the right neighbour's value is above
                // 16 and the left side is column 0 or a value of 16 or less. Column 31, or a right
                // neighbour of 16 or less, takes frame 8 shifted 2 px left instead.
                if ((this.tileX != 31) && (GameView.mapArray[(this.tileX + 1 + (this.tileY << 5))] > 16)) {
                    if ((this.tileX == 0) || (GameView.mapArray[(this.tileX - 1 + (this.tileY << 5))] <= 16)) {
                        this.animValue = (this.animMax = this.animMin = 13);
                        this.frameY = 8;
                        this.x += 12;
                        this.tileX += 1;
                    }
                }
                else {
                    this.animValue = (this.animMax = this.animMin = 8);
                    this.frameY = 8;
                    this.x -= 2;
                    this.tileX = (tileX - 8);
                    if (this.tileX < 0) this.tileX = 0;
                }
                // The rest builds the region that interact hands to a Sprite: a corner 4 tiles up,
                // clamped at 0 and converted to pixels, with facing and tileEndY as a 128 x 128
                // size. In the frame-8 case tile (10, 6) gives the corner (32, 32); in the
                // frame-13 case the corner column is simply the next column.
                this.tileY = (this.tileY - 4);
                this.tileEndY = (tileY + 4);
                if (this.tileY < 0) this.tileY = 0;
                if (this.tileEndY > 31) this.tileEndY = 31;
                this.tileX <<= 4;
                this.tileY <<= 4;
                this.facing = 128;
                this.tileEndY = 128;
                this.state = 0;
                break;
            case 9:
                // Kind 9 builds the same 128 x 128 region starting 4 tiles up and left of its own
                // tile. Clamping happens after the shift, so column 2 gives -32 and then 0, while
                // column 10 gives 96, covering 96 to 224.
                this.width = 16;
                this.height = 16;
                this.tileX -= 4;
                this.tileY -= 4;
                this.tileX <<= 4;
                this.tileY <<= 4;
                if (this.tileX < 0) this.tileX = 0;
                if (this.tileY < 0) this.tileY = 0;
                this.facing = 128;
                this.tileEndY = 128;
                this.state = 0;
                break;
            case 10:
                // Kind 10 takes its orientation from the facing and tileEndY arguments, not from
                // the fields. It starts with a 0 x 0 box, since width and height keep their
                // default, and it turns on after 30 updates.
                this.targetDx = facing;
                this.targetDy = tileEndY;
                this.active = true;
                this.timer = 30;
                this.state = 0;
                break;
            case 12:
                // Kind 12 is 8 px wide and centred by x += 4. Its own cell takes the value of the
                // cell below, and the loop then adds 16 to height and advances tileEndY for each
                // matching cell further down. For example, if rows 6 and 7 match and row 8
                // differs, tileEndY ends at 8 and height goes 16, 32, 48, then 36 after the final
                // -12.
                this.width = 8;
                this.height = 16;
                this.x += 4;
                GameView.mapArray[(this.tileX + (this.tileY << 5))] =
                        GameView.mapArray[(this.tileX + (this.tileY + 1 << 5))];
                this.tileEndY = (this.tileY + 1);
                // The first test always matches because the own cell was just copied from row
                // tileY + 1, so the loop runs at least once.
                while (GameView.mapArray[(this.tileX + (this.tileEndY << 5))] ==
                        GameView.mapArray[(this.tileX + (this.tileY << 5))]) {
                    this.tileEndY += 1;
                    this.height += 16;
                }
                this.height -= 12;
                this.active = true;
        }
    }

    /**
     * direction picks the knock-away side, and only a positive value sends the object right. Only
     * hitType 2 gets past an active object. Returns false only when the hit is ignored: an active
     * object hit with another type, or kind 8 or 9 after it has already fired.
     */
    public final boolean interact(int direction, int hitType)
    {
        if (this.active && (hitType != 2)) {
            return false;
        }
        switch (this.kind)
        {
            case 3:
                // Kind 3 responds only to hitType 2 and only once, guarded by state 1. It is
                // launched away from the hero at 6 px per update; a hero to its left gives
                // velocityX +6.
                if ((hitType == 2) && (this.state != 1)) {
                    GameView.mapArray[(this.tileX + (this.tileY << 5))] = 255;
                    this.active = true;
                    if (Hero.worldX < this.x) {
                        this.velocityX = 6;
                    } else {
                        this.velocityX = -6;
                    }
                    this.state = 1;
                    GameView.particles.add(new Missile(this.x, this.y, (byte)0));
                    GameView.playSoundEffect(8);
                }
                break;
            case 7:
            // Kinds 7 and 12 take the hit with no effect. They are active from construction, so
            // only hitType 2 reaches this case.
            case 12:
                break;
            case 8:
                // Kind 8 fires once. It spawns a Sprite over the pixel region built in the
                // constructor, plus an effect and a sound, and state 1 makes any later hit return
                // false.
                if (this.state != 0) {
                    return false;
                }
                GameView.bullets.add(new Sprite(0, (byte)2, this.tileX, this.tileY,
                        this.facing, this.tileEndY));
                GameView.particles.add(new Missile(this.x, this.y, (byte)2));
                this.state = 1;
                GameView.playSoundEffect(9);
                break;
            case 9:
                // Kind 9 does the same without the effect or the sound. update also triggers it
                // when the hero touches it.
                if (this.state != 0)
                    return false;
                GameView.bullets.add(new Sprite(0, (byte)2, this.tileX, this.tileY,
                        this.facing, this.tileEndY));
                this.state = 1;
                break;
            default:
                // Objects already active reach this point only with hitType 2 and are marked dead
                // at once. These are kinds 4, 5, 6 and 10, or a walker pausing after a shot.
                if (this.active)
                {
                    this.dead = true;
                    break;
                }
                // An inactive object, such as kind 1 or a walking walker, is knocked away instead.
                // It is thrown up at 6 and sideways at 6 by the sign of direction, with 0 counting
                // as negative, and its frame is fixed at 72.
                this.active = true;
                this.state = 1;
                this.velocityY = -6;
                this.animValue = 72;
                this.animMax = 72;
                this.animMin = 72;
                this.animStep = 0;
                this.frameY = 0;
                if (direction > 0) {
                    this.velocityX = 6;
                } else {
                    this.velocityX = -6;
                }
                GameView.particles.add(new Missile(this.x, this.y, (byte)0));
                if (this.kind == 2) {
                    GameView.playSoundEffect(7);
                } else {
                    GameView.playSoundEffect(3);
                }
                break;
        }
        return true;
    }

    /**
     * Returns false only when the hitbox lies fully inside the given bounds and the kind is
     * neither 3 nor 7. Anything reaching past a bound returns true. For example, with width 24 and
     * maxX 240, x must run from minX to 216 to count as inside.
     */
    public final boolean overlaps(int maxX, int maxY,
                                  int minX, int minY)
    {
        if ((this.x <= maxX - this.width) &&
                (this.y <= maxY - this.height) &&
                (this.x >= minX) && (this.y >= minY)) {
            return (this.kind == 7) || (this.kind == 3);
        }
        return true;
    }

    public final void update()
    {
        // tileCol is the column under the box's 8 px offset point. tileRow looks ahead vertically
        // by adding velocityY. For example, x 40 and y 72 with velocityY 0 give column 3, row 5.
        int tileCol = (this.x + 8) >> 4;
        int tileRow = (this.y + this.velocityY + 8) >> 4;
        int touchY = Hero.worldY;
        int touchX = Hero.worldX;
        boolean heroNear = false;
        boolean heroInRange = false;
        // heroNear uses a wider box (32 px) to trigger. heroInRange uses a narrower box (16 px)
        // to bounce the hero. Each widening is undone right after its test, so the stored hitbox
        // does not change.
        if ((this.kind == 6) && (this.state == 0))
        {
            // temporarily widen the hitbox for the trigger test, then restore it
            switch (this.facing) {
                case 0:
                    this.y -= 15;
                    this.height += 15;
                    this.x -= 8;
                    this.width += 16;
                    break;
                // case 1 has no break, so facing 1 moves x 15 px left and widens by 15, while
                // facing 2 only widens rightward. Each restore below mirrors this fall-through.
                case 1:
                    this.x -= 15;
                case 2:
                    this.width += 15;
            }
            if ((touchY + 16 >= this.y) && (touchY <= this.y + this.height) &&
                    (touchX + 32 >= this.x) && (touchX <= this.x + this.width)) {
                heroNear = true;
            }
            switch (this.facing) {
                case 0:
                    this.y += 15;
                    this.height -= 15;
                    this.x += 8;
                    this.width -= 16;
                    break;
                case 1:
                    this.x += 15;
                case 2:
                    this.width -= 15;
            }
            // This second, narrower test reaches 15 px up for facing 0 and is 4 px narrower on
            // each side than the stored box. Facings 1 and 2 reuse the same 15 px widening.
            switch (this.facing) {
                case 0:
                    this.y -= 15;
                    this.height += 15;
                    this.x += 4;
                    this.width -= 8;
                    break;
                case 1:
                    this.x -= 15;
                case 2:
                    this.width += 15;
            }
            if ((touchY + 16 >= this.y) && (touchY <= this.y + this.height) &&
                    (touchX + 16 >= this.x) && (touchX <= this.x + this.width)) {
                heroInRange = true;
            }
            switch (this.facing) {
                case 0:
                    this.y += 15;
                    this.height -= 15;
                    this.x -= 4;
                    this.width += 8;
                    break;
                case 1:
                    this.x += 15;
                case 2:
                    this.width -= 15;
            }
        }
        else if (!GameView.players.safe) {
            if ((touchY + 24 >= this.y) && (touchY <= this.y + this.height) &&
                    (touchX + 24 >= this.x) && (touchX <= this.x + this.width))
                heroInRange = true;
        }
        // Every fourth call, animValue moves by animStep and bounces off the bounds; a walker goes
        // 0, 24, 48 (the step flips to -24), 24, 0. With animStep 0 and animMin equal to animMax
        // the clamp pins the frame, which is why code that changes animValue also resets both
        // bounds to it.
        if (this.frameCounter > 0) {
            this.frameCounter -= 1;
        } else {
            this.frameCounter = this.frameDelay;
            this.animValue = (this.animValue + this.animStep);
            if (this.animValue >= this.animMax) {
                this.animStep = (-this.animStep);
                this.animValue = this.animMax;
            }
            else if (this.animValue <= this.animMin) {
                this.animStep = (-this.animStep);
                this.animValue = this.animMin;
            }
        }

        switch (this.kind)
        {
            case 1:
                // Kind 1 on touch sets health to 8, ammo to 5 and invulnerable to 3. It then shows
                // an effect 16 px above and marks itself dead.
                if (heroInRange) {
                    this.dead = true;
                    GameView.players.health = 8;
                    GameView.players.ammo = 5;
                    GameView.players.invulnerable = 3;
                    GameView.particles.add(new Missile(this.x, this.y - 16, (byte)1));
                    GameView.playSoundEffect(5);
                }
                break;
            case 2:
                switch (this.state) {
                    case 0:
                        if (heroInRange) GameView.players.die();
                        // turn around at the map edge, a wall, a ledge or a door tile
                        if (this.velocityX < 0) {
                            // Stopping at column 0, or above column 30 when moving right, keeps
                            // the neighbour index inside the current map row.
                            if (tileCol < 1)
                                this.velocityX = (-this.velocityX);
                            else {
                                // Any of three cells reverses the walker: a neighbour value of 16
                                // or less ahead, a value above 16 under that neighbour, or the
                                // value 41 ahead (42 when moving right).
                                int approachCell = GameView.mapArray[(tileCol - 1 + (tileRow << 5))];
                                if (approachCell <= 16)
                                    this.velocityX = (-this.velocityX);
                                else if (GameView.mapArray[(tileCol - 1 + (tileRow + 1 << 5))] > 16)
                                    this.velocityX = (-this.velocityX);
                                else if (approachCell == 41)
                                    this.velocityX = (-this.velocityX);
                            }
                        } else if (this.velocityX > 0) {
                            if (tileCol > 30)
                                this.velocityX = (-this.velocityX);
                            else {
                                int approachCell = GameView.mapArray[(tileCol + 1 + (tileRow << 5))];
                                if (approachCell <= 16)
                                    this.velocityX = (-this.velocityX);
                                else if (GameView.mapArray[(tileCol + 1 + (tileRow + 1 << 5))] > 16)
                                    this.velocityX = (-this.velocityX);
                                else if (approachCell == 42)
                                    this.velocityX = (-this.velocityX);
                            }
                        }
                        // frameY records the direction as well as the sprite row: 0 when moving
                        // right, 24 otherwise. State 2 reads it back to decide which way to
                        // resume.
                        if (this.velocityX > 0) {
                            this.frameY = 0;
                        } else
                            this.frameY = this.height;
                        // timer starts at 0, and state 2 sets it to 48 after each shot, so a
                        // walker cannot fire again for 48 updates after resuming.
                        if (this.timer > 0) {
                            this.timer -= 1;
                        } else {
                            // fire when the hero is ahead within reach
                            if ((this.facing == 1) && (touchY + 24 >= this.y) &&
                                    (touchY <= this.y + this.height) &&
                                    (touchX + 64 >= this.x) && (touchX <= this.x + this.width + 64) &&
                                    (((this.velocityX < 0) && (touchX < this.x)) ||
                                            ((this.velocityX > 0) && (touchX > this.x)))) {
                                this.state = 2;
                                GameView.bullets.add(new Sprite(1, (byte)0, this.x, this.y + 4,
                                        this.velocityX << 3, 0));
                                this.timer = 16;
                                this.active = true;
                                this.velocityX = 0;
                            }
                        }
                        break;
                    case 1://knocked away: falls off the screen
                        // Gravity adds 1 per update up to 8, and horizontal speed decays by 1
                        // toward ±2. frameY switches to 24 on every sixth GameView.animation tick,
                        // and once y reaches 512 the walker is marked dead.
                        if (this.y < 512) {
                            if (this.velocityY < 8)
                                this.velocityY += 1;
                            if (this.velocityX > 2)
                                this.velocityX -= 1;
                            else if (this.velocityX < -2) {
                                this.velocityX += 1;
                            }
                            if (GameView.animation % 6 == 0) {
                                this.frameY = 24;
                            } else
                                this.frameY = 0;
                        }
                        else this.dead = true;
                        break;
                    case 2://pause after firing
                        // Setting 96 on every call overrides the animation step above. When the
                        // timer runs out the walker moves at speed 1 in the direction stored in
                        // frameY, and clearing active lets ordinary hits through again.
                        this.animValue = 96;
                        if (this.timer > 0) {
                            this.timer -= 1;
                        } else {
                            this.state = 0;
                            this.timer = 48;
                            this.active = false;
                            if (this.frameY == 0)
                                this.velocityX = 1;
                            else
                                this.velocityX = -1;
                        }
                        break;
                }
                break;
            case 3:
                // Kind 3 acts only once launched. It kills the hero on touch and marks itself dead
                // once x leaves the range -24 to 500.
                if (this.state == 1)
                {
                    if (heroInRange)
                        GameView.players.die();
                    if ((this.x >= -24) && (this.x <= 500)) break;
                    this.dead = true;
                }
                break;
            case 4:
                // Kind 4 fires along targetDy from 4 px right of its left edge, at most every 32
                // updates. It fires while state 1 is set or while the hero is in a box reaching 32
                // px left, 8 px right, 56 px above and 32 px below. Unlike kind 5, touching it
                // does not kill.
                if (this.timer > 0) {
                    this.timer -= 1;
                    break;
                }
                if ((this.state == 1) || ((touchX + 32 >= this.x) && (touchX - 8 <= this.x + this.width) &&
                        (touchY + 56 >= this.y) && (touchY - 32 <= this.y + this.height))) {
                    GameView.bullets.add(new Sprite(1, (byte)0, this.x + 4, this.y,
                            0, this.targetDy));
                    this.timer = 32;
                }
                break;
            case 5:
                // Kind 5 kills the hero on touch and fires along targetDx from y + 4 with the same
                // 32-update spacing. Its trigger box reaches 88 px left and 64 px right of the
                // shooter.
                if (heroInRange) GameView.players.die();
                if (this.timer > 0) {
                    this.timer -= 1;
                    break;
                }
                if ((this.state == 1) || ((touchY + 40 >= this.y) && (touchY - 16 <= this.y + this.height) &&
                        (touchX + 88 >= this.x) && (touchX - 64 <= this.x + this.width))) {
                    GameView.bullets.add(new Sprite(1, (byte)0, this.x, this.y + 4,
                            this.targetDx, 0));
                    this.timer = 32;
                }
                break;
            case 6:
                if (heroInRange) GameView.players.die();
                // State 0 waits for heroNear and then extends the box. State 1 holds it for 32
                // updates, and state 2 retracts it 1 px per update back to the stored position
                // before returning to state 0.
                switch (this.state)
                {
                    case 0:
                        if (heroNear) {
                            // Facing 0 grows the 2 px strip by 14 to a 16 px tall box. Facing 2
                            // moves the pinned frame back 15 as width grows.
                            switch (this.facing) {
                                case 0:
                                    this.y -= 14;
                                    this.height += 14;
                                    break;
                                case 1:
                                    this.x -= 15;
                                    this.width += 15;
                                    break;
                                case 2:
                                    this.width += 15;
                                    this.animValue -= 15;
                                    this.animMax = (this.animMin = this.animValue);
                            }
                            this.state = 1;
                            this.timer = 32;
                        }
                        break;
                    case 1:
                        if (this.timer > 0)
                            this.timer -= 1;
                        else
                            this.state = 2;
                        break;
                    case 2://retract step by step
                        // Facings 0 and 1 retract until y or x reaches the position the
                        // constructor saved in tileY or tileX. Facing 2 shrinks width back to 1
                        // and moves the frame forward with it.
                        switch (this.facing) {
                            case 0:
                                if (this.y < this.tileY) {
                                    this.y += 1;
                                    this.height -= 1;
                                } else {
                                    this.state = 0;
                                }
                                break;
                            case 1:
                                if (this.x < this.tileX) {
                                    this.x += 1;
                                    this.width -= 1;
                                } else {
                                    this.state = 0;
                                }
                                break;
                            case 2:
                                if (this.width > 1) {
                                    this.animValue += 1;
                                    this.animMax = (this.animMin = this.animValue);
                                    this.width -= 1;
                                } else {
                                    this.state = 0;
                                }
                                break;
                        }
                }
                break;
            case 7:
                // moving platform: carry the hero standing on top
                if ((heroInRange) && (GameView.players.velY >= 0) && (touchY < this.y - 12)) {
                    Hero.worldY = (this.y - 24 + this.velocityY);
                    Hero.worldX += this.velocityX;
                    GameView.players.velY = 0;
                    GameView.players.standing = true;
                    GameView.players.onPlatform = true;
                    if (GameView.players.velX == 0) GameView.players.animFrame = 0;
                }
                // States 0 to 3 run the vertical cycle: wait, rise 2 px per update while the cell
                // at the platform's column and top row is 21, pause 24, then sink the same way. On
                // leaving the 21 cells the velocity is reversed for that one call to step back
                // onto the track, and the next wait state zeroes it.
                switch (this.state) {
                    case 0:
                        this.velocityX = 0;
                        this.velocityY = 0;
                        if (this.timer >  0) {
                            this.timer -= 1;
                            break;
                        }
                        this.state = 1;
                        break;
                    case 1:
                        if (GameView.mapArray[(this.tileX + (this.y >> 4 << 5))] != 21) {
                            this.state = 2;
                            this.timer = 24;
                            this.velocityY = 2;
                        }
                        else {
                            this.velocityY = (-2);
                        }
                        break;
                    case 2:
                        this.velocityY = 0;
                        if (this.timer >  0) {
                            this.timer -= 1;
                            break;
                        }
                        this.state = 3;
                        break;
                    case 3:
                        if (GameView.mapArray[(this.tileX + (this.y >> 4 << 5))] != 21) {
                            this.state = 0;
                            this.timer = 24;
                            this.velocityY = (-2);
                        }
                        else {
                            this.velocityY = 2;
                        }
                        break;
                    case 4:
                        // States 4 to 7 do the same horizontally, moving left first along 22 cells
                        // in the row kept in tileY.
                        this.velocityX = 0;
                        if (this.timer >  0) {
                            this.timer -= 1;
                            break;
                        }
                        this.state = 5;
                        break;
                    case 5:
                        if (GameView.mapArray[(this.x >> 4) + (this.tileY << 5)] != 22) {
                            this.state = 6;
                            this.timer = 24;
                            this.velocityX = 2;
                            break;
                        }
                        this.velocityX = (-2);
                        break;
                    case 6:
                        this.velocityX = 0;
                        if (this.timer >  0) {
                            this.timer -= 1;
                            break;
                        }
                        this.state = 7;
                        break;
                    case 7:
                        if (GameView.mapArray[(this.x >> 4) + (this.tileY << 5)] != 22) {
                            this.velocityX = (-2);
                            this.state = 4;
                            this.timer = 24;
                            break;
                        }
                        this.velocityX = 2;
                        break;
                }
                break;
            case 9:
                // interact(0, 0) gets past the active check because kind 9 is never set active, so
                // it spawns its Sprite before the object is marked dead.
                if (heroInRange) {
                    interact(0, 0);
                    this.dead = true;
                }
                break;
            case 10:
                // Kind 10 alternates between 30 updates off with a 0 x 0 box and 16 updates on,
                // when it kills on touch. Horizontal ones use frame 75 or 91 by sign and advance
                // frameY by 8 through 0 to 24 whenever frameCounter is 1, once every four calls.
                // Vertical ones animate through animValue with step 16.
                if ((heroInRange) && (this.state == 1)) GameView.players.die();
                if (this.timer > 0) {
                    this.timer -= 1;
                    if ((this.state == 1) && (this.targetDx != 0) &&
                            (this.frameCounter == 1)) {
                        this.frameY += 8;
                        if (this.frameY > 24)
                            this.frameY = 0;
                    }
                } else {
                    switch (this.state) {
                        case 0:
                            if (this.targetDx < 0) {
                                this.frameY = 0;
                                this.animMin = (this.animValue = 75);
                                this.animMax = this.animMin;
                                this.animStep = 0;
                                this.width = 16;
                                this.height = 8;
                            } else if (this.targetDx > 0) {
                                this.frameY = 0;
                                this.animMin = (this.animValue = 91);
                                this.animMax = this.animMin;
                                this.animStep = 0;
                                this.width = 16;
                                this.height = 8;
                            } else if (this.targetDy < 0) {
                                this.frameY = 32;
                                this.animMin = (this.animValue = 0);
                                this.animMax = 16 + 8;
                                this.animStep = 16;
                                this.width = 8;
                                this.height = 16;
                            } else {
                                this.frameY = 32;
                                this.animMin = (this.animValue = 32);
                                this.animMax = 16 + 5 * 8;
                                this.animStep = 16;
                                this.width = 8;
                                this.height = 16;
                            }
                            this.timer = 16;
                            this.state = 1;
                            // Setting frameCounter to 3 here lines up the frameY steps above with
                            // the animation counter from the first on-call.
                            this.frameCounter = 3;
                            break;
                        case 1://switched off: no hitbox
                            this.width = 0;
                            this.height = 0;
                            this.timer = 30;
                            this.state = 0;
                            break;
                    }
                }
                break;
            case 12:
                if (heroInRange) {
                    // With no direction pressed, the hero can stand on top or keep climbing.
                    // Pressing a direction forces climbing and a 14-frame cooldown.
                    if ((!GameView.players.upPressed) && (!GameView.players.downPressed)) {
                        if (GameView.players.wasClimbing) {
                            GameView.players.climbing = true;
                        } else if ((touchY < this.y - 12) &&
                                (GameView.players.velY >= 0)) {
                            // This is the same snap as the kind 7 platform, but it does not set
                            // onPlatform.
                            Hero.worldY = (this.y - 24 + this.velocityY);
                            Hero.worldX += this.velocityX;
                            GameView.players.velY = 0;
                            GameView.players.standing = true;
                            if (GameView.players.velX == 0) GameView.players.animFrame = 0;
                        }
                    } else {
                        GameView.players.standing = true;
                        GameView.players.climbing = true;
                        GameView.players.wasClimbing = true;
                        GameView.players.fireCooldown = 14;
                    }
                }
                break;
        }
        // Position changes come after all the kind logic, so a velocity set above, such as a
        // walker's reversal, moves the object in this same call.
        this.x += this.velocityX;
        this.y += this.velocityY;
    }
}
