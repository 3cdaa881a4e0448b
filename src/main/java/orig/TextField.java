package orig;

import java.util.Vector;

public abstract class TextField extends StateRunner {

   public char[] nickname;
   public boolean offline;
   public RequestQueue requests;
   public TextField self = this;
   public char[] replyText;
   public int nextScore;
   public int unsentScore;
   public int registerResult;
   public ResourceTable topList;

   public static Vector recommendedGames = null;

   public final void startRequests() {
      // An existing queue is kept; one is only created when none is set.
      if (requests == null) {
         requests = new RequestQueue();
      }
      offline = true;
   }

   /**
    * Expects requests to be set; the old queue is stopped and replaced.
    */
   public final void cancelRequests() {
      requests.stop();
      requests = new RequestQueue();
   }

   public final char[] getNickname(boolean shorten) {
      // Null nickname is replaced by an empty array and kept.
      if (nickname == null) {
         nickname = "".toCharArray();
      }
      char[] ret = nickname;
      // Longer text is cut to 12 characters, the last three replaced by "...": a 20-character text
      // shows its first 9 and "...".
      if (shorten && nickname.length > 12) {
         ret = new char[12];
         System.arraycopy(nickname, 0, ret, 0, 12);
         System.arraycopy("...".toCharArray(), 0, ret, 12 - 3, 3);
      }
      return ret;
   }


   public final void onTopList(ResourceTable table) {
      topList = table;
      enterState(getPendingRequest());
   }

   public final void onTopListFailed() {
      enterState(43);
   }

   public final void submitScore(int score) {
      // While a score is unsent the new score waits in nextScore; onScoreAdded later promotes
      // it.
      if (unsentScore != -1) {
         nextScore = score;
         requests.enqueueScore(unsentScore, "", null, self);
      } else {
         unsentScore = score;
         requests.enqueueScore(score, "", null, self);
      }
   }

   public final void onScoreResent() {
      unsentScore = -1;
   }

   public final void onScoreAdded(String reply) {
      // A waiting score becomes the unsentScore and is queued; otherwise the unsentScore is cleared
      // and the reply stored.
      if (nextScore != -1) {
         unsentScore = nextScore;
         nextScore = -1;
         requests.enqueueScore(unsentScore, "", null, self);
      } else {
         unsentScore = -1;
         replyText = null;
         if (reply != null) {
            replyText = reply.toCharArray();
         } else {
            replyText = null;
         }
         enterState(54);
      }
   }

   public final void onScoreFailed() {
      enterState(53);
   }

   public final void onNickname(String name) {
      nickname = name.toCharArray();

      saveOptions(-1);

      saveProgress(-1);

      enterState(33);
   }

   public final void onNicknameFailed(int result) {
      if (result == -40) {
         enterState(34);
      } else {
         enterState(38);
         offline = true;
      }
   }

   public final void onRated() {
      enterState(41);
   }

   public final void onRateFailed() {
      enterState(42);
   }

   /**
    * An empty vector is not stored. The recommendedGames field is static, so all instances share it.
    */
   public final void onRecommendedGames(Vector games) {
      if (games.isEmpty()) {
         enterState(46);
      } else {
         TextField.recommendedGames = games;
         enterState(47);
      }
   }

   public final void onRecommendedGamesFailed() {
      enterState(48);
   }

   public final void onRegistered(String message) {
      // The name typed in the editor becomes the nickname.
      nickname = text;

      saveOptions(-1);

      saveProgress(-1);

      replyText = message.toCharArray();

      enterState(39);

      offline = false;
   }

   public final void onRegisterFailed(String message, int result) {
      this.registerResult = result;
      if (message == null) {
         replyText = null;
      } else {
         replyText = message.toCharArray();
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

   public final boolean isOnline() {
      // True in community mode while offline is not set.
      if (isCommunityMode() && !offline) {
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

   public abstract int getPendingRequest();

}
