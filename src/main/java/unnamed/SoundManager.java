package unnamed;

/**
 * The music and effect sounds.
 */
final class SoundManager {

    private static SoundManager instance;

    static SoundManager get() {
        if(instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    final void setSource(ResourceLoader loader) {
    }

    final void setMusicOn(boolean on) {
    }

    final void setLoop(int mode) {
    }

    final void selectTrack(int track) {
    }

    final void playTrack(int index) {
    }

    final void stopTrack(int index) {
    }

    final void stopAll() {
    }

    final void playSfx() {
    }
}
