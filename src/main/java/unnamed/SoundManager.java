package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music and effect sounds. One player plays the current track and another the effect sound,
 * so an effect doesn't cut the music.
 */
final class SoundManager {

    // The resource each track plays: 0 (the level's music) and 1 (the music that switching music on
    // starts when no level track is queued) play the one music file; 2 and 3 the cancel and scroll
    // sounds.
    private static final short[] trackFiles = {126, 126, 124, 125};
    // playSfx plays the accept sound.
    private static final short sfxFile = 123;

    /**
     * Made on the first get() and kept for the whole run; every caller shares this one.
     */
    private static SoundManager instance;

    private ResourceLoader source;
    /**
     * -1 is the MMAPI loop count for playing without end, so tracks loop until setLoop(1).
     */
    private int loopCount = -1;
    Player track;
    int trackIndex = -1;
    private Player sfx;

    public static SoundManager get() {
        if(instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public final void setSource(ResourceLoader loader) {
        source = loader;
    }

    /**
     * GameModel decides what may play; switching music off stops the track playing.
     */
    public final synchronized void setMusicOn(boolean on) {
        if(!on) {
            stopTrack(trackIndex);
        }
    }

    /**
     * 0 loops the next track, 1 plays it once.
     */
    public final void setLoop(int mode) {
        loopCount = mode == 0 ? -1 : 1;
    }

    /**
     * The callers pass -1 before a level's track and 1 before any other; every track plays on the
     * one track player, so the value changes nothing here.
     */
    public final void selectTrack(int track) {
    }

    public final synchronized void playTrack(int index) {
        // The old track closes first, so two tracks never sound at once.
        close(track);
        // The loop count is read now: setLoop must come before playTrack to affect this track.
        track = play(trackFiles[index], loopCount);
        // Set even when play returned null, so stopTrack still clears the index of a silent track.
        trackIndex = index;
    }

    public final synchronized void stopTrack(int index) {
        // A stale index, of a track already replaced, stops nothing.
        if(index == trackIndex) {
            close(track);
            track = null;
            trackIndex = -1;
        }
    }

    public final synchronized void stopAll() {
        stopTrack(trackIndex);
        close(sfx);
        sfx = null;
    }

    public final synchronized void playSfx() {
        // Each effect closes the one before, so effects never overlap, though music and effect do.
        close(sfx);
        sfx = play(sfxFile, 1);
    }

    /**
     * Returns null when the sound can't play. The .amr files hold WAV, as MicroEmulator has no AMR
     * player. Without an audio device the emulator throws IllegalArgumentException as well as
     * MediaException and IOException, so any exception is taken as "no sound".
     */
    private Player play(int file, int loops) {
        try {
            Player player = Manager.createPlayer(source.openStream(file),
                    Resources.FILE_NAMES[file].endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            player.prefetch();
            // Playing once is every player's default; the emulator's sampled player would take a
            // loop count of 1 as one extra pass.
            if(loops != 1) {
                player.setLoopCount(loops);
            }
            player.start();
            return player;
        } catch(Exception e) {
            // Also covers a source never set: every sound is then null rather than an exception.
            return null;
        }
    }

    private static void close(Player player) {
        if(player != null) {
            player.close();
        }
    }
}
