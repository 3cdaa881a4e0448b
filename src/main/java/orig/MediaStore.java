/*
 * Keeps resources, media and images in the MIDP record store "unity.media", where they take the
 * place of the resources bundled with the application, and offers pixel-level image helpers.
 * Record 1 holds an index from resource names to record ids; findRecordId and putRecordId read and
 * rewrite it through loadIndex and saveIndex. Each public loader or saver opens the store, looks
 * up the name and closes the store in a finally block. The loaders fall back to the bundled
 * resource when no record is found or the store fails. Image records hold either one ARGB frame,
 * marked by a leading int 0, or a list of frames drawn over the bundled image, and media data may
 * start with a magic header that names its content type.
 */
package orig;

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

public class MediaStore
{
	private	static final boolean	debug		= false;
	/**
	 * Cached name-to-record-id index; findRecordId and putRecordId use it when it is non-null and
	 * otherwise read the index from record 1 through loadIndex.
	 */
	private	static Hashtable		recordIndex	= null;

	/**
	 * The loaders and savers open this store with create set to true, so a missing store is
	 * created empty on first use.
	 */
	private static final String storeName	= "unity.media";

	// Empty record is a 0
	private static final int noRecord = 0;

	// Magic number to indicate a new record format
	private static final char[] magic = { 'U', 'N', 'I', 'T', 'Y' };

	/**
	 * Returns an in-memory stream over the stored record when the name is indexed. A
	 * RecordStoreException is swallowed, and then the classpath resource from
	 * clazz.getResourceAsStream is returned instead, which may itself be null.
	 */
	public static InputStream openResource(Class clazz, String resource)
	{
		// Detect if the resource is stored as a record.
		// If you don't find it in the record store, open it normally.

		RecordStore store	= null;
		int recordId		= 0;
		InputStream in		= null;

		try
		{
			store = RecordStore.openRecordStore(MediaStore.storeName, true, RecordStore.AUTHMODE_ANY, false);
			recordId = findRecordId(store, resource);
			if(recordId > 0)
			{
				// The whole record is copied into memory before the store is closed, so the
				// returned stream stays usable after closeRecordStore.
				byte[] bytes = store.getRecord(recordId);
				in = new ByteArrayInputStream(bytes);
			}
		}
		catch(RecordStoreException e)
		{
		}
		finally
		{
			// Each openRecordStore is paired with this close, which keeps the store's open count
			// balanced even when the lookup failed; errors on closing are ignored.
			try
			{
				if(store != null)
				{
					store.closeRecordStore();
				}
			}
			catch(Exception e)
			{
			}
		}

		if(in == null)
		{
			in = clazz.getResourceAsStream(resource);
		}

		return in;
	}

	/**
	 * Accepts both stream layouts. If the first five bytes are the magic header, the type stored
	 * after them is used and the type argument is ignored; otherwise the stream is wrapped in
	 * PrefixedInputStream together with the bytes already read, and the caller's type goes to
	 * Manager.
	 */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		stream = MediaStore.wrapHeaderStream(stream);
		if(stream instanceof PrefixedInputStream)
		{
			return Manager.createPlayer(stream, type);
		}
		return MediaStore.createPlayerWithType(stream);
	}

	/**
	 * Starts a buffer with the magic bytes, a one-byte type length and the type bytes; the caller
	 * appends the media data and later hands the result to createPlayer. Example: type
	 * "audio/midi" gives 5 + 1 + 10 = 16 header bytes.
	 */
	public static ByteArrayOutputStream createHeaderStream(String type) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MediaStore.writeHeader(type, out);
		return out;
	}

	/**
	 * Works like openResource, but the record is decoded by loadImageRecord. A
	 * RecordStoreException or a null decode result falls back to Image.createImage on the bundled
	 * resource, which throws IOException if that is missing too.
	 */
	public static Image loadImage(String resource) throws IOException
	{
		// Detect if the resource is stored as an image record.
		// If you don't find it in the record store, open it normally.

		RecordStore store	= null;
		int recordId		= 0;
		Image image			= null;

		try
		{
			store = RecordStore.openRecordStore(MediaStore.storeName, true, RecordStore.AUTHMODE_ANY, false);
			recordId = findRecordId(store, resource);
			if(recordId > 0)
			{
				image = MediaStore.loadImageRecord(store, recordId, resource);
			}
		}
		catch(RecordStoreException e)
		{
		}
		finally
		{
			try
			{
				if(store != null)
				{
					store.closeRecordStore();
				}
			}
			catch(Exception e)
			{
			}
		}

		if(image == null)
		{
			image = Image.createImage(resource);
		}
		return image;
	}

	/**
	 * Overwrites the indexed record in place, or appends a new record and then rewrites the index.
	 * Returns false when the store throws or the index cannot be saved. The bytes are stored
	 * unchanged, so media meant to carry its type must already start with the header from
	 * createHeaderStream.
	 */
	public static boolean saveBytes(String resource, byte[] data)
	{
		// Save data as a record under the name given

		boolean success = false;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(MediaStore.storeName, true, RecordStore.AUTHMODE_ANY, false);
			int recordId = findRecordId(store, resource);
			if(recordId > 0)
			{
				store.setRecord(recordId, data, 0, data.length);
				success = true;
			}
			else
			{
				// Here success reports whether the index holding the new id was saved.
				recordId = store.addRecord(data, 0, data.length);
				success = putRecordId(store, resource, recordId);
			}
		}
		catch(RecordStoreException e)
		{
		}
		finally
		{
			try
			{
				if(store != null)
				{
					store.closeRecordStore();
				}
			}
			catch(Exception e)
			{
			}
		}
		return success;
	}
	
	/**
	 * Save a single image without resizing.
	 */
	public static boolean saveImage(String resource, Image img)
	{
		return saveImage(resource, img, false);
	}
	/**
	 * Only frame 0 gets an image; the remaining dx.length - 1 entries stay null. saveImageRecord
	 * writes each of them as width -1, so loading redraws frame 0's pixels at each further offset.
	 * Example: dx = {0, 16}, dy = {0, 0} draws img at x 0 and again at x 16.
	 */
	public static boolean saveImageFrames(String resource, Image img, boolean repeat, int[] dx, int[] dy)
	{
		Image[] imgArr = new Image[dx.length];
		imgArr[0] = img;
		return saveImageFrames(resource, imgArr, repeat, dx, dy);
	}

	/**
	 * dx and dy need at least imgArr.length entries, and imgArr[0] must be non-null because only
	 * later frames may be null.
	 */
	public static boolean saveImageFrames(String resource, Image[] imgArr, boolean repeat, int[] dx, int[] dy)
	{
		// Convert the frames to a record stored under the resource name

		boolean success = false;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(MediaStore.storeName, true, RecordStore.AUTHMODE_ANY, false);

			int recordId = findRecordId(store, resource);

			success = saveImageRecord(resource, imgArr, repeat, dx, dy, store, recordId);
		}
		catch(RecordStoreException e)
		{
		}
		finally
		{
			try
			{
				if(store != null)
				{
					store.closeRecordStore();
				}
			}
			catch(Exception e)
			{
			}
		}
		return success;
	}
	
	/**
	 * When f_resizeForScreen is set, the pixels are scaled to the size of the bundled image of the
	 * same name, so the record can take its place pixel for pixel. If that image cannot be loaded,
	 * the exception is ignored and the original size is kept.
	 */
	public static boolean saveImage(String resource, Image img, boolean f_resizeForScreen)
	{
		// Convert an image to an rgb record stored under the resource name

		boolean success = false;
		int orig_w;
		int orig_h;
		int w = orig_w = img.getWidth();
		int h = orig_h = img.getHeight();
		int[] rgbData = getPixels(img);
		if (f_resizeForScreen) //resize to the size of the bundled resource image
		{
			try
			{
				Image testImg = Image.createImage(resource);
				if (testImg != null)
				{
					w = testImg.getWidth();
					h = testImg.getHeight();
					rgbData = scalePixels(rgbData, orig_w, orig_h, w, h);
				}
			}
			catch (Exception e) {}
		}
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore(MediaStore.storeName, true, RecordStore.AUTHMODE_ANY, false);

			int recordId = findRecordId(store, resource);

			success = saveRgbRecord(resource, rgbData, w, h, store, recordId);
		}
		catch(RecordStoreException e)
		{
		}
		finally
		{
			try
			{
				if(store != null)
				{
					store.closeRecordStore();
				}
			}
			catch(Exception e)
			{
			}
		}
		return success;
	}

	/**
	 * Deletes the whole store, index included; the next openRecordStore call recreates it empty
	 * and loadIndex writes a fresh index into record 1. Failures are ignored, for example a delete
	 * while the store is still open.
	 */
	public static void deleteStore()
	{
		try
		{
			RecordStore.deleteRecordStore(MediaStore.storeName);
		}
		catch(Exception e)
		{
			// Ignore exception
		}
	}

	/**
	 * Nearest-neighbour resize through scalePixels; returns img1 itself when the size already
	 * matches, otherwise a new image with alpha processing on.
	 */
	public static Image resizeImage(Image img1, int w, int h)
	{
		int w1 = img1.getWidth();
		int h1 = img1.getHeight();

		if(w1 != w | h1 != h)
		{
			int[] data = getPixels(img1);

			int[] data2 = scalePixels(data, w1, h1, w, h);

			return Image.createRGBImage(data2, w, h, true);
		}
		return img1;
	}

	/**
	 * Draws overrideImg onto a copy of newImg's pixels at (x, y), but only where the overriddenImg
	 * pixel at the same source index is fully transparent. overriddenImg is read with
	 * overrideImg's indices, so it needs at least as many pixels. data2 is never null here, so
	 * drawPixels takes its dataOld branch and removeAlpha has no effect.
	 */
	public static Image composeImage(Image overrideImg, Image overriddenImg, Image newImg, int x, int y, boolean removeAlpha)
	{
		int[] data1 = getPixels(overrideImg);

		int[] data2 = getPixels(overriddenImg);

		int[] data3 = getPixels(newImg);


		drawPixels(data1, overrideImg.getWidth(), overrideImg.getHeight(), data2, data3, x, y, newImg.getWidth(), newImg.getHeight(), removeAlpha);

		// data3 holds the composed pixels; newImg itself is unchanged because getRGB copied its
		// pixels into a new array.
		return Image.createRGBImage(data3, newImg.getWidth(), newImg.getHeight(), true);
	}

	public static Image overlayImage(Image imgKey, Image imgBase, int dx, int dy, int keyColor, int keyColorAlt, boolean copyOthers)
	{
		// Draw imgKey onto imgBase.
		// Transparent pixels and pixels matching keyColor
		// are replaced with keyColorAlt

		int[] dataKey = getPixels(imgKey);
		int[] dataBase = getPixels(imgBase);
		int w = imgBase.getWidth();
		int h = imgBase.getHeight();

		// When copyOthers is false, only transparent and key-coloured
		// pixels are written. When it is true, the other key pixels are copied too. keyColor is
		// compared with the RGB bits only.
		replaceColorPixels(dataKey, imgKey.getWidth(), imgKey.getHeight(), dataBase, dx, dy, w, h, keyColor, keyColorAlt, copyOthers);
		return Image.createRGBImage(dataBase, w, h, true);
	}

	/**
	 * color is a full ARGB value. A color of 0 means transparent black, which the new array
	 * already holds, so the fill loop is skipped. Example: 0xFF0000FF is opaque blue.
	 */
	public static Image createSolidImage(int width, int height, int color)
	{
		int[] data = new int[width * height];
		// Pixels start as 0 (fully transparent)
		if(color != 0)
		{
			for(int i = 0; i < data.length; i++)
			{
				data[i] = color;					
			}
		}
		return Image.createRGBImage(data, width, height, true);
	}

	/**
	 * Alpha is kept as is while each channel is multiplied and truncated toward zero. Example: r =
	 * 200 with v = 1.5 gives 300, which is clamped to 255; v = 0.5 turns 201 into 100; a negative
	 * v gives 0.
	 */
	public static Image adjustBrightness(Image img1, float v)
	{
		// Scale the colour channels by v, clamped to 0..255

		int[] data = getPixels(img1);

		for(int i = 0; i < data.length; i++)
		{
			int a = data[i] & 0xff000000;
			int r = (data[i] & 0x00ff0000) >> 16;
			int g = (data[i] & 0x0000ff00) >> 8;
			int b = (data[i] & 0x000000ff);

			r = (int)(r * v);
			g = (int)(g * v);
			b = (int)(b * v);

			if(r > 255) r = 255;
			if(g > 255) g = 255;
			if(b > 255) b = 255;
			if(r < 0) r = 0;
			if(g < 0) g = 0;
			if(b < 0) b = 0;

			// Each channel is clamped to 0..255 first, so the additions cannot carry into a
			// neighbouring channel.
			data[i] = a + (r << 16) + (g << 8) + (b);
		}
		return Image.createRGBImage(data, img1.getWidth(), img1.getHeight(), true);
	}

	/**
	 * Reads the rest of the header after the magic: one length byte, then that many type bytes
	 * decoded with the platform default charset. A length of 0, or -1 at end of stream, leaves the
	 * type null. The stream is left at the first media byte.
	 */
	private static Player createPlayerWithType(InputStream in) throws IOException, MediaException
	{
		int typeLength	= in.read();
		String type		= null;

		if(typeLength > 0)
		{
			byte[] typeName = new byte[typeLength];
			for(int i = 0; i < typeLength; i++)
			{
				typeName[i] = (byte) in.read();
			}
			type = new String(typeName);
		}
		
		return Manager.createPlayer(in, type);
	}

	/**
	 * Consumes the first magic.length bytes of in. When they match, in is returned positioned
	 * after them; otherwise, or when reading throws, in is wrapped in PrefixedInputStream with the
	 * bytes read. End of stream reads -1, which is stored as (byte) 0xFF and does not match any
	 * magic byte.
	 */
	private static InputStream wrapHeaderStream(InputStream in)
	{
		boolean hasHeader = true;

		// Check if header exists, if it doesn't (probably old format), add the prefix stream
		byte[] hdr = null;
		try
		{
			hdr = new byte[MediaStore.magic.length];
			for(int i = 0; i < MediaStore.magic.length; i++)
			{
				hdr[i] = (byte) in.read();
				if(MediaStore.magic[i] != hdr[i]) hasHeader = false;
			}
		}
		catch(Exception e)
		{
			hasHeader = false;
		}

		return hasHeader ? in : new PrefixedInputStream(in, hdr);
	}

	/**
	 * The layout matches what wrapHeaderStream and createPlayerWithType read back. write(int)
	 * keeps only the low eight bits of the length, so the one-byte field holds type lengths up to
	 * 255.
	 */
	private static void writeHeader(String type, ByteArrayOutputStream out) throws IOException
	{
		for(int i = 0; i < MediaStore.magic.length; i++)
		{
			out.write(MediaStore.magic[i]);
		}

		if(type != null && type.length() > 0)
		{
			byte[] typeBytes = type.getBytes();
			out.write(typeBytes.length);
			out.write(typeBytes);
		}
		else
		{
			// A zero length makes createPlayerWithType pass a null type to Manager.
			out.write(0);
		}
	}

	/**
	 * Looks the name up in the cached index, or in a freshly loaded one, and returns noRecord when
	 * it is absent. Since loadIndex writes an empty index into an empty store, a first lookup can
	 * add record 1 as a side effect.
	 */
	private static int findRecordId(RecordStore store, String resource)
	{
		int recordId = MediaStore.noRecord;

		Hashtable hash = MediaStore.recordIndex;
		if(hash == null) hash = loadIndex(store);

		Integer id = (Integer) hash.get(resource);
		if(id != null) recordId = id.intValue();
		return recordId;
	}

	/**
	 * Adds or replaces the entry for the name and rewrites the whole index record; the result is
	 * the result of saveIndex.
	 */
	private static boolean putRecordId(RecordStore store, String resource, int recordId)
	{
		boolean success = false;

		Hashtable hash = MediaStore.recordIndex;
		if(hash == null) hash = loadIndex(store);

		hash.put(resource, new Integer(recordId));
		return saveIndex(store, hash);
	}

	/**
	 * Load the index of the record store, mapping resource names to record ids.
	 * The index is kept in record 1.
	 */
	private static Hashtable loadIndex(RecordStore store)
	{
		ByteArrayInputStream in	= null;
		DataInputStream dataIn	= null;
		Hashtable hash			= new Hashtable();
		
		// Any read error, such as a truncated index, is swallowed, and the entries read before it
		// are returned, possibly none.
		try
		{
			if(store.getNumRecords() == 0)
			{
				// Empty store: write an empty index so it takes record 1
				saveIndex(store, hash);
			}
			else
			{
				// Index layout: an int count, then that many pairs of a writeUTF name and an int
				// record id, as saveIndex writes them.
				byte[] indexRecord = store.getRecord(1);
				in = new ByteArrayInputStream(indexRecord);
				dataIn = new DataInputStream(in);

				int count = dataIn.readInt();
				for(int i = 0; i < count; i++)
				{
					String name = dataIn.readUTF();
					int recordId = dataIn.readInt();

					hash.put(name, new Integer(recordId));
				}
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			try
			{
				if(dataIn != null) dataIn.close();
			}
			catch(Exception e)
			{
			}

			try
			{
				if(in != null) in.close();
			}
			catch(Exception e)
			{
			}
		}
		return hash;
	}

	/**
	 * Store the index in record 1 of the record store.
	 */
	private static boolean saveIndex(RecordStore store, Hashtable hash)
	{
		boolean success						= false;
		ByteArrayOutputStream out			= null;
		DataOutputStream dataOut			= null;

		try
		{
			out = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(out);

			// The count goes first so loadIndex knows how many pairs follow; the pairs come out in
			// Hashtable enumeration order, which loadIndex does not depend on.
			dataOut.writeInt(hash.size());
			Enumeration keys = hash.keys();

			while(keys.hasMoreElements())
			{
				String name = (String) keys.nextElement();

				Integer recordId = (Integer) hash.get(name);
				dataOut.writeUTF(name);
				dataOut.writeInt(recordId.intValue());
			}
			// loadIndex writes the index into an empty store before anything else, so in a
			// non-empty store record 1 is the index; in an empty store the first added record gets
			// id 1.
			if(store.getNumRecords() > 0)
			{
				store.setRecord(1, out.toByteArray(), 0, out.size());
			}
			else
			{
				store.addRecord(out.toByteArray(), 0, out.size());
			}
			success = true;
		}
		catch(Exception e)
		{
		}
		finally
		{
			try
			{
				if(dataOut != null) dataOut.close();
			}
			catch(Exception e)
			{
			}
			try
			{
				if(out != null) out.close();
			}
			catch(Exception e)
			{
			}
		}
		return success;
	}

	/**
	 * Single-frame layout: int 0, width, height, then width*height ARGB ints in row order. The
	 * leading 0 sits where saveImageRecord puts its frame count, which is how loadImageRecord
	 * tells the two layouts apart. Example: a 2x2 image takes 4 * (3 + 4) = 28 bytes.
	 */
	private static boolean saveRgbRecord(String resource, int[] rgbData, int w, int h, RecordStore store, int recordId) throws RecordStoreException
	{
		// Record format
		// Type (format): Int only rgb is supported for now		
		// Width: Int
		// Height: Int
		// Pixel order: w * h rgb ints

		boolean success						= false;
		ByteArrayOutputStream out			= null;
		DataOutputStream dataOut			= null;
		
		try
		{
			out = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(out);

			dataOut.writeInt(0); // Type

			dataOut.writeInt(w);
			dataOut.writeInt(h);

			for(int i = 0; i < rgbData.length; i++)
			{
				dataOut.writeInt(rgbData[i]);
			}

			// An indexed name is overwritten in place; otherwise the record is appended and its
			// new id is added to the index.
			if(recordId > 0)
			{
				store.setRecord(recordId, out.toByteArray(), 0, out.size());
				success = true;
			}
			else
			{
				recordId = store.addRecord(out.toByteArray(), 0, out.size());
				success = putRecordId(store, resource, recordId);
			}
		}
		catch(IOException e)
		{
		}
		finally
		{
			try
			{
				if(dataOut != null) dataOut.close();
			}
			catch(Exception e)
			{
			}
			try
			{
				if(out != null) out.close();
			}
			catch(Exception e)
			{
			}
		}
		return success;
	}

	/**
	 * Frames are written in order; dx and dy are the offsets at which loadImageRecord draws each
	 * frame over the bundled base image.
	 */
	private static boolean saveImageRecord(String resource, Image[] img, boolean repeat, int[] dx, int[] dy,
			RecordStore store, int recordId)
				throws RecordStoreException
	{
		// Record format
		// Number of frames: Int
		// Repeat: Boolean

		// Frame structure
		// dx: Int
		// dy: Int
		// Width: Int (-1 to reuse the previous frame's pixels)
		// Height: Int
		// Pixel order: w * h rgb ints

		boolean success						= false;
		ByteArrayOutputStream out			= null;
		DataOutputStream dataOut			= null;
		
		try
		{
			out = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(out);

			// Warning: don't change the first field.
			// A frame count of 0 marks the plain rgb record format
			
			dataOut.writeInt(img.length);
			dataOut.writeBoolean(repeat);
			
			for(int i = 0; i < img.length; i++)
			{
				dataOut.writeInt(dx[i]);
				dataOut.writeInt(dy[i]);
				// For a reused frame no height or pixels follow the -1.
				if (i!=0 && img[i]==null)
				{
					dataOut.writeInt(-1);
				}
				else
				{
					int[] rgbData = getPixels(img[i]);
					int w = img[i].getWidth();
					int h = img[i].getHeight();
					dataOut.writeInt(w);
					dataOut.writeInt(h);

					for(int j = 0; j < rgbData.length; j++)
					{
						dataOut.writeInt(rgbData[j]);
					}
				}
			}

			if(recordId > 0)
			{
				store.setRecord(recordId, out.toByteArray(), 0, out.size());
				success = true;
			}
			else
			{
				recordId = store.addRecord(out.toByteArray(), 0, out.size());
				success = putRecordId(store, resource, recordId);
			}
		}
		catch(IOException e)
		{
		}
		finally
		{
			try
			{
				if(dataOut != null) dataOut.close();
			}
			catch(Exception e)
			{
			}
			try
			{
				if(out != null) out.close();
			}
			catch(Exception e)
			{
			}
		}
		return success;
	}

	/**
	 * Returns null when the record ends early or the bundled image cannot be loaded, because the
	 * IOException is caught, and loadImage then falls back to Image.createImage. In the frame
	 * layout the bundled image's pixels are the canvas that all frames are drawn onto.
	 */
	private static Image loadImageRecord(RecordStore store, int recordId, String resource)
			throws RecordStoreException
	{
		Image result						= null;
		ByteArrayInputStream in				= null;
		DataInputStream dataIn				= null;

		try
		{
			byte[] record = store.getRecord(recordId);

			in = new ByteArrayInputStream(record);
			dataIn = new DataInputStream(in);

			// The first int is either the frame count or the 0 written by saveRgbRecord.
			int frameCount = dataIn.readInt();
			if (frameCount==0) //plain rgb format
			{
				result = readRgbImage(dataIn);
			}
			else
			{
				boolean repeat = dataIn.readBoolean();
				Image frameOne = Image.createImage(resource); // the frames are drawn over the bundled resource image
				int w = frameOne.getWidth();
				int h = frameOne.getHeight();

				// The canvas keeps the bundled image's size; drawPixels clips frames that run past
				// its start or end.
				int[] localData = getPixels(frameOne);
				frameOne = null; //allow garbage collection
				System.gc();
				Image next = null;
				int[] maskData = null;
				int maskWidth = 0;
				int maskHeight = 0;

				for(int i = 0; i < frameCount; i++)
				{
					int xpos = dataIn.readInt();
					int ypos = dataIn.readInt();
					int frameWidth = dataIn.readInt(); //-1 means reuse the previous frame's pixels
					// maskData, maskWidth and maskHeight carry over between iterations, so a -1
					// frame redraws the previous pixels at its own offset. Example: a frame at
					// (0,0) with 8x8 data, then a frame at (8,0) with width -1, draws the same 8x8
					// block at x 0 and at x 8.
					if (frameWidth != -1) {
						maskWidth = frameWidth;
						maskHeight = dataIn.readInt();

						maskData = new int[maskWidth * maskHeight];
						for(int j = 0; j < maskData.length; j++)
						{
							maskData[j] = dataIn.readInt();
						}
					}

					// dataOld is null here, so the stored repeat flag acts as removeAlpha: when it
					// is true, fully transparent frame pixels leave the canvas untouched.
					drawPixels(maskData, maskWidth, maskHeight, null, localData, xpos, ypos, w, h, repeat);
				}
				result = Image.createRGBImage(localData, w, h, true);
				localData = null;
				System.gc();
			}
		}
		catch(IOException e)
		{
		}
		finally
		{
			try
			{
				if(dataIn != null) dataIn.close();
			}
			catch(Exception e)
			{
			}
			try
			{
				if(in != null) in.close();
			}
			catch(Exception e)
			{
			}
		}
		return result;
	}

	/**
	 * Reads the width, height and pixel ints that saveRgbRecord writes after its leading 0, which
	 * the caller has already consumed.
	 */
	private static Image readRgbImage(DataInputStream dataIn) throws IOException
	{
		int w = dataIn.readInt();
		int h = dataIn.readInt();

		int[] rgbData = new int[w * h];
		for(int i = 0; i < rgbData.length; i++)
		{
			rgbData[i] = dataIn.readInt();
		}
		return Image.createRGBImage(rgbData, w, h, true);
	}

	//--------- methods for the image pixels
	private static int[] getPixels(Image img)
	{
		int w = img.getWidth();
		int h = img.getHeight();
		// Row-major ARGB copy with scanlength w, so pixel (x, y) is at index y * w + x;
		// scalePixels, drawPixels and replaceColorPixels index with this layout.
		int[] data = new int[w * h];
		img.getRGB(data, 0, w, 0, 0, w, h);
		return data;
	}

	/**
	 * Nearest-neighbour scaling: each target pixel takes the source pixel at x * origWidth /
	 * newWidth, rounded down, and likewise for y. Example: width 4 to 2 samples source columns 0
	 * and 2, and width 2 to 4 samples 0, 0, 1, 1. Equal sizes return orig itself, not a copy.
	 */
	private static int[] scalePixels(int[] orig, int origWidth, int origHeight, int newWidth, int newHeight)
	{
		if (origWidth == newWidth && origHeight == newHeight)
		{
			return orig;
		}
		int data[] = new int[newWidth * newHeight];
		int counter = 0;
		for (int y=0;y<newHeight;++y)
		{
			int origY = (y * origHeight) / (newHeight); //mapped to input range
			int offsetY = origY * origWidth;
			for (int x=0;x<newWidth;++x)
			{
				int origX = (x * origWidth) / (newWidth);
				data[counter++] = orig[offsetY + origX];
			}

		}
		return data;
	}

	/**
	 * dataOrig is width by height; dataOld, when given, is read at the same source positions, so
	 * it needs at least as many entries. Each row starts at (dy + row) * totalWidth + dx in
	 * dataNew.
	 */
	private static void drawPixels(int[] dataOrig, int width, int height, int[] dataOld,
			int[] dataNew, int dx, int dy, int totalWidth, int totalHeight, boolean removeAlpha)
	{
		// Copy dataOrig into dataNew at (dx, dy).
		// With dataOld, only pixels where dataOld is fully transparent are copied;
		// otherwise, with removeAlpha, fully transparent source pixels are skipped.

		int destPos		= 0;
		int srcPos		= 0;

		for(int row = 0; row < height; row++)
		{
			// For each line
			destPos = (dy + row) * totalWidth + dx;
			for(int col = 0; col < width; col++)
			{
				// Destination indexes only grow, so the first one past the end ends the whole
				// draw.
				if(destPos >= dataNew.length)
				{
					return;
				}
				// Negative indexes, from rows above the top or a negative dx, are skipped while
				// srcPos still advances, which keeps source and destination in step.
				if(destPos >= 0)
				{
					if (dataOld != null)
					{
						if ((dataOld[srcPos] & 0xFF000000) == 0)
						{
							dataNew[destPos] = dataOrig[srcPos];
						}
					} else {
						int rgba = dataOrig[srcPos];
						if (!removeAlpha || (rgba & 0xFF000000) != 0)
						{
							dataNew[destPos] = rgba;
						}
					}
				}
				srcPos++;
				destPos++;
			}
		}
	}

	/**
	 * Clips like drawPixels. Transparent or key-coloured source pixels become keyColorAlt; other
	 * pixels are copied only with copyOthers.
	 */
	private static void replaceColorPixels(int[] dataOrig, int origWidth, int origHeight, int[] dataDest,
			int dx, int dy, int destWidth, int destHeight, int keyColor, int keyColorAlt, boolean copyOthers)
	{
		int destPos		= 0;
		int srcPos		= 0;

		for(int row = 0; row < origHeight; row++)
		{
			// For each line
			destPos = (dy + row) * destWidth + dx;
			for(int col = 0; col < origWidth; col++)
			{
				if(destPos >= dataDest.length)
				{
					return;
				}
				if(destPos >= 0)
				{
					int rgba = dataOrig[srcPos];
					// Example: with keyColor 0x00FF00, the source pixel 0xFF00FF00 becomes
					// keyColorAlt, and so does 0x00123456 because its alpha is 0.
					if ((rgba & 0xFF000000) == 0 || (rgba & 0x00FFFFFF) == keyColor) //transparency or key color
					{
						dataDest[destPos] = keyColorAlt;
					} else if (copyOthers) {
						dataDest[destPos] = rgba;
					}
				}
				destPos++;
				srcPos++;
			}
		}
	}

}
