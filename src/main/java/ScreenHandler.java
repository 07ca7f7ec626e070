import engine.map.CellGrid;

public class ScreenHandler extends CellGrid {
   private GameCanvas handler;

   public ScreenHandler( boolean scrolls, GameCanvas handler ) {
      super( scrolls );
      this.handler = handler;
   }

   public void onStart() {
   }

   public void onStop() {
   }

   public void onReset() {
   }

   public void onTick( int direction ) {

      // layer 2 cells: slot 0 holds the running counter, slot 1 its limit
      if( getType( direction ) == 201 ) {

         int temp = MapDataLoader.getCellValue( 2, direction, 0 );

         if( ++temp > MapDataLoader.getCellValue( 2, direction, 1 ) ) {
            this.setRemoved( direction, true );
            MoveController.itemOneSpawned = false;
            temp = 0;
         }

         MapDataLoader.setCellValue( 2, direction, 0, temp );

      } else if( getType( direction ) == 202 ) {

         int temp = MapDataLoader.getCellValue( 2, direction, 0 );

         if( ++temp > MapDataLoader.getCellValue( 2, direction, 1 ) ) {
            this.setRemoved( direction, true );
            MoveController.itemTwoSpawned = false;
            temp = 0;
         }

         MapDataLoader.setCellValue( 2, direction, 0, temp );

      } else if( getType( direction ) == 203 ) {

         if( MapDataLoader.getCellArg( 2, direction, 0 ) == 0 ) {
            int temp = MapDataLoader.getCellValue( 2, direction, 0 );
            if( ++temp > MapDataLoader.getCellValue( 2, direction, 1 ) ) {
               MapDataLoader.setCellState( this, 2, direction, (byte) 2 );
               temp = 0;
            }

            MapDataLoader.setCellValue( 2, direction, 0, temp );
         }
      }

      handler.heroes.adjustPosition( this, 2, direction, false );
   
      tick( direction );
      
   }

   public void resolveState( int direction ) {

      if( getType( direction ) == 203 ) {
         if( MapDataLoader.getCellArg( 2, direction, 0 ) == 2 ) {
            this.setRemoved( direction, true );
            MoveController.itemThreeSpawned = false;
         }
      }

   }
}
