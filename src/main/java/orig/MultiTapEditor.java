/*
 * Builds text from phone-style key presses. Each digit key owns a row of keyTable: a first press
 * appends the row's first character, and further presses of the same key cycle the last character
 * through the row. A character stays pending until about 1000 ticks pass without a key press.
 * handleDigitKeys instead appends plain digits to the separate digitText buffer. Subclasses supply
 * onTextChanged, onUpKey and onDownKey, which the handlers call on edits and navigation.
 */
package orig;

/**
 * Multi-tap text entry. Key indices 0-9 are digit keys; 15, 16 and 17 are up, down and delete
 * (left).
 */
public abstract class MultiTapEditor extends Entity {
   public int maxDigitLength;
   public int maxLength;
   public char[][] keyTable;
   public char[] digits;
   private int idleTicks;
   /**
    * Key whose row the last character is cycling through; -1 means the next press starts a new
    * character.
    */
   private int lastKey;
   /**
    * Position within keyTable[lastKey] of the character now shown last in text.
    */
   private int cycleIndex;
   public char[] text;
   public char[] digitText;
   /**
    * Set by the first press of a new key and cleared when the idle timeout commits the character.
    */
   private boolean hasPending;

   public final void initEditor() {
      this.digits = "0123456789".toCharArray();
      this.keyTable = new char[][]{"0_".toCharArray(), "1".toCharArray(), "ABCabc2".toCharArray(), "DEFdef3".toCharArray(), "GHIghi4".toCharArray(), "JKLjkl5".toCharArray(), "MNOmno6".toCharArray(), "PQRSpqrs7".toCharArray(), "TUVtuv8".toCharArray(), "WXYZwxyz9".toCharArray()};
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_".toCharArray();
      this.text = new char[0];
      this.digitText = new char[0];
      this.maxDigitLength = 10;
      this.maxLength = 15;
   }

   public final boolean isReady() {
      // True while a character is still pending or text has reached maxLength.
      return this.hasPending || this.text.length >= this.maxLength;
   }

   public final boolean deleteLast() {
      boolean changed = false;
      if(this.text.length != 0) {
         char[] chars = new char[this.text.length - 1];
         System.arraycopy(this.text, 0, chars, 0, this.text.length - 1);
         this.text = chars;
         this.onTextChanged();
         changed = true;
         // Resetting lastKey makes the next press of any key append rather than overwrite the
         // shortened text's last character.
         this.cycleIndex = 0;
         this.lastKey = -1;
      }
      return changed;
   }

   public final boolean deleteLastDigit() {
      boolean changed = false;
      if(this.digitText.length != 0) {
         char[] chars = new char[this.digitText.length - 1];
         System.arraycopy(this.digitText, 0, chars, 0, this.digitText.length - 1);
         this.digitText = chars;
         this.onTextChanged();
         changed = true;
      }
      return changed;
   }

   public final void handleMultiTapKeys(int ticks) {
      int i;
      // Up, down and delete win over digit keys. These branches return without advancing
      // the idle timer.
      if(isNewlyPressed(15)) {
         this.onUpKey();
      } else if(isNewlyPressed(16)) {
         this.onDownKey();
      } else if(isNewlyPressed(17)) {
         this.deleteLast();
      } else {
         for(i = 0; i < this.keyTable.length; ++i) {
            if(isNewlyPressed(0 + i)) {
               // Pressing the same key again cycles through its characters.
               if(this.lastKey == i) {
                  // Wraps at the row length: key 2 pressed three times shows A, then B, then C,
                  // and an eighth press returns to A.
                  this.cycleIndex = (this.cycleIndex + 1) % this.keyTable[this.lastKey].length;
                  this.replaceLast(this.keyTable[this.lastKey][this.cycleIndex]);
               } else if(this.text.length < this.maxLength) {
                  this.lastKey = i;
                  this.cycleIndex = 0;
                  this.hasPending = true;
                  this.appendChar(this.keyTable[i][0]);
                  this.onTextChanged();
               }

               this.idleTicks = 0;
            }
         }

         // After a pause the pending character is committed.
         this.idleTicks += ticks;
         // Fires onTextChanged each time the counter passes 1000, whether or not a character was
         // pending.
         if(this.idleTicks > 1000) {
            this.idleTicks = 0;
            this.lastKey = -1;
            this.cycleIndex = 0;
            this.hasPending = false;
            this.onTextChanged();
         }
      }

   }

   public final void handleDigitKeys() {
      int i;
      if(isNewlyPressed(15)) {
         this.onUpKey();
      } else if(isNewlyPressed(16)) {
         this.onDownKey();
      } else if(isNewlyPressed(17)) {
         this.deleteLastDigit();
      } else {
         for(i = 0; i < this.digits.length; ++i) {
            if(isNewlyPressed(0 + i)) {
               // Digits are appended directly; appendDigit drops them silently past
               // maxDigitLength.
               this.appendDigit(this.digits[i]);
               this.onTextChanged();
            }
         }
      }

   }

   private void replaceLast(char c) {
      int last;
      // On empty text last is -1 and nothing changes.
      if((last = this.text.length - 1) >= 0 && last < this.text.length) {
         this.text[last] = c;
         this.onTextChanged();
      }

   }

   private void appendChar(char c) {
      if(this.text.length < this.maxLength) {
         // Each append builds a new array one longer, so text.length stays the exact character
         // count.
         char[] chars = new char[this.text.length + 1];
         System.arraycopy(this.text, 0, chars, 0, this.text.length);
         chars[this.text.length] = c;
         this.text = chars;
      }

   }

   private void appendDigit(char c) {
      if(this.digitText.length < this.maxDigitLength) {
         char[] chars = new char[this.digitText.length + 1];
         System.arraycopy(this.digitText, 0, chars, 0, this.digitText.length);
         chars[this.digitText.length] = c;
         this.digitText = chars;
      }

   }

   public abstract void onTextChanged();

   public abstract void onUpKey();

   public abstract void onDownKey();
}
