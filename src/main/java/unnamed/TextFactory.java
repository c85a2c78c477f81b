package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.ea.nfs10.MonkeyApp;

/**
 * The strings of the game by text id, the three system fonts that draw them and the Graphics of
 * the frame being painted. An id that nothing shows has no string and gives an empty text.
 */
final class TextFactory {

    /**
     * Same order as the upgrade names 270-274, so stat n matches upgrade 270 + n.
     */
    private static final String[] STAT_NAMES = {"Acceleration", "Speed", "Power", "Nitro", "Handling"};
    /**
     * Null until init; font() before init throws NullPointerException.
     */
    private static Font[] fonts;
    /**
     * Holds the last Graphics set; only meaningful while that frame paints.
     */
    private static Graphics graphics;

    private TextFactory() {}

    /**
     * Makes the fonts 0, 1 and 2: the small, medium and large system fonts.
     */
    public static void init(MonkeyApp app) {
        fonts = new Font[]{Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)};
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static Graphics graphics() {
        return graphics;
    }

    public static Font font(int font) {
        // Index 0, 1 or 2; anything else throws ArrayIndexOutOfBoundsException.
        return fonts[font];
    }

    /**
     * A new Text of the string of id; the callers pass no parts (null).
     */
    public static Text build(int id, Text[] parts) {
        // Always a fresh Text, so the caller may change it. A template such as 190 keeps its "%"
        // marks for Text.format to fill.
        return new Text(string(id));
    }

    /**
     * A new Text of the name of car stat n (the five progress fields of a car); the callers pass
     * arg 0 and no parts.
     */
    public static Text create(int n, int arg, Text[] parts) {
        // n must be 0..4; stat n's name is the upgrade name 270 + n without " upgrade".
        return new Text(STAT_NAMES[n]);
    }

    public static String string(int id) {
        switch(id) {
        // The separators of a race time mm:ss.t, and the time of an event never finished.
        case 2:
            return ":";

        case 4:
            return ".";

        case 6:
            // Seven chars, the width of a time mm:ss.t built with separators 2 and 4, so both fill
            // the same space.
            return "--:--.-";

        case 8:
            return "Race from coast to coast, win the events and stay ahead of the police.";

        // Sound settings: off, on, and the music modes.
        case 9:
            return "Off";

        case 10:
            return "On";

        // Its own id, though the same word as 10, so either setting's label can change alone.
        case 14:
            return "On";

        case 15:
            return "All";

        case 19:
            // Ends in a space; the version number is appended after it.
            return "Version ";

        case 43:
            return "Press any key";

        // The questions of the modal states 17 and 18.
        case 64:
            return "Quit the game?";

        case 67:
            return "Start a new career? Your progress will be lost.";

        // Event kinds by event type (mapIconD): 0, 1, 2, 4, and 3, 6, 7.
        case 137:
            return "Circuit race";

        case 138:
            return "Police pursuit";

        case 139:
            return "Sprint race";

        case 140:
            return "Police escape";

        case 141:
            return "Special challenge";

        // People: the rivals of the map nodes (mapIconE) and the speakers of the message slots.
        case 142:
            return "Rico";

        case 143:
            return "Nina";

        case 144:
            return "Kingpin";

        case 145:
            return "Jess";

        case 146:
            return "Sarge";

        case 147:
            return "Marco";

        case 148:
            return "Vince";

        case 149:
            return "Tasha";

        case 150:
            return "Duke";

        case 154:
            return "Select";

        case 155:
            return "Back";

        // Event type names (eventTypeTextId): 0, 1, 2, 3 (also 6 and 7), 4.
        case 181:
            return "Race";

        case 183:
            return "Pursuit";

        case 184:
            return "Sprint";

        case 185:
            return "Challenge";

        case 187:
            return "Escape";

        // A locked node: its kind and the stars it still needs.
        case 190:
            // First "%" the kind, then the count: parts "Sprint race" and "2" give "Sprint race:
            // unlock with 2 more stars".
            return "%: unlock with % more stars";

        case 192:
            return "Best time";

        // Goals of event types 7, 4, 6 and 3 for the race kind 0 and the others (label 32).
        case 193:
            return "Finish ahead of every rival without a wreck";

        case 194:
            return "Beat every rival to the finish";

        case 195:
            return "Escape the police";

        case 196:
            return "Escape the police before they wreck your car";

        case 197:
            return "Wreck the target car";

        case 198:
            return "Wreck every target car";

        case 200:
            return "Destination";

        case 212:
            return "Best score";

        case 232:
            return "Reward";

        case 243:
            return "km/h";

        case 248:
            return "Lose the police or reach the finish";

        case 256:
            return "Lose the police before they wreck your car";

        // Car names: car i of /cars.bin carries id 260 + i.
        case 260:
            // Ten names, cars 0-9; a car 10 would take 270, the first upgrade name.
            return "Camaro Z28";

        case 261:
            return "Mustang Boss 302";

        case 262:
            return "BMW M3 GTS";

        case 263:
            return "Taurus SHO";

        case 264:
            return "Shelby GT500";

        case 265:
            return "Nissan GT-R";

        case 266:
            return "Lamborghini Murcielago";

        case 267:
            return "Police cruiser";

        case 268:
            return "Police interceptor";

        case 269:
            return "Sedan";

        // Prize kinds 0-4 (prizeKindTextId): an upgrade of one of the car stats.
        case 270:
            return "Acceleration upgrade";

        case 271:
            return "Speed upgrade";

        case 272:
            return "Power upgrade";

        case 273:
            return "Nitro upgrade";

        case 274:
            return "Handling upgrade";

        // The seven map nodes, west to east.
        case 276:
            return "San Francisco";

        case 277:
            return "Death Valley";

        case 278:
            return "Las Vegas";

        case 279:
            return "Route 12";

        case 280:
            return "Independence";

        case 281:
            return "Chicago";

        case 282:
            return "New York";

        // The messages of the scripts in /cinematics.bin.
        case 284:
            return "Welcome to the streets. Win races to earn stars, and the stars open the road east.";

        case 285:
            return "Think you can keep up? See you at the finish.";

        case 286:
            return "The police are out in force from here on. Watch for roadblocks, use your nitro to break away, and do not stop until you have lost them.";

        case 287:
            return "All units, stop that car!";

        case 288:
            return "This is the last stretch. Beat me here and the whole country will know your name.";

        case 289:
            return "A race from coast to coast: start in San Francisco and finish in New York.";

        // Help pages: title and body pairs.
        case 300:
            // Each page is a title at an even id and its body at the next id: 300/301, 302/303,
            // 304/305.
            return "Controls";

        case 301:
            return "Hold up or 2 to accelerate and down or 8 to brake. Steer with left and right, or 4 and 6. Fire or 5 uses the nitro.";

        case 302:
            return "Career";

        case 303:
            return "Win events on the map to earn stars. Stars open new places on the map, and the events give cars and upgrades.";

        case 304:
            return "Police";

        case 305:
            return "The police chase anyone who races. Keep clear of roadblocks and spikes, and do not let them wreck your car.";

        // Race help: two general pages, then a page for each race kind 0-5 and 7 (title 185, body
        // 326); the boss chase, 6, has none.
        case 310:
            return "Driving";

        case 311:
            return "Hold up or 2 to speed up, down or 8 to brake, and steer with left and right or 4 and 6. Fire or 5 burns the nitro while the bar lasts.";

        case 312:
            return "Damage";

        case 313:
            return "Crashes damage your car. When the damage is too great, the race is over.";

        case 314:
            // Kind k's pair is 314 + 2k and 315 + 2k: kind 5 gives 324 "Takedown" and 325.
            return "Race";

        case 315:
            return "Finish in first place to win the race.";

        case 316:
            return "Pursuit";

        case 317:
            return "The police are on your tail. Reach the finish before they wreck your car.";

        case 318:
            return "Sprint";

        case 319:
            return "Be the first to reach the end of the road.";

        case 320:
            return "Chase";

        case 321:
            return "The police are on your tail. Leave them far behind, or reach the finish before they wreck your car.";

        case 322:
            return "Escape";

        case 323:
            return "Keep ahead of the police all the way to the finish line.";

        case 324:
            return "Takedown";

        case 325:
            return "Wreck the target car before it reaches the finish.";

        case 326:
            return "Beat every rival to the finish line.";

        // The seven map nodes, a line each.
        case 330:
            return "Steep hills and tight corners by the bay.";

        case 331:
            return "Long straights through the desert heat.";

        case 332:
            return "Neon lights and wide boulevards.";

        case 333:
            return "An open highway across the plains.";

        case 334:
            return "Country roads in the heart of the land.";

        case 335:
            return "Busy streets in the windy city.";

        case 336:
            return "The last race, in the city that never sleeps.";

        // 22, the fallback of the id tables, stays empty.
        default:
            // Never null, so callers can build a Text from any id.
            return "";
        }
    }
}
