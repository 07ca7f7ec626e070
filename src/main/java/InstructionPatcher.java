/*
 * Keeps cells of this grid placed relative to the game's heroes, npcs and enemies, and flags cells
 * as removed when the game state no longer matches. Each call to onTick reads the cell's type,
 * param, value and operand. It moves the cell onto an actor, above an actor's head, or to a fixed
 * spot in the camera view. It then always finishes with tick(index). resolveState flags type 204
 * cells, and type 20 cells of value 12, as removed.
 */
import engine.game.quest.BoardUtil;
import engine.map.CellGrid;
import engine.map.MathUtil;

public class InstructionPatcher extends CellGrid {
    /**
     * Gives access to the heroes, npcs and enemies collections and their positions.
     */
    private GameCanvas game;

    public InstructionPatcher(boolean scrolls, GameCanvas game) {
        super(scrolls);
        this.game = game;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onReset() {
    }

    public void onTick(int index) {
        // Param picks the collection: 3 means hero slot 0, 0 means npc, 1 means enemy. The operand
        // is used directly as the index here, without findIndex. Any other param leaves the
        // position unchanged.
        if (getType(index) == 204) {
            if (getParam(index) == 3) {
                setPosition(index, game.heroes.getX(0), game.heroes.getY(0));
            } else if (getParam(index) == 0) {
                setPosition(index, game.npcs.getX(getOperand(index)), game.npcs.getY(getOperand(index)));
            } else if (getParam(index) == 1) {
                setPosition(index, game.enemies.getX(getOperand(index)), game.enemies.getY(getOperand(index)));
            }
        } else if (getType(index) == 20) {
            byte type = getParam(index);

            if (type == 100) {
                // The cell is flagged once ScriptRunner.waiting is false, but it is still
                // positioned this tick.
                if (!ScriptRunner.waiting) {
                    setRemoved(index, true);
                }

                // Pins the cell 20 pixels left of the view's right edge and 48 pixels above its
                // bottom edge. For example, camera x 100 and width 240 give x = 320.
                setPosition(index, (MathUtil.getCameraX() + GameCanvas.width) - 20, (MathUtil.getCameraY() + GameCanvas.height) - 48);
            } else if (getValue(index) != 14) {
                // Target stays 0 when the param is not 3, 0 or 1. The hero branches below ignore
                // it and use slot 0.
                int target = 0;

                if (type == 3) {
                    target = game.heroes.findIndex(getOperand(index));
                } else if (type == 0) {
                    target = game.npcs.findIndex(getOperand(index));
                } else if (type == 1) {
                    target = game.enemies.findIndex(getOperand(index));
                }

                // Each value branch places the cell the same way, with y = actor y minus actor
                // height. Only the final branch also checks for removal.
                if ((getValue(index) == 12) || (getValue(index) == 16)) {
                    if (type == 3) {
                        setPosition(index, game.heroes.getX(0), game.heroes.getY(0) - game.heroes.getHeight(0));
                    } else if (type == 0) {
                        setPosition(index, game.npcs.getX(target), game.npcs.getY(target) - game.npcs.getHeight(target));
                    } else if (type == 1) {
                        setPosition(index, game.enemies.getX(target), game.enemies.getY(target) - game.enemies.getHeight(target));
                    }
                } else if (getValue(index) == 13) {
                    if (type == 3) {
                        setPosition(index, game.heroes.getX(0), game.heroes.getY(0) - game.heroes.getHeight(0));
                    } else if (type == 0) {
                        setPosition(index, game.npcs.getX(target), game.npcs.getY(target) - game.npcs.getHeight(target));
                    } else if (type == 1) {
                        setPosition(index, game.enemies.getX(target), game.enemies.getY(target) - game.enemies.getHeight(target));
                    }
                } else {
                    if (type == 0) {
                        if (getValue(index) == 5) {
                            // A value 5 npc cell goes once no item is selected, and a value 9 one
                            // once pendingIndex is -1. Positioning still happens afterwards.
                            if (GameScreen.selectedItem == -1) {
                                setRemoved(index, true);
                            }
                        } else if (getValue(index) == 9) {
                            if (GameScreen.pendingIndex == -1) {
                                setRemoved(index, true);
                            }
                        }
                    }

                    if (type == 3) {
                        setPosition(index, game.heroes.getX(0), game.heroes.getY(0) - game.heroes.getHeight(0));
                    } else if (type == 0) {
                        setPosition(index, game.npcs.getX(target), game.npcs.getY(target) - game.npcs.getHeight(target));
                    } else if (type == 1) {
                        setPosition(index, game.enemies.getX(target), game.enemies.getY(target) - game.enemies.getHeight(target));
                    }
                }
            }
        } else if (getType(index) == 206) {
            byte type = getParam(index);
            int target = 0;

            if (type == 3) {
                target = game.heroes.findIndex(getOperand(index));
            } else if (type == 0) {
                target = game.npcs.findIndex(getOperand(index));
            } else if (type == 1) {
                target = game.enemies.findIndex(getOperand(index));
            }

            // A result of -1 means no quest is offered for this operand.
            byte offered = BoardUtil.getOfferedQuest(getOperand(index));

            if (type == 0) {
                setPosition(index, game.npcs.getX(target), game.npcs.getY(target) - game.npcs.getHeight(target));
            }

            if (type == 1) {
                setPosition(index, game.enemies.getX(target), game.enemies.getY(target) - game.enemies.getHeight(target));
            }

            if (type == 3) {
                // Unlike type 20, the hero case here uses the index found by findIndex rather than
                // slot 0.
                setPosition(index, game.heroes.getX(target), game.heroes.getY(target) - game.heroes.getHeight(target));
            }

            if (type == 0) {
                // When no quest is offered, the npc's param is reset to 0 and the cell is removed.
                // Other values are removed once no item is selected.
                if (getValue(index) == 6) {
                    if (offered == -1) {
                        game.npcs.setParam(game.npcs.findIndex(getOperand(index)), (byte) 0);
                        setRemoved(index, true);
                    }
                } else if ((GameScreen.selectedItem == -1) && (getValue(index) != 6)) {
                    setRemoved(index, true);
                }
            }
        }

        // Runs for every cell, including those just flagged as removed.
        tick(index);
    }

    public void resolveState(int index) {
        if (getType(index) == 204) {
            setRemoved(index, true);
        } else if ((getType(index) == 20) && (getValue(index) == 12)) {
            setRemoved(index, true);
        }
    }
}
