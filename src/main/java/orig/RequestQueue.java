package orig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Requests run one at a time in FIFO order on a worker thread started by the constructor. The four
 * Vectors are parallel: every enqueue appends to all four and run removes index 0 from all four
 * under the same lock, so they must stay the same length.
 */
public final class RequestQueue implements Runnable {
   /**
    * run compares ops with ==, so the queue must hold these exact Integer instances, not equal
    * values.
    */
   private static final Integer OP_LOAD_RECORD = new Integer(-1);
   private static final Integer OP_GET_NICKNAME = new Integer(-2);

   static {
      new Integer(-3);
   }

   private static final Integer OP_REPORT_STATUS = new Integer(-4);
   private static final Integer OP_RECOMMENDED = new Integer(-5);
   private static final Integer OP_LOGIN = new Integer(-6);
   private static final Integer OP_QUERY_WITH_RESULT = new Integer(-7);
   private static final Integer OP_SUBMIT = new Integer(-8);
   private Vector pendingOps = new Vector();
   private Vector pendingListeners = new Vector();
   private Vector pendingArgs = new Vector();
   private Vector pendingIds = new Vector();
   private volatile boolean stopped = false;
   private static int requestCounter = 0;

   public RequestQueue() {
      Thread thread;
      (thread = new Thread(this)).start();
   }

   /**
    * Packed as "id|text" or "id|text|extra". The worker splits on the first two '|', so text must
    * not contain '|'.
    */
   public final synchronized int enqueueQueryWithExtra(int id, String text, String extra, TextField listener) {
      this.pendingOps.addElement(OP_QUERY_WITH_RESULT);
      this.pendingListeners.addElement(listener);
      if(text == null) {
         text = "";
      }

      String msg = String.valueOf(id) + "|" + text;
      if(extra != null) {
         msg = msg + "|" + extra;
      }

      this.pendingArgs.addElement(msg);
      this.pendingIds.addElement(new Integer(++requestCounter));
      this.notify();
      // Read while still holding the lock, so this is the id given to this request.
      return requestCounter;
   }

   public final synchronized int enqueueSubmit(int id, String text, TextField listener) {
      this.pendingOps.addElement(OP_SUBMIT);
      this.pendingListeners.addElement(listener);
      if(text == null) {
         text = "";
      }

      String msg = String.valueOf(id) + "|" + text;
      this.pendingArgs.addElement(msg);
      this.pendingIds.addElement(new Integer(++requestCounter));
      this.notify();
      return requestCounter;
   }

   public final synchronized void enqueueRecord(String text, int id, TextField listener) {
      this.pendingOps.addElement(OP_LOAD_RECORD);
      this.pendingListeners.addElement(listener);
      if(text == null) {
         text = "";
      }

      // The worker splits on the first '|', so text must not contain '|'.
      this.pendingArgs.addElement(text + "|" + String.valueOf(id));
      this.pendingIds.addElement(new Integer(++requestCounter));
      this.notify();
   }

   public final synchronized void enqueueNicknameRequest(TextField listener) {
      this.pendingOps.addElement(OP_GET_NICKNAME);
      this.pendingListeners.addElement(listener);
      this.pendingArgs.addElement(null);
      this.pendingIds.addElement(new Integer(++requestCounter));
      this.notify();
   }

   public final synchronized void enqueueLogin(String text, String extra, TextField listener) {
      this.pendingOps.addElement(OP_LOGIN);
      this.pendingListeners.addElement(listener);
      // The worker splits on the last '|', so text may contain '|' but extra may not.
      String msg = text;
      if(extra != null) {
         msg = msg + "|" + extra;
      }

      this.pendingArgs.addElement(msg);
      this.pendingIds.addElement(new Integer(++requestCounter));
      this.notify();
   }

   public final synchronized void enqueueStatus(int id, String text, TextField listener) {
      this.pendingOps.addElement(OP_REPORT_STATUS);
      this.pendingListeners.addElement(listener);
      // Packed as "id" or "id|text". The worker splits on the first '|'.
      String msg = Integer.toString(id);
      if(text != null) {
         msg = msg + "|" + text;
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
      // Set before notifying, so a waiting worker wakes, sees the flag and returns. A request
      // already in progress finishes its network call but skips its listener callback.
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
               if(this.pendingOps.size() == 0) {
                  try {
                     this.wait();
                  } catch (InterruptedException ignored) {
                     ;
                  }

                  // A wakeup with the queue still empty and not stopped waits again.
                  if(!this.stopped) {
                     continue;
                  }

                  return;
               }

               // Takes the head under the lock and does the network call outside it, so enqueue
               // calls are not blocked meanwhile.
               op = (Integer)this.pendingOps.elementAt(0);
               listener = (TextField)this.pendingListeners.elementAt(0);
               args = (String)this.pendingArgs.elementAt(0);
               ((Integer)this.pendingIds.elementAt(0)).intValue();
               this.pendingOps.removeElementAt(0);
               this.pendingListeners.removeElementAt(0);
               this.pendingArgs.removeElementAt(0);
               this.pendingIds.removeElementAt(0);
               break;
            }
         }

         if(op == OP_LOAD_RECORD) {
            int sep = args.indexOf("|");
            String name = args.substring(0, sep);
            int id;
            DataInputStream input;
            ResourceTable table;
            if((input = ScoreClient.getHighScore(id = Integer.parseInt(args.substring(sep + 1)), 10, name)) != null && (table = new ResourceTable()).readFrom(input) > -1 && !this.stopped) {
               listener.setState(table);
            } else if(!this.stopped) {
               listener.requestRepaint();
            }
         } else if(op == OP_GET_NICKNAME) {
            StringBuffer out = new StringBuffer();
            int result = ScoreClient.lookupUserProp("nickname", out);
            if(!this.stopped) {
               if(result > 0) {
                  listener.setText(out.toString());
               } else {
                  listener.onKeyAction(result);
               }
            }
         } else if(op == OP_RECOMMENDED) {
            Vector games = fetchRecommendedGames();
            if(!this.stopped) {
               if(games != null) {
                  listener.setOptions(games);
               } else {
                  listener.fireOptionsAction();
               }
            }
         } else if(op == OP_QUERY_WITH_RESULT) {
            StringBuffer out = new StringBuffer();
            int sep = args.indexOf("|");
            int sep2 = args.indexOf("|", sep + 1);
            int id = Integer.parseInt(args.substring(0, sep));
            String extra = null;
            String text;
            if(sep2 != -1) {
               text = args.substring(sep + 1, sep2);
               extra = args.substring(sep2 + 1);
            } else {
               text = args.substring(sep + 1);
            }

            int result = ScoreClient.addHighScore(id, text, extra, out);
            if(!this.stopped) {
               // Success here is result >= 0, whereas nickname, login and status treat only > 0 as
               // success.
               if(result >= 0) {
                  listener.setHint(out.toString());
               } else {
                  listener.fireHintAction();
               }
            }
         } else if(op == OP_SUBMIT) {
            StringBuffer out = new StringBuffer();
            int sep = args.indexOf("|");
            int sep2 = args.indexOf("|", sep + 1);
            int id = Integer.parseInt(args.substring(0, sep));
            String extra = null;
            String text;
            if(sep2 != -1) {
               text = args.substring(sep + 1, sep2);
               extra = args.substring(sep2 + 1);
            } else {
               text = args.substring(sep + 1);
            }

            int result = ScoreClient.addHighScore(id, text, extra, out);
            // A failed submit fires no callback.
            if(!this.stopped && result >= 0) {
               String msg = out.toString();
               listener.clearSelection();
            }
         } else if(op == OP_LOGIN) {
            // 124 is the character '|'.
            int lastSep = args.lastIndexOf(124);
            String text = args;
            String extra = null;
            if(lastSep >= 0) {
               text = args.substring(0, lastSep);
               extra = args.substring(lastSep + 1);
            }

            StringBuffer out = new StringBuffer();
            int result = ScoreClient.registerUser(text, extra, out);
            if(!this.stopped) {
               String message = out.toString();
               if(result > 0) {
                  listener.setTextWithPrompt(message);
               } else {
                  listener.setTextMode(message, result);
               }
            }
         } else if(op == OP_REPORT_STATUS) {
            int sep = args.indexOf("|");
            String extra = null;
            int id;
            if(sep != -1) {
               id = Integer.parseInt(args.substring(0, sep));
               extra = args.substring(sep + 1);
            } else {
               id = Integer.parseInt(args);
            }

            int result = ScoreClient.rateGame(id, extra);
            if(!this.stopped) {
               if(result > 0) {
                  listener.fireDeleteAction();
               } else {
                  listener.fireClearAction();
               }
            }
         }
      }

   }

   /**
    * Returns null when count <= 0 or on any exception. A negative size throws from the Vector
    * constructor and also yields null. The output stream, input stream and connection are each
    * closed if opened, whatever happened.
    */
   private static Vector fetchRecommendedGames() {
      HttpConnection connection = null;
      DataInputStream input = null;
      DataOutputStream output = null;
      Vector games = null;

      try {
         output = Network.openOutput(connection = Network.openConnection(), 1);
         output.writeUTF("M7RecommendGame");
         // count acts only as a flag; size gives the number of strings that follow.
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
