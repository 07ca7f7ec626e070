/*
 * Runs the per-tick behaviour of every cell in a CellGrid, choosing what to do from each cell's
 * type: switches, quest and shop markers, push-out blocks, enemy targets, moving platforms and
 * pickups. Most branches test overlap between a cell and hero 0 or a prop through
 * MapDataLoader.collides, then change the cell's action and often that of a linked cell found by
 * its id. Shared state lives in static fields of GameScreen (pendingIndex, selectedItem, reward
 * messages) and MoveController (platform and step flags), which other screens also read. After the
 * type logic, onTick always hands the cell to the base tick, unless the cell was removed for being
 * above the top edge.
 */
import engine.game.quest.BoardUtil;
import engine.game.inventory.data.ItemTable;
import engine.map.CellGrid;
import engine.map.MathUtil;

public class TileController extends CellGrid {

    /**
     * Gives access to the heroes, props, enemies, effects, screen state and script runner that the
     * cell logic reads and changes.
     */
    private GameCanvas game;

    public TileController(boolean scrolls, GameCanvas game) {
        super(scrolls);
        this.game = game;
    }

    /**
     * These lifecycle hooks are empty, as this grid keeps no state of its own to set up or clear.
     */
    public void onStart() {
    }

    public void onStop() {
    }

    public void onReset() {
    }

    /**
     * Reacts once on entry: when hero 0 first overlaps cell i, the cell becomes pendingIndex and
     * effect 20 plus message 26 fire once. Both stay quiet while the hero remains, and the index
     * goes back to -1 when the hero leaves. Only one cell can be pending, and a newly entered cell
     * replaces the old one.
     */
    private void updateSelection(int type, int i, int arg) {
        if (GameScreen.pendingIndex != i) {
            if (MapDataLoader.collides(game.heroes, 0, true, this, i, true)) {
                GameScreen.pendingIndex = i;
                game.effects.spawn(0, 0, (short) 20, (byte) 0, (byte) 0, false, "", (byte) type, getOperand(i), (byte) arg, (short) 0);
                GameScreen.showMessage(26);
            }
        } else {
            if (!MapDataLoader.collides(game.heroes, 0, true, this, i, true)) {
                GameScreen.pendingIndex = -1;
            }
        }
    }

    private void markTarget(int type, int i, int msgId, int arg) {
        // The offered quest is looked up before the range check, but it only matters for operands
        // 12 to 16.
        byte offered = BoardUtil.getOfferedQuest(getOperand(i));
        // One-time quest marker: param 0 means not yet marked, so effect 206 spawns once and param
        // becomes 1.
        if (getOperand(i) >= 12 && getOperand(i) <= 16 && getParam(i) == 0 && offered != -1) {
            setParam(i, (byte) 1);
            game.effects.spawn(0, 0, (short) 206, (byte) 0, (byte) 0, false, "", (byte) 0, getOperand(i), (byte) 6, (short) 0);
        }
        // The entry test below works like updateSelection but uses selectedItem. Once param is 1,
        // entering no longer spawns the msgId effect.
        if (GameScreen.selectedItem != i) {
            if (MapDataLoader.collides(game.heroes, 0, true, this, i, true)) {
                GameScreen.selectedItem = i;
                if (getParam(i) == 0) {
                    game.effects.spawn(0, 0, (short) msgId, (byte) 0, (byte) 0, false, "", (byte) type, getOperand(i), (byte) arg, (short) 0);
                }
            }
        } else {
            if (!MapDataLoader.collides(game.heroes, 0, true, this, i, true)) {
                GameScreen.selectedItem = -1;
            }
        }
    }

    public void onTick(int i) {
        // Cells above the top edge are removed and return early, so tick(i) is not run for them.
        if (getY(i) < 0) {
            setRemoved(i, true);
            return;
        }
        if (getType(i) == 3) {
            // Action 0 is the armed state: only prop 2's attack box, when alive and non-empty, can
            // trigger it.
            if (getAction(i) == 0) {
                if (!game.props.isRemoved(2)) {
                    // OR-ing width and height gives zero only when both are zero, so this checks
                    // for any attack area at all.
                    if ((game.props.getAttackWidth(2) | game.props.getAttackHeight(2)) != 0) {
                        if (MapDataLoader.collides(game.props, 2, false, this, i, true)) {
                            setAction(i, 1, 0);
                            // The linked cell, found by this cell's id, takes this cell's param as
                            // its new action.
                            setAction(findIndex(getId(i)), getParam(i), 0);
                        }
                    }
                }
                updateSelection(0, i, 9);
            } else if (GameScreen.pendingIndex == i) {
                GameScreen.pendingIndex = -1;
            }
        } else if (getType(i) == 12) {
            // The operand picks which GameScreen flag turns this marker on; other operands do
            // nothing.
            if (getOperand(i) == 99) {
                if (GameScreen.unlockedStage != 0) {
                    markTarget(0, i, 20, 5);
                }
            } else if (getOperand(i) == 12) {
                if (GameScreen.boughtFlag != 0) {
                    markTarget(0, i, 20, 5);
                }
            } else if (getOperand(i) == 98) {
                if (GameScreen.unlockedCount != 0) {
                    markTarget(0, i, 20, 5);
                }
            }
        } else if (getType(i) == 5) {
            if (getAction(i) == 0) {
                // Prop 1 triggers this block; unlike the switch above, collides gets false as its
                // last argument.
                if (!game.props.isRemoved(1) && MapDataLoader.collides(game.props, 1, false, this, i, false)) {
                    setAction(i, 2, 0);
                    // With param 0 the linked cell goes to action 3. Otherwise it gets the action
                    // stored in param.
                    if (getParam(i) == 0) {
                        setAction(findIndex(getId(i)), 3, 0);
                    } else {
                        setAction(findIndex(getId(i)), getParam(i), 0);
                    }
                }
            } else if (getAction(i) == 2) {
                // Once MoveController.itemTwoSpawned is cleared, the block rearms to action 0 and
                // releases its linked cell.
                if (!MoveController.itemTwoSpawned) {
                    setAction(i, 0, 0);
                    if (getParam(i) == 0) {
                        setAction(findIndex(getId(i)), 5, 0);
                    } else {
                        // The linked cell's current action is saved in param before it is set to
                        // 0, so the next trigger restores it. For example, linked action 4 is
                        // stored as param 4 and comes back when the block fires again.
                        setParam(i, (byte) getAction(findIndex(getId(i))));
                        setAction(findIndex(getId(i)), 0, 0);
                    }
                }
            }
            if ((getWidth(i) | getHeight(i)) != 0) {
                if (MapDataLoader.collides(game.heroes, 0, true, this, i, true)) {
                    // Compares left edges to decide which side to push the hero out to. Left of
                    // the block puts the hero 8 pixels left of its left edge; otherwise the hero
                    // goes 8 pixels past its right edge.
                    if (game.heroes.getOffsetX(0) + game.heroes.getX(0) < getOffsetX(i) + getX(i)) {
                        // stepQueued is set only when the hero's flipped state matches its side:
                        // unflipped on the left, flipped on the right.
                        if (!game.heroes.isFlipped(0)) {
                            MoveController.stepQueued = true;
                        }
                        game.heroes.setX(0, getOffsetX(i) + getX(i) - 8);
                    } else {
                        if (game.heroes.isFlipped(0)) {
                            MoveController.stepQueued = true;
                        }
                        game.heroes.setX(0, getOffsetX(i) + getX(i) + getWidth(i) + 8);
                    }
                }
            }
        } else if (getType(i) == 4) {
            // Enemy-target cells are handled entirely by the enemy grid.
            game.enemies.considerTarget(0, i, this);

        } else if (getType(i) == 2) {
            // Only one axis is checked, with vertical motion first, so dx is ignored whenever dy
            // is non-zero. A cell value of 6 just ahead sets action 1 for positive dy, 2 for
            // negative dy, 3 for positive dx and 4 for negative dx.
            if (getDy(i) > 0) {
                if (MathUtil.cellValue(getX(i), getY(i) + getDy(i)) == 6) {
                    setAction(i, 1, 0);
                }
            } else if (getDy(i) < 0) {
                if (MathUtil.cellValue(getX(i), getY(i) + getDy(i)) == 6) {
                    setAction(i, 2, 0);
                }
            } else if (getDx(i) > 0) {
                if (MathUtil.cellValue(getX(i) + getDx(i), getY(i)) == 6) {
                    setAction(i, 3, 0);
                }
            } else if (getDx(i) < 0) {
                if (MathUtil.cellValue(getX(i) + getDx(i), getY(i)) == 6) {
                    setAction(i, 4, 0);
                }
            }
            if (MapDataLoader.collides(game.heroes, 0, true, this, i, true)) {
                // The hero lands only from at or above the platform's y and while dy is not
                // negative.
                if (game.heroes.getY(0) <= getY(i) && game.heroes.getDy(0) >= 0) {
                    // The onPlatform flag makes landing happen once: it records platformIndex,
                    // snaps the hero to platform y plus offsetY plus 3, and stops its movement.
                    if (!MoveController.onPlatform) {
                        MoveController.onPlatform = true;
                        MoveController.platformIndex = i;
                        game.heroes.setY(0, getY(i) + getOffsetY(i) + 3);
                        game.heroes.setMove(0, (byte) 0, (byte) 0);
                        if (MapDataLoader.getCellArg(3, 0, 0) != 0) {
                            MapDataLoader.setCellState(game.heroes, 3, 0, (byte) 0);
                        }
                    }
                }
            }
        } else if (getType(i) == 13) {
            // Types 13 to 16 always run the marker logic with the same arguments as type 12,
            // without any flag test.
            markTarget(0, i, 20, 5);
        } else if (getType(i) == 14) {
            markTarget(0, i, 20, 5);
        } else if (getType(i) == 15) {
            markTarget(0, i, 20, 5);
        } else if (getType(i) == 16) {
            markTarget(0, i, 20, 5);
        } else if (getType(i) == 1) {
            if (getAction(i) == 0) {
                // An armed pickup reacts only to the hero's attack box, not to plain contact.
                if ((game.heroes.getAttackWidth(0) | game.heroes.getAttackHeight(0)) != 0) {
                    if (MapDataLoader.collides(game.heroes, 0, false, this, i, true)) {
                        if (GameScreen.hasItemG == 1 || game.screen.mapId < 8 || game.screen.mapId == 16 || GameScreen.bossFlag) {
                            // Ids 96 to 99 are diamond pickups and go to action 5. Other ids take
                            // their action from column 4 of ItemTable.
                            if (getId(i) >= 96 && getId(i) <= 99) {
                                setAction(i, 5, 0);
                            } else {
                                setAction(i, ItemTable.getInt(getId(i), 4), 0);
                            }
                        } else {
                            if (getId(i) >= 96 && getId(i) <= 99) {
                                setAction(i, 5, 0);
                            } else {
                                setAction(i, ItemTable.getInt(getId(i), 4), 0);
                            }
                        }
                    }
                }
            } else if (getAction(i) != 6) {
                if (MapDataLoader.collides(game.heroes, 0, true, this, i, true)) {
                    if (getAction(i) == 5) {
                        int amount;
                        byte hasItemB = game.screen.hasItemB;
                        // Since bonus is 1, the multiplier bonus * 2 + 1 is 3. Id 96 gives 30, id
                        // 97 gives 60 and id 98 gives 120; for example, holding 100 and collecting
                        // id 97 gives 160.
                        int bonus = 1;
                        // Gold is capped at 999
                        if (getId(i) == 96) {
                            amount = game.screen.itemStore.getDiamonds() + 10 * (bonus * 2 + 1);
                            // A total above MAX_DIAMONDS is clamped and shows message 23.
                            // Otherwise message 24 is rebuilt around the amount and shown.
                            if (amount > GameScreen.MAX_DIAMONDS) {
                                amount = GameScreen.MAX_DIAMONDS;
                                GameScreen.showMessage(23);
                            } else {
                                GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(10 * (bonus * 2 + 1)).append("\u4e2a\u94bb\u77f3").toString();
                                GameScreen.showMessage(24);
                            }
                            game.screen.itemStore.setDiamonds(amount);
                        } else if (getId(i) == 97) {
                            amount = game.screen.itemStore.getDiamonds() + 20 * (bonus * 2 + 1);
                            if (amount > GameScreen.MAX_DIAMONDS) {
                                amount = GameScreen.MAX_DIAMONDS;
                                GameScreen.showMessage(23);
                            } else {
                                GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(20 * (bonus * 2 + 1)).append("\u4e2a\u94bb\u77f3").toString();
                                GameScreen.showMessage(24);
                            }
                            game.screen.itemStore.setDiamonds(amount);
                        } else if (getId(i) == 98) {
                            amount = game.screen.itemStore.getDiamonds() + 40 * (bonus * 2 + 1);
                            if (amount > GameScreen.MAX_DIAMONDS) {
                                amount = GameScreen.MAX_DIAMONDS;
                                GameScreen.showMessage(23);
                            } else {
                                GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(40 * (bonus * 2 + 1)).append("\u4e2a\u94bb\u77f3").toString();
                                GameScreen.showMessage(24);
                            }
                            game.screen.itemStore.setDiamonds(amount);
                        } else if (getId(i) == 99) {
                            // Id 99 pays one of the three diamond amounts, chosen by the random
                            // result 0, 1 or 2. Any other result adds nothing but still marks the
                            // pickup collected.
                            switch (GameMath.randomRange(0, 3)) {
                                case 0:
                                    amount = game.screen.itemStore.getDiamonds() + 10 * (bonus * 2 + 1);
                                    if (amount > GameScreen.MAX_DIAMONDS) {
                                        amount = GameScreen.MAX_DIAMONDS;
                                        GameScreen.showMessage(23);
                                    } else {
                                        GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(10 * (bonus * 2 + 1)).append("\u4e2a\u94bb\u77f3").toString();
                                        GameScreen.showMessage(24);
                                    }
                                    game.screen.itemStore.setDiamonds(amount);
                                    break;
                                case 1:
                                    amount = game.screen.itemStore.getDiamonds() + 20 * (bonus * 2 + 1);
                                    if (amount > GameScreen.MAX_DIAMONDS) {
                                        amount = GameScreen.MAX_DIAMONDS;
                                        GameScreen.showMessage(23);
                                    } else {
                                        GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(20 * (bonus * 2 + 1)).append("\u4e2a\u94bb\u77f3").toString();
                                        GameScreen.showMessage(24);
                                    }
                                    game.screen.itemStore.setDiamonds(amount);
                                    break;
                                case 2:
                                    amount = game.screen.itemStore.getDiamonds() + 40 * (bonus * 2 + 1);
                                    if (amount > GameScreen.MAX_DIAMONDS) {
                                        amount = GameScreen.MAX_DIAMONDS;
                                        GameScreen.showMessage(23);
                                    } else {
                                        GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(40 * (bonus * 2 + 1)).append("\u4e2a\u94bb\u77f3").toString();
                                        GameScreen.showMessage(24);
                                    }
                                    game.screen.itemStore.setDiamonds(amount);
                                    break;
                            }
                        }
                        // param indexes bagItems, so it must be within that array.
                        game.screen.bagItems[getParam(i)] = 1;
                        // Action 6 stops all later handling of this pickup, because of the check
                        // at the top of this branch.
                        setAction(i, 6, 0);
                        if (getOperand(i) == 8) {
                            if (!ScriptRunner.busy) {
                                if (game.screen.hasItemB == 0) {

                                }
                            }
                        }
                    } else if (game.screen.itemStore.hasRoom(getId(i), 1) != 0) {
                        // The size is read before addItem and then used as the entry index for
                        // setAttribute.
                        int entry = game.screen.itemStore.size();
                        game.screen.itemStore.addItem(getId(i), 1);
                        game.screen.itemStore.setAttribute(entry, 0, 0);
                        GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(ItemTable.getText(getId(i), 1)).toString();
                        GameScreen.showMessage(24);
                        setAction(i, 6, 0);
                        // Ids 1 to 5 leave their bagItems flag untouched.
                        if (getId(i) < 1 || getId(i) > 5) {
                            game.screen.bagItems[getParam(i)] = 1;
                        }
                        // ScriptRunner.busy stops a second pickup from starting another script
                        // while one runs. It is set right after run, and the slot is completed so
                        // it cannot fire again.
                        if (!ScriptRunner.busy) {
                            int cellId = BoardUtil.findSlot(getId(i));
                            if (cellId != -1) {
                                // Cell arg 1 or 16 resets the hero's state 3 to 0; any other value
                                // sets it to 15 before the script runs.
                                if (MapDataLoader.getCellArg(3, 0, 0) == 1 || MapDataLoader.getCellArg(3, 0, 0) == 16) {
                                    MapDataLoader.setCellState(game.heroes, 3, 0, (byte) 0);
                                } else {
                                    MapDataLoader.setCellState(game.heroes, 3, 0, (byte) 15);
                                }
                                game.scripts.run(BoardUtil.getScriptName(0), BoardUtil.getScriptLabel(cellId));
                                ScriptRunner.busy = true;
                                BoardUtil.complete(cellId);
                            }
                        }
                    } else {
                        // With no room the action is left unchanged, so message 25 shows again on
                        // every tick while the hero overlaps the pickup.
                        GameScreen.showMessage(25);
                    }
                }
            }
        }
        // The base tick runs after the type logic, so it sees any action set above.
        tick(i);
    }

    /**
     * Moves a triggered switch (type 3, action 1) on to action 2; cells of any other type or
     * action are left as they are.
     */
    public void resolveState(int i) {
        if (getType(i) == 3 && getAction(i) == 1) {
            setAction(i, 2, 0);
        }
    }
}
