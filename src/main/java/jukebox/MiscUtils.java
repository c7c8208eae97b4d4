package jukebox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * static helper functions
 */
public final class MiscUtils {

	/**
	 * Embed given palette to *.png image
	 * Required: PNG with palette
	 * @param bytes, source in PNG, will be modified
	 * @param b_offset, in source
	 * @param b_size, in source
	 * @param palette, new palette colors, array of [r:8][g:8][b:8]
	 * @return image
	 */
	public static Image embedPaletteAndCreateImage (byte[] bytes, int b_offset, int b_size, int[] palette) {

		// A null palette skips patching, so the bytes are decoded unchanged.
		if(palette != null) {
			int paletteChunkOffset = 0;
			// The scan stops at the first "PLTE" tag; if none is found the offset stays 0 and the
			// length read below indexes before the array.
			for (int i = b_offset; paletteChunkOffset == 0 && i < b_offset + b_size; i++) {
				if (((bytes[i] & 0xff) == 'P') && ((bytes[i + 1] & 0xff) == 'L') && ((bytes[i + 2] & 0xff) == 'T') && ((bytes[i + 3] & 0xff) == 'E')) {
					paletteChunkOffset = i;
				}
			}

			// The 4 bytes before the tag hold the chunk data length, big-endian; e.g. 00 00 00 30
			// gives 48 bytes, i.e. 16 colors.
			final int length = (bytes[paletteChunkOffset - 4] << 24 & 0xff000000) + (bytes[paletteChunkOffset - 3] << 16 & 0xff0000) +
										(bytes[paletteChunkOffset - 2] << 8 & 0xff00) + (bytes[paletteChunkOffset - 1] << 0 & 0xff);
			// Only as many entries as both the chunk and the palette hold are replaced; extra
			// palette colors are ignored.
			final int paletteSize = length / 3 > palette.length ? palette.length : length / 3;
			for (int i = 0; i < paletteSize; i++) {
				bytes[paletteChunkOffset + 4 + 3*i] = (byte) ((palette[i] & 0xff0000) >> 16);
				bytes[paletteChunkOffset + 4 + 3*i + 1] = (byte) ((palette[i] & 0xff00) >> 8);
				bytes[paletteChunkOffset + 4 + 3*i + 2] = (byte) (palette[i] & 0xff);
			}

			// The CRC covers the 4-byte type tag plus the data, so the copy starts at the tag and
			// spans length + 4 bytes.
			byte[] buf = new byte[length + 4];
			System.arraycopy(bytes, paletteChunkOffset, buf, 0, length + 4);

			// Standard CRC-32 table for the reflected polynomial used by PNG; rebuilt on every
			// call.
			final long[] crcTable = new long[256];
			for (int n = 0; n < 256; n++) {
				long c = n;
				for (int k = 0; k < 8; k++)
				{
					if ((c & 1) == 1) {
						c = 0xedb88320L ^ (c >> 1);
					}
					else {
						c = c >> 1;
					}
					crcTable[n] = c;
				}
			}
			// Register starts at all ones and is inverted at the end, as PNG requires.
			long crc = 0xffffffffL;
			for (int n = 0; n < buf.length; n++) {
				crc = crcTable[(int)(crc ^ buf[n]) & 0xff] ^ (crc >> 8);
			}
			crc ^= 0xffffffffL;

			// The CRC is stored big-endian right after the chunk data, replacing the old one so
			// the decoder accepts the edited chunk.
			bytes[paletteChunkOffset + 4 + length] = (byte)((crc & 0xff000000) >> 24);
			bytes[paletteChunkOffset + 4 + length + 1] = (byte)((crc & 0xff0000) >> 16);
			bytes[paletteChunkOffset + 4 + length + 2] = (byte)((crc & 0xff00) >> 8);
			bytes[paletteChunkOffset + 4 + length + 3] = (byte)((crc & 0xff) >> 0);

			System.gc();
		}

		// Decodes from the caller's array, which now holds the patched palette.
		return Image.createImage(bytes, b_offset, b_size);

	}

	/**
	 * Returns a copy with every visible pixel's alpha replaced by newAlpha (low 8 bits only).
	 */
	public static Image applyAlpha(Image src, int newAlpha) {
		int alpha = newAlpha & 0xff;
		int width = src.getWidth();
		int height = src.getHeight();

		int alphaMask = (alpha << 24) | 0xffffff;

		int[] rgb = new int[width * height];
		src.getRGB(rgb, 0, width, 0, 0, width, height);

		for (int i = 0; i < rgb.length; i++) {
			// Pixels whose alpha byte is 0 stay fully transparent.
			if (rgb[i] >> 24 != 0) {	// ignore transparent pixels
				// Magenta pixels are reset to alpha 0, so this color counts as transparent in the
				// result.
				if ((rgb[i] & 0xffffff) == 0xff00ff) {	// fix transparent color
					rgb[i] = 0xff00ff;
				}
				else {
					rgb[i] = (rgb[i] | 0xff000000) & alphaMask;	// non transparent pixels
				}
			}
		}

		return Image.createRGBImage(rgb, width, height, true);
	}

	public static void drawGradient(Graphics g, int x, int y, int w, int h, int startColor, int endColor, int direction) {
		final int startColorR = (startColor >> 16) & 0xff;
		final int startColorG = (startColor >> 8)  & 0xff;
		final int startColorB = (startColor >> 0)  & 0xff;
		final int endColorR	  = (endColor   >> 16) & 0xff;
		final int endColorG	  = (endColor   >> 8)  & 0xff;
		final int endColorB	  = (endColor   >> 0)  & 0xff;

		// Directions 0 and 2 step across the width drawing vertical lines; 1 and 3 step down the
		// height drawing horizontal lines.
		final int length = (direction == 0 || direction == 2) ? w : h;
		// Directions 2 and 3 draw from both edges toward the middle, so each edge covers half the
		// length at double the color step.
		final int step = (direction == 2 || direction == 3) ? 2 : 1;
		// Per-line channel deltas are in 16.16 fixed point; e.g. red 0 to 255 over 100 lines gives
		// 167116 per line. A length of 0 throws ArithmeticException.
		final int stepR = ((endColorR - startColorR) << 16) * step / length;
		final int stepG = ((endColorG - startColorG) << 16) * step / length;
		final int stepB = ((endColorB - startColorB) << 16) * step / length;

		// Caller's color is restored after drawing.
		final int tmpColor = g.getColor();
		for (int i = 0; i <= length/step; i++) {
			g.setColor(
				(((startColorR << 16) +	i*stepR) >> 0  & 0x00ff0000) +
				(((startColorG << 16) +	i*stepG) >> 8  & 0x0000ff00) +
				(((startColorB << 16) +	i*stepB) >> 16 & 0x000000ff)
			);

			if (direction == 1 || direction == 3) {
				g.drawLine(x, y + i, x + w, y + i);
			}
			if (direction == 3) {
				g.drawLine(x, y + h - i, x + w, y + h - i);
			}
			if (direction == 0 || direction == 2) {
				g.drawLine(x + i, y, x + i, y + h);
			}
			if (direction == 2) {
				g.drawLine(x + w - i, y, x + w - i, y + h);
			}
		}
		g.setColor(tmpColor);
	}

	public static void drawImageWithAlpha(Graphics g, Image src, int x, int y, int anchor, int transform, int alpha) {
		try {
			if (src == null || alpha == 0) {
				return;
			}

			// Anchor is resolved here because drawRegion is then called with anchor 0 (top-left).
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= src.getHeight() >> 1;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= src.getHeight();
			}

			if ((anchor & Graphics.HCENTER) != 0) {
				x -= src.getWidth() >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= src.getWidth();
			}

			// Full alpha draws the source as is; lower values build a new RGB image on every call.
			if (alpha < 255) {
				src = applyAlpha(src, alpha);
			}
			g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), transform, x, y, 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * reads an int of widthInBytes bytes from the array, least significant byte first
	 * @param array source bytes
	 * @param offset start index in array
	 * @param widthInBytes number of bytes to read
	 * @return the read value
	 */
	public static int readLittleEndianInt(final byte[] array, final int offset, final int widthInBytes) {
		int result = 0;
		// Bytes are read from the highest index down, so the byte at offset ends up least
		// significant.
		for (int i = widthInBytes - 1, k = offset + i; i >= 0; i--, k--) {
			result = (result << 8) + (array[k] & 0xff);
		}
		return result;
	}

	/**
	 * parse int which can be in string, exception free
	 * @param str String to parse int from, usually value from manifest
	 * @return int 0 if string is null or other problems
	 */
	public static int parseIntSafe(String str) {
		int res = 0;
		try {
			if (str != null) {
				res = Integer.parseInt(str);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * get int sign
	 * @param x
	 * @return -1 if negative, 1 otherwise
	 */
	public static int signum(int x) {
	  // Zero counts as positive.
	  return x < 0 ? -1 : 1;
	}

	/**
	 * search and replace
	 * @param sourceStr
	 * @param key
	 * @param replace
	 * @param all replace all occurrences if true, only the first one otherwise
	 * @return
	 */
	public static String replaceAll(String sourceStr, String key, String replace, boolean all) {
		// Each search goes on after the text just inserted, so a replacement that contains the key
		// is not replaced again. An empty key matches nothing.
		int i = key.length() == 0 ? -1 : sourceStr.indexOf(key);
		while (i != -1) {
			sourceStr = sourceStr.substring(0, i) + replace + sourceStr.substring(i + key.length());
			if (!all) {
				break;
			}
			i = sourceStr.indexOf(key, i + replace.length());
		}
		return sourceStr;
	}

	/**
	 * convert string to byte array as UTF-8 encoding
	 * @param str
	 * @return bytes, or null on failure
	 */
	public static byte[] toUtf8Bytes(String str) {
		try {
			return str.getBytes("UTF-8");
		}
		catch (Exception e) {
			return null;
		}
	}

	// Following methods is UPPER and lowercase chars and strings, CZ - character

	/**
	 * convert string to upper case
	 * @param source
	 * @return
	 */
	public static String toUpperCaseCz(String source) {
		return convertCase(source, true);
	}

	/**
	 * convert string to lower case
	 * @param source
	 * @return
	 */
	public static String toLowerCaseCz(String source) {
		return convertCase(source, false);
	}

	/**
	 * convert string case
	 * @param source string to convert
	 * @param isUpper
	 * @return converted string
	 */
	private static String convertCase(String source, boolean isUpper) {
		// The two strings must stay index-aligned: the char at position i in one maps to position
		// i in the other.
		String orig_lower_acc = "abcdefghijklmnopqrstuvwxyzàáâãåäçèéêëìíîïñòóôõöùúüûýščůžěďřťňąęćłńśźż";
		String orig_upper_acc = "ABCDEFGHIJKLMNOPQRSTUVWXYZÀÁÂÃÅÄÇÈÉÊËÌÍÎÏÑÒÓÔÕÖÙÚÜÛÝŠČŮŽĚĎŘŤŇĄĘĆŁŃŚŹŻ";

		String source_acc = isUpper ? orig_lower_acc : orig_upper_acc;
		String dest_acc       = isUpper ? orig_upper_acc : orig_lower_acc;

		if ((source != null) && (source.length() > 0)) {
			char[] chars = source.toCharArray();
			int char_ix;
			for (int i = 0; i < chars.length; i++) {
				// Characters not in the table are left as they are.
				if ((char_ix = source_acc.indexOf(chars[i])) >= 0) {
					chars[i] = dest_acc.charAt(char_ix);
				}
			}
			source = new String(chars);
		}
		return source;
	}

	/**
	 * convert one char to UPPER case
	 * @param c char to convert (if possible)
	 * @return code of the converted char or input char if it can't be converted
	 */
	public static char toUpperChar(char c) {
		return convertChar(c, true);
	}

	/**
	 * convert one char case
	 * @param c char to convert (if possible)
	 * @param isUpper
	 * @return code of the converted letter or input char if it can't be converted
	 */
	private static char convertChar(char c, boolean isUpper) {
		// Same aligned tables as convertCase; keep both methods in sync.
		String source_acc = isUpper ? "abcdefghijklmnopqrstuvwxyzàáâãåäçèéêëìíîïñòóôõöùúüûýščůžěďřťňąęćłńśźż" : "ABCDEFGHIJKLMNOPQRSTUVWXYZÀÁÂÃÅÄÇÈÉÊËÌÍÎÏÑÒÓÔÕÖÙÚÜÛÝŠČŮŽĚĎŘŤŇĄĘĆŁŃŚŹŻ";
		String dest_acc       = isUpper ? "ABCDEFGHIJKLMNOPQRSTUVWXYZÀÁÂÃÅÄÇÈÉÊËÌÍÎÏÑÒÓÔÕÖÙÚÜÛÝŠČŮŽĚĎŘŤŇĄĘĆŁŃŚŹŻ" : "abcdefghijklmnopqrstuvwxyzàáâãåäçèéêëìíîïñòóôõöùúüûýščůžěďřťňąęćłńśźż";
		int char_ix;
		if ((char_ix = source_acc.indexOf(c)) >= 0) {
		   return dest_acc.charAt(char_ix);
		} 
		return c;
	}

}
