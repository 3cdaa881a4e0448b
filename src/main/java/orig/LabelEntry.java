package orig;

public final class LabelEntry {
   public String name;
   public int page;
   public int current;
   public int[] slots = null;
   public String[] labels = null;

   /**
    * Starts on page 100; slots and labels stay null until they are set.
    */
   public LabelEntry(String name) {
      this.name = name;
      this.page = 100;
      this.current = 0;
   }
}
