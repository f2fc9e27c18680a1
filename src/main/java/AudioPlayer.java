/*
 * Wraps one MIDP Player that load() builds from a bundled resource, then realizes and prefetches
 * before play() or stop() use it. Loading a new file first releases the previous player, so at
 * most one player is held at a time. The volume level is applied at each play() call rather than
 * at load. Any load failure turns the instance off until a later load succeeds.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer
{

    private Player player;
    public VolumeControl volumeControl;
    private boolean volumeSet = false;
    private int volume;
    private boolean enabled = true;

    public AudioPlayer()
    {
        volume = 80;
    }

    /**
     * Type 0 loads MIDI and type 1 loads WAV. Realize and then prefetch must come before play(),
     * which starts only a player in the PREFETCHED state.
     */
    public final void load(String audioFile, byte type)
    {
        if (player != null) release();
        try
        {
            switch (type)
            {
                default: break;
                //MIDI
                case 0:
                    if (!volumeSet) volume = 80;
                    player = Manager.createPlayer(getClass().getResourceAsStream(audioFile), "audio/midi");
                    break;
                //Sound Effects
                case 1:
                    if (!volumeSet) volume = 100;
                    player = Manager.createPlayer(getClass().getResourceAsStream(audioFile), "audio/x-wav");
                    break;
            }
            player.realize();
            player.prefetch();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            enabled = true;
        }
        catch (Exception ex)
        {
            System.out.println(ex);
            enabled = false;
        }
    }

    public final boolean isPrefetched()
    {
        // A missing player counts as prefetched, so this returns false only for an existing player
        // in some other state.
        if (player != null) if (player.getState() != player.PREFETCHED) return false;
        return true;
    }

	//-1 loop forever
	// 1 play once

    public final void play(int numberOfLoops)
    {
        if (!enabled) return;
        if (player == null) return;
        try
        {
            if (volumeControl != null)
                volumeControl.setLevel(volume);
            // Starting only from PREFETCHED means a call made while already playing does nothing,
            // so the loop count is not reset mid-play.
            if (player.getState() == player.PREFETCHED)
            {
                player.setLoopCount(numberOfLoops);
                player.start();
            }
        }
        catch (Exception ex)
        {
            System.out.println(ex);
        }
    }

    public final void stop()
    {
        if (!enabled) return;
        if (player == null) return;
        if (player.getState() == player.STARTED)
        {
            try
            {
                player.stop();
            }
            catch (Exception ex)
            {}
        }
    }

    private void release()
    {
        if (player != null)
        {
            stop();
            // Spins until the player leaves STARTED, then closes it and drops the reference so the
            // next load starts clean.
            while (player.getState() == player.STARTED)
            {}
            player.close();
            player = null;
        }
    }

}
