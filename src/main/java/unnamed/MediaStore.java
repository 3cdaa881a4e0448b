package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * <p>A resource loader that first tries to load resources stored in
 * the record management system, then falling back to use the
 * resource files compiled into the MIDlet.</p>
 *
 * <p>Record IDs are kept in an index, which is stored in the first
 * record of the record store.</p>
 *
 * <p>The following formats are supported when saving media:
 * <table>
 * <tr><td>Images</td><td>Saved as sequences of RGB values.</td></tr>
 * <tr><td>Sound</td><td>Sound is saved as is.</td></tr>
 * </table>
 * </p>
 */
public final class MediaStore
{
	/**
	 * Record index cache; the index is loaded from the store while
	 * this is null.
	 */
	private static Hashtable cache;

	/**
	 * &quot;Magic&quot; header that identifies data saved by this
	 * class.
	 */
	private static final char[] magicHeader =
		{'U', 'N', 'I', 'T', 'Y'};

	/**
	 * Opens a resource stream using the specified locator, and the
	 * specified class object.
	 * @param c the place to look for the resource (normally the
	 * instance of the class making the call, or its class object)
	 * @param locator the resource locator
	 * @return an open input stream to the resource data.
	 */
	public static InputStream openStream(Class c, String locator)
	{
		// First, try to load from the record store.
		InputStream source = null;
		// Stays null until the open succeeds, so the finally block only closes a store that was
		// really opened.
		RecordStore store = null;

		try
		{
			// Opening with create set to true means even a read can create the store, and the
			// index lookup then writes an empty index as record 1.
			store = RecordStore.openRecordStore("unity.media", true,
				RecordStore.AUTHMODE_ANY, false);

			int recordId = lookupRecordId(store, locator);

			// The index holds the only record IDs here, and lookup returns 0 for a name it does
			// not hold.
			if (recordId > 0)
			{
				// The whole record is returned, so any header written through createHeaderStream
				// is still at the front for createPlayer to parse.
				byte[] data = store.getRecord(recordId);
				source = new ByteArrayInputStream(data);
			}
		}
		catch (RecordStoreException rex)
		{
			// We'll ignore this and load from resource file instead.
		}
		finally
		{
			// Close the record store.
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception ex)
				{
					// Ignore this.
				}
			}
		}

		// If still not loaded, try to load it from the JAR.
		if (source == null)
		{
			// Reached when the store has no entry or any record store call failed; the result is
			// null if the JAR lacks the resource as well.
			source = c.getResourceAsStream(locator);
		}

		return source;
	}


	/**
	 * Creates a player for the specified input stream.
	 * @param stream the source of the sound input
	 * @param mimeType the mime type, used if the stream has no header
	 * @return a player for playing the audio source
	 */
	public static Player createPlayer(InputStream stream, String mimeType)
		throws IOException, MediaException
	{
		// Five bytes are consumed here; the returned stream is either positioned after the magic
		// header or replays those bytes first.
		InputStream source = wrapWithHeader(stream);

		// A PrefixedInputStream comes back only when the magic header did not match, so the data
		// holds no stored mime type.
		if (source instanceof PrefixedInputStream)
		{
			// Assume no mime type available.
			return Manager.createPlayer(source, mimeType);
		}
		else
		{
			// Assume mime type is included.
			return createPlayerWithType(source);
		}
	}

	/**
	 * Retrieves an output stream, to which a mime type can be
	 * written, to be stored together with the raw data.
	 * @param mimeType the mime type to store with the data
	 * @return an output stream to which the data should be written,
	 * after which the data may be stored using one of the store
	 * methods
	 */
	public static ByteArrayOutputStream createHeaderStream(String mimeType)
		throws IOException
	{
		// The header is the five magic bytes, one length byte and the mime type bytes; for
		// "audio/x-wav" that is 5 + 1 + 11 = 17 bytes, and the caller appends raw data after it.
		ByteArrayOutputStream output =
			new ByteArrayOutputStream();

		writeHeader(mimeType, output);

		return output;
	}

	/**
	 * Loads the specified image from the record store, or from the
	 * jar if not available there.
	 * @param name the name of the image
	 * @return the loaded image
	 */
	public static Image loadImage(String name)
		throws IOException
	{
		// Try to load from the record store.
		Image result = null;
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore("unity.media", true,
				RecordStore.AUTHMODE_ANY, false);

			int recordId = lookupRecordId(store, name);

			if (recordId > 0)
			{
				// Yields null when the record cannot be parsed, which sends the load on to the
				// JAR.
				result = readImage(store, recordId, name);
			}
		}
		catch (RecordStoreException rex)
		{
			// We'll ignore this and load from resource file instead.
		}
		finally
		{
			// Close the record store.
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception ex)
				{
					// Ignore this;
				}
			}
		}

		// Load from resource file if necessary.
		if (result == null)
		{
			// A missing resource throws IOException out of this method.
			result = Image.createImage(name);
		}

		return result;
	}

	/**
	 * Stores the specified data bytes.
	 * @param name the name of the resource to store
	 * @param data the raw data
	 * @return true if the data was stored, false otherwise
	 */
	public static boolean saveBytes(String name, byte[] data)
	{
		boolean result = false;
		RecordStore store = null;

		try
		{
			// Open/create the record store.
			store = RecordStore.openRecordStore("unity.media", true,
				RecordStore.AUTHMODE_ANY, false);

			// The lookup must come before addRecord: on an empty store it writes the index first,
			// so the index takes record 1.
			int recordId = lookupRecordId(store, name);

			if (recordId > 0)
			{
				// data.length is read here, so data must not be null.
				store.setRecord(recordId, data, 0, data.length);
				result = true;
			}
			else
			{
				recordId = store.addRecord(data, 0, data.length);
				// The data record is kept even if the index cannot be saved, but the result is
				// then false.
				result = storeRecordId(store, name, recordId);
			}
		}
		catch (RecordStoreException rex)
		{
			// Ignore
		}
		finally
		{
			// Close the record store.
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception ex)
				{
					// Ignore this;
				}
			}
		}

		return result;
	}

	/**
	 * Saves the specified image.
	 * @param name the name of the image
	 * @param image the image to save
	 * @param applyMask if true and a resource image with that name
	 * exists, the pixel data is resized to that image's dimensions
	 * @return true if the image was saved successfully, false otherwise
	 */
	public static boolean saveImage(String name, Image image,
			boolean applyMask)
	{
		boolean result = false;

		int width = image.getWidth();
		int height = image.getHeight();
		// Pixels are read at the image's own size, before any resampling.
		int[] rgb = getPixels(image);

		if (applyMask)
		{
			try
			{
				// Load the resource image, if any.
				Image mask = Image.createImage(name);
				// A missing resource throws rather than returning null, so the catch keeps the
				// image's own size.
				if (mask != null)
				{
					// New dimensions.
					width = mask.getWidth();
					height = mask.getHeight();

					// Resize the image to match the resource image.
					rgb = resampleArray(rgb,
						image.getWidth(), image.getHeight(),
						width, height);
				}
			}
			catch (Exception ex)
			{
				// No resource image.
			}
		}

		RecordStore store = null;

		try
		{
			// Open/create the record store.
			store = RecordStore.openRecordStore("unity.media", true,
				RecordStore.AUTHMODE_ANY, false);

			// Save as RGB data.
			int recordId = lookupRecordId(store, name);

			// A recordId of 0 makes saveRawImage add a new record and register it in the index.
			result = saveRawImage(name, rgb, width, height, store,
				recordId);
		}
		catch (RecordStoreException rex)
		{
			// Ignore
		}
		finally
		{
			// Close the record store.
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception ex)
				{
					// Ignore.
				}
			}
		}

		return result;
	}

	/**
	 * Completely deletes the record store.
	 */
	public static void deleteStore()
	{
		try
		{
			// Deletion needs the store to be closed; every method here closes it in a finally
			// block.
			RecordStore.deleteRecordStore("unity.media");
		}
		catch (Exception ex)
		{
			// Do nothing; this is a best-effort method.
		}
	}

	/**
	 * Resizes the specified source image to create a new image
	 * with the specified dimensions.
	 * @param image the source image
	 * @param newWidth the new width
	 * @param newHeight the new height
	 * @return the resized image
	 */
	public static Image resizeImage(Image image, int newWidth,
			int newHeight)
	{
		Image result = image;
		int width = image.getWidth();
		int height = image.getHeight();

		// With equal dimensions the same Image instance is returned, not a copy.
		if ((width != newWidth) | (height != newHeight))
		{
			int[] rgb = getPixels(image);
			int[] resized = resampleArray(rgb, width, height,
				newWidth, newHeight);

			result = Image.createRGBImage(resized, newWidth, newHeight,
				true);
		}

		return result;
	}

	/**
	 * Copies the base image onto the second image, using the first
	 * image as a mask.
	 * @param base the base image
	 * @param mask1 the mask image
	 * @param mask2 the destination image, which also gives the
	 * dimensions of the result
	 * @param baseX the X offset of the base image
	 * @param baseY the Y offset of the base image
	 * @param top whether transparent base pixels are skipped when
	 * no mask is used
	 * @return the composited image
	 */
	public static Image compositeImage(Image base, Image mask1, Image mask2, int baseX, int baseY, boolean top)
	{
		// mask2RGB is both the destination and the result; mask1RGB is indexed by the base's own
		// pixel layout, so mask1 needs at least as many pixels as base.
		int[] baseRGB = getPixels(base);
		int[] mask1RGB = getPixels(mask1);
		int[] mask2RGB = getPixels(mask2);

		int width = mask2.getWidth();
		int height = mask2.getHeight();
		blitPixels(baseRGB, base.getWidth(), base.getHeight(),
			mask1RGB, mask2RGB, baseX, baseY, width, top);

		return Image.createRGBImage(mask2RGB, width, height, true);
	}

	/**
	 * Scales the brightness of the specified image, creating a new
	 * image.
	 * @param image the image to rescale the brightness of
	 * @param amount the factor to multiply the color components with
	 */
	public static Image scaleBrightness(Image image, float amount)
	{
		// Retrieve pixel data.
		int[] rgb = getPixels(image);

		for (int i = 0; i < rgb.length; i++)
		{
			// Isolate alpha
			int a = rgb[i] & 0xFF000000;

			// Isolate red, green, blue components.
			int r = ((rgb[i] & 0x00FF0000) >> 16);
			int g = ((rgb[i] & 0x0000FF00) >> 8);
			int b = ((rgb[i] & 0x000000FF));

			// Now rescale the components.
			r = (int)(amount * r);
			g = (int)(amount * g);
			b = (int)(amount * b);

			// Cap at maximum/minimum values.
			if (r > 255) r = 255;
			if (g > 255) g = 255;
			if (b > 255) b = 255;
			if (r < 0) r = 0;
			if (g < 0) g = 0;
			if (b < 0) b = 0;

			// Each component is clamped to 0..255 first, so the addition never carries into a
			// neighbouring byte; amount 1.5 turns red 200 into 300, stored as 255.
			rgb[i] = a + (r << 16) + (g << 8) + b;
		}

		// "Save" the pixel data by creating a new image.
		return Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
	}

	/**
	 * Creates a player for the specified inputstream.
	 * @param source the source of the input
	 * @return a player for playing the audio source
	 */
	private static Player createPlayerWithType(InputStream source)
		throws IOException, MediaException
	{
		// One length byte, 0..255; both 0 and -1 at end of stream leave the type null.
		int mimeSize = source.read();
		String type = null;

		if (mimeSize > 0)
		{
			byte[] mimeBuffer = new byte[mimeSize];
			for (int i = 0; i < mimeSize; i++)
			{
				// At end of stream read returns -1, stored here as byte 0xFF without an error.
				mimeBuffer[i] = (byte)source.read();
			}

			// Decoded with the platform default encoding, matching getBytes in writeHeader.
			type = new String(mimeBuffer);
		}

		return Manager.createPlayer(source, type);
	}

	/**
	 * Reads the header of the specified input stream and checks it
	 * against the magic header. If it does not match, the stream is
	 * wrapped together with the bytes already read.
	 * @return the original or the wrapped input stream
	 */
	private static InputStream wrapWithHeader(InputStream source)
	{
		boolean equal = true;

		byte[] header = null;

		try
		{
			header = new byte[magicHeader.length];

			for (int i = 0; i < magicHeader.length; i++)
			{
				// End of stream gives -1, cast to 0xFF, which never equals the ASCII magic
				// letters.
				header[i] = (byte)source.read();
				// All five bytes are read even after a mismatch, so the prefix replays exactly
				// what was consumed.
				if (magicHeader[i] != header[i])
				{
					equal = false;
				}
			}
		}
		catch (Exception ex)
		{
			equal = false;
		}

		if (!equal)
		{
			// Create a new source stream that contains the bytes read.
			return new PrefixedInputStream(source, header);
		}
		else
		{
			// Header was present.
			return source;
		}
	}

	/**
	 * Writes the magic header and the specified mimetype to the given
	 * stream.
	 * @param mimeType the mime type to include in the stream.
	 */
	private static void writeHeader(String mimeType,
			ByteArrayOutputStream output)
		throws IOException
	{
		for (int i = 0; i < magicHeader.length; i++)
		{
			output.write(magicHeader[i]);
		}

		if (mimeType != null && mimeType.length() > 0)
		{
			byte[] mimeBuffer = mimeType.getBytes();
			// The length takes one byte, so the mime type must encode to at most 255 bytes.
			output.write(mimeBuffer.length);
			output.write(mimeBuffer);
		}
		else
		{
			// A zero length marks no mime type; the reader then passes a null type to Manager.
			output.write(0);
		}
	}

	/**
	 * Looks up a recordid for the specified record in the cache, or
	 * in the index record.
	 * @param store the opened record store
	 * @param key the key to look up
	 * @return a record ID, or 0 if there is no matching record Id
	 */
	private static int lookupRecordId(RecordStore store, String key)
	{
		int recordId = 0;

		Hashtable cacheLocal = cache;

		if (cacheLocal == null)
		{
			cacheLocal = loadIndex(store);
		}

		// Keys are the names exactly as passed, compared case-sensitively.
		Integer id = (Integer)cacheLocal.get(key);
		if (id != null)
		{
			recordId = id.intValue();
		}

		return recordId;
	}

	/**
	 * Stores the recordid for the specified key in the index record.
	 * @param store the opened record store
	 * @param key the key to look up
	 * @param recordId the record id
	 * @return true if stored correctly, false otherwise
	 */
	private static boolean storeRecordId(RecordStore store, String key,
			int recordId)
	{
		boolean result = false;

		Hashtable cacheLocal = cache;

		if (cacheLocal == null)
		{
			cacheLocal = loadIndex(store);
		}

		Integer id = new Integer(recordId);
		// A duplicate key replaces the old ID; the old record stays in the store.
		cacheLocal.put(key, id);

		// The whole index is rewritten on every change.
		result = saveIndex(store, cacheLocal);

		return result;
	}

	/**
	 * Loads the index into a newly created hashtable then returns
	 * it.
	 * @param store the open record store
	 * @return a newly created table, or an empty table in case of
	 * error
	 */
	private static Hashtable loadIndex(RecordStore store)
	{
		Hashtable table = new Hashtable();

		DataInputStream input = null;
		ByteArrayInputStream source = null;

		try
		{
			// Writing the empty index now makes it take record ID 1 before any data record, which
			// getRecord(1) and setRecord(1) rely on.
			if (store.getNumRecords() == 0)
			{
				// Brand new record store; make sure to create
				// the first record.
				saveIndex(store, table);
			}
			else
			{
				// Retrieve record 1.
				byte[] bytes = store.getRecord(1);

				source = new ByteArrayInputStream(bytes);
				input = new DataInputStream(source);

				// Layout: an int count, then count pairs of UTF key and int ID; one entry
				// "/li.png" to 2 takes 4 + 9 + 4 = 17 bytes.
				int entries = input.readInt();

				for (int i = 0; i < entries; i++)
				{
					String key = input.readUTF();
					int value = input.readInt();

					table.put(key, new Integer(value));
				}
			}
		}
		catch (Exception ex)
		{
			// Do nothing; the entries read so far are returned.
		}
		finally
		{
			// Close the streams.
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (Exception ex)
				{
					// Ignore
				}
			}

			if (source != null)
			{
				try
				{
					source.close();
				}
				catch (Exception ex)
				{
					// Ignore
				}
			}
		}

		return table;
	}

	/**
	 * Saves the specified index/hashtable to the index record.
	 * @return true if stored correctly, false otherwise
	 */
	private static boolean saveIndex(RecordStore store, Hashtable table)
	{
		boolean result = false;

		ByteArrayOutputStream output = null;
		DataOutputStream out = null;

		try
		{
			output = new ByteArrayOutputStream();
			out = new DataOutputStream(output);

			// Entry order does not matter, since the reader puts every pair into a table.
			out.writeInt(table.size());

			for (Enumeration e = table.keys();
				e.hasMoreElements(); )
			{
				String key = (String)e.nextElement();
				Integer value = (Integer)table.get(key);

				out.writeUTF(key);
				out.writeInt(value);
			}

			// Once any record exists, record 1 is taken to be the index.
			if (store.getNumRecords() > 0)
			{
				// Store in first record.
				store.setRecord(1, output.toByteArray(), 0,
					output.size());
			}
			else
			{
				// Add a first record.
				store.addRecord(output.toByteArray(), 0,
					output.size());
			}

			result = true;
		}
		catch (Exception ex)
		{
			// Ignore this.
		}
		finally
		{
			// Close the streams.
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception ex)
				{
					// Ignore
				}
			}

			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (Exception ex)
				{
					// Ignore
				}
			}
		}

		return result;
	}

	/**
	 * Saves raw RGB data in the specified record.
	 * @param name the name of the image
	 * @param pixels an array containing the RGB data
	 * @param width the width of the image
	 * @param height the height of the image
	 * @param store the record store
	 * @param recordId the record id for the record, or 0 if this is
	 * a new record
	 */
	private static boolean saveRawImage(String name, int[] pixels,
			int width, int height, RecordStore store, int recordId)
		throws RecordStoreException
	{
		boolean success = false;
		ByteArrayOutputStream output = null;
		DataOutputStream out = null;

		try
		{
			output = new ByteArrayOutputStream();
			out = new DataOutputStream(output);

			// Identify as RGB file.
			out.writeInt(0);

			// Record size is 12 + 4 * pixels bytes; 80x80 takes 25612. pixels.length must equal
			// width * height for the reader.
			out.writeInt(width);
			out.writeInt(height);

			for (int i = 0; i < pixels.length; i++)
			{
				out.writeInt(pixels[i]);
			}

			if (recordId > 0)
			{
				store.setRecord(recordId, output.toByteArray(), 0,
					output.size());
				success = true;
			}
			else
			{
				// The record is added first so its new ID is known for the index.
				recordId = store.addRecord(output.toByteArray(), 0,
					output.size());
				success =
					storeRecordId(store, name, recordId);
			}

		}
		catch (IOException ex)
		{
			// Ignore this.
		}
		finally
		{
			// Close the streams.
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception ex)
				{
					// Ignore
				}
			}

			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (Exception ex)
				{
					// Ignore
				}
			}
		}

		return success;
	}

	/**
	 * Loads the specified image from the record.
	 * @param store the open record store
	 * @param recordId the record id
	 * @return the loaded image
	 */
	private static Image readImage(RecordStore store, int recordId,
			String name)
		throws RecordStoreException
	{
		Image result = null;

		ByteArrayInputStream source = null;
		DataInputStream input = null;

		try
		{
			byte[] bytes = store.getRecord(recordId);

			source = new ByteArrayInputStream(bytes);
			input = new DataInputStream(source);

			// 0 selects plain RGB data; any other value is the number of rectangles drawn onto the
			// resource image of the same name.
			int count = input.readInt();

			if (count == 0)
			{
				result = readImage(input);
			}
			else
			{
				boolean topVisible = input.readBoolean();

				// Get the background image and blit the stored
				// rectangles onto it.
				Image background = Image.createImage(name);

				int width = background.getWidth();
				int height = background.getHeight();

				int[] baseRGB = getPixels(background);

				int[] rgb = null;

				int x;
				int y;
				int w = 0;
				int h = 0;

				// Run the garbage collector now to make sure we have
				// pixel data memory.
				System.gc();

				for (int i = 0; i < count; i++)
				{
					x = input.readInt();
					y = input.readInt();
					int newWidth = input.readInt();

					// A width of -1 reuses the previous block at a new position; if the first
					// rectangle uses it, w and h are 0 and nothing is drawn.
					if (newWidth != -1)
					{
						// New rectangle data; otherwise the previous
						// rectangle is reused.
						w = newWidth;
						h = input.readInt();

						rgb = new int[w * h];

						for (int j = 0; j < rgb.length; j++)
						{
							rgb[j] = input.readInt();
						}
					}

					blitPixels(rgb, w, h, null, baseRGB, x, y, width, topVisible);
				}

				result = Image.createRGBImage(baseRGB, width, height, true);

				System.gc();
			}
		}
		catch (IOException ex)
		{
			// Any read error, including a truncated record, yields null so loadImage falls back to
			// the JAR.
			result = null;
		}
		finally
		{
			// Close the streams.
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (Exception ex)
				{
					// Ignore
				}
			}

			if (source != null)
			{
				try
				{
					source.close();
				}
				catch (Exception ex)
				{
					// Ignore
				}
			}
		}

		return result;
	}

	/**
	 * Returns an image based on the image data in the given source.
	 * @param source the source to load RGB data from
	 * @return the loaded image
	 */
	private static Image readImage(DataInputStream source)
		throws IOException
	{
		int width = source.readInt();
		int height = source.readInt();

		// width * height ints must follow, or readInt throws EOFException.
		int[] data = new int[width * height];

		for (int i = 0; i < data.length; i++)
		{
			data[i] = source.readInt();
		}

		return Image.createRGBImage(data, width, height, true);
	}

	/**
	 * Retrieves the RGB data for the specified image.
	 * @param image the image
	 * @return the RGB data
	 */
	private static int[] getPixels(Image image)
	{
		int width = image.getWidth();
		int height = image.getHeight();

		int[] data = new int[width * height];

		// Scan length equals width, so the data is row-major: pixel (x, y) sits at y * width + x.
		image.getRGB(data, 0, width, 0, 0, width, height);

		return data;
	}

	/**
	 * Resizes the specified pixel data to the specified dimension.
	 */
	private static int[] resampleArray(int[] sourceImage, int width,
			int height, int newWidth, int newHeight)
	{
		// The same array is returned when no resize is needed.
		if ((width == newWidth) & (height == newHeight))
		{
			// No changes.
			return sourceImage;
		}

		int[] destImage = new int[newWidth * newHeight];

		int i, j;

		int srcIndex = 0;
		int destIndex;

		for (i = 0, destIndex = 0; i < newHeight; i++)
		{
			// Nearest row, divided before multiplying by width; shrinking height 160 to 80 maps
			// destination row 10 to source row 20.
			srcIndex = i * height / newHeight * width;

			for (j = 0; j < newWidth; j++)
			{
				// Nearest column; since j < newWidth, the column stays below width, so the index
				// stays inside the source.
				int matrixIndex = srcIndex + j * width / newWidth;
				destImage[destIndex++] = sourceImage[matrixIndex];
			}
		}

		return destImage;
	}

	/**
	 * Copies grid pixels from the source image to the destination
	 * image.
	 * @param gridPixels the pixel data to copy
	 * @param gridWidth the width of the source grid
	 * @param gridHeight the height of the source grid
	 * @param maskPixels mask pixels deciding which pixels are copied,
	 *    or null if no mask is used
	 * @param destImage the pixels of the destination image
	 * @param left the left (X) edge of the grid
	 * @param top the top (Y) edge of the grid
	 * @param destWidth the width of the destination image
	 * @param topVisible whether fully transparent pixels are skipped
	 * when no mask is used
	 */
	private static void blitPixels(int[] gridPixels,
		int gridWidth, int gridHeight,
		int[] maskPixels, int[] destImage,
		int left, int top, int destWidth, boolean topVisible)
	{
		int currentIndex = 0;
		int imageIndex;
		int blitRectangleWidth = gridWidth;

		// Copy pixels from the image to the destination.
		for (int y = 0; y < gridHeight; y++)
		{
			// Find the destination in the destination image.
			imageIndex = (y + top) * destWidth + left;

			for (int x = 0; x < blitRectangleWidth; x++)
			{
				// Destination indices only grow, so the first one past the end ends the whole
				// copy.
				if (imageIndex >= destImage.length)
				{
					// Gone outside the legal range of pixels;
					// abort.
					return;
				}

				// Skip pixels before the start of the destination, and those left or right of its
				// columns, which would otherwise land on the row beside.
				if (imageIndex >= 0 && left + x >= 0 && left + x < destWidth)
				{
					if (maskPixels != null)
					{
						// Make sure alpha is 0 or specific magenta
						// before using the pixel.
						int alpha = maskPixels[currentIndex] & 0xFF000000;
						// Copies only where the mask is fully transparent or exactly opaque
						// magenta; other pixels keep the destination.
						if (alpha == 0 ||
							maskPixels[currentIndex] == 0xFFFF00FF)
						{
							destImage[imageIndex] =
								gridPixels[currentIndex];
						}
					}
					else
					{
						// Assume alpha.
						int pixel = gridPixels[currentIndex];

						// Partially transparent pixels are copied as they are, without blending.
						if (!topVisible || ((pixel & 0xFF000000) != 0))
						{
							// Not transparent, or transparency ignored.
							destImage[imageIndex] = pixel;
						}
					}
				}

				// Advances even for skipped pixels, keeping grid and mask indices aligned.
				currentIndex++;
				imageIndex++;
			}
		}
	}
}
