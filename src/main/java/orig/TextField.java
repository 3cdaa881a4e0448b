package orig;

import java.util.Vector;

public abstract class TextField extends StateRunner {

   public char[] text2;
   public boolean dirty;
   public RequestQueue history;
   public TextField self = this;
   public char[] pendingText;
   public int pendingIndex2;
   public int selectedIndex;
   public int mode;
   public ResourceTable owner2;

   public static Vector options = null;

   public final void beginEdit() {
      // An existing queue is kept; one is only created when none is set.
      if (history == null) {
         history = new RequestQueue();
      }
      dirty = true;
   }

   /**
    * Expects history to be set; the old queue is stopped and replaced.
    */
   public final void endEdit() {
      history.stop();
      history = new RequestQueue();
   }

   public final char[] getDisplayText(boolean includeHint) {
      // Null text is replaced by an empty array and kept.
      if (text2 == null) {
         text2 = "".toCharArray();
      }
      char[] ret = text2;
      // Longer text is cut to 12 characters, the last three replaced by "...": a 20-character text
      // shows its first 9 and "...".
      if (includeHint && text2.length > 12) {
         ret = new char[12];
         System.arraycopy(text2, 0, ret, 0, 12);
         System.arraycopy("...".toCharArray(), 0, ret, 12 - 3, 3);
      }
      return ret;
   }


   public final void setState(ResourceTable owner) {
      owner2 = owner;
      enterState(getEventId());
   }

   public final void requestRepaint() {
      enterState(43);
   }

   public final void select(int index) {
      // While a selection is active the new index waits in pendingIndex2; setHint later promotes
      // it.
      if (selectedIndex != -1) {
         pendingIndex2 = index;
         history.enqueueQueryWithExtra(selectedIndex, "", null, self);
      } else {
         selectedIndex = index;
         history.enqueueQueryWithExtra(index, "", null, self);
      }
   }

   public final void clearSelection() {
      selectedIndex = -1;
   }

   public final void setHint(String hint) {
      // A waiting index becomes the selection and is queued; otherwise the selection is cleared
      // and the hint stored.
      if (pendingIndex2 != -1) {
         selectedIndex = pendingIndex2;
         pendingIndex2 = -1;
         history.enqueueQueryWithExtra(selectedIndex, "", null, self);
      } else {
         selectedIndex = -1;
         pendingText = null;
         if (hint != null) {
            pendingText = hint.toCharArray();
         } else {
            pendingText = null;
         }
         enterState(54);
      }
   }

   public final void fireHintAction() {
      enterState(53);
   }

   public final void setText(String text) {
      text2 = text.toCharArray();

      saveOptions(-1);

      saveProgress(-1);

      enterState(33);
   }

   public final void onKeyAction(int action) {
      if (action == -40) {
         enterState(34);
      } else {
         enterState(38);
         dirty = true;
      }
   }

   public final void fireDeleteAction() {
      enterState(41);
   }

   public final void fireClearAction() {
      enterState(42);
   }

   /**
    * An empty vector is not stored. The options field is static, so all instances share it.
    */
   public final void setOptions(Vector options) {
      if (options.isEmpty()) {
         enterState(46);
      } else {
         TextField.options = options;
         enterState(47);
      }
   }

   public final void fireOptionsAction() {
      enterState(48);
   }

   public final void setTextWithPrompt(String prompt) {
      // Only valid on a MultiTapEditor; any other subclass throws ClassCastException.
      text2 = text;

      saveOptions(-1);

      saveProgress(-1);

      pendingText = prompt.toCharArray();

      enterState(39);

      dirty = false;
   }

   public final void setTextMode(String text, int mode) {
      this.mode = mode;
      if (text == null) {
         pendingText = null;
      } else {
         pendingText = text.toCharArray();
      }
      enterState(37);
   }

   public final boolean isCommunityMode() {
      if (App.getApp().getAppProperty("OPERATORCOMMUNITY") != null
              && !isDemoMode()) {
         return true;
      }
      return false;
   }

   public final boolean isCommunityLocked() {
      // Locked only in community mode, until an edit sets dirty.
      if (isCommunityMode() && !dirty) {
         return true;
      }
      return false;
   }

   public static boolean isDemoMode() {
      if (App.getApp().getAppProperty("UNITYDEMOMODE") != null) {
         return true;
      }
      return false;
   }

   public static String getCommunityCode() {
      return App.getApp().getAppProperty("OPERATORCOMMUNITY");
   }

   public abstract int getEventId();

}
