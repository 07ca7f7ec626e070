import engine.map.CellGrid;

public class ScreenHandler extends CellGrid {
   private GameCanvas handler;

   public ScreenHandler( boolean scrolls, GameCanvas handler ) {
      super( scrolls );
      this.handler = handler;
   }

   public void onEnter() {
   }

   public void onLeave() {
   }

   public void onReset() {
   }

   public void onKeyPressed( int direction ) {

      // layer 2 cells: slot 0 holds the running counter, slot 1 its limit
      if( getSpriteId( direction ) == 201 ) {

         int temp = MapDataLoader.getCellValue( 2, direction, 0 );

         if( ++temp > MapDataLoader.getCellValue( 2, direction, 1 ) ) {
            this.setCellHidden( direction, true );
            MoveController.itemOneSpawned = false;
            temp = 0;
         }

         MapDataLoader.setCellValue( 2, direction, 0, temp );

      } else if( getSpriteId( direction ) == 202 ) {

         int temp = MapDataLoader.getCellValue( 2, direction, 0 );

         if( ++temp > MapDataLoader.getCellValue( 2, direction, 1 ) ) {
            this.setCellHidden( direction, true );
            MoveController.itemTwoSpawned = false;
            temp = 0;
         }

         MapDataLoader.setCellValue( 2, direction, 0, temp );

      } else if( getSpriteId( direction ) == 203 ) {

         if( MapDataLoader.getCellArg( 2, direction, 0 ) == 0 ) {
            int temp = MapDataLoader.getCellValue( 2, direction, 0 );
            if( ++temp > MapDataLoader.getCellValue( 2, direction, 1 ) ) {
               MapDataLoader.setCellState( this, 2, direction, (byte) 2 );
               temp = 0;
            }

            MapDataLoader.setCellValue( 2, direction, 0, temp );
         }
      }

      handler.mapView.syncCell( this, 2, direction, false );
   
      updateCell( direction );
      
   }

   public void onKeyReleased( int direction ) {

      if( getSpriteId( direction ) == 203 ) {
         if( MapDataLoader.getCellArg( 2, direction, 0 ) == 2 ) {
            this.setCellHidden( direction, true );
            MoveController.itemThreeSpawned = false;
         }
      }

   }
}
