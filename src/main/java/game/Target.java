/*
 * Runs a timed level script. load decodes a list of commands, and update is called each frame with
 * the elapsed delta; it runs the commands whose trigger second has passed. Those commands spawn
 * enemies into the shared sprite pool, change the scroll speeds, move enemies, wait for the field
 * to clear, open dialogs or end the level. Each command is a row of 17 shorts: 16 are read from
 * the data and a status slot sits at index 16 (0 pending, 1 done, 2 blocked by a live enemy). The
 * cursor skips the leading run of done rows. A wait command holds back every later row and
 * restarts the clock, so trigger times after it count from its completion. update does nothing but
 * advance the clock until load has run, or after clear.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class Target {
    /**
     * First of the two units spawned by variant 5. It is reset to null at the start of each such
     * spawn and set once the first unit is configured, before the second slot is acquired.
     */
    public static Sprite pendingUnit;
    /**
     * Milliseconds added from update's delta while play is not paused; reset to zero when a wait
     * command completes.
     */
    private long elapsedTime = 0L;
    /**
     * Index of the first row not yet seen as done; rows before it are never scanned again.
     */
    private int cursor = 0;
    /**
     * Row layout as used here: [0] trigger second, [1] command type, [2] type id given to a
     * spawned unit, [3] spawn variant, [4] stat row, [5] to [9] position or speed arguments, [10]
     * to [14] type ids to block on or order (-1 means unused; [10] is also the dialog id), [15]
     * drop flags, [16] status.
     */
    private short[][] commands;

    /**
     * Resets the clock and cursor, then reads a big-endian short count followed by count groups of
     * 16 shorts; a count of zero gives an empty script. Any read error, such as data shorter than
     * count*32+2 bytes, is printed and ends loading early.
     */
    public final void load(byte[] data) {
        try {
            elapsedTime = 0L;
            cursor = 0;
            ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
            DataInputStream reader;
            short count = (reader = new DataInputStream(stream)).readShort();
            commands = new short[count][];
            for (int index = 0; index < count; index++) {
                commands[index] = new short[17];
                for (int field = 0; field < 16; field++) {
                    commands[index][field] = reader.readShort();
                }
                // Every row starts pending.
                commands[index][16] = 0;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Once the rows are dropped, update returns right after advancing its clock.
     */
    public final void clear() {
        if (this.commands != null) {
            for (int index = 0; index < this.commands.length; index++) {
                this.commands[index] = null;
            }

            this.commands = null;
        }
    }

    /**
     * Returns the first slot that is empty or holds a dead sprite, filling an empty slot with a
     * new Combatant; returns null when every slot is alive. A recycled slot keeps its old fields
     * until the caller sets them again.
     */
    private static Sprite acquireUnit(Sprite[] pool) {
        for (int slot = 0; slot < pool.length; slot++) {
            if (pool[slot] != null && pool[slot].alive) {
                continue;
            }

            if (pool[slot] == null) {
                pool[slot] = new Combatant();
            }

            return pool[slot];
        }

        return null;
    }

    /**
     * delta feeds the script clock, while timeStamp is the game time handed to spawned, ordered
     * and dialog calls.
     */
    public final void update(long delta, long timeStamp, Sprite[] pool, GameScreen game) {
        // Skip while any game or hero pause condition holds
        boolean paused = Game.getInstance().shaking || Game.getInstance().blackout || Game.getInstance().whiteFlash
                || Game.getInstance().overlayFlash || Game.getInstance().getHero().suspended
                || Game.getInstance().getHero().isDead() || Game.getInstance().getHero().state == 8
                || Game.getInstance().frozen;
        // While any of these conditions holds, neither the clock nor the script advances, so
        // trigger times count only unpaused play.
        if (paused) {
            return;
        }

        this.elapsedTime += delta;
        // With no script loaded, the clock still runs.
        if (this.commands == null) {
            return;
        }
        // Scan commands starting at cursor; executed ones get flag 1
        for (int index = this.cursor; index < this.commands.length; index++) {
            // Recomputed for each row because a completed wait resets elapsedTime in the middle of
            // a scan. For example, 2500 ms gives second 2, so a row with trigger 2 fires and a row
            // with trigger 3 waits.
            long elapsedSeconds = this.elapsedTime / 1000L;
            if (this.commands[index][16] == 1) {
                // The cursor only moves over a contiguous done prefix: if row 0 is pending and row
                // 1 is done, the cursor stays at 0. A row finished during this scan is passed over
                // on the next one.
                if (this.cursor == index) {
                    this.cursor++; // advance cursor only if first done
                }
            } else if (this.commands[index][0] <= elapsedSeconds || this.commands[index][1] == 1) {
                // Results: 1 done, 2 blocked and retried later, 0 no free slot or unknown type, 3
                // stop scanning for this frame.
                int result = 0;
                switch (this.commands[index][1]) {
                    case 0:
                        result = this.spawnUnit(timeStamp, pool, game, index);
                        break;
                    case 1:
                        result = this.waitTimer(pool, index);
                        break;
                    case 2:
                        result = this.applyScroll(pool, game, index);
                        break;
                    case 3:
                        result = this.orderUnits(timeStamp, pool, index);
                        break;
                    // Type 4 does nothing but complete.
                    case 4:
                        this.commands[index][16] = 1;
                        result = 1;
                        break;
                    // Type 5 ends the level once no live enemy with one of the listed type ids
                    // remains.
                    case 5:
                        if (this.isBlocked(pool, index) == 2) {
                            result = 2;
                        } else {
                            Game.getInstance().levelFinished = true;
                            this.commands[index][16] = 1;
                            result = 1;
                        }
                        break;
                    // Type 6 starts dialog [10] only while the hero is in state 0; otherwise the
                    // row is retried next frame.
                    case 6:
                        if (Game.getInstance().getHero().state == 0) {
                            Game.getInstance().startDialog(this.commands[index][10], timeStamp);
                            this.commands[index][16] = 1;
                            result = 1;
                        } else {
                            result = 2;
                        }
                        break;
                    default:
                        System.out.println("unknown command!!!!!!!!!!!!!!!!!!");
                }

                // Only waitTimer returns 3, so a pending wait keeps every later row from running
                // even when their trigger times have passed.
                if (result == 3) {
                    return;
                }
            }
        }
    }

    /**
     * Waits on the listed enemies like a spawn does. Each of [6], [7] and [8] is converted to
     * fixed point and shifted right once, halving it before it is stored.
     */
    private int applyScroll(Sprite[] pool, GameScreen game, int index) {
        if (this.isBlocked(pool, index) == 2) {
            return 2;
        }

        game.bottomScrollSpeed = TrigMath.toFixed(this.commands[index][6]) >> 1;
        game.groundSpeed = TrigMath.toFixed(this.commands[index][7]) >> 1;
        game.scrollSpeedX = TrigMath.toFixed(this.commands[index][8]) >> 1;
        this.commands[index][16] = 1;
        return 1;
    }

    /**
     * Sends every live enemy whose type id matches one of [10] to [14] to a point given in percent
     * of the 320-pixel width and of the band from y 38 to 240. For example, [8]=50 and [9]=50 give
     * (160, 139). Units with type id -1 are skipped, so unused -1 fields never match. The row
     * completes even if no unit matched.
     */
    private int orderUnits(long time, Sprite[] pool, int index) {
        for (int slot = 0; slot < pool.length; slot++) {
            if (pool[slot] != null && pool[slot].alive && pool[slot].side == 1
                    && pool[slot].typeId != -1 && (pool[slot].typeId == this.commands[index][10]
                    || pool[slot].typeId == this.commands[index][11]
                    || pool[slot].typeId == this.commands[index][12]
                    || pool[slot].typeId == this.commands[index][13]
                    || pool[slot].typeId == this.commands[index][14])) {
                ((Combatant) pool[slot]).order(time, (this.commands[index][8] * 320) / 100,
                        38 + (this.commands[index][9] * 202) / 100);
            }
        }

        this.commands[index][16] = 1;
        return 1;
    }

    /**
     * Holds until the clock is strictly past the trigger second, so trigger 5 needs at least 6000
     * ms. It then keeps holding while any live enemy remains, except those of kinds 12, 7, 31 and
     * 47.
     */
    private int waitTimer(Sprite[] pool, int index) {
        if (this.commands[index][0] >= this.elapsedTime / 1000L) {
            return 3;
        }

        for (int slot = 0; slot < pool.length; slot++) {
            if (pool[slot] != null && pool[slot].alive && pool[slot].side == 1
                    && pool[slot].kind != 12 && pool[slot].kind != 7
                    && pool[slot].kind != 31 && pool[slot].kind != 47) {
                return 3;
            }
        }

        // Clearing the clock makes the trigger times of later rows relative to this wait's
        // completion.
        this.commands[index][16] = 1;
        this.elapsedTime = 0L;
        return 1;
    }

    /**
     * Returning 0 when no slot is free leaves the row pending, so it is tried again on the next
     * frame.
     */
    private int spawnUnit(long time, Sprite[] pool, GameScreen game, int index) {
        if (this.isBlocked(pool, index) == 2) {
            return 2;
        }

        Combatant unit;
        if ((unit = (Combatant) acquireUnit(pool)) == null) {
            return 0;
        }

        // Variant [3] picks the animator and the behaviour kind; several variants share an
        // animator with different kinds.
        switch (this.commands[index][3]) {
            case 0:
                unit.sprite = game.enemy01;
                unit.kind = 0;
                break;
            case 1:
                unit.sprite = game.enemy02;
                unit.kind = 1;
                break;
            case 2:
                unit.sprite = game.enemy03;
                unit.kind = 0;
                break;
            case 3:
                unit.sprite = game.enemy04;
                unit.kind = 1;
                break;
            case 4:
                unit.sprite = game.tanHao;
                unit.kind = 5;
                break;
            // The first unit gets activation, type id and position here, but only the second one
            // receives the stat row and drop flags applied below.
            case 5: // first unit is set up here and kept as pending, a second one is spawned below
                pendingUnit = null;
                unit.sprite = game.tanHao;
                unit.kind = 6;
                unit.activate(time, 1);
                unit.setTypeId(this.commands[index][2]);
                unit.setPosition(this.commands[index][6], this.commands[index][7],
                        this.commands[index][8], this.commands[index][9],
                        this.commands[index][5]);
                pendingUnit = unit;
                if ((unit = (Combatant) acquireUnit(pool)) == null) {
                    return 0;
                }

                unit.sprite = game.tanHao;
                unit.kind = 6;
                break;
            case 6:
                unit.sprite = game.enemy05;
                unit.kind = 7;
                break;
            case 7:
                unit.sprite = game.enemy02;
                unit.kind = 8;
                break;
            case 8:
                unit.sprite = game.enemy06;
                unit.kind = 9;
                break;
            case 9:
                unit.sprite = game.enemy06;
                unit.kind = 10;
                break;
            case 10:
                unit.sprite = game.enemy05;
                unit.kind = 11;
                break;
            case 11:
                unit.sprite = game.enemy07;
                unit.kind = 12;
                break;
            case 12:
                unit.sprite = game.enemy08;
                unit.kind = 2;
                break;
            case 13:
                unit.sprite = game.enemy04;
                unit.kind = 24;
                break;
            case 14:
                unit.sprite = game.enemy04;
                unit.kind = 25;
                break;
            case 15:
                unit.sprite = game.bossFire;
                unit.kind = 31;
                break;
            case 16:
                unit.sprite = game.enemy12;
                unit.kind = 23;
                break;
            case 17:
                unit.sprite = game.enemy09;
                unit.kind = 35;
                break;
            case 18:
                unit.sprite = game.enemy10;
                unit.kind = 38;
                break;
            case 19:
                unit.sprite = game.enemy04_1;
                unit.kind = 24;
                break;
            case 20:
                unit.sprite = game.boss1;
                unit.kind = 4;
                break;
            case 21:
                unit.sprite = game.boss3;
                unit.kind = 3;
                break;
            case 22:
                unit.sprite = game.boss4;
                unit.kind = 26;
                break;
            case 23:
                unit.sprite = game.boss5;
                unit.kind = 32;
                break;
            case 24:
                unit.sprite = game.boss6;
                unit.kind = 42;
                break;
            case 25:
                unit.sprite = game.boss2;
                unit.kind = 39;
                break;
            case 26:
                unit.sprite = game.boss7;
                unit.kind = 43;
                break;
            case 27:
                unit.sprite = game.boss2;
                unit.kind = 45;
                break;
            case 28:
                unit.sprite = game.boss2;
                unit.kind = 46;
                break;
            case 31:
                unit.sprite = game.enemy02;
                unit.kind = 14;
                break;
            case 32:
                unit.sprite = game.enemy02;
                unit.kind = 15;
                break;
            case 33:
                unit.sprite = game.enemy02;
                unit.kind = 16;
                break;
            case 34:
                unit.sprite = game.enemy02;
                unit.kind = 17;
                break;
            case 35:
                unit.sprite = game.enemy01;
                unit.kind = 18;
                break;
            case 36:
                unit.sprite = game.enemy01;
                unit.kind = 19;
                break;
            case 37:
                unit.sprite = game.enemy01;
                unit.kind = 20;
                break;
            case 38:
                unit.sprite = game.enemy01;
                unit.kind = 21;
                break;
            case 39:
                unit.sprite = game.enemy01;
                unit.kind = 13;
                break;
            case 40:
                unit.sprite = game.enemy01;
                unit.kind = 22;
                break;
            case 41:
                unit.sprite = game.enemy04;
                unit.kind = 16;
                break;
            case 43:
                unit.sprite = game.enemy03;
                unit.kind = 27;
                break;
            case 44:
                unit.sprite = game.enemy04;
                unit.kind = 28;
                break;
            case 45:
                unit.sprite = game.enemy04;
                unit.kind = 29;
                break;
            case 46:
                unit.sprite = game.enemy03;
                unit.kind = 18;
                break;
            case 47:
                unit.sprite = game.enemy03;
                unit.kind = 19;
                break;
            case 48:
                unit.sprite = game.enemy03;
                unit.kind = 20;
                break;
            case 49:
                unit.sprite = game.enemy03;
                unit.kind = 21;
                break;
            case 50:
                unit.sprite = game.enemy03;
                unit.kind = 13;
                break;
            case 51:
                unit.sprite = game.enemy03;
                unit.kind = 22;
                break;
            case 52:
                unit.sprite = game.enemy04;
                unit.kind = 30;
                break;
            case 53:
                unit.sprite = game.enemy12;
                unit.kind = 33;
                break;
            case 54:
                unit.sprite = game.enemy12;
                unit.kind = 34;
                break;
            case 55:
                unit.sprite = game.enemy09;
                unit.kind = 36;
                break;
            case 56:
                unit.sprite = game.enemy09;
                unit.kind = 37;
                break;
            case 57:
                unit.sprite = game.enemy04_1;
                unit.kind = 16;
                break;
            case 58:
                unit.sprite = game.enemy10;
                unit.kind = 40;
                break;
            case 59:
                unit.sprite = game.enemy10;
                unit.kind = 41;
                break;
        }

        // Activates with side 1, the value that isBlocked, orderUnits and waitTimer test when
        // looking for enemies.
        unit.activate(time, 1);
        unit.setTypeId(this.commands[index][2]);
        unit.setPosition(this.commands[index][6], this.commands[index][7],
                this.commands[index][8], this.commands[index][9],
                this.commands[index][5]);
        // The stat row is chosen from the variant together with row field [4].
        unit.applyStatRow(this.commands[index][3], this.commands[index][4]);
        unit.setDropFlags(this.commands[index][15]);
        this.commands[index][16] = 1;
        return 1;
    }

    // Returns 2 (and marks the command) while a live enemy with one of the listed type ids exists
    private int isBlocked(Sprite[] pool, int index) {
        // Scans live enemies against fields 10 to 14, ignoring -1 entries; the first match marks
        // the row blocked and returns 2. A blocked row is not done, so update reconsiders it every
        // frame until the matching enemies are gone. With no match it returns 0 and leaves the
        // status as it was.
        int slot = 0;

        while (true) {
            while (slot < pool.length) {
                if (pool[slot] != null && pool[slot].alive && pool[slot].side == 1) {
                    int field = 10;

                    while (true) {
                        if (field > 14) {
                            ++slot;
                            break;
                        }

                        if (pool[slot].typeId == this.commands[index][field] && this.commands[index][field] != -1) {
                            this.commands[index][16] = 2;
                            return 2;
                        }

                        ++field;
                    }
                } else {
                    ++slot;
                }
            }

            return 0;
        }
    }
}
