package orig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Opens HTTP POST connections to the score server. Its address is the app property
 * UNITYSCOREURL, read by configure. Each request body starts with a version int and the language
 * code.
 */
public abstract class Network
{
    private static String url;
    private static String language;

    /**
     * Takes the server address from the MIDlet and the 2-letter language for later requests.
     */
    public static void configure(final MIDlet midlet, final String lang) {
        url = midlet.getAppProperty("UNITYSCOREURL");
        language = lang;
    }

    public static HttpConnection openConnection() throws IOException {
        final HttpConnection connection = (HttpConnection)Connector.open(url);
        connection.setRequestMethod(HttpConnection.POST);
        return connection;
    }

    public static DataOutputStream openOutput(final HttpConnection connection, final int version) throws IOException {
        final DataOutputStream output = connection.openDataOutputStream();
        output.writeInt(version);
        output.writeUTF(language == null ? "" : language);
        return output;
    }

    /**
     * Sends the request written so far and fails unless the server answers 200 OK. The whole reply
     * is read here, as callers may close the connection before they read it.
     */
    public static DataInputStream openInput(final HttpConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException();
        }
        final InputStream input = connection.openInputStream();
        final ByteArrayOutputStream reply = new ByteArrayOutputStream();
        final byte[] buffer = new byte[512];
        int count;
        while ((count = input.read(buffer)) > 0) {
            reply.write(buffer, 0, count);
        }
        input.close();
        return new DataInputStream(new ByteArrayInputStream(reply.toByteArray()));
    }

    /**
     * Any of the three may be null, and close errors are ignored.
     */
    public static void closeAll(final DataInputStream input, final DataOutputStream output, final HttpConnection connection) {
        try {
            if (output != null) {
                output.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (input != null) {
                input.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception ex) {}
    }
}
