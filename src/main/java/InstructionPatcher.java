import engine.data.tables.BoardUtil;
import engine.scene.CellGrid;
import engine.scene.MathUtil;

public class InstructionPatcher extends CellGrid {
    private GameCanvas gameState;

    public InstructionPatcher(boolean inputMode, GameCanvas gameMode) {
        super(inputMode);
        gameState = gameMode;
    }

    public void onCaseStart() {
    }

    public void onTryStart() {
    }

    public void onByteStart() {
    }

    public void patchInstruction(int index) {
        if (getKind(index) == 204) {
            if (getType(index) == 3) {
                setTarget(index, gameState.playerGrid.getX(0), gameState.playerGrid.getY(0));
            } else if (getType(index) == 0) {
                setTarget(index, gameState.enemyGrid.getX(getOperand(index)), gameState.enemyGrid.getY(getOperand(index)));
            } else if (getType(index) == 1) {
                setTarget(index, gameState.npcGrid.getX(getOperand(index)), gameState.npcGrid.getY(getOperand(index)));
            }
        } else if (getKind(index) == 20) {
            byte type = getType(index);

            if (type == 100) {
                if (!ScriptRunner.waiting) {
                    setJump(index, true);
                }

                setTarget(index, (MathUtil.getOffsetX() + GameCanvas.screenWidth) - 20, (MathUtil.getOffsetY() + GameCanvas.screenHeight) - 48);
            } else if (getValue(index) != 14) {
                int target = 0;

                if (type == 3) {
                    target = gameState.playerGrid.findIndex((short) getOperand(index));
                } else if (type == 0) {
                    target = gameState.enemyGrid.findIndex((short) getOperand(index));
                } else if (type == 1) {
                    target = gameState.npcGrid.findIndex((short) getOperand(index));
                }

                if ((getValue(index) == 12) || (getValue(index) == 16)) {
                    if (type == 3) {
                        setTarget(index, gameState.playerGrid.getX(0), gameState.playerGrid.getY(0) - gameState.playerGrid.getBoxHalfHeight(0));
                    } else if (type == 0) {
                        setTarget(index, gameState.enemyGrid.getX(target), gameState.enemyGrid.getY(target) - gameState.enemyGrid.getBoxHalfHeight(target));
                    } else if (type == 1) {
                        setTarget(index, gameState.npcGrid.getX(target), gameState.npcGrid.getY(target) - gameState.npcGrid.getBoxHalfHeight(target));
                    }
                } else if (getValue(index) == 13) {
                    if (type == 3) {
                        setTarget(index, gameState.playerGrid.getX(0), gameState.playerGrid.getY(0) - gameState.playerGrid.getBoxHalfHeight(0));
                    } else if (type == 0) {
                        setTarget(index, gameState.enemyGrid.getX(target), gameState.enemyGrid.getY(target) - gameState.enemyGrid.getBoxHalfHeight(target));
                    } else if (type == 1) {
                        setTarget(index, gameState.npcGrid.getX(target), gameState.npcGrid.getY(target) - gameState.npcGrid.getBoxHalfHeight(target));
                    }
                } else {
                    if (type == 0) {
                        if (getValue(index) == 5) {
                            if (GameScreen.selectedItem == -1) {
                                setJump(index, true);
                            }
                        } else if (getValue(index) == 9) {
                            if (GameScreen.selectedTarget == -1) {
                                setJump(index, true);
                            }
                        }
                    }

                    if (type == 3) {
                        setTarget(index, gameState.playerGrid.getX(0), gameState.playerGrid.getY(0) - gameState.playerGrid.getBoxHalfHeight(0));
                    } else if (type == 0) {
                        setTarget(index, gameState.enemyGrid.getX(target), gameState.enemyGrid.getY(target) - gameState.enemyGrid.getBoxHalfHeight(target));
                    } else if (type == 1) {
                        setTarget(index, gameState.npcGrid.getX(target), gameState.npcGrid.getY(target) - gameState.npcGrid.getBoxHalfHeight(target));
                    }
                }
            }
        } else if (getKind(index) == 206) {
            byte type = getType(index);
            int target = 0;

            if (type == 3) {
                target = gameState.playerGrid.findIndex((short) getOperand(index));
            } else if (type == 0) {
                target = gameState.enemyGrid.findIndex((short) getOperand(index));
            } else if (type == 1) {
                target = gameState.npcGrid.findIndex((short) getOperand(index));
            }

            byte kind = BoardUtil.getTileKind(getOperand(index));

            if (type == 0) {
                setTarget(index, gameState.enemyGrid.getX(target), gameState.enemyGrid.getY(target) - gameState.enemyGrid.getBoxHalfHeight(target));
            }

            if (type == 1) {
                setTarget(index, gameState.npcGrid.getX(target), gameState.npcGrid.getY(target) - gameState.npcGrid.getBoxHalfHeight(target));
            }

            if (type == 3) {
                setTarget(index, gameState.playerGrid.getX(target), gameState.playerGrid.getY(target) - gameState.playerGrid.getBoxHalfHeight(target));
            }

            if (type == 0) {
                if (getValue(index) == 6) {
                    if (kind == -1) {
                        gameState.enemyGrid.setState(gameState.enemyGrid.findIndex((short) getOperand(index)), (byte) 0);
                        setJump(index, true);
                    }
                } else if ((GameScreen.selectedItem == -1) && (getValue(index) != 6)) {
                    setJump(index, true);
                }
            }
        }

        advance(index);
    }

    public void patchJump(int index) {
        if (getKind(index) == 204) {
            setJump(index, true);
        } else if ((getKind(index) == 20) && (getValue(index) == 12)) {
            setJump(index, true);
        }
    }
}
