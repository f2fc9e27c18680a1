import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless host. The host loads the game's classes through its
 * own class loader, so the running game is reached by reflection.
 */
final class Phone
{
    /**
     * Canvas key codes for '*' and '#'.
     */
    static final int STAR = 42, POUND = 35;

    /**
     * Both are replaced on every start. view is the GameView that all reads and keys go to.
     */
    static Object midlet;
    static Object view;

    /**
     * Starts the MIDlet afresh: the first call starts the host, later ones end the running MIDlet
     * and start a new one, with the saved progress kept unless clearSaves.
     */
    static void start(boolean clearSaves) throws Exception
    {
        Object old = MIDletBridge.getCurrentMIDlet();
        if (old == null)
            Headless.main(new String[] {"Startup"});
        else
        {
            // Only a MIDlet this class started, and that still runs, is ended here.
            if (old == midlet && get("running").equals(Boolean.TRUE))
            {
                // GameView.stop clears the lists that are made when the logo has been shown
                waitFor(() -> state() != 0);
                MIDletBridge.getMIDletAccess((MIDlet) old).destroyApp(true);
            }
            Common host = (Common) MIDletBridge.getMicroEmulator();
            if (clearSaves)
                host.getRecordStoreManager().deleteStores();
            host.initMIDlet(true);
        }
        // old is null on the first call. Later it is the ended MIDlet, so a stale one is never
        // taken.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Startup"));
        midlet = MIDletBridge.getCurrentMIDlet();
        // The MIDlet's game field holds the GameView.
        view = field(midlet.getClass(), "game").get(midlet);
        waitFor(() -> get("running").equals(Boolean.TRUE));
    }

    /** Starts afresh with no saved progress, answers the sound question and waits for the menu. */
    static void toMenu(int soundKey) throws Exception
    {
        start(true);
        answerSound(soundKey);
    }

    static void answerSound(int soundKey) throws Exception
    {
        waitState(1);
        // The key waits for the dialog, so it is not pressed before the question shows.
        waitFor(() -> get("dialogOpen").equals(Boolean.TRUE));
        tap(soundKey, () -> state() != 1);
        // Loading runs between the answer and the menu.
        waitState(2);
    }

    /** From the menu with no saved progress: Play, then 5 through the stage intro into play. */
    static void toPlay() throws Exception
    {
        tap(53, () -> state() == 6);
        pageThrough(() -> state() == 4);
        waitFor(() -> get(get("players"), "standing").equals(Boolean.TRUE));
    }

    /** Presses 5 page after page until done holds. */
    static void pageThrough(Callable<Boolean> done) throws Exception
    {
        while (!done.call())
        {
            // Each press is held until one of the three page counters moves or done holds, so each
            // press turns exactly one page.
            int page = num(null, "pageStart") + num(null, "helpPos") + num(null, "finalPage");
            tap(53, () -> done.call()
                    || page != num(null, "pageStart") + num(null, "helpPos") + num(null, "finalPage"));
        }
    }

    static int state()
    {
        return num(null, "state");
    }

    static int num(Object of, String name)
    {
        return ((Number) get(of, name)).intValue();
    }

    /** Waits until the main loop has counted one more frame. */
    static void nextFrame() throws Exception
    {
        int frame = num(null, "cnt");
        waitFor(() -> num(null, "cnt") != frame);
    }

    static void waitState(int state) throws Exception
    {
        waitFor(() -> state() == state);
    }

    /** Holds key until done holds, then lets it go and waits until the game has seen that. */
    static void tap(int key, Callable<Boolean> done) throws Exception
    {
        // Keys go straight to the view's own keyPressed and keyReleased.
        key("keyPressed", key);
        try
        {
            waitFor(done);
        }
        finally
        {
            // The key is released even when the wait times out, so no later test starts with it
            // held.
            key("keyReleased", key);
        }
        // Two frames after the release let the game see it. A MIDlet that has ended counts no
        // frames, and waiting would only time out.
        if (get("running").equals(Boolean.TRUE))
        {
            nextFrame();
            nextFrame();
        }
    }

    static void key(String method, int key) throws Exception
    {
        // getDeclaredMethod looks only at the view's own class, not at inherited methods.
        Method m = view.getClass().getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(view, key);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Every wait gives up after 20 seconds, polling every 5 ms. The error names the state, or
        // -1 before any view.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out in state " + (view == null ? -1 : state()));
            Thread.sleep(5);
        }
    }

    /** The objects held in one of GameView's ObjectLists. */
    static List<Object> items(String list) throws Exception
    {
        Object objects = get(list);
        Method at = objects.getClass().getMethod("get", int.class);
        List<Object> items = new ArrayList<Object>();
        // Slots run from size-1 down to 0. Freed slots below size hold null and are skipped, so
        // items come highest slot first.
        for (int i = num(objects, "size"); --i >= 0;)
        {
            Object item = at.invoke(objects, i);
            if (item != null)
                items.add(item);
        }
        return items;
    }

    /** The first actor of that kind in the room, or null. */
    static Object enemy(int kind) throws Exception
    {
        // The highest slot of that kind is found first, because items runs backwards.
        for (Object enemy : items("enemies"))
            if (num(enemy, "kind") == kind)
                return enemy;
        return null;
    }

    /** A field of the GameView, or of an object of the game's. */
    static Object get(String name)
    {
        return get(null, name);
    }

    static Object get(Object of, String name)
    {
        try
        {
            // With of null the field is read from the view. Only fields declared on the object's
            // own class are found.
            return field(of == null ? view.getClass() : of.getClass(), name).get(of == null ? view : of);
        }
        catch (Exception e)
        {
            // A failed lookup fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    static void set(Object of, String name, Object value) throws Exception
    {
        field(of == null ? view.getClass() : of.getClass(), name).set(of == null ? view : of, value);
    }

    static Field field(Class<?> type, String name) throws Exception
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
