/*
 * Static helpers used by the game: key codes, integer absolute value, centre-based rectangle
 * overlap, fixed-point scaling, signed random picks and image loading from resources.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class GameMath extends engine.display.DisplayBase {
   /**
    * Digit, star and hash keys use their character codes, as MIDP key codes do.
    */
   public static final byte KEY_0       = 48;
   public static final byte KEY_1       = 49;
   public static final byte KEY_2       = 50;
   public static final byte KEY_3       = 51;
   public static final byte KEY_4       = 52;
   public static final byte KEY_5       = 53;
   public static final byte KEY_6       = 54;
   public static final byte KEY_7       = 55;
   public static final byte KEY_8       = 56;
   public static final byte KEY_9       = 57;
   public static final byte STAR_KEY    = 42;
   public static final byte HASH_KEY    = 35;
   public static final byte UP          = 1;
   public static final byte DOWN        = 6;
   public static final byte LEFT        = 2;
   public static final byte RIGHT       = 5;
   public static final byte FIRE        = 8;
   public static final byte ACTION_A    = 3;
   public static final byte ACTION_B    = 4;
   static final boolean ENABLED         = true;
   public static final byte LEFT_SOFT   = -6;
   public static final byte RIGHT_SOFT  = -7;
   public static final byte LEFT_SOFT_KEY  = -6;
   public static final byte RIGHT_SOFT_KEY = -7;

   public static int abs(int value) {
      return value >= 0?value:-value;
   }

   // Overlap test on the distance between the rectangle centres.
   public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // x1=0,w1=10 and x2=8,w2=10 give centres 5 and 13, so dx is 8, which is under 10 and the x
      // ranges overlap; a gap equal to the half sum counts as apart.
      int dx = abs(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));
      int dy = abs(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));
      return dx >= abs(w1 + w2 >> 1) || dy >= abs(h1 + h2 >> 1)?false:true;
   }

   public static int scaleValue(int value, int divisor, int multiplier) {
      // 3, 4, 100 gives 3000/4=750, times 100 is 75000, over 1000 is 75; a zero value or divisor
      // gives 0.
      return divisor != 0 && value != 0?value * 1000 / divisor * multiplier / 1000:0;
   }

   public static int randomRange(int from, int to) {
      // Covers from up to, but not including, to: randomRange(0,4) gives 0 to 3 and
      // randomRange(-9,10) gives -9 to 9.
      return from == to?from:from + abs(randomBelow(Math.abs(to - from))) * (to < from?-1:1);
   }

   // Result keeps the sign of the random value, so it may be negative.
   public static int randomBelow(int bound) {
      return bound == 0?0:GameCanvas.random.nextInt() % bound;
   }

   public static Image loadImage(String name) {
      try {
         // Read failures return null, so callers must check the result.
         return engine.map.ImageLoader.load(new StringBuffer().append("/").append(name).append(".dat").toString());
      } catch (IOException e) {
         return null;
      }
   }
}
