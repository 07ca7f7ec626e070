import a.c.a.BoardUtil;
import a.c.c.a.ItemTable;
import a.d.CellGrid;
import a.d.MathUtil;

public class TileController extends CellGrid {

    private GameCanvas game;

    public TileController(boolean dirty, GameCanvas game) {
        super(dirty);
        this.game = game;
    }

    public void onBegin() {
    }

    public void onEnd() {
    }

    public void onPause() {
    }

    private void updateSelection(int type, int i, int arg) {
        if (GameScreen.hoverIndex != i) {
            if (MapDataLoader.collides(game.grid, 0, true, this, i, true)) {
                GameScreen.hoverIndex = i;
                game.renderer.post(0, 0, (short) 20, (byte) 0, (byte) 0, false, "", (byte) type, (byte) getValue(i), (byte) arg, (short) 0);
                GameScreen.showMessage(26);
            }
        } else {
            if (!MapDataLoader.collides(game.grid, 0, true, this, i, true)) {
                GameScreen.hoverIndex = -1;
            }
        }
    }

    private void markTarget(int type, int i, int msgId, int arg) {
        byte uses = BoardUtil.getTerrain(getValue(i));
        if (getValue(i) >= 12 && getValue(i) <= 16 && getSlot(i) == 0 && uses != -1) {
            setMode(i, (byte) 1);
            game.renderer.post(0, 0, (short) 206, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) getValue(i), (byte) 6, (short) 0);
        }
        if (GameScreen.focusIndex != i) {
            if (MapDataLoader.collides(game.grid, 0, true, this, i, true)) {
                GameScreen.focusIndex = i;
                if (getSlot(i) == 0) {
                    game.renderer.post(0, 0, (short) msgId, (byte) 0, (byte) 0, false, "", (byte) type, (byte) getValue(i), (byte) arg, (short) 0);
                }
            }
        } else {
            if (!MapDataLoader.collides(game.grid, 0, true, this, i, true)) {
                GameScreen.focusIndex = -1;
            }
        }
    }

    public void useCell(int i) {
        if (getPos(i) < 0) {
            setRemoved(i, true);
            return;
        }
        if (getType(i) == 3) {
            if (getMode(i) == 0) {
                if (!game.auxGrid.isBlocked(2)) {
                    if ((game.auxGrid.isOccupied(2) | game.auxGrid.isReserved(2)) != 0) {
                        if (MapDataLoader.collides(game.auxGrid, 2, false, this, i, true)) {
                            queueAction(i, 1, 0);
                            queueAction(findCellById((short) getId(i)), getSlot(i), 0);
                        }
                    }
                }
                updateSelection(0, i, 9);
            } else if (GameScreen.hoverIndex == i) {
                GameScreen.hoverIndex = -1;
            }
        } else if (getType(i) == 12) {
            if (getValue(i) == 99) {
                if (GameScreen.refresh != 0) {
                    markTarget(0, i, 20, 5);
                }
            } else if (getValue(i) == 12) {
                if (GameScreen.flag12 != 0) {
                    markTarget(0, i, 20, 5);
                }
            } else if (getValue(i) == 98) {
                if (GameScreen.load != 0) {
                    markTarget(0, i, 20, 5);
                }
            }
        } else if (getType(i) == 5) {
            if (getMode(i) == 0) {
                if (!game.auxGrid.isBlocked(1) && MapDataLoader.collides(game.auxGrid, 1, false, this, i, false)) {
                    queueAction(i, 2, 0);
                    if (getSlot(i) == 0) {
                        queueAction(findCellById((short) getId(i)), 3, 0);
                    } else {
                        queueAction(findCellById((short) getId(i)), getSlot(i), 0);
                    }
                }
            } else if (getMode(i) == 2) {
                if (!MoveController.itemTwoSpawned) {
                    queueAction(i, 0, 0);
                    if (getSlot(i) == 0) {
                        queueAction(findCellById((short) getId(i)), 5, 0);
                    } else {
                        setMode(i, (byte) getMode(findCellById((short) getId(i))));
                        queueAction(findCellById((short) getId(i)), 0, 0);
                    }
                }
            }
            if ((getWidth(i) | getHeight(i)) != 0) {
                if (MapDataLoader.collides(game.grid, 0, true, this, i, true)) {
                    if (game.grid.getX(0) + game.grid.getY(0) < getX(i) + getY(i)) {
                        if (!game.grid.isActive(0)) {
                            MoveController.moveDirty = true;
                        }
                        game.grid.setScroll(0, getX(i) + getY(i) - 8);
                    } else {
                        if (game.grid.isActive(0)) {
                            MoveController.moveDirty = true;
                        }
                        game.grid.setScroll(0, getX(i) + getY(i) + getWidth(i) + 8);
                    }
                }
            }
        } else if (getType(i) == 4) {
            game.dispatcher.dispatch(0, i, this);

        } else if (getType(i) == 2) {
            if (getDx(i) > 0) {
                if (MathUtil.compareCells(getY(i), getPos(i) + getDx(i)) == 6) {
                    queueAction(i, 1, 0);
                }
            } else if (getDx(i) < 0) {
                if (MathUtil.compareCells(getY(i), getPos(i) + getDx(i)) == 6) {
                    queueAction(i, 2, 0);
                }
            } else if (getDy(i) > 0) {
                if (MathUtil.compareCells(getY(i) + getDy(i), getPos(i)) == 6) {
                    queueAction(i, 3, 0);
                }
            } else if (getDy(i) < 0) {
                if (MathUtil.compareCells(getY(i) + getDy(i), getPos(i)) == 6) {
                    queueAction(i, 4, 0);
                }
            }
            if (MapDataLoader.collides(game.grid, 0, true, this, i, true)) {
                if (game.grid.getPos(0) <= getPos(i) && game.grid.getDx(0) >= 0) {
                    if (!MoveController.pathPending) {
                        MoveController.pathPending = true;
                        MoveController.targetIndex = i;
                        game.grid.scrollTo(0, getPos(i) + getSpan(i) + 3);
                        game.grid.setView(0, (byte) 0, (byte) 0);
                        if (MapDataLoader.getCellArg(3, 0, 0) != 0) {
                            MapDataLoader.setCellState(game.grid, 3, 0, (byte) 0);
                        }
                    }
                }
            }
        } else if (getType(i) == 13) {
            markTarget(0, i, 20, 5);
        } else if (getType(i) == 14) {
            markTarget(0, i, 20, 5);
        } else if (getType(i) == 15) {
            markTarget(0, i, 20, 5);
        } else if (getType(i) == 16) {
            markTarget(0, i, 20, 5);
        } else if (getType(i) == 1) {
            if (getMode(i) == 0) {
                if ((game.grid.isOccupied(0) | game.grid.isReserved(0)) != 0) {
                    if (MapDataLoader.collides(game.grid, 0, false, this, i, true)) {
                        if (GameScreen.lockState == 1 || game.screen.mapId < 8 || game.screen.mapId == 16 || GameScreen.bossFlag) {
                            if (getId(i) >= 96 && getId(i) <= 99) {
                                queueAction(i, 5, 0);
                            } else {
                                queueAction(i, ItemTable.rollDrop(getId(i), 4), 0);
                            }
                        } else {
                            if (getId(i) >= 96 && getId(i) <= 99) {
                                queueAction(i, 5, 0);
                            } else {
                                queueAction(i, ItemTable.rollDrop(getId(i), 4), 0);
                            }
                        }
                    }
                }
            } else if (getMode(i) != 6) {
                if (MapDataLoader.collides(game.grid, 0, true, this, i, true)) {
                    if (getMode(i) == 5) {
                        int amount;
                        byte lootBonus = game.screen.lootBonus;
                        int bonus = 1;
                        // Gold is capped at 999
                        if (getId(i) == 96) {
                            amount = game.screen.itemStore.getGold() + 10 * (bonus * 2 + 1);
                            if (amount > 999) {
                                amount = 999;
                                GameScreen.showMessage(23);
                            } else {
                                GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(10 * (bonus * 2 + 1)).append("\u4e2a\u94bb\u77f3").toString();
                                GameScreen.showMessage(24);
                            }
                            game.screen.itemStore.setGold(amount);
                        } else if (getId(i) == 97) {
                            amount = game.screen.itemStore.getGold() + 20 * (bonus * 2 + 1);
                            if (amount > 999) {
                                amount = 999;
                                GameScreen.showMessage(23);
                            } else {
                                GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(20 * (bonus * 2 + 1)).append("\u4e2a\u94bb\u77f3").toString();
                                GameScreen.showMessage(24);
                            }
                            game.screen.itemStore.setGold(amount);
                        } else if (getId(i) == 98) {
                            amount = game.screen.itemStore.getGold() + 40 * (bonus * 2 + 1);
                            if (amount > 999) {
                                amount = 999;
                                GameScreen.showMessage(23);
                            } else {
                                GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(40 * (bonus * 2 + 1)).append("\u4e2a\u94bb\u77f3").toString();
                                GameScreen.showMessage(24);
                            }
                            game.screen.itemStore.setGold(amount);
                        } else if (getId(i) == 99) {
                            switch (GameMath.approach(0, 3)) {
                                case 0:
                                    amount = game.screen.itemStore.getGold() + 10 * (bonus * 2 + 1);
                                    if (amount > 999) {
                                        amount = 999;
                                        GameScreen.showMessage(23);
                                    } else {
                                        GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(10 * (bonus * 2 + 1)).append("\u4e2a\u94bb\u77f3").toString();
                                        GameScreen.showMessage(24);
                                    }
                                    game.screen.itemStore.setGold(amount);
                                    break;
                                case 1:
                                    amount = game.screen.itemStore.getGold() + 20 * (bonus * 2 + 1);
                                    if (amount > 999) {
                                        amount = 999;
                                        GameScreen.showMessage(23);
                                    } else {
                                        GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(20 * (bonus * 2 + 1)).append("\u4e2a\u94bb\u77f3").toString();
                                        GameScreen.showMessage(24);
                                    }
                                    game.screen.itemStore.setGold(amount);
                                    break;
                                case 2:
                                    amount = game.screen.itemStore.getGold() + 40 * (bonus * 2 + 1);
                                    if (amount > 999) {
                                        amount = 999;
                                        GameScreen.showMessage(23);
                                    } else {
                                        GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(40 * (bonus * 2 + 1)).append("\u4e2a\u94bb\u77f3").toString();
                                        GameScreen.showMessage(24);
                                    }
                                    game.screen.itemStore.setGold(amount);
                                    break;
                            }
                        }
                        game.screen.bagItems[getSlot(i)] = 1;
                        queueAction(i, 6, 0);
                        if (getValue(i) == 8) {
                            if (!ScriptRunner.busy) {
                                if (game.screen.lootBonus == 0) {

                                }
                            }
                        }
                    } else if (game.screen.itemStore.hasItem(getId(i), 1) != 0) {
                        int stateBefore = game.screen.itemStore.saveState();
                        game.screen.itemStore.addItem(getId(i), 1);
                        game.screen.itemStore.restoreState(stateBefore, 0, 0);
                        GameScreen.messages[24] = new StringBuffer().append("\u83b7\u5f97").append(ItemTable.describe(getId(i), 1)).toString();
                        GameScreen.showMessage(24);
                        queueAction(i, 6, 0);
                        if (getId(i) < 1 || getId(i) > 5) {
                            game.screen.bagItems[getSlot(i)] = 1;
                        }
                        if (!ScriptRunner.busy) {
                            int cellId = BoardUtil.findSlot(getId(i));
                            if (cellId != -1) {
                                if (MapDataLoader.getCellArg(3, 0, 0) == 1 || MapDataLoader.getCellArg(3, 0, 0) == 16) {
                                    MapDataLoader.setCellState(game.grid, 3, 0, (byte) 0);
                                } else {
                                    MapDataLoader.setCellState(game.grid, 3, 0, (byte) 15);
                                }
                                game.messenger.post(BoardUtil.getX(0), BoardUtil.getY(cellId));
                                ScriptRunner.busy = true;
                                BoardUtil.releaseSlot(cellId);
                            }
                        }
                    } else {
                        GameScreen.showMessage(25);
                    }
                }
            }
        }
        refresh(i);
    }

    public void refreshCell(int i) {
        if (getType(i) == 3 && getMode(i) == 1) {
            queueAction(i, 2, 0);
        }
    }
}
