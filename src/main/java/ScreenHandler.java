/*
 * Advances per-cell timers for cell types 201, 202 and 203 on each tick, keeping the counters in
 * layer 2 of MapDataLoader. When a 201 or 202 cell expires it is removed and its MoveController
 * spawn flag is cleared. An expired 203 cell instead gets 2 passed to setCellState, and
 * resolveState removes it later. Each call then passes the cell to game.heroes.adjustPosition and
 * finally to tick.
 */
import engine.map.CellGrid;

public class ScreenHandler extends CellGrid {
   private GameCanvas game;

   public ScreenHandler( boolean scrolls, GameCanvas game ) {
      super( scrolls );
      this.game = game;
   }

   public void onStart() {
   }

   public void onStop() {
   }

   public void onReset() {
   }

   public void onTick( int index ) {

      // layer 2 cells: slot 0 holds the running counter, slot 1 its limit
      if( getType( index ) == 201 ) {

         int temp = MapDataLoader.getCellValue( 2, index, 0 );

         // The pre-increment lets the counter reach the limit once before the cell expires: with
         // limit 3 it stores 1, 2 and 3, then 4 > 3 removes the cell and stores 0.
         if( ++temp > MapDataLoader.getCellValue( 2, index, 1 ) ) {
            this.setRemoved( index, true );
            MoveController.itemOneSpawned = false;
            temp = 0;
         }

         MapDataLoader.setCellValue( 2, index, 0, temp );

      } else if( getType( index ) == 202 ) {

         int temp = MapDataLoader.getCellValue( 2, index, 0 );

         if( ++temp > MapDataLoader.getCellValue( 2, index, 1 ) ) {
            this.setRemoved( index, true );
            MoveController.itemTwoSpawned = false;
            temp = 0;
         }

         MapDataLoader.setCellValue( 2, index, 0, temp );

      } else if( getType( index ) == 203 ) {

         if( MapDataLoader.getCellArg( 2, index, 0 ) == 0 ) {
            int temp = MapDataLoader.getCellValue( 2, index, 0 );
            if( ++temp > MapDataLoader.getCellValue( 2, index, 1 ) ) {
               MapDataLoader.setCellState( this, 2, index, (byte) 2 );
               temp = 0;
            }

            MapDataLoader.setCellValue( 2, index, 0, temp );
         }
      }

      game.heroes.adjustPosition( this, 2, index, false );
   
      tick( index );
      
   }

   public void resolveState( int index ) {

      if( getType( index ) == 203 ) {
         if( MapDataLoader.getCellArg( 2, index, 0 ) == 2 ) {
            this.setRemoved( index, true );
            MoveController.itemThreeSpawned = false;
         }
      }

   }
}
