package unnamed;

/**
 * Tables by progress level (1-based in the data, so entry 0 is level 1) and the text ids of the
 * help and result labels. levelTimes is the player's health (GameModel.getMaxHealth), the 16.16
 * speedScales and powerScales scale a car's acceleration and gear speeds, levelSpeeds and
 * levelBonuses are its brake and grip ramps, levelMaxes its nitro (times 3 seconds).
 */
interface LevelData {

    /**
     * Entry i is level i + 1, so level 3 has health 140.
     */
    int[] levelTimes = {100, 120, 140, 160, 180};
    /**
     * These are 16.16 values: 72089 / 65536 is 1.1, so each level adds about 0.1. levelMaxes 65536
     * means 3 seconds of nitro.
     */
    int[] levelSpeeds = {65536, 72089, 78643, 85196, 91750};
    int[] levelBonuses = {6553, 9830, 13107, 16384, 19660};
    int[] levelRanges = {65536, 72089, 78643, 85196, 91750};
    int[] unitBonuses = {65536, 72089, 78643, 85196, 91750};
    int[] speedScales = {65536, 68812, 72089, 75366, 78643};
    int[] powerScales = {65536, 68812, 72089, 75366, 78643};
    int[] levelMaxes = {65536, 72089, 78643, 85196, 91750};
    int[] rewardsA = {1000, 2000, 3000, 4000, 5000};
    int[] rewardsB = {500, 1000, 1500, 2000, 2500};
    byte[] levelFlags = {0, 0, 1, 0, 1, 0, 2};
    short[] labelRows = {330, 331, 332, 333, 334, 335, 336};
    short[] labelKeys = {300, 301, 302, 303, 304, 305};
    short[] raceHelpTextIds = {310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321, 322, 323, 324, 325, 22, 22, 185, 326};
}
