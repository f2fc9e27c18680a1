/**
 * Plays a short visual effect. The constructor picks a sprite row, a starting phase, a phase step
 * and a drift by kind. Each update counts down to advance the phase and moves the effect by dx and
 * dy. It sets finished once the phase passes the kind's limit; update always returns true, so
 * finished is the only end signal.
 */
public final class Missile
{
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int width;
    public int height;
    public int frameCountdown;
    public int frameInterval;
    public int phase;
    public int phaseStep;
    public int frameY;
    public boolean finished;
    /**
     * The index in GameView's images that the effect is drawn from.
     */
    public int imageIndex = 6;
    public int kind;

    public Missile(int x, int y, byte kind)
    {
        this.x = x;
        this.y = y;
        this.width = 24;
        this.height = 24;
        this.kind = kind;
        this.dx = 0;
        this.dy = 0;
        this.frameInterval = 3;
        this.frameCountdown = 3;
        this.phaseStep = 16;
        // Kind 0 steps every 2 calls after an initial 3, so phase 24, 48, 72, 96, 120 finishes it
        // on call 11. Kind 1 rises 1 px per call and finishes on call 12 at phase 64. Kind 2
        // starts at 64 and finishes on call 9 at 112.
        switch (this.kind)
        {
            case 0:
                this.frameY = 0;
                this.phaseStep = 24;
                this.phase = 0;
                this.frameInterval = 2;
                break;
            case 1:
                this.frameY = 24;
                this.phaseStep = 16;
                this.phase = 0;
                this.dy = -1;
                break;
            case 2:
                this.frameY = 24;
                this.phaseStep = 16;
                this.phase = 64;
                this.dy = -1;
                this.width = 16;
                this.height = 16;
        }
        this.finished = false;
    }

    public final boolean update()
    {
        this.frameCountdown -= 1;
        if (this.frameCountdown == 0) {
            this.frameCountdown = this.frameInterval;
            this.phase += this.phaseStep;
            switch (this.kind) {
                case 0:
                    if (this.phase > 96)
                        this.finished = true;
                    break;
                case 1:
                    if (this.phase > 48)
                        this.finished = true;
                    break;
                case 2:
                    if (this.phase > 96)
                        this.finished = true;
                    break;
            }
        }
        this.x += this.dx;
        this.y += this.dy;
        return true;
    }
}
