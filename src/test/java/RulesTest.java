/*
 * Tests the game's rule classes one by one on the test's own class path: Sprite, Missile,
 * ObjectList, Hero, Enemy, SaveStore, and GameView's private text methods. Each test sets
 * GameView's static fields by hand. host starts the emulator once for the class so that record
 * stores and images work. room resets those fields before each test: sound off, stage 1, an empty
 * 32 by 32 map, empty lists and a new Hero. Cells are 16 pixels, so column c starts at pixel c <<
 * 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules that the jobs rest on, tested on the test's own class path against GameView's static
 * fields. The host runs, so that RMS and images work.
 */
public class RulesTest
{
    /**
     * EMPTY fills the map, WALL is solid, and PASS is the tile a ladder leaves in its own cell.
     */
    static final int EMPTY = 255, WALL = 1, PASS = 23;

    @BeforeClass
    public static void host() throws Exception
    {
        // The host starts only if none is running yet in this JVM.
        if (MIDletBridge.getMicroEmulator() == null)
            Phone.start(true);
    }

    @Before
    public void room()
    {
        GameView.sound = false;
        GameView.stage = 1;
        GameView.mapArray = new int[1024];
        Arrays.fill(GameView.mapArray, EMPTY);
        GameView.particles = new ObjectList();
        GameView.bullets = new ObjectList();
        // Hero.worldX and worldY are static, so they carry over between tests unless spawn or a
        // test sets them.
        GameView.players = new Hero();
    }

    static void cell(int col, int row, int tile)
    {
        // A row is 32 cells, so (4, 2) is index 4 + 64 = 68.
        GameView.mapArray[col + (row << 5)] = tile;
    }

    static int cell(int col, int row)
    {
        return GameView.mapArray[col + (row << 5)];
    }

    static void floor(int row)
    {
        for (int col = 0; col < 32; col++)
            cell(col, row, WALL);
    }

    @Test
    public void hitTestNeedsTheSameSideOrSideTwoAndCountsTouchingEdges()
    {
        // an enemy shot flying sideways: 16 x 8 at (100, 100)
        Sprite shot = new Sprite(1, (byte) 0, 100, 100, 12, 0);
        // The box spans x 90 to 100 and touches the shot's left edge at 100, which counts as a
        // hit. With width 9 it ends at 99 and misses.
        assertTrue(shot.hitTest(90, 90, 10, 10, 1));
        assertFalse(shot.hitTest(90, 90, 9, 10, 1));
        // 116 = 100 + 16 is the right edge and 108 = 100 + 8 the bottom. One pixel further misses.
        assertTrue(shot.hitTest(116, 108, 5, 5, 1));
        assertFalse(shot.hitTest(117, 108, 5, 5, 1));
        // A shot on side 1 misses side 0 but hits side 2.
        assertFalse(shot.hitTest(100, 100, 10, 10, 0));
        assertTrue(shot.hitTest(100, 100, 10, 10, 2));
        assertFalse("missiles never hit", new Sprite(1, (byte) 1, 100, 100, 1, 0).hitTest(100, 100, 10, 10, 2));
    }

    @Test
    public void bulletEndsOnSolidTileWithAnEffect()
    {
        cell(4, 2, WALL);
        // The wall's column 4 covers pixels 64 to 79. The shot starts at x 16 and ends after 4
        // updates, leaving one particle.
        Sprite shot = new Sprite(0, (byte) 0, 16, 32, 12, 0);
        int updates = 0;
        while (!shot.finished && updates < 20)
        {
            shot.update();
            updates++;
        }
        assertEquals("ends on reaching the wall's column", 4, updates);
        assertEquals(1, GameView.particles.size);
    }

    @Test
    public void missileLandsThenTurnsIntoABlastThatHitsTheHero()
    {
        floor(10);
        Sprite bomb = new Sprite(0, (byte) 1, 100, 100, 1, 0);
        // The bomb starts 10 pixels ahead of its given x.
        assertEquals("starts ahead of the hero", 110, bomb.x);
        int updates = 0;
        while (bomb.kind == 1)
        {
            bomb.update();
            updates++;
        }
        // It falls for 33 updates onto the floor at row 10 before it becomes a blast.
        assertEquals(33, updates);
        assertEquals(1, bomb.side);
        // The blast is 64 wide and centred on the bomb's x: 78 to 142 around 110.
        assertEquals(110 - 32, bomb.x);
        assertEquals(64, bomb.width);
        assertEquals(32, bomb.height);
        assertEquals(1, GameView.particles.size);
        assertTrue(bomb.hitTest(100, 120, 24, 24, 1));
        // Five more updates end the blast.
        for (int i = 0; i < 5; i++)
            bomb.update();
        assertTrue(bomb.finished);
    }

    @Test
    public void missilePhasesEndEachKind()
    {
        int[] lasts = new int[3];
        for (byte kind = 0; kind < 3; kind++)
        {
            Missile effect = new Missile(50, 50, kind);
            while (!effect.finished)
            {
                effect.update();
                lasts[kind]++;
            }
            // Kind 0 stays at y 50. Kinds 1 and 2 rise one pixel per update, so their end y is 50
            // minus their update count.
            assertEquals(kind == 0 ? 50 : 50 - lasts[kind], effect.y);
        }
        assertEquals(11, lasts[0]);
        assertEquals(12, lasts[1]);
        assertEquals(9, lasts[2]);
    }

    @Test
    public void objectListReusesTheLastFreeSlotAndCountsSizeAsAHighWaterMark()
    {
        ObjectList list = new ObjectList();
        Object a = "a", b = "b", c = "c", d = "d";
        list.add(a);
        list.add(b);
        list.add(c);
        // Removing slots 0 and 2 leaves size at 3, because size only falls on clear.
        list.remove(0);
        list.remove(2);
        assertEquals(3, list.size);
        list.add(d);
        // The next add takes free slot 2, the last free one, and not slot 0.
        assertSame(d, list.get(2));
        assertNull(list.get(0));
        assertEquals(3, list.size);
        list.clear();
        assertEquals(0, list.size);
    }

    /** One frame of play as GameView runs it: gravity, then the hero's update. */
    static void frame(Hero hero)
    {
        // Gravity adds 1 to velY per frame, up to 13.
        if (hero.velY < 13)
            hero.velY++;
        hero.update();
    }

    @Test
    public void heroLandsOnGroundAndWallsStopWalking()
    {
        floor(10);
        Hero hero = GameView.players;
        hero.spawn(2, 5);
        for (int i = 0; i < 40; i++)
            frame(hero);
        assertTrue(hero.standing);
        // The floor row 10 starts at y 160, and a 24 pixel hero stands at 136.
        assertEquals((10 << 4) - 24, Hero.worldY);

        for (int row = 0; row < 10; row++)
            cell(5, row, 12);
        for (int i = 0; i < 40; i++)
        {
            hero.velX = 2;
            frame(hero);
        }
        // Tile 12 in column 5, from pixel 80, stops the hero's right edge at 80 and zeroes velX.
        assertTrue(Hero.worldX + 24 <= 5 << 4);
        assertEquals(0, hero.velX);

        for (int row = 0; row < 10; row++)
            cell(5, row, 13);
        for (int i = 0; i < 40; i++)
        {
            hero.velX = 2;
            frame(hero);
        }
        // Tile 13 lets the hero walk through.
        assertTrue("tiles above 12 do not stop walking", Hero.worldX > 5 << 4);
    }

    @Test
    public void heroOnALadderClimbsAndHolds()
    {
        Hero hero = GameView.players;
        hero.spawn(2, 5);
        int y = Hero.worldY;
        hero.climbing = true;
        hero.upPressed = true;
        frame(hero);
        // On a ladder, holding up moves the hero 2 pixels up per frame, and holding down moves it
        // 2 down.
        assertEquals(y - 2, Hero.worldY);
        hero.upPressed = false;
        frame(hero);
        frame(hero);
        // Gravity still runs in frame, yet with no key held the hero stays put.
        assertEquals("no key holds the hero against gravity", y - 2, Hero.worldY);
        hero.downPressed = true;
        frame(hero);
        assertEquals(y, Hero.worldY);
    }

    @Test
    public void hitCostsOnePointPerShotAndTheLastStartsTheFall()
    {
        Hero hero = GameView.players;
        hero.spawn(2, 5);
        hero.health = 2;
        hero.hit();
        // The second hit lands while the hero is invulnerable and costs nothing.
        hero.hit();
        assertEquals(1, hero.health);
        // Frames run until neither invulnerable nor safe is set, so the third hit counts.
        while (hero.invulnerable > 0 || hero.safe)
            frame(hero);
        hero.hit();
        assertEquals(0, hero.health);
        // Reaching 0 health starts a death fall of 80 frames.
        assertEquals(80, hero.deathTimer);
    }

    @Test
    public void turretsTurnTheirCellIntoTheirTile()
    {
        cell(5, 5, 57);
        Enemy waiting = new Enemy(5, 5, 0, 0, 0, (byte) 5, 1);
        // Tile 57 under a kind 5 turret becomes tile 17. The turret waits in state 0 with targetDx
        // 12.
        assertEquals(17, cell(5, 5));
        assertEquals(0, waiting.state);
        assertEquals(12, waiting.targetDx);
        cell(6, 5, 64);
        Enemy firing = new Enemy(6, 5, 0, 0, 0, (byte) 4, -2);
        // Tile 64 under a kind 4 with -2 becomes tile 20, with state 1, targetDy -12 and mode 0.
        assertEquals(20, cell(6, 5));
        assertEquals(1, firing.state);
        assertEquals(-12, firing.targetDy);
        assertEquals(0, firing.mode);
    }

    @Test
    public void spikesPointAwayFromTheSolidTile()
    {
        cell(3, 6, WALL);
        Enemy up = new Enemy(3, 5, 0, 0, 0, (byte) 6, 7);
        // With a wall below, the spike faces 0, sits at y 80 + 14 = 94 and is 2 high.
        assertEquals(0, up.facing);
        assertEquals((5 << 4) + 14, up.y);
        assertEquals(2, up.height);

        cell(11, 5, WALL);
        Enemy left = new Enemy(10, 5, 0, 0, 0, (byte) 6, 7);
        // With a wall to the right, it faces 1 at x 160 + 15 = 175.
        assertEquals(1, left.facing);
        assertEquals((10 << 4) + 15, left.x);

        cell(19, 5, WALL);
        Enemy right = new Enemy(20, 5, 0, 0, 0, (byte) 6, 7);
        // With a wall to the left, it faces 2 and is 1 wide.
        assertEquals(2, right.facing);
        assertEquals(1, right.width);

        Enemy extended = new Enemy(3, 5, 0, 0, 0, (byte) 6, -7);
        // A negative last argument gives state 3, height 2 + 15 and mode 7.
        assertEquals(3, extended.state);
        assertEquals(2 + 15, extended.height);
        assertEquals(7, extended.mode);
    }

    @Test
    public void ladderMeasuresTheColumnBelowIt()
    {
        cell(8, 3, 56);
        for (int row = 4; row < 8; row++)
            cell(8, row, PASS);
        cell(8, 8, WALL);
        Enemy ladder = new Enemy(8, 3, 0, 0, 0, (byte) 12, 0);
        assertEquals(PASS, cell(8, 3));
        // Four PASS cells below the ladder, then the wall, give 16 + 64 - 12 = 68.
        assertEquals(16 + 4 * 16 - 12, ladder.height);
    }

    @Test
    public void kickedBlockSlidesAwayFromTheHero()
    {
        Hero.worldX = 2 << 4;
        Enemy block = new Enemy(8, 10, 0, 0, 0, (byte) 3, 0);
        block.interact(0, 2);
        // A hero at x 32, left of the block at 128, sends it right at 6. A hero at 192, to its
        // right, sends it left at -6.
        assertEquals(6, block.velocityX);
        Hero.worldX = 12 << 4;
        Enemy other = new Enemy(8, 10, 0, 0, 0, (byte) 3, 0);
        other.interact(0, 2);
        assertEquals(-6, other.velocityX);
    }

    @Test
    public void triggersSendAZoneOnce()
    {
        cell(2, 10, WALL);
        Enemy switchOnWall = new Enemy(3, 10, 0, 0, 0, (byte) 8, 7);
        // The switch at (3, 10) has a wall to its left. It sends a 128 by 128 (8 cell) kind 2 zone
        // starting at column 4, row 6, then returns false once spent.
        assertTrue(switchOnWall.interact(1, 0));
        Sprite zone = (Sprite) GameView.bullets.get(0);
        assertEquals(2, zone.kind);
        assertEquals(4 << 4, zone.x);
        assertEquals(6 << 4, zone.y);
        assertEquals(128, zone.width);
        assertEquals(128, zone.height);
        assertFalse("spent", switchOnWall.interact(1, 0));

        cell(21, 10, WALL);
        Enemy switchBeforeWall = new Enemy(20, 10, 0, 0, 0, (byte) 8, 7);
        switchBeforeWall.interact(1, 0);
        // With the wall to the right at column 21, the zone starts at column 12 and lies on the
        // side away from the wall.
        assertEquals(12 << 4, ((Sprite) GameView.bullets.get(1)).x);

        Enemy corner = new Enemy(2, 2, 0, 0, 0, (byte) 9, 0);
        corner.interact(0, 0);
        Sprite cornerZone = (Sprite) GameView.bullets.get(2);
        // The kind 9 at (2, 2) gives a zone starting at the map's corner.
        assertEquals(0, cornerZone.x);
        assertEquals(0, cornerZone.y);
    }

    @Test
    public void saveStoreLoadsWhatWasSaved() throws Exception
    {
        // A store never saved loads nothing.
        assertFalse(new SaveStore("rules-missing").load());
        // Saving 3 then 4 to one name shows that the second save replaces the first.
        for (int value = 3; value < 5; value++)
        {
            SaveStore out = new SaveStore("rules");
            out.output.writeInt(value);
            out.save();
            SaveStore in = new SaveStore("rules");
            assertTrue(in.load());
            assertEquals(value, in.input.readInt());
        }
    }

    @Test
    public void locTextNumbersEntriesByNewlineAndBar() throws Exception
    {
        // locText reads the resource /loc-sample and numbers its entries from 1, splitting them at
        // newlines and bars. The fourth entry is empty.
        Method locText = GameView.class.getDeclaredMethod("locText", String.class, int.class);
        locText.setAccessible(true);
        GameView view = new GameView();
        String[] expected = {"one", "two", "three", "", "five", "six"};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], locText.invoke(view, "/loc-sample", i + 1));
    }

    @Test
    public void drawTypeTextBreaksPagesAtLinesAndWords() throws Exception
    {
        // drawTypeText is static, so it is invoked on null. It returns the offset where the next
        // page starts, or -1 when the text ends on this page. As called here, the fourth and fifth
        // arguments bound the width and height and the last is the start offset.
        Method draw = GameView.class.getDeclaredMethod("drawTypeText", int.class, int.class, int.class,
                int.class, int.class, int.class);
        draw.setAccessible(true);
        GameView.screenW = 176;
        GameView.screenH = 208;
        GameView.g = Image.createImage(176, 208).getGraphics();
        GameView.textFont = Font.getDefaultFont();
        // This height fits two lines but not a third.
        int twoLines = 2 * GameView.textFont.getHeight() - 4;

        GameView.texts[0] = new StringBuffer("a;b;c ");
        // ';' breaks lines, so "a;b;c " fills two lines and the third, c, starts at offset 4.
        assertEquals("the third line starts the next page", 4, draw.invoke(null, 0, 0, 0, 176, twoLines, 0));
        assertEquals(-1, draw.invoke(null, 0, 0, 0, 176, twoLines, 4));

        GameView.texts[0] = new StringBuffer("aaaa bbbb cccc ");
        int oneWord = GameView.textFont.stringWidth("aaaa ");
        // With one word per line, two lines take "aaaa bbbb". The next page starts at offset 9,
        // the space before cccc.
        assertEquals("one before the word that did not fit", 9, draw.invoke(null, 0, 0, 0, oneWord, twoLines, 0));
        assertEquals(-1, draw.invoke(null, 0, 0, 0, 176, twoLines, 0));
    }
}
