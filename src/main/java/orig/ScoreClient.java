/*
 * Sends commands to a score server over an HttpConnection from Network and reads back an int
 * status, plus a text reply for some commands. Every request writes a command name with writeUTF,
 * then its arguments, then opens the input and reads the status. Four of the methods close input,
 * output and connection in finally. getHighScore closes only the output and connection and hands
 * the open input to its caller.
 */
package orig;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

public final class ScoreClient extends Network {
  /**
   * A null name or null details are sent as empty strings, because writeUTF cannot write null. The
   * reply text is appended to out only when out is non-null.
   */
  public static int addHighScore(int score, String name, String details, StringBuffer out) {
    HttpConnection connection = null;
    DataInputStream input = null;
    DataOutputStream output = null;
    int result = -1;

    try {
      connection = Network.openConnection();
      output = Network.openOutput(connection, 1);
      output.writeUTF("addHighScore");
      output.writeInt(score);
      output.writeUTF(name == null ? "" : name);
      output.writeUTF(details == null ? "" : details);
      input = Network.openInput(connection);
      result = input.readInt();
      if (out != null) {
        out.append(input.readUTF());
      }
    } catch (Exception e) {
      // failures return -1, also after the status is read
      result = -1;
    } finally {
      Network.closeAll(input, output, connection);
    }

    return result;
  }

  /**
   * Returns the reply stream positioned just after the status int, for the caller to read rows
   * from and then close. Returns null when the status is negative or any step fails.
   */
  public static DataInputStream getHighScore(
          int gameId, int rows, String targetUrl) {
    HttpConnection connection = null;
    DataInputStream input = null;
    DataOutputStream output = null;
    int result = 0;

    try {
      connection = Network.openConnection();
      output = Network.openOutput(connection, 1);
      output.writeUTF("getHighScore");
      output.writeInt(gameId);
      output.writeInt(rows);
      output.writeUTF(targetUrl == null ? "" : targetUrl);
      input = Network.openInput(connection);
      result = input.readInt();
      if (result < 0) {
        input.close();
        input = null;
      }
    } catch (Exception e) {
      // Nulling the locals makes the method return null and gives the finally block nothing
      // further to close.
      Network.closeAll(input, output, connection);
      input = null;
      output = null;
      connection = null;
    } finally {
      // the input stream stays open for the caller
      Network.closeAll(null, output, connection);
    }

    return input;
  }

  /**
   * Returns the server status with the reply text appended to out if given, or 0 on any failure.
   */
  public static int lookupUserProp(String property, StringBuffer out) {
    HttpConnection connection = null;
    DataInputStream input = null;
    DataOutputStream output = null;
    int result = 0;

    try {
      connection = Network.openConnection();
      output = Network.openOutput(connection, 1);
      output.writeUTF("LookupUserProp");
      output.writeUTF(property);
      input = Network.openInput(connection);
      result = input.readInt();
      if (out != null) {
        out.append(input.readUTF());
      }
    } catch (Exception e) {
      // failures return 0, also after the status is read
      result = 0;
    } finally {
      Network.closeAll(input, output, connection);
    }

    return result;
  }

  public static int rateGame(int rating, String comment) {
    HttpConnection connection = null;
    DataInputStream input = null;
    DataOutputStream output = null;
    int failure = 0;

    try {
      connection = Network.openConnection();
      output = Network.openOutput(connection, 1);
      output.writeUTF("RATEGAME");
      output.writeInt(rating);
      // Without a comment only the rating is sent, so the request carries one field fewer.
      if (comment != null) {
        output.writeUTF(comment);
      }

      input = Network.openInput(connection);
      // The finally block still closes everything after this return.
      return input.readInt();
    } catch (Exception e) {
      return failure;
    } finally {
      Network.closeAll(input, output, connection);
    }
  }

  /**
   * out must not be null. Any failure returns 0, also after the status is read.
   */
  public static int registerUser(String name, String details, StringBuffer out) {
    HttpConnection connection = null;
    DataInputStream input = null;
    DataOutputStream output = null;
    int result = 0;

    try {
      connection = Network.openConnection();
      output = Network.openOutput(connection, 1);
      output.writeUTF("REGISTERUSER");
      output.writeUTF(name);
      // Unlike addHighScore, null details are left out of the request rather than sent as an empty
      // string.
      if (details != null) {
        output.writeUTF(details);
      }

      input = Network.openInput(connection);
      result = input.readInt();
      out.append(input.readUTF());
    } catch (Exception e) {
      result = 0;
    } finally {
      Network.closeAll(input, output, connection);
    }

    return result;
  }
}
