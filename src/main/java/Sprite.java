/**
 * Represents a short-lived map object, a bullet, a dropped missile or an explosion, each with a
 * pixel position, an offset, a box size, a velocity, a life counter and a side. The constructor
 * picks offsets, size and life from kind, and for enemy bullets also from GameView.stage. update()
 * counts life down, ends the sprite when life runs out or its look-ahead tile leaves the 32 by 32
 * grid, and applies kind-specific motion against GameView.mapArray. hitTest() compares the
 * sprite's box with another box for a given side.
 */
public final class Sprite
{

    public int x;
    public int y;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public int dx;
    public int dy;
    public int life;
    public int side;
    public byte kind;
    public boolean finished = false;

    /**
     * Sprite kinds:
     * 0 Bullet
     * 1 Missile
     * 2 Explosion
     * side 2 matches any side in hitTest
     */
    public Sprite(int side, byte kind, int x, int y, int dx, int dy)
    {
        this.kind = kind;
        this.side = side;
        this.dx = dx;
        this.dy = dy;
        offsetX = 0;
        width = 16;
        height = 16;
        this.x = x;
        this.y = y;
        switch (this.kind)
        {
            case 0: //Bullet
            {
                if (side == 0)
                {
                    offsetX = 0;
                    // A horizontal bullet uses a 16 by 8 box at offsetY 8, and a vertical one (dx
                    // 0) uses 8 by 16.
                    if (this.dx != 0)
                    {
                        offsetY = 8;
                        width = 16;
                        height = 8;
                    }
                    else
                    {
                        offsetY = 0;
                        width = 8;
                        height = 16;
                    }
                }
                else
                {
                    // Stage 2 gets a 10 by 8 box at offsetY 64; any other stage uses the same
                    // boxes as side 0.
                    switch (GameView.stage)
                    {
                        default:
                        case 1:
                        {
                            offsetX = 0;
                            if (this.dx != 0)
                            {
                                offsetY = 8;
                                width = 16;
                                height = 8;
                            }
                            else
                            {
                                offsetY = 0;
                                width = 8;
                                height = 16;
                            }
                            break;
                        }
                        case 2:
                        {
                            offsetX = 0;
                            offsetY = 64;
                            width = 10;
                            height = 8;
                            break;
                        }
                    }
                }
                life = 8;
                break;
            }
            case 1: //Missile
            {
                offsetX = 16;
                offsetY = 0;
                width = 12;
                height = 16;
                // A missile dropped facing right starts 10 pixels further right.
                if (this.dx > 0) this.x += 10;
                life = 12;
                break;
            }
            case 2: //Explosion
            {
                // For explosions the dx and dy arguments carry the box size, so the velocity is
                // zeroed afterwards.
                offsetY = -dx;
                offsetX = -dy;
                width = dx;
                height = dy;
                this.dx = 0;
                this.dy = 0;
                life = 4;
                break;
            }
        }
    }

    public final void update()
    {
        //Step & Bounds
        int newX = x >> 4;
        // Moving right or down looks at the next tile: x 40 with a positive dx gives column 3
        // instead of 2.
        int newY = y >> 4;
        if (dx > 0) newX ++;
        if (dy > 0) newY ++;
        // Life is checked before the bounds, so a sprite with life 0 finishes on this call without
        // moving.
        if (life > 0)
        {
            life --;
        }
        else
        {
            finished = true;
            return;
        }
        if (newY > 31 || newX < 0 || newX > 31 || newY < 0)
        {
            finished = true;
            return;
        }

        switch (kind)
        {
            //Bullet
            case 0:
            {
                // A bullet entering a floor-coded tile (16 or less) finishes but still takes this
                // last step.
                if (GameView.mapArray[newX + (newY << 5)] <= 16)
                {
                    finished = true;
                    GameView.particles.add(new Missile(x, y, (byte) 2));
                }
                x += dx;
                y += dy;
                break;
            }
            //Missile
            case 1:
            {
                // Every 11 updates life returns to 12 and offsetY advances through 0, 12 and 24.
                // The third advance reaches 36 and turns the missile into a side 1 explosion of 64
                // by 32, moved 32 left and 24 up, that lasts 4 ticks.
                if (life == 1)
                {
                    life = 12;
                    offsetY += 12;
                    if (offsetY > 24)
                    {
                        GameView.particles.add(new Missile(x, y, (byte) 0));
                        GameView.playSoundEffect(3);
                        offsetY = -200;
                        offsetX = -200;
                        width = 64;
                        height = 32;
                        x -= 32;
                        y -= 24;
                        life = 4;
                        kind = 2;
                        side = 1;
                    }
                }
                //Falling
                if (GameView.mapArray[newX + ((newY + 1) << 5)] > 16)
                {
                    // Falls 2 pixels per tick over open tiles. On floor it snaps so its 16-pixel
                    // height rests on the next row's top edge.
                    y += 2;
                }
                else
                {
                    y = ((newY + 1) << 4) - 16;
                }
                break;
            }
        }
    }

    public final boolean hitTest(int hitX, int hitY, int hitWidth, int hitHeight, int side)
    {
        if (this.side != side)
            if (side != 2)
                return false;
        if (kind == 1) return false; //Missiles never register a hit
        int right = x + width;
        int bottom = y + height;
        // Edges are inclusive, so boxes that only touch count as a hit: a 16-wide sprite at x 0 is
        // hit by a box starting at x 16.
        if (hitX > right) return false;
        if (hitX + hitWidth < x) return false;
        if (hitY > bottom) return false;
        if (hitY + hitHeight < y) return false;
        return true;
    }
}
