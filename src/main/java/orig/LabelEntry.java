package orig;

public final class LabelEntry {
   public String name;
   public int frameTime;
   public int mode;
   public int[] values = null;
   public String[] labels = null;

   /**
    * Starts at 100 ms per frame in mode 0; values and labels stay null until they are set.
    */
   public LabelEntry(String name) {
      this.name = name;
      this.frameTime = 100;
      this.mode = 0;
   }
}
