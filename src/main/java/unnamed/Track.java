package unnamed;

/**
 * The road of a race: a centre line of segments, with slots holding each unit's 16.16 position.
 */
final class Track {

    final int allocSlot() {
        return 0;
    }

    final void setPosition(int slot, int pos) {
    }

    final void moveBy(int slot, int delta) {
    }

    final int getLength() {
        return 0;
    }

    final int getPositionOf(int slot) {
        return 0;
    }

    final int getDistanceBetween(int a, int b) {
        return 0;
    }

    final int[] getPointA(int slot) {
        return new int[3];
    }

    final int[] getPointB(int slot) {
        return new int[3];
    }

    final int getSegmentOf(int slot) {
        return 0;
    }

    final int getSegmentStart(int segment) {
        return 0;
    }

    final int indexOfSegment(int segment) {
        return 0;
    }

    final int getSegmentFlags(int segment) {
        return 0;
    }
}
