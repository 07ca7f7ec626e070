/*
 * Drives the enemy units held in this grid, always as data group 1, against the hero (group 3,
 * index 0) and the props grid. resolveState picks the next movement state from the unit's type:
 * types 100, 101, 102 and 104 use the aggressive routine, 103 the cautious one and 105 the passive
 * one. onTick runs the per-type reaction to props. It lets the hero's attack box hurt the unit
 * through performAction and lets the unit's attack box hurt the hero through considerTarget.
 * ScriptRunner.busy holds units still and changes damage while a script runs. Kills can start
 * scripts, advance equipped items and trigger quests.
 */
import engine.game.quest.BoardUtil;
import engine.game.inventory.data.ItemTable;
import engine.map.CellGrid;

public class UnitBrain extends CellGrid {
   /**
    * Canvas that owns the hero, props, NPC, effect and script systems this class reads and drives.
    */
   private GameCanvas world;
   private final byte range = 8;


   public UnitBrain(boolean scrolls, GameCanvas canvas) {
      super(scrolls);
      this.world = canvas;
   }

   public void onStart() {}

   public void onStop() {}

   public void onReset() {}

   /**
    * Returns true when the caller should skip its AI this tick. While a script is busy, the first
    * call resets the unit to state 0 and sets hold state 1, so the reset happens once. After the
    * script ends, hold 1 is cleared and the AI resumes. Hold state 2 keeps the unit idle outside
    * scripts too.
    */
   private boolean tryAct(int group, int index) {
      if(ScriptRunner.busy) {
         if(this.getHoldState(index) == 0) {
            MapDataLoader.setCellState(this, group, index, (byte)0);
            this.setHoldState(index, (byte)1);
         }

         return true;
      } else if(this.getHoldState(index) == 1) {
         this.setHoldState(index, (byte)0);
         return false;
      } else {
         return this.getHoldState(index) == 2;
      }
   }

   /**
    * Maps a random pick to a state and facing: 0 and 1 give state 0 with facing 2 or 3, 2 and 3
    * give state 1 with facing 2 or 3, and 4 gives state 1 facing the hero. Other values change
    * nothing.
    */
   private void stepDirection(int group, int index, int direction) {
      if(direction == 0) {
         MapDataLoader.setCellStateFull(this, group, index, (byte)0, (byte)2);
      } else if(direction == 1) {
         MapDataLoader.setCellStateFull(this, group, index, (byte)0, (byte)3);
      } else if(direction == 2) {
         MapDataLoader.setCellStateFull(this, group, index, (byte)1, (byte)2);
      } else if(direction == 3) {
         MapDataLoader.setCellStateFull(this, group, index, (byte)1, (byte)3);
      } else if(direction == 4) {
         if(this.world.heroes.getX(0) < this.getX(index)) {
            MapDataLoader.setCellStateFull(this, group, index, (byte)1, (byte)2);
         } else {
            MapDataLoader.setCellStateFull(this, group, index, (byte)1, (byte)3);
         }
      }

   }

   /**
    * Half-open test: min is inside, max is not.
    */
   private boolean inRange(int value, int min, int max) {
      return value >= min && value < max;
   }

   /**
    * Point-in-rectangle test with the same half-open edges, used to see whether the hero stands in
    * a unit's detection box.
    */
   private boolean overlaps(int x, int y, int left, int top, int width, int height) {
      return this.inRange(x, left, left + width) && this.inRange(y, top, top + height);
   }

   /**
    * States 6, 2 and 3 fall back to state 0. State 14 turns to state 13, facing 2 when flipped,
    * unless tryAct holds the unit. Other states above 1 are left to run. In states 0 and 1 a hero
    * inside the box is chased; otherwise the unit steps randomly.
    */
   private void updateAggressive(int group, int index) {
      if(MapDataLoader.getCellArg(group, index, 0) == 6 || MapDataLoader.getCellArg(group, index, 0) == 2 || MapDataLoader.getCellArg(group, index, 0) == 3) {
         MapDataLoader.setCellState(this, group, index, (byte)0);
      } else if(MapDataLoader.getCellArg(group, index, 0) != 0 && MapDataLoader.getCellArg(group, index, 0) != 1) {
         if(MapDataLoader.getCellArg(group, index, 0) == 14) {
            if(this.tryAct(group, index)) {
               return;
            }

            if(this.isFlipped(index)) {
               MapDataLoader.setCellStateFull(this, group, index, (byte)13, (byte)2);
            } else {
               MapDataLoader.setCellStateFull(this, group, index, (byte)13, (byte)3);
            }
         }
      } else {
         if(this.tryAct(group, index)) {
            return;
         }

         // The box is table value 1 wide, centred on the unit's x, and table value 2 tall, ending
         // 20 below the unit's y. A unit at (100,200) with 80 by 60 covers x 60 to 139 and y 160
         // to 219. A hero to the left gives facing 2, otherwise 3.
         if(this.overlaps(this.world.heroes.getX(0), this.world.heroes.getY(0), this.getX(index) - MapDataLoader.getTableValue(group, index, 1) / 2, this.getY(index) - MapDataLoader.getTableValue(group, index, 2) + 20, MapDataLoader.getTableValue(group, index, 1), MapDataLoader.getTableValue(group, index, 2))) {
            if(this.world.heroes.getX(0) < this.getX(index)) {
               MapDataLoader.setCellStateFull(this, group, index, (byte)1, (byte)2);
            } else {
               MapDataLoader.setCellStateFull(this, group, index, (byte)1, (byte)3);
            }
         } else {
            // randomRange(0,4) yields 0 to 3, so this picks among the four fixed moves.
            this.stepDirection(group, index, GameMath.randomRange(0, 4));
         }
      }

   }

   /**
    * Like the aggressive routine, but only state 2 resets to 0, and a hero in the box is answered
    * with state 2 only half the time.
    */
   private void updateCautious(int group, int index) {
      if(MapDataLoader.getCellArg(group, index, 0) == 2) {
         MapDataLoader.setCellState(this, group, index, (byte)0);
      } else if(MapDataLoader.getCellArg(group, index, 0) != 0 && MapDataLoader.getCellArg(group, index, 0) != 1) {
         if(MapDataLoader.getCellArg(group, index, 0) == 14) {
            if(this.tryAct(group, index)) {
               return;
            }

            if(this.isFlipped(index)) {
               MapDataLoader.setCellStateFull(this, group, index, (byte)13, (byte)2);
            } else {
               MapDataLoader.setCellStateFull(this, group, index, (byte)13, (byte)3);
            }
         }
      } else {
         if(this.tryAct(group, index)) {
            return;
         }

         if(this.overlaps(this.world.heroes.getX(0), this.world.heroes.getY(0), this.getX(index) - (MapDataLoader.getTableValue(group, index, 1) >> 1), this.getY(index) - MapDataLoader.getTableValue(group, index, 2) + 20, MapDataLoader.getTableValue(group, index, 1), MapDataLoader.getTableValue(group, index, 2))) {
            // randomRange(0,2) is 0 or 1, a one in two chance. Otherwise, or with the hero
            // outside, a move from 0 to 4 is picked, which includes turning toward the hero.
            if(GameMath.randomRange(0, 2) == 0) {
               if(this.world.heroes.getX(0) < this.getX(index)) {
                  MapDataLoader.setCellStateFull(this, group, index, (byte)2, (byte)2);
               } else {
                  MapDataLoader.setCellStateFull(this, group, index, (byte)2, (byte)3);
               }
            } else {
               this.stepDirection(group, index, GameMath.randomRange(0, 5));
            }
         } else {
            this.stepDirection(group, index, GameMath.randomRange(0, 5));
         }
      }

   }

   /**
    * States 8 and 11 hold until MoveController.cooldown reaches 0, then switch to state 2. Every
    * other state runs tryAct and the detection box.
    */
   private void updatePassive(int group, int index) {
      if(MapDataLoader.getCellArg(group, index, 0) == 8) {
         if(MoveController.cooldown == 0) {
            MapDataLoader.setCellState(this, group, index, (byte)2);
            return;
         }
      } else if(MapDataLoader.getCellArg(group, index, 0) == 11) {
         if(MoveController.cooldown == 0) {
            MapDataLoader.setCellState(this, group, index, (byte)2);
            return;
         }
      } else {
         if(this.tryAct(group, index)) {
            return;
         }

         if(this.overlaps(this.world.heroes.getX(0), this.world.heroes.getY(0), this.getX(index) - (MapDataLoader.getTableValue(group, index, 1) >> 1), this.getY(index) - MapDataLoader.getTableValue(group, index, 2) + 20, MapDataLoader.getTableValue(group, index, 1), MapDataLoader.getTableValue(group, index, 2))) {
            // One in four ticks with the hero in the box, the unit faces the hero in state 2 or 3
            // with equal odds; otherwise it picks a move from 0 to 4.
            if(GameMath.randomRange(0, 4) == 0) {
               if(this.world.heroes.getX(0) < this.getX(index)) {
                  if(GameMath.randomRange(0, 2) == 0) {
                     MapDataLoader.setCellStateFull(this, group, index, (byte)2, (byte)2);
                  } else {
                     MapDataLoader.setCellStateFull(this, group, index, (byte)3, (byte)2);
                  }
               } else if(GameMath.randomRange(0, 2) == 0) {
                  MapDataLoader.setCellStateFull(this, group, index, (byte)2, (byte)3);
               } else {
                  MapDataLoader.setCellStateFull(this, group, index, (byte)3, (byte)3);
               }
            } else {
               this.stepDirection(group, index, GameMath.randomRange(0, 5));
            }
         } else {
            this.stepDirection(group, index, GameMath.randomRange(0, 5));
         }
      }

   }

   /**
    * Applies one hero hit to the unit: health is the unit's value 0 and power is the hero's value
    * 4. Stunned hits use the full power and normal hits three tenths of it, and each roll adds -9
    * to 9. Units whose value 8 is 1 take no hit.
    */
   private void performAction(int group, int index, boolean stunned) {
      int health = MapDataLoader.getCellValue(group, index, 0);
      int power = MapDataLoader.getCellValue(3, 0, 4);
      if(MapDataLoader.getCellValue(group, index, 8) == 1) {
         return;
      }

      // Inside a running script on maps 0 and 1, or on map 16 while mapState is 1, power is fixed
      // at 35. && binds tighter than ||, so mapState only matters for map 16.
      if(ScriptRunner.busy && (this.world.screen.mapId == 0 || this.world.screen.mapId == 1 || this.world.screen.mapId == 16 && this.world.screen.mapState == 1)) {
         power = 35;
      }

      // The first unit hit while the fighting bar is off becomes the bar's target and restarts its
      // animation timer.
      if(!GameScreen.fightingBar) {
         GameScreen.barEnemy = index;
         GameScreen.animating = true;
         this.world.screen.animTimer = 0;
      }

      int damage;
      int remaining;
      if(stunned) {
         // randomRange(0,1000) gives 0 to 999, so the critical chance is (500 + hero value 6) in
         // 1000 here and value 6 in 1000 below. With value 6 at 100, that is 60% and 10%. Float
         // text kind 1 marks a critical hit, 0 a normal one.
         if(GameMath.randomRange(0, 1000) < 500 + MapDataLoader.getCellValue(3, 0, 6)) {
            damage = (power << 1) + GameMath.randomBelow(10);
            this.world.screen.addFloatText(damage, 1, index, group, this);
            remaining = health - damage;
         } else {
            damage = power + GameMath.randomBelow(10);
            this.world.screen.addFloatText(damage, 0, index, group, this);
            remaining = health - damage;
         }

         this.world.shake(2);
      } else if(GameMath.randomRange(0, 1000) < MapDataLoader.getCellValue(3, 0, 6)) {
         if(ScriptRunner.busy && (this.world.screen.mapId == 0 || this.world.screen.mapId == 1 || this.world.screen.mapId == 16 && this.world.screen.mapState == 1)) {
            damage = 70 + GameMath.randomBelow(10);
         } else {
            // With power 50: 50*3/10 = 15, doubled to 30, plus -9 to 9, gives 21 to 39; the normal
            // branch below gives 6 to 24.
            damage = (power * 3 / 10 << 1) + GameMath.randomBelow(10);
         }

         this.world.screen.addFloatText(damage, 1, index, group, this);
         remaining = health - damage;
         this.world.shake(2);
      } else {
         if(ScriptRunner.busy && (this.world.screen.mapId == 0 || this.world.screen.mapId == 1 || this.world.screen.mapId == 16 && this.world.screen.mapState == 1)) {
            damage = 35 + GameMath.randomBelow(10);
         } else {
            damage = power * 3 / 10 + GameMath.randomBelow(10);
         }

         this.world.screen.addFloatText(damage, 0, index, group, this);
         remaining = health - damage;
      }

      // When the hero's item in slot 11 has a nonzero column 16 and health (value 0) differs from
      // value 1, the hero regains damage divided by that column, capped at value 1. Damage 24 with
      // column 16 at 4 heals 6.
      if(MapDataLoader.getCellValue(3, 0, 11) != -1 && ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 11), 16) != 0 && MapDataLoader.getCellValue(3, 0, 0) != MapDataLoader.getCellValue(3, 0, 1)) {
         int healed = MapDataLoader.getCellValue(3, 0, 0) + damage / ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 11), 16);
         if(healed > MapDataLoader.getCellValue(3, 0, 1)) {
            healed = MapDataLoader.getCellValue(3, 0, 1);
         }

         MapDataLoader.setCellValue(3, 0, 0, healed);
      }

      // On a kill, each equipped slot 11, 12 and 13 adds the unit's value 6 times (hasItemA + 1)
      // to its counter 14, 15 or 16; a reward of 5 with hasItemA at 1 adds 10. An item whose
      // column 15 is not 999 is replaced by the item id in column 15 once its counter reaches
      // column 12, and that counter restarts at 0.
      if(remaining <= 0) {
         this.setRemoved(index, true);
         byte hasItemA = this.world.screen.hasItemA;
         int expMultiplier = 1;
         if(MapDataLoader.getCellValue(3, 0, 11) != -1 && ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 11), 15) != 999) {
            int experience = MapDataLoader.getCellValue(3, 0, 14) + MapDataLoader.getCellValue(group, index, 6) * (hasItemA + expMultiplier);
            MapDataLoader.setCellValue(3, 0, 14, experience);
            if(experience >= ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 11), 12)) {
               MapDataLoader.setCellValue(3, 0, 11, ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 11), 15));
               MapDataLoader.setCellValue(3, 0, 14, 0);
               this.world.screen.updateStats();
               GameScreen.showMessage(20);
            }
         }

         if(MapDataLoader.getCellValue(3, 0, 12) != -1 && ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 12), 15) != 999) {
            int experience = MapDataLoader.getCellValue(3, 0, 15) + MapDataLoader.getCellValue(group, index, 6) * (hasItemA + expMultiplier);
            MapDataLoader.setCellValue(3, 0, 15, experience);
            if(experience >= ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 12), 12)) {
               MapDataLoader.setCellValue(3, 0, 12, ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 12), 15));
               MapDataLoader.setCellValue(3, 0, 15, 0);
               this.world.screen.updateStats();
               GameScreen.showMessage(21);
            }
         }

         if(MapDataLoader.getCellValue(3, 0, 13) != -1 && ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 13), 15) != 999) {
            int experience = MapDataLoader.getCellValue(3, 0, 16) + MapDataLoader.getCellValue(group, index, 6) * (hasItemA + expMultiplier);
            MapDataLoader.setCellValue(3, 0, 16, experience);
            if(experience >= ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 13), 12)) {
               MapDataLoader.setCellValue(3, 0, 13, ItemTable.getInt(MapDataLoader.getCellValue(3, 0, 13), 15));
               MapDataLoader.setCellValue(3, 0, 16, 0);
               this.world.screen.updateStats();
               GameScreen.showMessage(22);
            }
         }

         // Type 105 kills on maps 5, 27 and 35 drop the fighting bar and start their death
         // scripts; outside a script, busy is set even on other maps.
         if(this.getType(index) == 105) {
            this.setRemoved(index, true);
            if(!ScriptRunner.busy) {
               if(this.world.screen.mapId == 5) {
                  GameScreen.fightingBar = false;
                  this.world.scripts.run("death1", "death1");
               } else if(this.world.screen.mapId == 27) {
                  GameScreen.fightingBar = false;
                  this.world.npcs.setAction(this.world.npcs.findIndex((short)91), 2, 0);
                  this.world.scripts.run("death3", "death3");
               } else if(this.world.screen.mapId == 35) {
                  GameScreen.fightingBar = false;
                  this.world.scripts.run("death4", "death4");
               }

               ScriptRunner.busy = true;
            }
         } else if(this.getType(index) == 103) {
            if(this.world.screen.mapId == 15) {
               if(!ScriptRunner.busy) {
                  this.setRemoved(index, true);
                  GameScreen.fightingBar = false;
                  this.world.scripts.run("death2", "death2");
                  ScriptRunner.busy = true;
               }
            } else if(this.world.screen.mapId == 27) {
               this.world.npcs.setAction(this.world.npcs.findIndex((short)92), 3, 0);
            }
         } else if(BoardUtil.count() > 0) {
            BoardUtil.trigger(this.getType(index));
            if(BoardUtil.getState(BoardUtil.getQuestId(0)) == 3) {
               MapDataLoader.setCellState(this.world.heroes, 3, 0, (byte)0);
               this.world.scripts.run(BoardUtil.getScriptName(0), BoardUtil.getScriptLabel(0));
               ScriptRunner.busy = true;
               BoardUtil.complete(0);
            }
         }

         if(this.getParam(index) == 8 && !ScriptRunner.busy && this.world.screen.hasItemA == 0) {
            ;
         }
      }

      // Health is stored even when it drops below zero.
      MapDataLoader.setCellValue(group, index, 0, remaining);
   }

   /**
    * Only a hero whose attack box has a nonzero width or height can hit; the OR is nonzero when
    * either is. Each hit spawns effect 204 with a random flip. Mode 0 then takes a normal hit and
    * state 6, and mode 1 a stunned hit and state 14, both facing 2 when the hero is to the left.
    */
   private void handleContact(int group, int index) {
      if((this.world.heroes.getAttackWidth(0) | this.world.heroes.getAttackHeight(0)) != 0 && MapDataLoader.collides(this.world.heroes, 0, false, this, index, true)) {
         this.world.effects.spawn(0, 0, (short)204, (byte)0, (byte)0, GameMath.randomRange(0, 2) != 0, "", (byte)group, (byte)index, (byte)2, (short)0);
         if(this.getMode(index) == 0) {
            this.performAction(group, index, false);
            if(this.world.heroes.getX(0) < this.getX(index)) {
               MapDataLoader.setCellStateFull(this, group, index, (byte)6, (byte)2);
            } else {
               MapDataLoader.setCellStateFull(this, group, index, (byte)6, (byte)3);
            }
         } else {
            this.performAction(group, index, true);
            if(this.world.heroes.getX(0) < this.getX(index)) {
               MapDataLoader.setCellStateFull(this, group, index, (byte)14, (byte)2);
            } else {
               MapDataLoader.setCellStateFull(this, group, index, (byte)14, (byte)3);
            }
         }
      }

   }

   /**
    * Mode 0 waits for prop 0 to touch the unit, then switches to mode 1 in state 13. Mode 1 counts
    * value 4 up each tick and returns to mode 0 and state 0 once the count passes table value 5;
    * with 30, the reset comes on the 31st tick. Hits taken in mode 1 are stunned hits.
    */
   private void updateCooldownA(int group, int index) {
      if(this.getMode(index) == 0) {
         if(!this.world.props.isRemoved(0) && MapDataLoader.collides(this.world.props, 0, false, this, index, true)) {
            this.setMode(index, (byte)1);
            MapDataLoader.setCellState(this, group, index, (byte)13);
         }
      } else {
         int timer = MapDataLoader.getCellValue(group, index, 4);
         ++timer;
         if(timer > MapDataLoader.getTableValue(group, index, 5)) {
            MapDataLoader.setCellState(this, group, index, (byte)0);
            timer = 0;
            this.setMode(index, (byte)0);
         }

         MapDataLoader.setCellValue(group, index, 4, timer);
      }

      this.handleContact(group, index);
   }

   /**
    * Same cycle as updateCooldownA, but triggered by prop 2 and only while that prop's attack box
    * is active.
    */
   private void updateCooldownB(int group, int index) {
      byte weapon = 2;
      if(this.getMode(index) == 0) {
         if(!this.world.props.isRemoved(weapon) && (this.world.props.getAttackWidth(weapon) | this.world.props.getAttackHeight(weapon)) != 0 && MapDataLoader.collides(this.world.props, weapon, false, this, index, true)) {
            this.setMode(index, (byte)1);
            MapDataLoader.setCellState(this, group, index, (byte)13);
         }
      } else {
         int timer = MapDataLoader.getCellValue(group, index, 4);
         ++timer;
         if(timer > MapDataLoader.getTableValue(group, index, 5)) {
            MapDataLoader.setCellState(this, group, index, (byte)0);
            timer = 0;
            this.setMode(index, (byte)0);
         }

         MapDataLoader.setCellValue(group, index, 4, timer);
      }

      this.handleContact(group, index);
   }

   /**
    * Prop 2 hitting with its attack box while its own state (group 2, index 2) is 2 removes the
    * unit at once and counts it toward the first board quest, with no health change or experience.
    */
   private void reactToAlly(int group, int index) {
      byte weapon = 2;
      if(!this.world.props.isRemoved(weapon) && MapDataLoader.getCellArg(2, 2, 0) == 2 && (this.world.props.getAttackWidth(weapon) | this.world.props.getAttackHeight(weapon)) != 0 && MapDataLoader.collides(this.world.props, weapon, false, this, index, true)) {
         if(BoardUtil.count() > 0) {
            BoardUtil.trigger(this.getType(index));
            if(BoardUtil.getState(BoardUtil.getQuestId(0)) == 3) {
               MapDataLoader.setCellState(this.world.heroes, 3, 0, (byte)0);
               this.world.scripts.run(BoardUtil.getScriptName(0), BoardUtil.getScriptLabel(0));
               ScriptRunner.busy = true;
               BoardUtil.complete(0);
            }
         }

         this.setRemoved(index, true);
      }

      this.handleContact(group, index);
   }

   /**
    * Prop 1 only stuns a unit in state 2, and the prop is used up: it is removed and
    * MoveController.itemTwoSpawned is cleared. A stunned unit hit by the hero is forced to state
    * 14; a normal hit leaves the state to the AI.
    */
   private void updateRetreat(int group, int index) {
      if(this.getMode(index) == 0) {
         if(MapDataLoader.getCellArg(group, index, 0) == 2 && !this.world.props.isRemoved(1) && MapDataLoader.collides(this.world.props, 1, false, this, index, false)) {
            this.setMode(index, (byte)1);
            MapDataLoader.setCellState(this, group, index, (byte)13);
            this.world.props.setRemoved(1, true);
            MoveController.itemTwoSpawned = false;
         }
      } else {
         int timer = MapDataLoader.getCellValue(group, index, 4);
         ++timer;
         if(timer > MapDataLoader.getTableValue(group, index, 5)) {
            MapDataLoader.setCellState(this, group, index, (byte)0);
            timer = 0;
            this.setMode(index, (byte)0);
         }

         MapDataLoader.setCellValue(group, index, 4, timer);
      }

      if((this.world.heroes.getAttackWidth(0) | this.world.heroes.getAttackHeight(0)) != 0 && MapDataLoader.collides(this.world.heroes, 0, false, this, index, true)) {
         this.world.effects.spawn(0, 0, (short)204, (byte)0, (byte)0, GameMath.randomRange(0, 2) != 0, "", (byte)group, (byte)index, (byte)2, (short)0);
         if(this.getMode(index) == 0) {
            this.performAction(group, index, false);
         } else {
            MapDataLoader.setCellState(this, group, index, (byte)14);
            this.performAction(group, index, true);
         }
      }

   }

   /**
    * Like updateCooldownA with prop 1 as the trigger, which is used up on contact the same way as
    * in updateRetreat.
    */
   private void updateReload(int group, int index) {
      if(this.getMode(index) == 0) {
         if(!this.world.props.isRemoved(1) && MapDataLoader.collides(this.world.props, 1, false, this, index, true)) {
            this.setMode(index, (byte)1);
            MapDataLoader.setCellState(this, group, index, (byte)13);
            this.world.props.setRemoved(1, true);
            MoveController.itemTwoSpawned = false;
         }
      } else {
         int timer = MapDataLoader.getCellValue(group, index, 4);
         ++timer;
         if(timer > MapDataLoader.getTableValue(group, index, 5)) {
            MapDataLoader.setCellState(this, group, index, (byte)0);
            timer = 0;
            this.setMode(index, (byte)0);
         }

         MapDataLoader.setCellValue(group, index, 4, timer);
      }

      this.handleContact(group, index);
   }

   /**
    * State chain driven by props: in state 1, touching prop 1 moves the unit to state 8 and uses
    * up the prop, and in state 8, touching prop 2 moves it to state 11. Only state 11 takes
    * stunned hits. On map 16, state 1 shakes the screen every tick.
    */
   private void updateHunt(int group, int index) {
      if(MapDataLoader.getCellArg(group, index, 0) == 1) {
         if(this.world.screen.mapId == 16) {
            this.world.shake(2);
         }

         if(!this.world.props.isRemoved(1) && MapDataLoader.collides(this.world.props, 1, false, this, index, true)) {
            MapDataLoader.setCellState(this, group, index, (byte)8);
            MoveController.itemTwoSpawned = false;
            this.world.props.setRemoved(1, true);
         }
      } else if(MapDataLoader.getCellArg(group, index, 0) == 8 && !this.world.props.isRemoved(2) && MapDataLoader.collides(this.world.props, 2, false, this, index, true)) {
         MapDataLoader.setCellState(this, group, index, (byte)11);
      }

      if((this.world.heroes.getAttackWidth(0) | this.world.heroes.getAttackHeight(0)) != 0 && MapDataLoader.collides(this.world.heroes, 0, false, this, index, true)) {
         this.world.effects.spawn(0, 0, (short)204, (byte)0, (byte)0, GameMath.randomRange(0, 2) != 0, "", (byte)group, (byte)index, (byte)2, (short)0);
         if(MapDataLoader.getCellArg(group, index, 0) == 11) {
            this.performAction(group, index, true);
         } else {
            this.performAction(group, index, false);
         }
      }

   }

   /**
    * Lets a unit's active attack box hurt the hero. Hero states 4, 5, 6, 7, 10, 12 and 16 are
    * skipped; 6 is the state set here on a hit, so a hero is not hit again until it leaves that
    * state.
    */
   public void considerTarget(int group, int index, CellGrid source) {
      if((source.getAttackWidth(index) | source.getAttackHeight(index)) != 0) {
         if(MapDataLoader.getCellArg(3, 0, 0) != 6 && MapDataLoader.getCellArg(3, 0, 0) != 10 && MapDataLoader.getCellArg(3, 0, 0) != 5) {
            byte playerIndex = 0;
            if(MapDataLoader.getCellArg(3, playerIndex, 0) != 12 && MapDataLoader.getCellArg(3, playerIndex, 0) != 4 && MapDataLoader.getCellArg(3, playerIndex, 0) != 7 && MapDataLoader.getCellArg(3, playerIndex, 0) != 16) {
               int health = MapDataLoader.getCellValue(3, playerIndex, 0);
               if(MapDataLoader.collides(source, index, false, this.world.heroes, playerIndex, true)) {
                  if(this.world.heroes.getX(playerIndex) < source.getX(index)) {
                     MapDataLoader.setCellStateFull(this.world.heroes, 3, playerIndex, (byte)6, (byte)3);
                  } else {
                     MapDataLoader.setCellStateFull(this.world.heroes, 3, playerIndex, (byte)6, (byte)2);
                  }

                  int damage;
                  // Type 4 sources deal 21 to 39, maps 16 and 1 deal 30 to 39, and others deal the
                  // unit's value 3 plus -9 to 9 minus the hero's value 5, floored at 1.
                  if(source.getType(index) == 4) {
                     damage = 30 + GameMath.randomRange(-9, 10);
                  } else if(this.world.screen.mapId == 16 || this.world.screen.mapId == 1) {
                     damage = GameMath.randomRange(30, 40);
                  } else {
                     damage = MapDataLoader.getCellValue(group, index, 3) + GameMath.randomRange(-9, 10) - MapDataLoader.getCellValue(3, playerIndex, 5);
                  }

                  if(damage <= 0) {
                     damage = 1;
                  }

                  // The item in slot 12 with a nonzero column 17 removes damage divided by column
                  // 17: damage 12 with column 17 at 4 becomes 9, then it is floored at 1 again.
                  if(MapDataLoader.getCellValue(3, playerIndex, 12) != -1 && ItemTable.getInt(MapDataLoader.getCellValue(3, playerIndex, 12), 17) != 0) {
                     damage -= damage / ItemTable.getInt(MapDataLoader.getCellValue(3, playerIndex, 12), 17);
                  }

                  if(damage <= 0) {
                     damage = 1;
                  }

                  // During a script the number still floats up but health is kept; stored health
                  // never goes below 0.
                  if(ScriptRunner.busy) {
                     health += 0;
                  } else {
                     health -= damage;
                  }

                  this.world.screen.addFloatText(damage, 0, 0, 3, this.world.heroes);
                  if(health < 0) {
                     MapDataLoader.setCellValue(3, playerIndex, 0, 0);
                  } else {
                     MapDataLoader.setCellValue(3, playerIndex, 0, health);
                  }
               }
            }
         }
      }

   }

   /**
    * Per-frame update of one unit, always in group 1. Units with negative y are removed. A unit
    * with value 8 at 1 only counts value 9 up and is removed once it passes 20. Otherwise the
    * type's reaction runs first. Then a unit in state 1 whose animation has ended moves to state 3
    * if flipped or 2 if not. Finally its attack is tested on the hero, the hero's position is
    * adjusted against it and the grid's own tick runs.
    */
   public void onTick(int index) {
      byte group = 1;
      if(this.getY(index) < 0) {
         this.setRemoved(index, true);
      } else {
         if(MapDataLoader.getCellValue(group, index, 8) == 1) {
            int timer = MapDataLoader.getCellValue(group, index, 9);
            ++timer;
            if(timer > 20) {
               this.setRemoved(index, true);
            }

            MapDataLoader.setCellValue(group, index, 9, timer);
            return;
         }

         if(this.getType(index) == 100) {
            this.updateCooldownA(group, index);
         } else if(this.getType(index) == 101) {
            this.updateCooldownB(group, index);
         } else if(this.getType(index) == 102) {
            this.reactToAlly(group, index);
         } else if(this.getType(index) == 103) {
            this.updateRetreat(group, index);
         } else if(this.getType(index) == 104) {
            this.updateReload(group, index);
         } else if(this.getType(index) == 105) {
            this.updateHunt(group, index);
         }

         if(MapDataLoader.getCellArg(group, index, 0) == 1 && (this.getFrame(index) | this.getFrameTimer(index)) == 0) {
            if(this.isFlipped(index)) {
               MapDataLoader.setCellState(this, group, index, (byte)3);
            } else {
               MapDataLoader.setCellState(this, group, index, (byte)2);
            }
         }

         this.considerTarget(group, index, this);
         this.world.heroes.adjustPosition(this, group, index, true);
         this.tick(index);
      }
   }

   /**
    * Picks the AI routine for the next state; types not listed and units with value 8 at 1 are
    * left unchanged.
    */
   public void resolveState(int index) {
      byte group = 1;
      if(MapDataLoader.getCellValue(group, index, 8) != 1) {
         if(this.getType(index) == 100) {
            this.updateAggressive(group, index);
         } else if(this.getType(index) == 101) {
            this.updateAggressive(group, index);
         } else if(this.getType(index) == 102) {
            this.updateAggressive(group, index);
         } else if(this.getType(index) == 104) {
            this.updateAggressive(group, index);
         } else if(this.getType(index) == 103) {
            this.updateCautious(group, index);
         } else if(this.getType(index) == 105) {
            this.updatePassive(group, index);
         }

      }
   }
}
