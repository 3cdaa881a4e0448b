/*
 * Loads a table of LabelEntry records from an index resource, next to the data file and image that
 * Archive handles. Both loadWithPath overloads first load datPath and the image, from a PNG with a
 * palette or a plain PNG, and only then read the index. loadFile skips the index. Any failure
 * returns false rather than throwing. Entries are looked up by position with getEntry or by exact
 * name with findEntry.
 */
package orig;

import java.io.DataInputStream;

public final class EntryIndex extends Archive {
   private LabelEntry[] entries;

   public EntryIndex(RegionDrawer drawer) {
      super(drawer);
   }

   /**
    * Needs a prior successful readIndex; while entries is null this throws a NullPointerException.
    */
   private int entryCount() {
      return this.entries.length;
   }

   public final boolean loadWithPath(String indexPath, String pngPath, String palettePath, String datPath) {
      try {
         this.load(datPath);
         this.image = Archive.loadWithPalette(pngPath, palettePath);
      } catch (Throwable e) {
         return false;
      }

      return this.readIndex(indexPath);
   }

   public final boolean loadWithPath(String indexPath, String pngPath, String datPath) {
      try {
         this.load(datPath);
         this.image = ImageLoader.loadImage(pngPath);
      } catch (Throwable e) {
         return false;
      }

      return this.readIndex(indexPath);
   }

   public final boolean loadFile(String pngPath, String datPath) {
      try {
         this.load(datPath);
         this.image = ImageLoader.loadImage(pngPath);
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Format: a count byte, then for each entry a UTF name, short frameTime, short mode, an unsigned
    * value count with unsigned byte values, then an unsigned label count with (slot, UTF) pairs.
    * Exceptions are swallowed and can leave entries partly filled.
    */
   private boolean readIndex(String indexPath) {
      try {
         DataInputStream stream = ImageLoader.openResource(indexPath);

         try {
            byte count = stream.readByte();
            // The count comes from a signed readByte, and an array of that size is allocated
            // before any entry is read.
            this.entries = new LabelEntry[count];

            for(int index = 0; index < count; ++index) {
               String name = stream.readUTF();
               LabelEntry entry;
               (entry = new LabelEntry(name)).frameTime = stream.readShort();
               entry.mode = stream.readShort();
               int valueCount;
               // readByte is signed, so negatives get 256 added to map them to 0 to 255: a byte
               // read as -56 becomes 200.
               if((valueCount = stream.readByte()) < 0) {
                  valueCount += 256;
               }

               entry.values = new int[valueCount];

               for(int i = 0; i < valueCount; ++i) {
                  int value;
                  if((value = stream.readByte()) < 0) {
                     value += 256;
                  }

                  entry.values[i] = value;
               }

               int labelCount;
               if((labelCount = stream.readByte()) < 0) {
                  labelCount += 256;
               }

               if(labelCount > 0) {
                  // labels gets one slot per value, and each pair names its own slot, so slots
                  // with no pair stay null.
                  entry.labels = new String[valueCount];

                  for(int i = 0; i < labelCount; ++i) {
                     int slot;
                     if((slot = stream.readByte()) < 0) {
                        slot += 256;
                     }

                     entry.labels[slot] = stream.readUTF();
                  }
               }

               this.entries[index] = entry;
            }
         } finally {
            // The finally block closes the stream even when a read throws; the outer catch then
            // makes the method return false.
            stream.close();
         }

         return true;
      } catch (Throwable e) {
      }

      return false;
   }

   /**
    * Returns null when no index has been read or the index is negative.
    */
   public final LabelEntry getEntry(int index) {
      if(this.entries != null && index >= 0) {
         return this.entries[index];
      }

      return null;
   }

   /**
    * Linear search by exact name. With duplicate names the first match wins, and a missing name
    * gives -1.
    */
   public final int findEntry(String name) {
      int count = this.entryCount();

      for(int index = 0; index < count; ++index) {
         if(this.entries[index].name.equals(name)) {
            return index;
         }
      }

      return -1;
   }
}
