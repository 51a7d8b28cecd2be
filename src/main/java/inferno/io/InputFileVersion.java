package inferno.io;

public class InputFileVersion {
    /**********************
     * FILE VERSIONS
     **********************/
    /*
     * Each format change adds a new VERSION_XXX constant, numbered without gaps,
     * and CURR_VERSION is set to the newest one.
     */
    public static final int VERSION_001 = 1;
    /**
     * Values run 1, 2, 3 with no gaps, so a version can be compared numerically as older or newer.
     */
    public static final int VERSION_002 = 2;
    public static final int VERSION_003 = 3;
    public static final int VERSION_004 = 4;
    public static final int VERSION_005 = 5;
    public static final int VERSION_006 = 6;
    public static final int VERSION_007 = 7;
    public static final int VERSION_008 = 8;
    public static final int VERSION_009 = 9;
    public static final int VERSION_010 = 10;
    public static final int VERSION_011 = 11;
    public static final int VERSION_012 = 12;
    public static final int VERSION_013 = 13;
    public static final int VERSION_014 = 14;
    public static final int VERSION_015 = 15;
    public static final int VERSION_016 = 16;
    public static final int VERSION_017 = 17;
    public static final int VERSION_018 = 18;

    public static final int VERSION_019 = 19;

    /**
     * Readers compare a file's stored version against this value, so it must always name the
     * newest constant; raising it without adding a constant leaves no number for the new format.
     */
    public static final int CURR_VERSION = VERSION_019; // update whenever a new version constant is added
}
