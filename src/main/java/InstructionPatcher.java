import engine.game.quest.BoardUtil;
import engine.map.CellGrid;
import engine.map.MathUtil;

public class InstructionPatcher extends CellGrid {
    private GameCanvas gameState;

    public InstructionPatcher(boolean inputMode, GameCanvas gameMode) {
        super(inputMode);
        gameState = gameMode;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onReset() {
    }

    public void onTick(int index) {
        if (getType(index) == 204) {
            if (getParam(index) == 3) {
                setPosition(index, gameState.heroes.getX(0), gameState.heroes.getY(0));
            } else if (getParam(index) == 0) {
                setPosition(index, gameState.npcs.getX(getOperand(index)), gameState.npcs.getY(getOperand(index)));
            } else if (getParam(index) == 1) {
                setPosition(index, gameState.enemies.getX(getOperand(index)), gameState.enemies.getY(getOperand(index)));
            }
        } else if (getType(index) == 20) {
            byte type = getParam(index);

            if (type == 100) {
                if (!ScriptRunner.waiting) {
                    setRemoved(index, true);
                }

                setPosition(index, (MathUtil.getCameraX() + GameCanvas.width) - 20, (MathUtil.getCameraY() + GameCanvas.height) - 48);
            } else if (getValue(index) != 14) {
                int target = 0;

                if (type == 3) {
                    target = gameState.heroes.findIndex((short) getOperand(index));
                } else if (type == 0) {
                    target = gameState.npcs.findIndex((short) getOperand(index));
                } else if (type == 1) {
                    target = gameState.enemies.findIndex((short) getOperand(index));
                }

                if ((getValue(index) == 12) || (getValue(index) == 16)) {
                    if (type == 3) {
                        setPosition(index, gameState.heroes.getX(0), gameState.heroes.getY(0) - gameState.heroes.getHeight(0));
                    } else if (type == 0) {
                        setPosition(index, gameState.npcs.getX(target), gameState.npcs.getY(target) - gameState.npcs.getHeight(target));
                    } else if (type == 1) {
                        setPosition(index, gameState.enemies.getX(target), gameState.enemies.getY(target) - gameState.enemies.getHeight(target));
                    }
                } else if (getValue(index) == 13) {
                    if (type == 3) {
                        setPosition(index, gameState.heroes.getX(0), gameState.heroes.getY(0) - gameState.heroes.getHeight(0));
                    } else if (type == 0) {
                        setPosition(index, gameState.npcs.getX(target), gameState.npcs.getY(target) - gameState.npcs.getHeight(target));
                    } else if (type == 1) {
                        setPosition(index, gameState.enemies.getX(target), gameState.enemies.getY(target) - gameState.enemies.getHeight(target));
                    }
                } else {
                    if (type == 0) {
                        if (getValue(index) == 5) {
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
                        setPosition(index, gameState.heroes.getX(0), gameState.heroes.getY(0) - gameState.heroes.getHeight(0));
                    } else if (type == 0) {
                        setPosition(index, gameState.npcs.getX(target), gameState.npcs.getY(target) - gameState.npcs.getHeight(target));
                    } else if (type == 1) {
                        setPosition(index, gameState.enemies.getX(target), gameState.enemies.getY(target) - gameState.enemies.getHeight(target));
                    }
                }
            }
        } else if (getType(index) == 206) {
            byte type = getParam(index);
            int target = 0;

            if (type == 3) {
                target = gameState.heroes.findIndex((short) getOperand(index));
            } else if (type == 0) {
                target = gameState.npcs.findIndex((short) getOperand(index));
            } else if (type == 1) {
                target = gameState.enemies.findIndex((short) getOperand(index));
            }

            byte kind = BoardUtil.getTerrain(getOperand(index));

            if (type == 0) {
                setPosition(index, gameState.npcs.getX(target), gameState.npcs.getY(target) - gameState.npcs.getHeight(target));
            }

            if (type == 1) {
                setPosition(index, gameState.enemies.getX(target), gameState.enemies.getY(target) - gameState.enemies.getHeight(target));
            }

            if (type == 3) {
                setPosition(index, gameState.heroes.getX(target), gameState.heroes.getY(target) - gameState.heroes.getHeight(target));
            }

            if (type == 0) {
                if (getValue(index) == 6) {
                    if (kind == -1) {
                        gameState.npcs.setParam(gameState.npcs.findIndex((short) getOperand(index)), (byte) 0);
                        setRemoved(index, true);
                    }
                } else if ((GameScreen.selectedItem == -1) && (getValue(index) != 6)) {
                    setRemoved(index, true);
                }
            }
        }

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
