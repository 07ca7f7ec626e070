/*
 * Runs a state machine for one grid entry whose state code is read with
 * MapDataLoader.getCellArg(3, 0, 0). handleKeyPress and handleKeyRelease turn key codes into
 * numbered events. handleEvent picks a new state code from the current one and the static flags,
 * and resolveState moves some states on to a follow-up state, spawning props for three of them.
 * Each frame, onTick applies a deferred switch and refills or drains a meter kept in cell values 2
 * and 3. It then moves the entry with a platform npc or runs adjustPosition, which reads
 * MathUtil.cellValue tile codes on a 16-pixel grid to correct the move or snap the position.
 */
import engine.map.CellGrid;
import engine.map.MathUtil;

/**
 * Keeps per-entry position, movement and type data in the inherited grid. The public static fields
 * below keep their values across instances until onReset clears them.
 */
public class MoveController extends CellGrid {

    /**
     * Supplies the screen flags, the npcs grid used as platforms and the props grid that
     * resolveState spawns into.
     */
    private GameCanvas game;
    /**
     * pendingSwitch is set by events 3 and 4 in states 4, 5, 7 or 12, and is consumed by onTick
     * once the state is 0 again. holding is set by event 5 and cleared by release -5, by onTick
     * once the state leaves 2, and by adjustPosition when support is lost.
     */
    public static boolean pendingSwitch, holding;
    /**
     * Set when resolveState spawns prop slot 0 from state 3. While it is set, event 11 will not
     * enter state 3 again.
     */
    public static boolean itemOneSpawned;
    /**
     * Set when resolveState spawns prop slot 1 from state 8. While it is set, event 12 will not
     * enter state 8.
     */
    public static boolean itemTwoSpawned;
    /**
     * Set when resolveState spawns prop slot 2 from state 9. While it is set, event 10 will not
     * enter state 9.
     */
    public static boolean itemThreeSpawned;
    /**
     * resolveState only releases state 11 back to 0 while this is 0. In this class only onReset
     * writes it.
     */
    public static int cooldown;
    /**
     * When set, the next onTick for a type-200 entry zeroes that entry's horizontal move, keeps
     * its vertical move, and clears the flag.
     */
    public static boolean stepQueued;
    /**
     * While set, onTick adds the move of npc platformIndex to entry 0's move. The flag clears as
     * soon as the collision test against that npc fails.
     */
    public static boolean onPlatform;
    public static boolean blocked;
    /**
     * Index into game.npcs of the platform being ridden. It is -1 after onReset.
     */
    public static int platformIndex;
    private final byte minStep;
    private final byte maxStep;
    /**
     * Counts qualifying ticks between meter refills and is reset to 0 after each refill.
     */
    private int frameCount;

    public MoveController(GameCanvas game) {
        super(true);
        minStep = 4;
        maxStep = 20;
        this.game = game;
        this.setDelay(1, (byte) 3);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Restores every static flag, cooldown, platformIndex and the refill counter to their starting
     * values. Without this, flags such as the spawned-item ones would carry over into a fresh
     * start.
     */
    public void onReset() {
        holding = pendingSwitch = false;
        itemOneSpawned = itemTwoSpawned = itemThreeSpawned = false;
        cooldown = 0;
        blocked = false;
        platformIndex = -1;
        frameCount = 0;
        stepQueued = onPlatform = false;
    }

    /**
     * Only entries of type 200 get the per-frame logic, but every index still reaches tick(index)
     * at the end. The deferred switch and the zero-meter state are written to index, while the
     * meter, platform and collision steps always work on entry 0.
     */
    public void onTick(int index) {
        if (this.getType(index) == 200) {

            // Completes a switch requested by event 3 or 4. Once the state is back to 0, the entry
            // goes to state 1 and the flag clears, so each request applies at most once.
            if (pendingSwitch && MapDataLoader.getCellArg(3, 0, 0) == 0) {
                MapDataLoader.setCellState(this, 3, index, (byte) 1);
                pendingSwitch = false;
            }

            boolean move;
            // move is true only when screen.hasItemE is nonzero.
            if (this.game.screen.hasItemE == 0) {
                move = false;
            } else {
                move = true;
            }

            // While a script runs, map 0 forces move off and map 16 in mapState 1 forces it on; on
            // other maps move keeps its value.
            if (ScriptRunner.busy) {
                if (this.game.screen.mapId == 0) {
                    move = false;
                } else if (this.game.screen.mapId == 16 && this.game.screen.mapState == 1) {
                    move = true;
                }
            }

            // Only states 16 and 10 with move false drain the meter. Any other state, or move
            // true, takes the refill path.
            if ((MapDataLoader.getCellArg(3, 0, 0) != 16 && MapDataLoader.getCellArg(3, 0, 0) != 10) || move) {

                // refill the meter slowly up to its maximum
                if (MapDataLoader.getCellValue(3, 0, 2) < MapDataLoader.getCellValue(3, 0, 3)
                        && ++frameCount > 4) {
                    // Because && short-circuits, frameCount only advances while slot 2 is below
                    // slot 3, so a full meter stores no count. One unit is added on every fifth
                    // such tick: a value of 7 with a maximum of 10 reaches 8 after five ticks and
                    // 10 after fifteen.
                    MapDataLoader.setCellValue(3, 0, 2,
                            MapDataLoader.getCellValue(3, 0, 2) + 1);
                    this.frameCount = 0;
                }

            } else {

                // Drains 2 per tick. Starting at 5, the value goes to 3, then 1, then is clamped
                // to 0 on the third tick, and that same tick sets state 11.
                int energy = MapDataLoader.getCellValue(3, 0, 2);
                energy -= 2;
                if (energy <= 0) {
                    energy = 0;
                    // State 11 leaves the draining states, so the next tick refills instead.
                    // resolveState returns state 11 to 0 only when cooldown is 0.
                    MapDataLoader.setCellState(this, 3, index, (byte) 11);

                    if (!ScriptRunner.busy) {

                        if (!blocked) {
                        }

                    }

                }
                // Writes back the clamped value, so the meter never stores a negative amount.
                MapDataLoader.setCellValue(3, 0, 2, energy);

            }

            // holding only matters in state 2. Clearing it once the state changes stops
            // resolveState from putting the entry back into state 2.
            if (holding && MapDataLoader.getCellArg(3, 0, 0) != 2) {
                holding = false;
            }

            if (stepQueued) {
                // Keeps this entry's current dy and zeroes only its horizontal step.
                this.setMove(0, (byte) 0, (byte) this.getDy(index));
                stepQueued = false;
            }

            if (onPlatform) {
                // carried along by the platform while standing on it
                if (MapDataLoader.collides(this, 0, true, this.game.npcs,
                        platformIndex, true)) {
                    // Sums both move vectors, so the entry moves with the platform on top of its
                    // own step. When collides reports no contact, carrying stops from the next
                    // tick.
                    this.setMove(
                            0,
                            (byte) (this.getDx(0) + this.game.npcs
                                    .getDx(platformIndex)),
                            (byte) (this.getDy(0) + this.game.npcs
                                    .getDy(platformIndex)));
                } else {
                    onPlatform = false;
                }
                // After carrying, the horizontal step is checked against tile code 1 at the
                // leading edge. Moving right samples x+offsetX+width+dx and moving left samples
                // x+offsetX+dx, both at rows y+offsetY and y. A hit on either row zeroes dx but
                // keeps dy.
                int dx = this.getDx(0);
                if (dx > 0) {
                    if (MathUtil.cellValue(this.getX(0) + this.getOffsetX(0)
                            + this.getWidth(0) + dx, this.getY(0)
                            + this.getOffsetY(0)) == 1
                            || MathUtil.cellValue(this.getX(0)
                                    + this.getOffsetX(0) + this.getWidth(0) + dx,
                                    this.getY(0)) == 1) {
                        dx = 0;
                    }
                } else if (dx < 0) {
                    if (MathUtil.cellValue(
                            this.getX(0) + this.getOffsetX(0) + dx,
                            this.getY(0) + this.getOffsetY(0)) == 1
                            || MathUtil.cellValue(
                                    this.getX(0) + this.getOffsetX(0) + dx,
                                    this.getY(0)) == 1) {
                        dx = 0;
                    }
                }
                this.setMove(0, (byte) dx, (byte) this.getDy(0));
            } else {
                // Off a platform, normal terrain handling runs with state false, which turns on
                // the support check for the grounded states.
                adjustPosition(this, 3, 0, false);
            }

        }
        this.tick(index);
    }

    /**
     * Maps a finished state on entry 0 to its follow-up: 4 to 5, 2 to 2 or 0 depending on holding,
     * 7 to 12, 6 to 0, 3/8/9 to 0 with a prop spawn, and 11 to 0 when cooldown is 0. Other states
     * are left as they are.
     */
    public void resolveState(int index) {
        if (MapDataLoader.getCellArg(3, 0, 0) == 4) {
            MapDataLoader.setCellState(this, 3, 0, (byte) 5);
        } else if (MapDataLoader.getCellArg(3, 0, 0) == 2) {
            if (holding) {
                MapDataLoader.setCellState(this, 3, 0, (byte) 2);
            } else {
                MapDataLoader.setCellState(this, 3, 0, (byte) 0);
            }
        } else if (MapDataLoader.getCellArg(3, 0, 0) == 7) {
            MapDataLoader.setCellState(this, 3, 0, (byte) 12);
        } else if (MapDataLoader.getCellArg(3, 0, 0) == 6) {
            MapDataLoader.setCellState(this, 3, 0, (byte) 0);
        } else if (MapDataLoader.getCellArg(3, 0, 0) == 3) {
            MapDataLoader.setCellState(this, 3, 0, (byte) 0);
            // Spawns prop slot 0 with type 201, 20 px ahead on the facing side at the entry's y.
            // For example, x 100 gives 80 when flipped and 120 otherwise. The flag set afterwards
            // blocks event 11 until onReset.
            this.game.props.spawn(0, this.getX(0)
                    + (this.isFlipped(0) ? -20 : 20), this.getY(0), (short) (200 + 1),
                    (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0,
                    (short) 0);
            MapDataLoader.refreshCell(this.game.props, 2, 0);
            itemOneSpawned = true;
        } else if (MapDataLoader.getCellArg(3, 0, 0) == 8) {
            MapDataLoader.setCellState(this, 3, 0, (byte) 0);
            // Same as state 3, but for prop slot 1 with type 202; the flag blocks event 12.
            this.game.props.spawn(1, this.getX(0)
                    + (this.isFlipped(0) ? -20 : 20), this.getY(0), (short) (200 + 2),
                    (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0,
                    (short) 0);
            MapDataLoader.refreshCell(this.game.props, 2, 1);
            itemTwoSpawned = true;
        } else if (MapDataLoader.getCellArg(3, 0, 0) == 9) {
            MapDataLoader.setCellState(this, 3, 0, (byte) 0);
            // Same as state 3, but for prop slot 2 with type 203; the flag blocks event 10.
            this.game.props.spawn(2, this.getX(0)
                    + (this.isFlipped(0) ? -20 : 20), this.getY(0), (short) (200 + 3),
                    (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0,
                    (short) 0);
            MapDataLoader.refreshCell(this.game.props, 2, 2);
            itemThreeSpawned = true;
        } else if (MapDataLoader.getCellArg(3, 0, 0) == 11 && cooldown == 0) {
            MapDataLoader.setCellState(this, 3, 0, (byte) 0);
        }
    }

    /**
     * Positive events are presses and the matching negative events are releases of the same key.
     * Every branch tests entry 0's current state, and unlisted combinations do nothing. Events 2,
     * 6, 7, 8 and releases other than -3, -4 and -5 have no branch here.
     */
    public void handleEvent(int event) {
        // A first press from state 0 or 1 gives state 4. Pressing again in state 4 or 5 advances
        // to state 7.
        if (event == 1) {
            if (MapDataLoader.getCellArg(3, 0, 0) == 1
                    || MapDataLoader.getCellArg(3, 0, 0) == 0) {
                MapDataLoader.setCellState(this, 3, 0, (byte) 4);
            } else if (MapDataLoader.getCellArg(3, 0, 0) == 4
                    || MapDataLoader.getCellArg(3, 0, 0) == 5) {
                MapDataLoader.setCellState(this, 3, 0, (byte) 7);
            }
        } else if (event == 3) {
            // Events 3 and 4 mirror each other and differ only in the second byte, 2 here and 3
            // there. Releases -3 and -4 compare arg 1 with those same bytes to pair a release with
            // its press.
            if (MapDataLoader.getCellArg(3, 0, 0) == 0) {
                MapDataLoader.setCellStateFull(this, 3, 0, (byte) 1, (byte) 2);
            } else if (MapDataLoader.getCellArg(3, 0, 0) == 4
                    || MapDataLoader.getCellArg(3, 0, 0) == 5
                    || MapDataLoader.getCellArg(3, 0, 0) == 7
                    || MapDataLoader.getCellArg(3, 0, 0) == 12) {
                // In these states the main state is not replaced at once. pendingSwitch defers the
                // change to state 1 until onTick sees state 0.
                MapDataLoader.setCellStateAt(this, (byte) 3, 0, (byte) 2);
                pendingSwitch = true;
            } else if (MapDataLoader.getCellArg(3, 0, 0) == 10) {
                // State 10 becomes state 16 with the direction byte 2.
                MapDataLoader.setCellStateFull(this, 3, 0, (byte) 16, (byte) 2);
            } else if (MapDataLoader.getCellArg(3, 0, 0) == 16) {
                MapDataLoader.setCellStateAt(this, (byte) 3, 0, (byte) 2);
            }
        } else if (event == 4) {
            if (MapDataLoader.getCellArg(3, 0, 0) == 0) {
                MapDataLoader.setCellStateFull(this, 3, 0, (byte) 1, (byte) 3);
            } else if (MapDataLoader.getCellArg(3, 0, 0) == 4
                    || MapDataLoader.getCellArg(3, 0, 0) == 5
                    || MapDataLoader.getCellArg(3, 0, 0) == 7
                    || MapDataLoader.getCellArg(3, 0, 0) == 12) {
                MapDataLoader.setCellStateAt(this, (byte) 3, 0, (byte) 3);
                pendingSwitch = true;
            } else if (MapDataLoader.getCellArg(3, 0, 0) == 10) {
                MapDataLoader.setCellStateFull(this, 3, 0, (byte) 16, (byte) 3);
            } else if (MapDataLoader.getCellArg(3, 0, 0) == 16) {
                MapDataLoader.setCellStateAt(this, (byte) 3, 0, (byte) 3);
            }
        } else if (event == 5) {
            // Enters state 2 and sets holding. After release -5 clears holding, resolveState sends
            // state 2 back to 0.
            if (MapDataLoader.getCellArg(3, 0, 0) == 1
                    || MapDataLoader.getCellArg(3, 0, 0) == 0) {
                MapDataLoader.setCellState(this, 3, 0, (byte) 2);
                holding = true;
            }
        } else if (event == 9) {
            if (MapDataLoader.getCellArg(3, 0, 0) == 1
                    || MapDataLoader.getCellArg(3, 0, 0) == 0) {
                // State 10 is entered only with a positive meter, because onTick drains it by 2
                // each tick and would set state 11 at 0 straight away. Pressing again in state 10
                // or 16 returns to 0.
                if (MapDataLoader.getCellValue(3, 0, 2) > 0) {
                    MapDataLoader.setCellState(this, 3, 0, (byte) 10);
                }
            } else if (MapDataLoader.getCellArg(3, 0, 0) == 10
                    || MapDataLoader.getCellArg(3, 0, 0) == 16) {
                MapDataLoader.setCellState(this, 3, 0, (byte) 0);
            }
        } else if (event == 10) {
            // Events 10, 11 and 12 enter states 9, 3 and 8, each guarded by its spawned flag.
            // resolveState sets that flag, so each item is spawned at most once until onReset.
            if ((MapDataLoader.getCellArg(3, 0, 0) == 1 || MapDataLoader
                    .getCellArg(3, 0, 0) == 0) && !itemThreeSpawned) {
                MapDataLoader.setCellState(this, 3, 0, (byte) 9);
            }
        } else if (event == 11) {
            if ((MapDataLoader.getCellArg(3, 0, 0) == 1 || MapDataLoader
                    .getCellArg(3, 0, 0) == 0) && !itemOneSpawned) {
                MapDataLoader.setCellState(this, 3, 0, (byte) 3);
            }
        } else if (event == 12) {
            if ((MapDataLoader.getCellArg(3, 0, 0) == 1 || MapDataLoader
                    .getCellArg(3, 0, 0) == 0) && !itemTwoSpawned) {
                MapDataLoader.setCellState(this, 3, 0, (byte) 8);
            }
        } else if (event == -3) {
            // Releasing in state 1 returns to 0. In state 16 it goes back to 10 only if arg 1
            // holds the byte 2 from event 3. In states 4, 5, 7 and 12 it cancels a pending switch
            // made by the same key, so a press and release before the state reaches 0 leaves no
            // switch behind.
            if (MapDataLoader.getCellArg(3, 0, 0) == 1) {
                MapDataLoader.setCellState(this, 3, 0, (byte) 0);
            } else if (MapDataLoader.getCellArg(3, 0, 0) == 16) {
                if (MapDataLoader.getCellArg(3, 0, 1) == 2) {
                    MapDataLoader.setCellState(this, 3, 0, (byte) 10);
                }
            } else if (((MapDataLoader.getCellArg(3, 0, 0) == 4 || MapDataLoader
                    .getCellArg(3, 0, 0) == 5)
                    || (MapDataLoader.getCellArg(3, 0, 0) == 7 || MapDataLoader
                            .getCellArg(3, 0, 0) == 12))
                    && pendingSwitch && MapDataLoader.getCellArg(3, 0, 1) == 2) {
                pendingSwitch = false;
            }
        } else if (event == -4) {
            // Mirror of release -3, matched against byte 3 from event 4.
            if (MapDataLoader.getCellArg(3, 0, 0) == 1) {
                MapDataLoader.setCellState(this, 3, 0, (byte) 0);
            } else if (MapDataLoader.getCellArg(3, 0, 0) == 16) {
                if (MapDataLoader.getCellArg(3, 0, 1) == 3) {
                    MapDataLoader.setCellState(this, 3, 0, (byte) 10);
                }
            } else if (((MapDataLoader.getCellArg(3, 0, 0) == 4 || MapDataLoader
                    .getCellArg(3, 0, 0) == 5)
                    || (MapDataLoader.getCellArg(3, 0, 0) == 7 || MapDataLoader
                            .getCellArg(3, 0, 0) == 12))
                    && pendingSwitch && MapDataLoader.getCellArg(3, 0, 1) == 3) {
                pendingSwitch = false;
            }
        } else if (event == -5) {
            // Clears holding only while in state 2, so resolveState then moves to state 0.
            if (MapDataLoader.getCellArg(3, 0, 0) == 2) {
                holding = false;
            }
        }
    }

    // keypad codes (48-57, 42, 35) and game actions (1, 2, 5, 6, 8)
    public void handleKeyPress(int key) {
        // Key 50 or action 1 gives event 1, 56 or 6 gives event 2, 52 or 2 gives event 3, 54 or 5
        // gives event 4, and 53 or 8 gives event 5. The other digits, 42 and 35 map by key code
        // only, and unmatched codes are ignored.
        if (key == 50 || key == 1) {
            handleEvent(1);
        } else if (key == 56 || key == 6) {
            handleEvent(2);
        } else if (key == 52 || key == 2) {
            handleEvent(3);
        } else if (key == 54 || key == 5) {
            handleEvent(4);
        } else if (key == 53 || key == 8) {
            handleEvent(5);
        } else if (key == 48) {
            handleEvent(6);
        } else if (key == 49) {
            handleEvent(7);
        } else if (key == 51) {
            handleEvent(8);
        } else if (key == 55) {
            handleEvent(9);
        } else if (key == 57) {
            handleEvent(10);
        } else if (key == 42) {
            handleEvent(11);
        } else if (key == 35) {
            handleEvent(12);
        }
    }

    /**
     * Uses the same mapping as handleKeyPress with the event number negated, so handleEvent can
     * pair each release with its press.
     */
    public void handleKeyRelease(int key) {
        if (key == 50 || key == 1) {
            handleEvent(-1);
        } else if (key == 56 || key == 6) {
            handleEvent(-2);
        } else if (key == 52 || key == 2) {
            handleEvent(-3);
        } else if (key == 54 || key == 5) {
            handleEvent(-4);
        } else if (key == 53 || key == 8) {
            handleEvent(-5);
        } else if (key == 48) {
            handleEvent(-6);
        } else if (key == 49) {
            handleEvent(-7);
        } else if (key == 51) {
            handleEvent(-8);
        } else if (key == 55) {
            handleEvent(-9);
        } else if (key == 57) {
            handleEvent(-10);
        } else if (key == 42) {
            handleEvent(-11);
        } else if (key == 35) {
            handleEvent(-12);
        }
    }

    /**
     * Corrects one entry's move against tile codes in three passes. The first is a support check
     * for grounded states, run when state is false. The second is a landing check for states 5, 12
     * and 15. The third, run only when the move is nonzero, handles head hits, floors, tile codes
     * 2 and 4, and walls. Results go through setMove or setX/setY on obj.
     */
    public void adjustPosition(CellGrid obj, int type, int index, boolean state) {
        int dx = obj.getDx(index);
        int dy = obj.getDy(index);

        int x = obj.getX(index);
        int y = obj.getY(index);
        // px is the box's left edge and dx2 its right edge. Both are positions, not deltas.
        int px = obj.getX(index) + obj.getOffsetX(index);
        int dx2 = obj.getX(index) + obj.getOffsetX(index) + obj.getWidth(index);

        if ((MapDataLoader.getCellArg(type, index, 0) == 2
                || MapDataLoader.getCellArg(type, index, 0) == 0
                || MapDataLoader.getCellArg(type, index, 0) == 1
                || MapDataLoader.getCellArg(type, index, 0) == 6
                || MapDataLoader.getCellArg(type, index, 0) == 13
                || MapDataLoader.getCellArg(type, index, 0) == 14
                || MapDataLoader.getCellArg(type, index, 0) == 16)) {

            if (!state) {
                // The entry loses support only when both bottom corners are code 0 or both are
                // code 55. A single supported corner keeps it in its state.
                if ((MathUtil.cellValue(px, y + 1) == 0 && MathUtil.cellValue(
                        dx2, y + 1) == 0)
                        || (MathUtil.cellValue(px, y + 1) == 55 && MathUtil
                                .cellValue(dx2, y + 1) == 55)) {
                    MapDataLoader.setCellState(obj, type, index, (byte) 5);
                    dx = 0;
                    dy = 0;
                    obj.setMove(index, (byte) dx, (byte) dy);
                    holding = false;
                }
            }
        } else if (MapDataLoader.getCellArg(type, index, 0) == 5
                || MapDataLoader.getCellArg(type, index, 0) == 12
                || MapDataLoader.getCellArg(type, index, 0) == 15) {

            // Moving right or standing still, the left edge is tried first. A tile of code 1 or 3
            // lands the entry with state 0 and cuts dy so its bottom ends on the last row above
            // the tile. With blockIndex(y+dy) at 7 and y at 100, dy becomes 7*16-1-100 = 11, so y
            // ends at 111.
            if (dx >= 0) {
                if (MathUtil.cellValue(px + dx, y + dy) == 1
                        || MathUtil.cellValue(px + dx, y + dy) == 3) {
                    MapDataLoader.setCellState(obj, type, index, (byte) 0);
                    dy = MathUtil.blockIndex(y + dy) * 16 - 1 - y;
                    obj.setMove(index, (byte) dx, (byte) dy);
                } else if (MathUtil.cellValue(dx2 + dx, y + dy) == 1
                        || MathUtil.cellValue(dx2 + dx, y + dy) == 3) {
                    // A hit at the right edge lands only if the tile 16 px above it is 0 or above
                    // 6. Otherwise only the horizontal step is cancelled and the vertical step is
                    // kept.
                    if (MathUtil.cellValue(dx2 + dx, y + dy - 16) == 0
                            || MathUtil.cellValue(dx2 + dx, y + dy - 16) > 6) {
                        MapDataLoader.setCellState(obj, type, index, (byte) 0);
                        dy = MathUtil.blockIndex(y + dy) * 16 - 1 - y;
                        obj.setMove(index, (byte) dx, (byte) dy);
                    } else {
                        dx = 0;
                        obj.setMove(index, (byte) dx, (byte) dy);
                    }
                }
            } else if (dx < 0) {
                // Leftward mirror: the right edge is tried first, and the left edge uses the same
                // test on the tile above.
                if (MathUtil.cellValue(dx2 + dx, y + dy) == 1
                        || MathUtil.cellValue(dx2 + dx, y + dy) == 3) {
                    MapDataLoader.setCellState(obj, type, index, (byte) 0);
                    dy = MathUtil.blockIndex(y + dy) * 16 - 1 - y;
                    obj.setMove(index, (byte) dx, (byte) dy);
                } else if (MathUtil.cellValue(px + dx, y + dy) == 1
                        || MathUtil.cellValue(px + dx, y + dy) == 3) {
                    if (MathUtil.cellValue(px + dx, y + dy - 16) == 0
                            || MathUtil.cellValue(px + dx, y + dy - 16) > 6) {
                        MapDataLoader.setCellState(obj, type, index, (byte) 0);
                        dy = MathUtil.blockIndex(y + dy) * 16 - 1 - y;
                        obj.setMove(index, (byte) dx, (byte) dy);
                    } else {
                        dx = 0;
                        obj.setMove(index, (byte) dx, (byte) dy);
                    }
                }
            }
        }

        // dx | dy is nonzero whenever either step is nonzero. px1, px2, py1 and py2 are the box's
        // left, right, top and bottom edges after the step.
        if ((dx | dy) != 0) {
            int px1 = x + (obj.getOffsetX(index) + dx);
            int px2 = x
                    + (obj.getOffsetX(index) + obj.getWidth(index) + dx);
            int py1 = y + (obj.getOffsetY(index) + dy);
            int py2 = y
                    + (obj.getOffsetY(index) + obj.getHeight(index) + dy);

            // Moving up, the top row at the pre-step columns is tested. A code-1 tile there stops
            // the move and turns state 4 into 5.
            if (dy < 0) {
                if (MathUtil.cellValue(px1 - dx, py1) == 1
                        || MathUtil.cellValue(px2 - dx, py1) == 1) {
                    if (MapDataLoader.getCellArg(type, index, 0) == 4) {
                        MapDataLoader.setCellState(obj, type, index, (byte) 5);
                    }
                    obj.setMove(index, (byte) 0, (byte) 0);
                }
                // If any corner at the new position is code 1, the horizontal step is cancelled.
                // dy is re-read from obj, so it is 0 if the previous check already stopped the
                // move.
                if (MathUtil.cellValue(px1, py2) == 1
                        || MathUtil.cellValue(px2, py2) == 1
                        || MathUtil.cellValue(px1, py1) == 1
                        || MathUtil.cellValue(px2, py1) == 1) {
                    obj.setMove(index, (byte) 0, (byte) obj.getDy(index));
                }
            } else if (dy > 0) {
                // Moving down onto code 2 at the bottom-right corner, or onto a code 1 with code 2
                // above it, lands the entry with state 0 and snaps its position.
                if (MathUtil.cellValue(px2, py2) == 2
                        || (MathUtil.cellValue(px2, py2) == 1 && MathUtil
                                .cellValue(px2, py2 - 16) == 2)) {
                    MapDataLoader.setCellState(obj, type, index, (byte) 0);
                    obj.setMove(index, (byte) 0, (byte) 0);
                    if (MathUtil.cellValue(px2, py2) == 2) {
                        obj.setX(index, px2 + obj.getOffsetX(index));
                        // y is set from the column within the tile, one pixel higher per pixel to
                        // the right. px2 37 and py2 70 give y = 5*16-1-5 = 74.
                        obj.setY(index, (py2 / 16 + 1) * 16 - 1 - (px2 - px2 / 16 * 16));
                    } else {
                        // Snaps x to the left boundary of px2's tile and y to the last row above
                        // the tile row.
                        obj.setX(index, px2 / 16 * 16 + obj.getOffsetX(index));
                        obj.setY(index, MathUtil.blockIndex(py2) * 16 - 1);
                    }
                } else if (MathUtil.cellValue(px1, py2) == 4
                        || (MathUtil.cellValue(px1, py2) == 1 && MathUtil
                                .cellValue(px1, py2 - 16) == 4)) {
                    // Mirror for code 4 at the bottom-left corner.
                    MapDataLoader.setCellState(obj, type, index, (byte) 0);
                    obj.setMove(index, (byte) 0, (byte) 0);
                    if (MathUtil.cellValue(px1, py2) == 4) {
                        obj.setX(index, px1 - obj.getOffsetX(index));
                        // One pixel lower per pixel to the right: px1 37 adds 5 to the last row
                        // above the tile row.
                        obj.setY(index, MathUtil.blockIndex(py2) * 16 - 1 + (px1 - px1 / 16 * 16));
                    } else {
                        // Snaps x to the next tile's left boundary, minus offsetX.
                        obj.setX(index, px1 / 16 * 16 + 16 - obj.getOffsetX(index));
                        obj.setY(index, MathUtil.blockIndex(py2) * 16 - 1);
                    }
                } else if ((MathUtil.cellValue(px1, py2) == 1 && MathUtil
                        .cellValue(px1, py2 - 16) == 0)
                        || (MathUtil.cellValue(px2, py2) == 1 && MathUtil
                                .cellValue(px2, py2 - 16) == 0)) {
                    // A code-1 tile with code 0 above it under either bottom corner is a flat
                    // landing. y snaps to the last row above the tile and the move stops.
                    MapDataLoader.setCellState(obj, type, index, (byte) 0);
                    obj.setY(index, MathUtil.blockIndex(py2) * 16 - 1);
                    obj.setMove(index, (byte) 0, (byte) 0);
                } else if (MathUtil.cellValue(px1, py2) == 1
                        || MathUtil.cellValue(px2, py2) == 1) {
                    // Any other code 1 under the feet cancels only the horizontal step.
                    obj.setMove(index, (byte) 0, (byte) obj.getDy(index));
                }
            } else if (dx < 0) {
                // Walking left with no vertical step, codes 2 and 4 change dy. When only one of
                // the two sampled tiles has the code, dy is taken from the corner's offset to a
                // 16-px boundary. Otherwise the full step is used.
                if (MathUtil.cellValue(px2, py2 - dx) == 2
                        || MathUtil.cellValue(px2 - dx, py2 - dy) == 2) {
                    if (MathUtil.cellValue(px2 - dx, py2 - dy) == 0
                            && MathUtil.cellValue(px2, py2 - dx) == 2) {
                        obj.setMove(index, (byte) obj.getDx(index), (byte) (((px2 - dx) / 16 * 16)
                                - px2));
                    } else if (MathUtil.cellValue(px2 - dx, py2 - dy) == 2
                            && MathUtil.cellValue(px2, py2 - dx) == 1) {
                        obj.setMove(index, (byte) obj.getDx(index), (byte) ((px2 - dx) - ((px2 - dx) / 16 * 16)));
                    } else {
                        // dy = -dx, so dx of -3 gives dy of 3: moving left over code 2 goes down
                        // one pixel per pixel.
                        obj.setMove(index, (byte) obj.getDx(index), (byte) -obj.getDx(index));
                    }
                } else if (MathUtil.cellValue(px1, py2) == 4
                        || MathUtil.cellValue(px1 - dx, py2 - dy) == 4) {
                    if (MathUtil.cellValue(px1 - dx, py2 - dy) == 0
                            && MathUtil.cellValue(px1, py2 + dx) == 4) {
                        obj.setMove(index, (byte) obj.getDx(index), (byte) -((px1 - dx) / 16 * 16 - px1));
                    } else if (MathUtil.cellValue(px1 - dx, py2 - dy) == 4
                            && MathUtil.cellValue(px1, py2 + dx) == 0) {
                        obj.setMove(index, (byte) obj.getDx(index), (byte) -((px1 - dx) - ((px1 - dx) / 16 * 16)));
                    } else {
                        // dy = dx, so dx of -3 gives dy of -3: moving left over code 4 goes up.
                        obj.setMove(index, (byte) obj.getDx(index), (byte) obj.getDx(index));
                    }
                } else if (MathUtil.cellValue(px1, py1) == 1
                        || MathUtil.cellValue(px1, py2) == 1) {
                    // A code-1 tile at the left column cancels the horizontal step and keeps dy.
                    obj.setMove(index, (byte) 0, (byte) obj.getDy(index));
                } else if (((MathUtil.cellValue(px + dx, y + 1) == 0 && MathUtil
                        .cellValue(x + dx, y + 1 + 16) == 0) || MathUtil
                        .cellValue(px + dx, y) == 55)
                        && state) {
                    // With state true, an empty or code-55 tile ahead at foot level cancels the
                    // horizontal step.
                    obj.setMove(index, (byte) 0, (byte) dy);
                }
            } else if (dx > 0) {
                // Rightward mirror of the leftward code 2 and code 4 handling.
                if (MathUtil.cellValue(px2, py2) == 2
                        || MathUtil.cellValue(px2 - dx, py2 - dy) == 2) {
                    if (MathUtil.cellValue(px2 - dx, py2 - dy) == 0
                            && MathUtil.cellValue(px2, py2 - dx) == 2) {
                        obj.setMove(index, (byte) obj.getDx(index), (byte) -(px2 - px2
                                / 16 * 16));
                    } else if (MathUtil.cellValue(px2 - dx, py2 - dy) == 2
                            && MathUtil.cellValue(px2, py2 - dx) == 0) {
                        obj.setMove(index, (byte) obj.getDx(index), (byte) -((px2 / 16 * 16) - (px2 - dx)));
                    } else {
                        // dx of 3 gives dy of -3: moving right over code 2 goes up, matching the
                        // landing formula for code 2.
                        obj.setMove(index, (byte) obj.getDx(index), (byte) -obj.getDx(index));
                    }
                } else if (MathUtil.cellValue(px1, py2 + dx) == 4
                        || MathUtil.cellValue(px1 - dx, py2 - dy) == 4) {
                    if (MathUtil.cellValue(px1 - dx, py2 - dy) == 0
                            && MathUtil.cellValue(px1, py2 + dx) == 4) {
                        obj.setMove(index, (byte) obj.getDx(index), (byte) (px1 - px1
                                / 16 * 16));
                    } else if (MathUtil.cellValue(px1 - dx, py2 - dy) == 4
                            && MathUtil.cellValue(px1, py2 + dx) == 1) {
                        obj.setMove(index, (byte) obj.getDx(index), (byte) ((px1 / 16 * 16) - (px1 -
                                dx)));
                    } else {
                        // dy = dx: moving right over code 4 goes down.
                        obj.setMove(index, (byte) obj.getDx(index), (byte) obj.getDx(index));
                    }
                } else if (MathUtil.cellValue(px2, py1) == 1
                        || MathUtil.cellValue(px2, py2) == 1) {
                    // A code-1 tile at the right column cancels the horizontal step.
                    obj.setMove(index, (byte) 0, (byte) obj.getDy(index));
                } else if (((MathUtil.cellValue(x + dx, y + 1) == 0 && MathUtil
                        .cellValue(dx2 + dx, y + 1 + 16) == 0) || MathUtil
                        .cellValue(x + dx, y) == 55)
                        && state) {
                    // With state true, an empty or code-55 tile ahead stops the horizontal step
                    // and keeps dy.
                    obj.setMove(index, (byte) 0, (byte) dy);
                }
            }
        }
    }
}
