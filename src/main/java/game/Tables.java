package game;

public final class Tables {
    // Boss bar layers, lowest first: colors[layer - 1] fills the full bar, colors[layer] the part left.
    public static int[] colors = {0xC01010, 0xE07010, 0xE0D020, 0x30B030};

    // [stage] = the gate files of the Animators that stage's script spawns (GameScreen.containsAsset).
    public static String[][] assetNames = {
        {"boss1.aej", "enemy01.aej", "enemy02.aej", "enemy05.aej", "Stone.aej"},
        {"boss3.aej", "enemy01.aej", "enemy03.aej", "enemy04.aej", "enemy05.aej"},
        {"boss4.aej", "enemy02.aej", "enemy03.aej", "enemy06.aej", "enemy07.aej", "Stone.aej"},
        {"boss5.aej", "enemy01.aej", "enemy04.aej", "enemy04_1.aej", "enemy08.aej", "Stone.aej"},
        {"boss6.aej", "enemy03.aej", "enemy04.aej", "enemy09.aej", "enemy12.aej"},
        {"boss2.aej", "enemy04.aej", "enemy09.aej", "enemy10.aej", "enemy12.aej"},
        {"boss7.aej", "enemy01.aej", "enemy02.aej", "enemy03.aej", "enemy04.aej", "enemy09.aej", "enemy10.aej",
                "enemy12.aej"}
    };

    // {x%, y%} of the play area; Boss.cycleSpin picks from rows 0..2 or 2..length-1.
    public static short[][] spawnSpots = {
        {80, 50}, {60, 20}, {70, 80}, {85, 15}, {85, 85}, {55, 50}
    };

    // Per stage: hero level above which a kill is worth 1 exp; -1 = no cap.
    public static short[] stageLimits = {10, 15, -1, -1, -1, -1, -1};
}
