/*
 * Runs scripted scenes by executing numbered commands from a MessageBox script against the game's
 * unit grids, camera, inventory and scene flags. loadScript or run loads a script, and start
 * begins it at a label; runCommand then handles one command per call, reading that command's
 * arguments by position from the message box. A command that returns false is unfinished, and the
 * started flag and counter field carry its progress between calls, so only one multi-call command
 * can be in progress at a time. The static busy and waiting flags are shared by every instance and
 * are cleared by the constructor, dispose and reset.
 */
import engine.game.quest.BoardUtil;
import a.c.b.CommandHandler;
import a.c.b.MessageBox;
import engine.game.inventory.data.ItemTable;
import engine.map.CellGrid;
import javax.microedition.lcdui.Graphics;

/**
 * Passes itself as the CommandHandler of its own MessageBox, so that box holds both the script and
 * a link back to this runner.
 */
public class ScriptRunner implements CommandHandler {
    GameCanvas game;
    int delay = 0;
    int stringIndex = 0;
    int argIndex = 0;
    /**
     * Number of frames a timed moveUnit waits, worked out once from the pixel distance between two
     * units.
     */
    int stepCount;
    /**
     * Grid row and slot under the cursor before a timed moveUnit moved it; they pick the unit the
     * distance is measured from.
     */
    int savedTarget;
    int savedSlot;
    /**
     * Set on the first call of a multi-call step (message, timed move, key wait) and cleared when
     * it ends, which separates one-time setup from later polling.
     */
    private boolean started;
    /**
     * Static, so shared by all runners; commands 0 and 25, command 16 with target 26, and reset
     * all clear it.
     */
    static boolean busy = false;
    public MessageBox messageBox;
    /**
     * Static flag that a message step waits on: showMessageStep sets it and finishes only after it
     * is false again, which reset and dispose do here.
     */
    static boolean waiting = false;
    /**
     * Call counter for hasElapsed, shared by command 4 and timed moves.
     */
    int counter = 0;
    /**
     * Last command number logged; it is set to -1 when a command finishes, so a repeat of the same
     * number is logged again.
     */
    int lastCommand = 0;
    boolean paused = false;

    public ScriptRunner(GameCanvas game) {
        this.messageBox = new MessageBox(this, false, 3, 5, 5);
        this.game = game;
        this.messageBox.setAutoHide(false);
        // Static flags are cleared here because an earlier runner may have left them set.
        busy = false;
        started = false;
        waiting = false;
    }

    public void dispose() {
        this.messageBox.clear();
        busy = false;
        // With the game reference dropped, no command that touches the game can run on this runner
        // afterwards.
        this.game = null;
        this.started = false;
        waiting = false;
    }

    public void loadScript(String name) {
        try {
            this.messageBox.loadScript(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run(String name, String label) {
        loadScript(name);
        start(label);
    }

    public void showNote(String text) {
        this.messageBox.setNote(text);
    }

    public void showTitle(String text) {
        this.messageBox.setTitle(text);
    }

    /**
     * Always reports true; whether the label exists is left to the message box.
     */
    public boolean start(String label) {
        this.messageBox.start(label);
        return true;
    }

    @Override
    public void render(Graphics g) {
    }

    @Override
    public void onEvent(int keyCode) {
    }

    /**
     * Maps a status code to a small value: 20 gives 1 only while GameScreen.exitRequested is set,
     * 24 always gives 1, 26 gives the screen's hasItemH byte, and any other code gives 0. It also
     * rewinds stringIndex to 0.
     */
    public int getStatusValue(int code) {
        byte value = 0;
        stringIndex = 0;
        switch (code) {
            case 20:
                value = !GameScreen.exitRequested ? (byte) 0 : (byte) 1;
                break;
            case 24:
                value = 1;
                break;
            case 26:
                value = this.game.screen.hasItemH;
                break;
        }
        return value;
    }

    private int readNextInt() {
        return this.messageBox.readArgIntAt(this.stringIndex++);
    }

    private String readNextString() {
        return this.messageBox.readArgStringAt(this.stringIndex++);
    }

    private int readArgInt() {
        return this.messageBox.readArgIntAt(this.argIndex++);
    }

    private String readArgString() {
        return this.messageBox.readArgStringAt(this.argIndex++);
    }

    /**
     * Shows text on the first call and then polls the static waiting flag, so the step spans at
     * least two calls. Text is read again on each call, but only the first call's copy is
     * displayed.
     */
    private boolean showMessageStep(String text) {
        if (!this.started) {
            this.started = true;
            waiting = true;
            this.game.textBox.reset();
            // Inside a scene, exitRequested is cleared, so status code 20 reads 0 afterwards. The
            // layout depends on the canvas height: with a 320 pixel canvas and a 16 pixel font,
            // the third argument is 320 - 30 - 16 - 10 = 264. Outside a scene a fixed 44 is used
            // and an effect of kind 20 is spawned at 0,0.
            if (GameScreen.inScene) {
                GameScreen.exitRequested = false;
                this.game.textBox.setText(text, GameCanvas.width - 40,
                        (((GameCanvas.height - 30) - GameCanvas.font.getHeight()) - 10), false, 0, 16777215);
            } else {
                this.game.textBox.setText(text, GameCanvas.width - 16, 44, false, 0, 16777215);
                this.game.effects.spawn(0, 0, (short) 20, (byte) 0, (byte) 0, false, "", (byte) 100, (byte) 0,
                        (byte) 5, (short) 0);
            }
        }
        // Cannot be true on the setup call, since waiting was just set; once it clears, the text
        // box is emptied and started is reset for the next message.
        if (!waiting) {
            this.started = false;
            this.game.textBox.reset();
            return true;
        }
        return false;
    }

    /**
     * Counts calls and reports true on the first call where the count exceeds frames, then
     * restarts from 0. For example, hasElapsed(3) is false for three calls and true on the fourth,
     * and a limit of 0 or less finishes at once.
     */
    private boolean hasElapsed(int frames) {
        this.counter++;
        if (this.counter > frames) {
            this.counter = 0;
            return true;
        }
        return false;
    }

    /**
     * Reads a mode, a grid row and a unit id or coordinate. Rows map to grids as 3 heroes, 1
     * enemies, 0 NPCs and 4 effects, with effects used only in the timed mode.
     */
    private boolean moveUnit() {
        int objectType = readArgInt();
        int targetRow = readArgInt();
        int targetCol = readArgInt();
        // Mode 0 snaps the camera to a unit and moves the cursor onto it, then finishes at once;
        // an unknown row only changes cursorY.
        if (objectType == 0) {
            GameScreen.cursorY = targetRow;
            if (targetRow == 3) {
                // Pixel positions are divided by tileSize before moveTo; for example, x = 96 with
                // 16 pixel tiles gives 6.
                this.game.viewport.moveTo(this.game.heroes.getX(this.game.heroes.findIndex((short) targetCol)) / GameCanvas.tileSize, this.game.heroes.getY(this.game.heroes.findIndex((short) targetCol)) / GameCanvas.tileSize, GameCanvas.tileSize);
                GameScreen.cursorX = this.game.heroes.findIndex((short) targetCol);
            } else if (targetRow == 1) {
                this.game.viewport.moveTo(this.game.enemies.getX(this.game.enemies.findIndex((short) targetCol)) / GameCanvas.tileSize, this.game.enemies.getY(this.game.enemies.findIndex((short) targetCol)) / GameCanvas.tileSize, GameCanvas.tileSize);
                GameScreen.cursorX = this.game.enemies.findIndex((short) targetCol);
            } else if (targetRow == 0) {
                this.game.viewport.moveTo(this.game.npcs.getX(this.game.npcs.findIndex((short) targetCol)) / GameCanvas.tileSize, this.game.npcs.getY(this.game.npcs.findIndex((short) targetCol)) / GameCanvas.tileSize, GameCanvas.tileSize);
                GameScreen.cursorX = this.game.npcs.findIndex((short) targetCol);
            }
            return true;
        } else if (objectType == 1) {
            // Two further arguments are consumed but not used.
            readArgInt();
            readArgInt();
            // Setup runs once per move: the old cursor is saved and the cursor is moved to the new
            // target.
            if (!this.started) {
                this.savedTarget = GameScreen.cursorY;
                this.savedSlot = GameScreen.cursorX;
                CellGrid fromGrid = null;
                GameScreen.cursorY = targetRow;
                if (targetRow == 3) {
                    GameScreen.cursorX = this.game.heroes.findIndex((short) targetCol);
                    fromGrid = this.game.heroes;
                } else if (targetRow == 1) {
                    GameScreen.cursorX = this.game.enemies.findIndex((short) targetCol);
                    fromGrid = this.game.enemies;
                } else if (targetRow == 0) {
                    GameScreen.cursorX = this.game.npcs.findIndex((short) targetCol);
                    fromGrid = this.game.npcs;
                } else if (targetRow == 4) {
                    GameScreen.cursorX = this.game.effects.findIndex((short) targetCol);
                    fromGrid = this.game.effects;
                }
                CellGrid toGrid = null;
                // toGrid is the grid of the unit selected before this move, and fromGrid is that
                // of the new target. Both rows must be 0, 1, 3 or 4 for the distance below to be
                // computed.
                if (this.savedTarget == 3) {
                    toGrid = this.game.heroes;
                } else if (this.savedTarget == 1) {
                    toGrid = this.game.enemies;
                } else if (this.savedTarget == 0) {
                    toGrid = this.game.npcs;
                } else if (this.savedTarget == 4) {
                    toGrid = this.game.effects;
                }
                // The distance is the larger of the x and y gaps. For example, gaps of 40 and 100
                // pixels give 100, so stepCount is 12 and hasElapsed finishes on the 13th call.
                int dx = Math.abs(fromGrid.getX(GameScreen.cursorX) - toGrid.getX(this.savedSlot));
                int dy = Math.abs(fromGrid.getY(GameScreen.cursorX) - toGrid.getY(this.savedSlot));
                if (dx < dy) {
                    dx = dy;
                }
                // one step per 8 pixels of the longer axis
                this.stepCount = dx / 8;
                this.started = true;
            }
            // Relies on counter being 0 when the move starts, which holds after any earlier
            // hasElapsed wait finished or after reset.
            if (hasElapsed(this.stepCount)) {
                this.started = false;
                return true;
            }
            return false;
        } else if (objectType == 2) {
            // In mode 2 the row and column arguments are pixel coordinates, converted to tiles as
            // in mode 0; the cursor is left alone.
            this.game.viewport.moveTo(targetRow / GameCanvas.tileSize, targetCol / GameCanvas.tileSize, GameCanvas.tileSize);
            return true;
        } else {
            // Any other mode consumes two more arguments and finishes immediately.
            readArgInt();
            readArgInt();
            return true;
        }
    }

    /**
     * The key argument is read and requestKey is called only on the first call. Later calls just
     * poll inputPending, and the wait ends only once it has been cleared.
     */
    private boolean waitForTarget() {
        if (!this.started) {
            this.started = true;
            this.game.screen.inputPending = true;
            this.game.screen.requestKey((byte) readArgInt());
        }
        if (!this.game.screen.inputPending) {
            this.started = false;
            return true;
        }
        return false;
    }

    /**
     * Returns true when command cmd is complete. Because argIndex restarts at 0 on every call, an
     * unfinished command re-reads its arguments from the start each time. Numbers with no case,
     * such as 20, 24 and 26, do nothing and complete.
     */
    public boolean runCommand(int cmd) {
        if (this.lastCommand != cmd) {
            this.lastCommand = cmd;
            System.out.println(new StringBuffer().append("发布命令 runCmd：").append(this.lastCommand).toString());
        }
        boolean done = true;
        this.argIndex = 0;
        switch (cmd) {
            case 0:
                // Ends the script by closing the box and clearing busy; command 27 also closes the
                // box but leaves busy unchanged.
                this.messageBox.close();
                busy = false;
                break;
            case 1:
                int questId = readArgInt();
                BoardUtil.accept(questId, (byte) 1);
                BoardUtil.loadFile("/mission.dat", questId);
                BoardUtil.addToBoard(questId);
                break;
            case 2:
                done = showMessageStep(readArgString());
                break;
            case 3:
                int valueType = readArgInt();
                int unitId = readArgInt();
                int state = readArgInt();
                int facing = readArgInt();
                // Only heroes (3) and enemies (1) are handled; other types change nothing.
                if (valueType == 3) {
                    MapDataLoader.setCellStateFull(this.game.heroes, valueType, this.game.heroes.findIndex((short) unitId), (byte) state, (byte) facing);
                } else if (valueType == 1) {
                    MapDataLoader.setCellStateFull(this.game.enemies, valueType, this.game.enemies.findIndex((short) unitId), (byte) state, (byte) facing);
                }
                break;
            case 4:
                done = hasElapsed(readArgInt());
                break;
            case 5:
                int unitTypeCode = readArgInt();
                if (unitTypeCode == 1) {
                    // Java evaluates call arguments left to right, so the unit id is read before
                    // the hold state.
                    this.game.enemies.setHoldState(this.game.enemies.findIndex((short) readArgInt()), (byte) readArgInt());
                } else if (unitTypeCode == 0) {
                    this.game.npcs.setHoldState(this.game.npcs.findIndex((short) readArgInt()), (byte) readArgInt());
                }
                break;
            case 6:
                int spawnLayer = readArgInt();
                int spawnX = readArgInt();
                int spawnY = readArgInt();
                int spawnKind = readArgInt();
                int spawnVariant = readArgInt();
                int spawnAction = readArgInt();
                int spawnFacing = readArgInt();
                // The eighth argument is a string that is skipped; every spawn gets an empty
                // string instead.
                readArgString();
                int spawnParam = readArgInt();
                int spawnOperand = readArgInt();
                int spawnValue = readArgInt();
                int spawnId = readArgInt();
                // Kind 205 is spawned as kind 20.
                if (spawnKind == 205) {
                    spawnKind = 20;
                }
                if (spawnLayer == 1) {
                    // For enemies the boolean spawn argument is true unless spawnFacing is 3,
                    // while NPCs and effects compare with 0 instead.
                    int idx1 = this.game.enemies.spawn(spawnX, spawnY, (short) spawnKind, (byte) spawnVariant, (byte) spawnAction, spawnFacing != 3, "", (byte) spawnParam, (byte) spawnOperand, (byte) spawnValue, (short) spawnId);
                    MapDataLoader.refreshCell(this.game.enemies, spawnLayer, idx1);
                    // On maps 15, 27 and 35, values 0 and 3 of the new enemy are multiplied (by 6
                    // and 2, 6 and 4, and 10 and 8). Value 7 is then copied from the scaled value
                    // 0, so 50 on map 35 becomes 500 in both.
                    if (this.game.screen.mapId == 15) {
                        MapDataLoader.setCellValue(1, idx1, 0, MapDataLoader.getCellValue(1, idx1, 0) * 6);
                        MapDataLoader.setCellValue(1, idx1, 3, MapDataLoader.getCellValue(1, idx1, 3) * 2);
                    } else if (this.game.screen.mapId == 27) {
                        MapDataLoader.setCellValue(1, idx1, 0, MapDataLoader.getCellValue(1, idx1, 0) * 6);
                        MapDataLoader.setCellValue(1, idx1, 3, MapDataLoader.getCellValue(1, idx1, 3) * 4);
                    } else if (this.game.screen.mapId == 35) {
                        MapDataLoader.setCellValue(1, idx1, 0, MapDataLoader.getCellValue(1, idx1, 0) * 10);
                        MapDataLoader.setCellValue(1, idx1, 3, MapDataLoader.getCellValue(1, idx1, 3) * 8);
                    }
                    MapDataLoader.setCellValue(1, idx1, 7, MapDataLoader.getCellValue(1, idx1, 0));
                    MapDataLoader.setCellStateFull(this.game.enemies, spawnLayer, idx1, (byte) spawnValue, (byte) spawnFacing);
                    // A pending hideHud request from command 21 becomes a fighting bar for this
                    // enemy and is consumed, so only this spawn gets the bar.
                    if (GameScreen.hideHud) {
                        GameScreen.fightingBar = true;
                        GameScreen.barEnemy = idx1;
                        GameScreen.hideHud = false;
                        break;
                    }
                } else if (spawnLayer == 0) {
                    // Heroes (layer 3) are not spawned by this command.
                    this.game.npcs.spawn(spawnX, spawnY, (short) spawnKind, (byte) spawnVariant, (byte) spawnAction, spawnFacing != 0, "", (byte) spawnParam, (byte) spawnOperand, (byte) spawnValue, (short) spawnId);
                } else if (spawnLayer == 4) {
                    this.game.effects.spawn(spawnX, spawnY, (short) spawnKind, (byte) spawnVariant, (byte) spawnAction, spawnFacing != 0, "", (byte) spawnParam, (byte) spawnOperand, (byte) spawnValue, (short) spawnId);
                    break;
                }
                break;
            case 7:
                int destType = readArgInt();
                int unitId4 = readArgInt();
                if (destType == 1) {
                    // Only enemies, NPCs and effects can be removed; heroes are not handled.
                    this.game.enemies.setRemoved(this.game.enemies.findIndex((short) unitId4), true);
                } else if (destType == 0) {
                    this.game.npcs.setRemoved(this.game.npcs.findIndex((short) unitId4), true);
                } else if (destType == 4) {
                    this.game.effects.setRemoved(this.game.effects.findIndex((short) unitId4), true);
                    break;
                }
                break;
            case 8:
                int gridType = readArgInt();
                int unitId5 = readArgInt();
                int posX = readArgInt();
                int posY = readArgInt();
                if (gridType == 3) {
                    this.game.heroes.setPosition(this.game.heroes.findIndex((short) unitId5), posX, posY);
                } else if (gridType == 1) {
                    this.game.enemies.setPosition(this.game.enemies.findIndex((short) unitId5), posX, posY);
                } else if (gridType == 0) {
                    this.game.npcs.setPosition(this.game.npcs.findIndex((short) unitId5), posX, posY);
                } else if (gridType == 4) {
                    this.game.effects.setPosition(this.game.effects.findIndex((short) unitId5), posX, posY);
                    break;
                }
                break;
            case 9:
                done = moveUnit();
                break;
            case 10:
                done = waitForTarget();
                break;
            case 11:
                // Any nonzero argument sets the flag.
                GameScreen.bossFlag = readArgInt() != 0;
                break;
            case 12:
                // inScene selects the text layout used by showMessageStep.
                GameScreen.inScene = readArgInt() != 0;
                break;
            case 13:
                int itemKind = readArgInt();
                int itemId = readArgInt();
                int itemValue = readArgInt();
                if (itemKind == 0) {
                    // The size before adding is passed to setAttribute as the index, which is the
                    // new entry's index if addItem appends.
                    int oldCount = this.game.screen.itemStore.size();
                    this.game.screen.itemStore.addItem(itemId, itemValue);
                    this.game.screen.itemStore.setAttribute(oldCount, 0, 0);
                    // Message slot 24 is overwritten with the item's name and then shown.
                    GameScreen.messages[24] = new StringBuffer().append("获得").append(ItemTable.getText(itemId, 1)).toString();
                    GameScreen.showMessage(24);
                    break;
                } else if (itemKind == 1) {
                    this.game.screen.itemStore.addItem(itemId, itemValue);
                    break;
                } else {
                    // For any other kind, the second argument is a diamond count added to the
                    // stored total and capped at MAX_DIAMONDS. If the cap were 999 and 990 were
                    // stored, adding 20 would store 999, while the message still reports 20.
                    int newTotal = this.game.screen.itemStore.getDiamonds() + itemId;
                    if (newTotal > GameScreen.MAX_DIAMONDS) {
                        newTotal = GameScreen.MAX_DIAMONDS;
                    }
                    GameScreen.messages[24] = new StringBuffer().append("获得").append(itemId).append("个钻石").toString();
                    GameScreen.showMessage(24);
                    this.game.screen.itemStore.setDiamonds(newTotal);
                    break;
                }
            case 14:
                MoveController.cooldown = readArgInt();
                break;
            case 15:
                int index = readArgInt();
                int mode = readArgInt();
                // Indexes 0, 1 and 2 choose which GameScreen byte receives mode; any other index
                // changes nothing.
                if (index == 0) {
                    GameScreen.boughtFlag = (byte) mode;
                } else if (index == 1) {
                    GameScreen.unlockedStage = (byte) mode;
                } else if (index == 2) {
                    GameScreen.unlockedCount = (byte) mode;
                    break;
                }
                break;
            case 16:
                int targetScreen = readArgInt();
                GameScreen.sceneState = (byte) targetScreen;
                this.game.textBox.reset();
                // Target 26 also closes the box and clears busy, ending the script as command 0
                // does.
                if (targetScreen == 26) {
                    this.messageBox.close();
                    busy = false;
                    break;
                }
                break;
            case 17:
                readArgInt();
                readArgInt();
                break;
            case 18:
                int targetMapId = readArgInt();
                int x = readArgInt();
                int y = readArgInt();
                // Only map id 0 is handled; x and y are passed to enterMap.
                if (targetMapId == 0) {
                    this.game.screen.enterMap(x, y);
                    break;
                }
                break;
            case 19:
                int itemId1 = readArgInt();
                int itemId2 = readArgInt();
                int itemId3 = readArgInt();
                // Hero 0's item slots 11, 12 and 13 are filled only if they hold -1. Filling a
                // slot also clears the matching value 14, 15 or 16 and adds one of the item to the
                // store, while an occupied slot keeps its item and the argument is ignored.
                if (MapDataLoader.getCellValue(3, 0, 11) == -1) {
                    MapDataLoader.setCellValue(3, 0, 11, itemId1);
                    MapDataLoader.setCellValue(3, 0, 14, 0);
                    this.game.screen.itemStore.addItem(itemId1, 1);
                }
                if (MapDataLoader.getCellValue(3, 0, 12) == -1) {
                    MapDataLoader.setCellValue(3, 0, 12, itemId2);
                    MapDataLoader.setCellValue(3, 0, 15, 0);
                    this.game.screen.itemStore.addItem(itemId2, 1);
                }
                if (MapDataLoader.getCellValue(3, 0, 13) == -1) {
                    MapDataLoader.setCellValue(3, 0, 13, itemId3);
                    MapDataLoader.setCellValue(3, 0, 16, 0);
                    this.game.screen.itemStore.addItem(itemId3, 1);
                }
                // Derived values are recomputed from base values plus the three slotted items.
                // Value 1 is value 7 plus each item's entry 8, value 4 is value 9 plus entries 9,
                // value 5 is entries 10 alone, and value 6 is value 10 plus entries 11; for
                // example, base 30 with items giving 5, 0 and 2 yields 37.
                MapDataLoader.setCellValue(3, 0, 1, MapDataLoader.getCellValue(3, 0, 7) + ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 11), 8) + ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 12), 8) + ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 13), 8));
                MapDataLoader.setCellValue(3, 0, 4, MapDataLoader.getCellValue(3, 0, 9) + ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 11), 9) + ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 12), 9) + ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 13), 9));
                MapDataLoader.setCellValue(3, 0, 5, ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 11), 10) + ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 12), 10) + ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 13), 10));
                MapDataLoader.setCellValue(3, 0, 6, MapDataLoader.getCellValue(3, 0, 10) + ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 11), 11) + ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 12), 11) + ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 13), 11));
                break;
            case 21:
                // Command 6 reads this flag and turns it into a fighting bar for the next enemy it
                // spawns.
                GameScreen.hideHud = true;
                break;
            case 22:
                GameScreen.wantsExit = true;
                break;
            case 23:
                int routineType = readArgInt();
                this.game.screen.setScene(0, routineType);
                break;
            case 25:
                busy = false;
                break;
            case 27:
                this.messageBox.close();
                // Map 35 queues pending command 50 and every other map queues 1; busy is not
                // cleared here.
                if (this.game.screen.mapId == 35) {
                    GameScreen.pendingCommand = 50;
                    break;
                } else {
                    GameScreen.pendingCommand = 1;
                    break;
                }
        }
        if (done) {
            this.lastCommand = -1;
        }
        return done;
    }

    @Override
    public void reset() {
        this.stringIndex = 0;
        this.lastCommand = 0;
        this.argIndex = 0;
        busy = false;
        this.counter = 0;
        waiting = false;
        this.started = false;
    }
}
