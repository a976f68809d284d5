package game;

/**
 * Dialog ids are the row indexes, so adding or removing a row shifts the id of every later dialog.
 * Each row is one dialog and can have any number of lines. Stage 5 takes four rows, one more for
 * each later form of its boss, so stage 6 starts at id 14.
 */
public final class SkillData {
    // The dialog script: [dialogId][line] = {speaker text index, line text index} into Game.texts.
    // Speaker 83 is the hero (name plate on the left); 0 Mira, 1..7 the bosses.
    public static short[][][] dialogs = {
        {{0, 8}, {83, 9}, {0, 10}, {83, 11}, {0, 12}, {83, 13}},     // 0: stage 0 start
        {{0, 14}, {1, 15}, {83, 16}, {1, 80}, {0, 17}},              // 1: stage 0 boss (Iron Crab)
        {{0, 18}, {83, 19}, {83, 71}, {0, 72}, {0, 20}},             // 2: stage 1 start
        {{83, 21}, {2, 22}, {83, 23}, {2, 73}, {0, 24}},             // 3: stage 1 boss (Gatekeeper)
        {{0, 25}, {83, 26}, {0, 27}, {0, 28}},                       // 4: stage 2 start
        {{0, 29}, {3, 30}, {83, 31}, {3, 32}},                       // 5: stage 2 boss (Storm Hawk)
        {{0, 33}, {83, 34}, {0, 35}, {83, 36}, {0, 81}},             // 6: stage 3 start
        {{83, 37}, {4, 38}, {4, 74}, {0, 39}, {83, 40}},             // 7: stage 3 boss (Twin Fang)
        {{0, 41}, {83, 42}, {0, 43}, {83, 44}},                      // 8: stage 4 start
        {{5, 45}, {83, 46}, {5, 47}, {83, 75}, {0, 48}},             // 9: stage 4 boss (Deep Eye)
        {{0, 49}, {83, 50}, {0, 51}, {0, 76}, {83, 52}},             // 10: stage 5 start
        {{6, 53}, {83, 54}, {6, 77}, {6, 55}},                       // 11: stage 5 boss (Shade Queen)
        {{6, 56}, {83, 57}, {0, 58}},                                // 12: stage 5, second form
        {{6, 59}, {6, 82}, {0, 60}, {83, 61}},                       // 13: stage 5, third form
        {{0, 62}, {83, 63}, {0, 64}, {0, 78}, {83, 65}},             // 14: stage 6 start
        {{7, 66}, {83, 67}, {7, 68}, {83, 70}, {7, 79}, {0, 69}}     // 15: stage 6 boss (Lord Vex)
    };
}
