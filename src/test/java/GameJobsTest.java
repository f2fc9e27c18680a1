/*
 * Plays the game end to end in the emulator. Each test starts the MIDlet afresh through Phone,
 * holds keys until a condition read from GameView's fields holds, then checks the fields. The
 * state numbers waited on follow the jobs: 0 at the logo, 1 at the sound question, 2 in the menu,
 * 6 at a stage intro, 4 in play, 5 in help, 8 at the continue question and 9 on the final pages.
 * hero, leaveRight and playsFromTheStart are steps that several tests share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * One test a job, each through the MIDlet running in MicroEmulator, started afresh. Keys are
 * Canvas key codes: '0' to '9' are 48 to 57.
 */
public class GameJobsTest
{
    /**
     * From the tests below: 2 and 8 move the menu selection, 5 selects, fires and turns pages, 6
     * walks right, 2 in play jumps and 0 throws a bomb.
     */
    static final int KEY0 = 48, KEY2 = 50, KEY5 = 53, KEY6 = 54, KEY8 = 56;

    static Object hero()
    {
        // The hero is the single object in GameView's players field. It is read afresh on every
        // call, not kept.
        return Phone.get("players");
    }

    static int hero(String field)
    {
        // A missing field or a non-number value surfaces as an AssertionError from Phone.get or a
        // ClassCastException.
        return Phone.num(hero(), field);
    }

    /** Once the hero stands, puts it near the right edge and walks right until the room changes. */
    static void leaveRight() throws Exception
    {
        // The room is taken before the move so that the tap can tell when it has changed.
        int room = Phone.num(null, "substage");
        // The hero is moved only once play runs, no death fall is under way and it stands on
        // ground.
        Phone.waitFor(() -> Phone.state() == 4 && hero("deathTimer") == 0
                && Boolean.TRUE.equals(Phone.get(hero(), "standing")));
        // The tap also stops when play is left, because leaving the last room of a stage opens the
        // next intro (6) or the final pages (9) rather than another room.
        Phone.set(hero(), "worldX", 470);
        Phone.tap(KEY6, () -> Phone.num(null, "substage") != room || Phone.state() != 4);
    }

    /** From the stage 1 intro: 5 through its pages, then play in room 0 with ammo 8 and health 5. */
    static void playsFromTheStart() throws Exception
    {
        assertEquals(1, Phone.num(null, "stage"));
        Phone.pageThrough(() -> Phone.state() == 4);
        // One frame passes so that the room and hero fields read below have been set up by the
        // main loop.
        Phone.nextFrame();
        assertEquals(0, Phone.num(null, "substage"));
        assertEquals(8, hero("ammo"));
        assertEquals(5, hero("health"));
    }

    @Test
    public void startShowsLogoThenSoundQuestionThenLoadingThenMenu() throws Exception
    {
        // This start clears saves, so the whole start sequence shows from the logo, state 0.
        Phone.start(true);
        assertEquals(0, Phone.state());
        // STAR answers yes, so sound is on.
        Phone.answerSound(Phone.STAR);
        assertEquals(Boolean.TRUE, Phone.get("sound"));
        // the loading bar ran every step and loaded the sheets
        assertTrue(Phone.num(null, "loadStep") > Phone.num(null, "loadStepMax"));
        assertNotNull(((Object[]) Phone.get("Images"))[14]);

        // toMenu restarts with the saves cleared, and POUND answers no.
        Phone.toMenu(Phone.POUND);
        assertEquals(Boolean.FALSE, Phone.get("sound"));
        assertEquals(0, Phone.num(null, "menuIndex"));
    }

    @Test
    public void menuMovesSelectionAndSwitchesSound() throws Exception
    {
        Phone.toMenu(Phone.POUND);
        // The selection moves 0 to 1 to 2 with 8, back to 1 with 2, then to 2 again.
        Phone.tap(KEY8, () -> Phone.num(null, "menuIndex") == 1);
        Phone.tap(KEY8, () -> Phone.num(null, "menuIndex") == 2);
        Phone.tap(KEY2, () -> Phone.num(null, "menuIndex") == 1);
        Phone.tap(KEY8, () -> Phone.num(null, "menuIndex") == 2);
        // Selecting entry 2 flips sound each time, and the menu stays open (state 2).
        Phone.tap(KEY5, () -> Phone.get("sound").equals(Boolean.TRUE));
        Phone.tap(KEY5, () -> Phone.get("sound").equals(Boolean.FALSE));
        assertEquals(2, Phone.state());
    }

    @Test
    public void helpTurnsPagesAndReturnsToMenu() throws Exception
    {
        Phone.toMenu(Phone.POUND);
        Phone.tap(KEY8, () -> Phone.num(null, "menuIndex") == 1);
        // Entry 1 opens help.
        Phone.tap(KEY5, () -> Phone.state() == 5);
        // helpPos is read only once the help screen has settled.
        Phone.waitFor(() -> Phone.get("screenChanged").equals(Boolean.FALSE));
        assertTrue("the help text has a second page", Phone.num(null, "helpPos") > 0);
        Phone.pageThrough(() -> Phone.state() == 2);
        // Leaving help resets its page position to 0.
        assertEquals(0, Phone.num(null, "helpPos"));
    }

    @Test
    public void newGameShowsStageOneIntroThenPlaysRoomZero() throws Exception
    {
        Phone.toMenu(Phone.POUND);
        // With no save, entry 0 goes straight to the stage intro with no continue question.
        Phone.tap(KEY5, () -> Phone.state() == 6);
        playsFromTheStart();
    }

    @Test
    public void playWalksJumpsFiresAndBombs() throws Exception
    {
        Phone.toMenu(Phone.POUND);
        Phone.toPlay();
        int ammo = hero("ammo");
        // Key 5 in play fires a kind 0 bullet and costs one ammo.
        Phone.tap(KEY5, () -> Phone.items("bullets").stream().anyMatch(b -> Phone.num(b, "kind") == 0));
        assertEquals(ammo - 1, hero("ammo"));

        int x = hero("worldX");
        Phone.tap(KEY6, () -> hero("worldX") >= x + 16);

        // The jump is measured from rest, so the walk must have stopped first.
        Phone.waitFor(() -> Phone.get(hero(), "standing").equals(Boolean.TRUE) && hero("velX") == 0);
        int y = hero("worldY");
        // worldY falls as the hero rises. The jump ends when it stands again at the same height.
        Phone.tap(KEY2, () -> hero("worldY") < y);
        Phone.waitFor(() -> Phone.get(hero(), "standing").equals(Boolean.TRUE) && hero("worldY") == y);

        // Key 0 throws a kind 1 bomb. The same Sprite later turns into the kind 2 blast, 64 wide
        // and on side 1.
        Phone.tap(KEY0, () -> Phone.items("bullets").stream().anyMatch(b -> Phone.num(b, "kind") == 1));
        Object bomb = Phone.items("bullets").stream().filter(b -> Phone.num(b, "kind") == 1).findFirst().get();
        Phone.waitFor(() -> Phone.num(bomb, "kind") == 2);
        assertEquals("the blast belongs to the side that hurts the hero", 1, Phone.num(bomb, "side"));
        assertEquals(64, Phone.num(bomb, "width"));
    }

    @Test
    public void actorsHitAndAreHit() throws Exception
    {
        Phone.toMenu(Phone.POUND);
        Phone.toPlay();
        // the pickup beside the start
        Phone.tap(KEY6, () -> hero("health") == 8);
        assertEquals(5, hero("ammo"));
        assertNull(Phone.enemy(1));

        // the walker ahead shoots: one shot costs one point
        Phone.tap(KEY6, () -> hero("health") < 8 || hero("deathTimer") > 0);
        assertEquals(7, hero("health"));
        Object walker = Phone.enemy(2);
        // The walker is waited on until it is idle and inactive, and health is unchanged
        // meanwhile.
        Phone.waitFor(() -> Phone.num(walker, "state") == 0 && Phone.get(walker, "active").equals(Boolean.FALSE));
        assertEquals(7, hero("health"));
        // Firing until the walker's state becomes 1 hits it without the hero dying. It is pushed
        // right, away from the hero, and later leaves the list.
        Phone.tap(KEY5, () -> Phone.num(walker, "state") == 1 || hero("deathTimer") > 0);
        assertEquals(0, hero("deathTimer"));
        assertTrue("knocked away from the hero", Phone.num(walker, "velocityX") > 0);
        Phone.waitFor(() -> Phone.enemy(2) == null);

        // the spike further on starts the death fall, and the room loads again as it was entered
        Phone.tap(KEY6, () -> hero("deathTimer") > 0);
        // After the death fall the room reloads with the values the hero had on entering it:
        // worldX 32, ammo 8 and health 5.
        Phone.waitFor(() -> hero("deathTimer") == 0 && Phone.state() == 4);
        Phone.nextFrame();
        assertEquals(32, hero("worldX"));
        assertEquals(8, hero("ammo"));
        assertEquals(5, hero("health"));

        // touching the walker does the same
        Phone.tap(KEY6, () -> hero("deathTimer") > 0);
        assertTrue("not killed by shots", hero("health") > 0);
        assertTrue(Phone.enemy(2) != null);
    }

    @Test
    public void leavingARoomSavesAndARestartOffersToContinue() throws Exception
    {
        Phone.toMenu(Phone.POUND);
        Phone.toPlay();
        // One shot leaves ammo 7, so the save made on leaving the room can be told apart from a
        // fresh start.
        Phone.tap(KEY5, () -> hero("ammo") == 7);
        leaveRight();
        // A new room is entered with the hero at worldX 32.
        Phone.waitFor(() -> Phone.state() == 4 && hero("worldX") == 32);
        Phone.nextFrame();
        assertEquals(1, Phone.num(null, "substage"));
        assertEquals(1, Phone.num(null, "saveSubstage"));
        assertEquals(1, Phone.num(null, "saveStage"));
        assertEquals(7, Phone.num(null, "saveAmmo"));
        assertEquals(5, Phone.num(null, "saveHealth"));

        // This restart keeps the saves, so Play asks whether to continue (state 8).
        Phone.start(false);
        Phone.answerSound(Phone.POUND);
        Phone.tap(KEY5, () -> Phone.state() == 8);
        Phone.waitFor(() -> Phone.get("dialogOpen").equals(Boolean.TRUE));
        // STAR continues in the saved room with the saved ammo.
        Phone.tap(Phone.STAR, () -> Phone.state() == 4);
        Phone.nextFrame();
        assertEquals(1, Phone.num(null, "substage"));
        assertEquals(7, hero("ammo"));

        Phone.start(false);
        Phone.answerSound(Phone.POUND);
        Phone.tap(KEY5, () -> Phone.state() == 8);
        Phone.waitFor(() -> Phone.get("dialogOpen").equals(Boolean.TRUE));
        // POUND declines and starts again from the stage 1 intro.
        Phone.tap(Phone.POUND, () -> Phone.state() == 6);
        playsFromTheStart();
    }

    @Test
    public void stagesFollowEachOtherAndEndWithTheFinalPages() throws Exception
    {
        Phone.toMenu(Phone.POUND);
        Phone.toPlay();
        // Three stages of eight rooms each. Leaving the eighth room opens the next stage intro or,
        // after stage 3, the final pages.
        for (int stage = 1; stage <= 3; stage++)
        {
            for (int room = 0; room < 8; room++)
            {
                assertEquals(stage, Phone.num(null, "stage"));
                leaveRight();
            }
            if (stage < 3)
            {
                Phone.waitState(6);
                assertEquals(stage + 1, Phone.num(null, "stage"));
                assertEquals(0, Phone.num(null, "substage"));
                Phone.pageThrough(() -> Phone.state() == 4);
            }
        }
        Phone.waitState(9);
        Phone.pageThrough(() -> Phone.state() == 2);
        // The final pages end on page 7 and return to the menu.
        assertEquals(7, Phone.num(null, "finalPage"));
    }

    @Test
    public void starPausesPlayResumesAndExitSavesAndEnds() throws Exception
    {
        Phone.toMenu(Phone.POUND);
        Phone.toPlay();
        Phone.tap(KEY6, () -> hero("worldX") >= 48);
        // Once the hero has stopped, its position is steady enough to compare after the pause.
        Phone.waitFor(() -> hero("velX") == 0);
        int x = hero("worldX");
        // STAR opens the menu, so the condition holds at once and only the press and release
        // matter.
        Phone.tap(Phone.STAR, () -> true);
        Phone.waitState(2);
        // Key 5 resumes play in the same room and place.
        Phone.tap(KEY5, () -> Phone.state() == 4);
        assertEquals(x, hero("worldX"));
        assertEquals(0, Phone.num(null, "substage"));

        Phone.tap(Phone.STAR, () -> true);
        Phone.waitState(2);
        Common host = (Common) MIDletBridge.getMicroEmulator();
        // The stores are emptied so that the record read below can only have been written on exit.
        host.getRecordStoreManager().deleteStores();
        // Moves the selection down to entry 3, the entry that ends the MIDlet.
        for (int i = 1; i <= 3; i++)
        {
            int index = i;
            Phone.tap(KEY8, () -> Phone.num(null, "menuIndex") == index);
        }
        Object midlet = Phone.midlet;
        // The MIDlet has ended once the current MIDlet is no longer the one started here.
        Phone.tap(KEY5, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(Boolean.FALSE, Phone.get("running"));
        // Record 1 of store Comet1 holds four ints, read back in this order as 1, 0, 8 and 5.
        // These match stage 1, room 0, the 8 ammo left and health 5.
        RecordStore saved = host.getRecordStoreManager().openRecordStore("Comet1", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved.getRecord(1)));
        assertEquals(1, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(8, in.readInt());
        assertEquals(5, in.readInt());
    }

    @Test
    public void effectsPlayOnlyWithSoundOn() throws Exception
    {
        Phone.toMenu(Phone.POUND);
        // The audio object is taken while sound is off. Playing then creates no player.
        Object audio = Phone.get("sp");
        Phone.toPlay();
        assertNull(Phone.get(audio, "player"));

        // After a restart with sound on, the new MIDlet has its own audio object, and pressing 5
        // from the menu creates a player.
        Phone.toMenu(Phone.STAR);
        Object sounding = Phone.get("sp");
        Phone.tap(KEY5, () -> Phone.get(sounding, "player") != null);
        Player player = (Player) Phone.get(sounding, "player");
        // the host's MIDI player closes itself at the end of the media
        Phone.waitFor(() -> player.getState() == Player.STARTED || player.getState() == Player.CLOSED);
    }
}
