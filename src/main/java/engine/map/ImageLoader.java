package engine.map;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Loads images. A .dat image is a plain PNG file. A pack (loadAll) is several PNGs in one file:
 * a text line with the count, a text line with each PNG's byte length (decimal, separated by
 * spaces), then the PNG files' bytes back to back in that order, e.g.
 *   "2\n" "1204 988\n" <1204 bytes of PNG 0><988 bytes of PNG 1>
 */
public class ImageLoader {

	public static Image load(String path) throws IOException {
		return Image.createImage(path);
	}

	/** The images of a pack in file order; an empty array when the file is missing or broken. */
	public static Image[] loadAll(String path) {
		InputStream in = ImageLoader.class.getResourceAsStream(path);
		if (in == null) {
			return new Image[0];
		}
		try {
			DataInputStream data = new DataInputStream(in);
			// A failure anywhere returns an empty array, never a partial one.
			Image[] images = new Image[readInt(data)];
			int[] lengths = new int[images.length];
			for (int i = 0; i < images.length; i++) {
				lengths[i] = readInt(data);
			}
			for (int i = 0; i < images.length; i++) {
				byte[] png = new byte[lengths[i]];
				// A file shorter than its header announces makes readFully throw.
				data.readFully(png);
				images[i] = Image.createImage(png, 0, png.length);
			}
			data.close();
			return images;
		} catch (IOException e) {
			return new Image[0];
		}
	}

	// reads a decimal number and the one space or newline that ends it
	private static int readInt(InputStream in) throws IOException {
		int v = 0;
		int c = in.read();
		// Any non-digit ends the number and is consumed. A number must be followed by a separator,
		// because end of file throws even after digits.
		while (c >= '0' && c <= '9') {
			v = v * 10 + c - '0';
			c = in.read();
		}
		if (c < 0) {
			throw new IOException("end of pack header");
		}
		return v;
	}
}
