/*
 * Runs network requests for scores, nicknames, registration, ratings and recommended games on one
 * background thread. Each enqueue method appends an operation tag, a listener, a '|'-packed
 * argument string and an id to four parallel Vectors under this object's lock, then notifies the
 * worker. run removes the head entry under the same lock, makes the blocking ScoreClient or
 * Network call outside it, unpacks the arguments and reports to the listener's success or failure
 * callback. After stop, callbacks are skipped and the thread exits at its next check.
 */
package orig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable {
   /**
    * Operation tags are compared by reference in run, which works because the enqueue methods add
    * these same instances.
    */
   private static final Integer OP_TOP_LIST = new Integer(-1);
   private static final Integer OP_GET_NICKNAME = new Integer(-2);

   static {
      new Integer(-3);
   }

   private static final Integer OP_RATE = new Integer(-4);
   private static final Integer OP_RECOMMENDED = new Integer(-5);
   private static final Integer OP_REGISTER = new Integer(-6);
   private static final Integer OP_ADD_SCORE = new Integer(-7);
   private static final Integer OP_RESEND_SCORE = new Integer(-8);
   /**
    * Parallel queues: the entries at one index form one request, and all four are added to and
    * removed from together while holding this object's lock.
    */
   private Vector pendingOps = new Vector();
   private Vector pendingListeners = new Vector();
   private Vector pendingArgs = new Vector();
   private Vector pendingIds = new Vector();
   /**
    * Volatile because the worker reads it outside the lock after each network call.
    */
   private volatile boolean stopped = false;
   /**
    * Static, so ids keep increasing across all instances; the score methods return the id they
    * assign.
    */
   private static int requestCounter = 0;

   public RequestQueue() {
      // The worker starts at once and waits on this object until a request is queued.
      new Thread(this).start();
   }

   /**
    * Packed as "score|name" or "score|name|details". The worker splits on the first two '|', so name must
    * not contain '|'.
    */
   public final synchronized int enqueueScore(int score, String name, String details, TextField listener) {
      this.pendingOps.addElement(OP_ADD_SCORE);
      this.pendingListeners.addElement(listener);
      // An empty name keeps the first '|' in place, which the worker needs in order to split.
      if(name == null) {
         name = "";
      }

      String msg = String.valueOf(score) + "|" + name;
      if(details != null) {
         msg = msg + "|" + details;
      }

      this.pendingArgs.addElement(msg);
      this.pendingIds.addElement(new Integer(++requestCounter));
      // notify wakes the worker if it is waiting on an empty queue; while it is busy, the request
      // waits its turn.
      this.notify();
      return requestCounter;
   }

   public final synchronized int enqueueResend(int score, String name, TextField listener) {
      this.pendingOps.addElement(OP_RESEND_SCORE);
      this.pendingListeners.addElement(listener);
      if(name == null) {
         name = "";
      }

      String msg = String.valueOf(score) + "|" + name;
      this.pendingArgs.addElement(msg);
      this.pendingIds.addElement(new Integer(++requestCounter));
      this.notify();
      return requestCounter;
   }

   public final synchronized void enqueueTopList(String target, int gameId, TextField listener) {
      this.pendingOps.addElement(OP_TOP_LIST);
      this.pendingListeners.addElement(listener);
      if(target == null) {
         target = "";
      }

      // The worker splits on the first '|', so target must not contain '|'.
      this.pendingArgs.addElement(target + "|" + String.valueOf(gameId));
      this.pendingIds.addElement(new Integer(++requestCounter));
      this.notify();
   }

   public final synchronized void enqueueNicknameRequest(TextField listener) {
      this.pendingOps.addElement(OP_GET_NICKNAME);
      this.pendingListeners.addElement(listener);
      // No arguments are needed; null keeps the four queues the same length.
      this.pendingArgs.addElement(null);
      this.pendingIds.addElement(new Integer(++requestCounter));
      this.notify();
   }

   public final synchronized void enqueueRegister(String name, String secret, TextField listener) {
      this.pendingOps.addElement(OP_REGISTER);
      this.pendingListeners.addElement(listener);
      // The worker splits on the last '|', so name may contain '|' but secret may not.
      String msg = name;
      if(secret != null) {
         msg = msg + "|" + secret;
      }

      this.pendingArgs.addElement(msg);
      this.pendingIds.addElement(new Integer(++requestCounter));
      this.notify();
   }

   public final synchronized void enqueueRating(int rating, String comment, TextField listener) {
      this.pendingOps.addElement(OP_RATE);
      this.pendingListeners.addElement(listener);
      // Packed as "rating" or "rating|comment". The worker splits on the first '|'.
      String msg = Integer.toString(rating);
      if(comment != null) {
         msg = msg + "|" + comment;
      }

      this.pendingArgs.addElement(msg);
      this.pendingIds.addElement(new Integer(++requestCounter));
      this.notify();
   }

   public final synchronized void enqueueRecommendedGames(TextField listener) {
      this.pendingOps.addElement(OP_RECOMMENDED);
      this.pendingListeners.addElement(listener);
      this.pendingArgs.addElement(null);
      this.pendingIds.addElement(new Integer(++requestCounter));
      this.notify();
   }

   public final void stop() {
      // The flag is set before notifying, so a worker woken from wait sees it and returns. A
      // request already in progress still finishes its network call, but its callback is skipped.
      this.stopped = true;
      synchronized(this) {
         this.notify();
      }
   }

   public final void run() {
      while(!this.stopped) {
         Integer op;
         TextField listener;
         String args;
         synchronized(this) {
            while(true) {
               // The queue is checked again after every wake-up, so a notify or interruption with
               // nothing queued just waits again.
               if(this.pendingOps.size() == 0) {
                  try {
                     this.wait();
                  } catch (InterruptedException ignored) {
                     ;
                  }

                  if(!this.stopped) {
                     continue;
                  }

                  // A stop while the queue is empty ends the thread here. With entries still
                  // queued, the outer loop's check ends it instead and those entries are left
                  // unprocessed.
                  return;
               }

               // Reading and removing the head in one locked block keeps the four vectors aligned.
               op = (Integer)this.pendingOps.elementAt(0);
               listener = (TextField)this.pendingListeners.elementAt(0);
               args = (String)this.pendingArgs.elementAt(0);
               ((Integer)this.pendingIds.elementAt(0)).intValue();
               this.pendingOps.removeElementAt(0);
               this.pendingListeners.removeElementAt(0);
               this.pendingArgs.removeElementAt(0);
               this.pendingIds.removeElementAt(0);
               // The lock is released before the network call so the enqueue methods can keep
               // adding while a request runs.
               break;
            }
         }

         if(op == OP_TOP_LIST) {
            int sep = args.indexOf("|");
            String target = args.substring(0, sep);
            int gameId;
            DataInputStream input;
            ResourceTable table;
            // Success needs a non-null stream from getHighScore and a readFrom result above -1;
            // otherwise, unless stopped, onTopListFailed is called.
            if((input = ScoreClient.getHighScore(gameId = Integer.parseInt(args.substring(sep + 1)), 10, target)) != null && (table = new ResourceTable()).readFrom(input) > -1 && !this.stopped) {
               listener.onTopList(table);
            } else if(!this.stopped) {
               listener.onTopListFailed();
            }
         } else if(op == OP_GET_NICKNAME) {
            StringBuffer out = new StringBuffer();
            // out receives the nickname text; on failure the result code itself goes to
            // onNicknameFailed.
            int result = ScoreClient.lookupUserProp("nickname", out);
            if(!this.stopped) {
               if(result > 0) {
                  listener.onNickname(out.toString());
               } else {
                  listener.onNicknameFailed(result);
               }
            }
         } else if(op == OP_RECOMMENDED) {
            Vector games = fetchRecommendedGames();
            if(!this.stopped) {
               if(games != null) {
                  listener.onRecommendedGames(games);
               } else {
                  listener.onRecommendedGamesFailed();
               }
            }
         } else if(op == OP_ADD_SCORE) {
            StringBuffer out = new StringBuffer();
            int sep = args.indexOf("|");
            // sep2 is -1 when no details were packed, so name runs to the end; details keep any
            // further '|' characters.
            int sep2 = args.indexOf("|", sep + 1);
            int score = Integer.parseInt(args.substring(0, sep));
            String details = null;
            String name;
            if(sep2 != -1) {
               name = args.substring(sep + 1, sep2);
               details = args.substring(sep2 + 1);
            } else {
               name = args.substring(sep + 1);
            }

            int result = ScoreClient.addHighScore(score, name, details, out);
            if(!this.stopped) {
               // Success here is result >= 0, whereas nickname, registration and rating treat only > 0 as
               // success.
               if(result >= 0) {
                  listener.onScoreAdded(out.toString());
               } else {
                  listener.onScoreFailed();
               }
            }
         } else if(op == OP_RESEND_SCORE) {
            StringBuffer out = new StringBuffer();
            int sep = args.indexOf("|");
            int sep2 = args.indexOf("|", sep + 1);
            int score = Integer.parseInt(args.substring(0, sep));
            String details = null;
            String name;
            if(sep2 != -1) {
               name = args.substring(sep + 1, sep2);
               details = args.substring(sep2 + 1);
            } else {
               name = args.substring(sep + 1);
            }

            int result = ScoreClient.addHighScore(score, name, details, out);
            // Only success is reported for a resend; a failed resend produces no callback.
            if(!this.stopped && result >= 0) {
               String msg = out.toString();
               listener.onScoreResent();
            }
         } else if(op == OP_REGISTER) {
            // 124 is the character code of '|'. Splitting on the last one lets name contain '|'.
            // With none, the whole string is the name and secret stays null.
            int lastSep = args.lastIndexOf(124);
            String name = args;
            String secret = null;
            if(lastSep >= 0) {
               name = args.substring(0, lastSep);
               secret = args.substring(lastSep + 1);
            }

            StringBuffer out = new StringBuffer();
            int result = ScoreClient.registerUser(name, secret, out);
            if(!this.stopped) {
               String message = out.toString();
               if(result > 0) {
                  listener.onRegistered(message);
               } else {
                  listener.onRegisterFailed(message, result);
               }
            }
         } else if(op == OP_RATE) {
            // Without a '|' the whole string is the rating and comment stays null.
            int sep = args.indexOf("|");
            String comment = null;
            int rating;
            if(sep != -1) {
               rating = Integer.parseInt(args.substring(0, sep));
               comment = args.substring(sep + 1);
            } else {
               rating = Integer.parseInt(args);
            }

            int result = ScoreClient.rateGame(rating, comment);
            if(!this.stopped) {
               if(result > 0) {
                  listener.onRated();
               } else {
                  listener.onRateFailed();
               }
            }
         }
      }

   }

   /**
    * Sends one command string, then reads a count and, if it is positive, a size followed by that
    * many strings. Returns null when count is not positive or any exception occurs, and the worker
    * then calls onRecommendedGamesFailed.
    */
   private static Vector fetchRecommendedGames() {
      HttpConnection connection = null;
      DataInputStream input = null;
      DataOutputStream output = null;
      Vector games = null;

      try {
         output = Network.openOutput(connection = Network.openConnection(), 1);
         output.writeUTF("M7RecommendGame");
         int count = (input = Network.openInput(connection)).readInt();
         if(count > 0) {
            int size = input.readInt();
            games = new Vector(size);

            for(int i = 0; i < size; ++i) {
               games.addElement(input.readUTF());
            }
         }
      } catch (Exception e) {
         games = null;
      } finally {
         // All three resources are closed here whether the exchange succeeded or failed, and
         // errors while closing are ignored so the remaining closes still run.
         if(output != null) {
            try {
               output.close();
            } catch (IOException ignored) {
               ;
            }
         }

         if(input != null) {
            try {
               input.close();
            } catch (IOException ignored) {
               ;
            }
         }

         if(connection != null) {
            try {
               connection.close();
            } catch (IOException ignored) {
               ;
            }
         }

      }

      return games;
   }
}
