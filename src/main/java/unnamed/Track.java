package unnamed;

/**
 * The road of a race: a centre line of segments, with slots holding each unit's 16.16 position.
 * A segment has a length, a curve class (-3..3, the sign is the side of the bend), a height and
 * flags (2: traffic brakes). The heading turns along a curve at its class's rate times
 * CommandHandler.turnFactor, the rate at which a lateral offset stretches or shortens the way
 * (Unit.angleSteps), so the world points follow the same bends the units feel. A circuit wraps
 * positions modulo its length; an open road (stage flag 2) does not.
 */
final class Track {

    /**
     * Indexed by the curve class without its sign; class 0 runs straight.
     */
    private static final int[] turnRates = {0, 5170, 14915, 30539};
    private int[] starts;
    private byte[] curves;
    private byte[] flags;
    // Per segment: world x, y, z and heading at its start.
    private int[][] points;
    private int[] headings;
    private int length;
    private boolean circuit;
    /**
     * Starts with 16 slots; allocSlot doubles the array when full.
     */
    private int[] positions = new int[16];
    private int slots;
    private final int[] pointA = new int[3];
    private final int[] pointB = new int[3];

    /**
     * Builds the road from segments of {length 16.16, curve class, height 16.16, flags}.
     */
    public final void load(int[][] segments, boolean closed) {
        int n = segments.length;
        starts = new int[n];
        curves = new byte[n];
        flags = new byte[n];
        points = new int[n][];
        headings = new int[n];
        int pos = 0;
        int x = 0;
        int z = 0;
        int heading = 0;
        for(int i = 0; i < n; i++) {
            starts[i] = pos;
            int segmentLength = segments[i][0];
            // Stored as bytes, so class and flags must fit -128..127.
            curves[i] = (byte)segments[i][1];
            flags[i] = (byte)segments[i][3];
            // y is the segment's height at its start and holds across the segment; getPointAt
            // reads it unchanged.
            points[i] = new int[]{x, segments[i][2], z};
            headings[i] = heading;
            int turn = turnOf(i);
            // Each segment starts where the walk of the one before ends, so the centre line has no
            // gaps.
            int[] end = walk(x, z, heading, turn, segmentLength);
            x = end[0];
            z = end[1];
            // The heading at the end, as headingAt gives at this segment's last position.
            heading += FixedMath.mul(turn, segmentLength);
            pos += segmentLength;
        }
        // The sum of the lengths: segments of 10 and 20 start at 0 and 10, length 30.
        length = pos;
        circuit = closed;
    }

    private int turnOf(int segment) {
        int c = curves[segment];
        // The sign goes on after the multiply, so left and right bends of one class turn alike.
        int rate = FixedMath.mul(turnRates[Math.abs(c)], CommandHandler.turnFactor);
        return c < 0 ? -rate : rate;
    }

    // The point t along an arc from (x, z) at heading h turning by turn per unit: the chord runs
    // at the mean heading.
    private static int[] walk(int x, int z, int h, int turn, int t) {
        // Half the turn over t; with no turn the point runs straight along heading h.
        int mid = h + (FixedMath.mul(turn, t) >> 1);
        return new int[]{x + FixedMath.mul(FixedMath.sin(mid), t), z + FixedMath.mul(FixedMath.cos(mid), t)};
    }

    public final int allocSlot() {
        if(slots == positions.length) {
            // Slots are never freed; 16 full slots grow to 32.
            int[] grown = new int[slots << 1];
            System.arraycopy(positions, 0, grown, 0, slots);
            positions = grown;
        }
        return slots++;
    }

    public final void setPosition(int slot, int pos) {
        positions[slot] = wrap(pos);
    }

    public final void moveBy(int slot, int delta) {
        positions[slot] = wrap(positions[slot] + delta);
    }

    private int wrap(int pos) {
        // On an open road a position passes unchanged, below 0 or past the length.
        if(circuit) {
            // Java's % keeps the dividend's sign: -5 % 100 is -5, moved to 95.
            pos %= length;
            if(pos < 0) {
                pos += length;
            }
        }
        return pos;
    }

    public final int getLength() {
        return length;
    }

    public final boolean isCircuit() {
        return circuit;
    }

    public final int getPositionOf(int slot) {
        return positions[slot];
    }

    /**
     * How far slot b is ahead of slot a; on a circuit the shorter way round.
     */
    public final int getDistanceBetween(int a, int b) {
        int d = positions[b] - positions[a];
        if(circuit) {
            // Length 100, a at 90, b at 10: d = -80 is below -50, so b is 20 ahead.
            int half = length >> 1;
            if(d > half) {
                d -= length;
            } else if(d < -half) {
                d += length;
            }
        }
        return d;
    }

    /**
     * The world point {x, y, z} of the centre line at the slot's position.
     */
    public final int[] getPointAt(int slot) {
        // pointA is shared and overwritten by the next call; copy it to keep it.
        int seg = segmentAt(positions[slot]);
        int t = positions[slot] - starts[seg];
        int[] p = walk(points[seg][0], points[seg][2], headings[seg], turnOf(seg), t);
        pointA[0] = p[0];
        pointA[1] = points[seg][1];
        pointA[2] = p[1];
        return pointA;
    }

    /**
     * The direction {x, y, z} of the centre line at the slot's position.
     */
    public final int[] getDirectionAt(int slot) {
        int seg = segmentAt(positions[slot]);
        int h = headingAt(seg, positions[slot]);
        // A unit vector in the xz plane; y is always 0. pointB is shared like pointA.
        pointB[0] = FixedMath.sin(h);
        pointB[1] = 0;
        pointB[2] = FixedMath.cos(h);
        return pointB;
    }

    private int headingAt(int segment, int pos) {
        return headings[segment] + FixedMath.mul(turnOf(segment), pos - starts[segment]);
    }

    public final int getSegmentOf(int slot) {
        return segmentAt(positions[slot]);
    }

    /**
     * The segment holding a position; positions off an open road fall in its first or last one.
     */
    public final int segmentAt(int pos) {
        int lo = 0;
        int hi = starts.length - 1;
        // Finds the last segment whose start is at or before pos.
        while(lo < hi) {
            // Rounds up so lo = mid always moves; with lo 2 and hi 3, a rounded-down mid would
            // loop forever.
            int mid = lo + hi + 1 >> 1;
            if(starts[mid] <= pos) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    public final int getSegmentStart(int segment) {
        return starts[segment];
    }

    public final int getSegmentCurve(int segment) {
        return curves[segment];
    }

    public final int getSegmentFlags(int segment) {
        return flags[segment];
    }
}
