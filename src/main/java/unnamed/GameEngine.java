package unnamed;
import javax.microedition.lcdui.Image;

public final class GameEngine implements Runnable {

   private static final Integer PRIMARY_KEY;
   private static final Integer SECONDARY_KEY;
   private static final Integer TERTIARY_KEY;
   public static final int[][] brakeTable;
   public static final int[] runDiagonalShotFrames;
   public static final int[] LOOKUP_TABLE;
   public static String displayName;
   public static String communityName;
   public static boolean isGuest;
   public static Image buttonImage;
   public static int[] pixelCache;
   public static int[] rowCache;
   public static int[] maskCache;

   /**
    * Marks the session as a guest and sets both names to "Guest". communityName takes the string
    * reference, so assigning displayName later does not change it.
    */
   private static void resetSession() {
      isGuest = true;
      displayName = "Guest";
      communityName = displayName;
   }

   /**
    * Drops the references to the cached pixel, row and mask arrays and the button image. Callers
    * reading these fields afterwards get null until they are assigned again.
    */
   public static void releaseImages() {
      pixelCache = null;
      rowCache = null;
      maskCache = null;
      buttonImage = null;
   }

}
