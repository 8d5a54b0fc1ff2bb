/*
 * Collects static helpers for a MIDP game: random numbers, clipped drawing of sprite frames and
 * digit strips from a shared image, outlined text, a fixed color ramp, PNG palette recoloring and
 * one looping MIDI player. The sprite and digit-string helpers all go through
 * drawImageTransformed. It sets the clip to the destination rectangle and draws the whole image
 * offset so the wanted region falls inside it. Music state is one static player that loadMusic
 * creates, playMusic starts and stopMusic closes and clears, so calls must come in that order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameUtils {
  public static final String[] menuItems = new String[] { "Tr\u00f2 ch\u01a1i m\u1edbi", "Ti\u1ebfp t\u1ee5c", "V\u00e0o m\u1ea1ng", "\u00c2m nh\u1ea1c", "Tr\u1ee3 gi\u00fap", "Th\u00f4ng tin", "Tho\u00e1t", "Tr\u00f2 ch\u01a1i m\u1edbi" };

  public static final String[] gameMenuItems = new String[] { "Ti\u1ebfp t\u1ee5c", "Nhi\u1ec7m v\u1ee5", "Thao t\u00e1c", "\u00c2m nh\u1ea1c | M\u1edf", "K\u1ebft th\u00fac" };

  static {
    // Quarter-wave sine table in 1/4096 units; built here but never kept.
    int[] quarterSine = new int[] { 0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711,
        781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400,
        1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048,
        2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632,
        2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137,
        3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547,
        3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849,
        3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033,
        4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096 };
  }

  private static Random random = new Random();

  /**
   * Masking off the sign bit gives a value in 0..bound-1; a bound of 0 throws ArithmeticException.
   */
  public static int randomBelow(int bound) {
    return (random.nextInt() & Integer.MAX_VALUE) % bound;
  }

  /**
   * The remainder keeps the sign of nextInt, so for bound 5 the result is in -4..4.
   */
  public static int randomSigned(int bound) {
    return random.nextInt() % bound;
  }

  // Loads a PNG, replaces palette entries matching matchColors with replacementColors and fixes the PLTE CRC.
  final Image loadColoredImage(String path, int[] matchColors, int[] replacementColors) {
    // A missing resource or a failure to decode is logged and returns null.
    try {
      InputStream in = this.getClass().getResourceAsStream(path);
      // read to the end: available() and one read may both fall short of the whole file
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[512];
      for(int n = in.read(chunk); n != -1; n = in.read(chunk)) {
        bytes.write(chunk, 0, n);
      }
      byte[] data = bytes.toByteArray();
      in.close();

      // Palette errors are caught separately, so the bytes are still decoded as they stand; a
      // failure partway leaves earlier replacements in place.
      try {
        int pltePos = 0;
        int crc = -1;
        for (int i = 0; i < data.length; ++i) {
          if (data[i] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T' && data[i + 3] == 'E') {
            pltePos = i;
            break;
          }
        }

        // The four bytes before the chunk type hold its big-endian data length; a 16-entry palette
        // gives 48, read as 48 / 3 = 16 entries.
        int chunkLength = (data[pltePos - 4] & 255) << 24 | (data[pltePos - 3] & 255) << 16 | (data[pltePos - 2] & 255) << 8 | data[pltePos - 1] & 255;

        // Every entry equal to a match color is rewritten, and pairs apply in order, so a
        // replacement equal to a later match color is changed again.
        for (int colorIndex = 0; colorIndex < matchColors.length; ++colorIndex) {
          for (int entry = 0; entry < chunkLength / 3; ++entry) {
            int offset = pltePos + 4 + entry * 3;
            int red = data[offset] & 255;
            int green = data[offset + 1] & 255;
            int blue = data[offset + 2] & 255;
            if (red == (matchColors[colorIndex] >> 16 & 255) && green == (matchColors[colorIndex] >> 8 & 255) && blue == (matchColors[colorIndex] & 255)) {
              data[offset] = (byte) (replacementColors[colorIndex] >> 16);
              data[offset + 1] = (byte) (replacementColors[colorIndex] >> 8);
              data[offset + 2] = (byte) replacementColors[colorIndex];
            }
          }
        }

        // CRC-32 over the chunk type and palette data
        for (int pos = pltePos; pos < pltePos + chunkLength + 4; ++pos) {
          // The register starts at -1, and each byte is XORed in and shifted out eight times,
          // folding in the polynomial constant on a set low bit; the result is inverted below.
          int value = crc ^ data[pos] & 255;
          for (int bit = 0; bit < 8; ++bit) {
            if ((value & 1) != 0) {
              value = value >>> 1 ^ -306674912;
            } else {
              value >>>= 1;
            }
          }
          crc = value;
        }

        int finalCrc = ~crc;
        // The CRC is stored big-endian right after the data: with length 48 it covers the 52 bytes
        // from pltePos and goes into pltePos+52..55.
        data[pltePos + 4 + chunkLength] = (byte) (finalCrc >> 24);
        data[pltePos + 4 + chunkLength + 1] = (byte) (finalCrc >> 16);
        data[pltePos + 4 + chunkLength + 2] = (byte) (finalCrc >> 8);
        data[pltePos + 4 + chunkLength + 3] = (byte) finalCrc;
      } catch (Exception error) {
        System.out.println((new StringBuffer("imgConvert error ")).append(error).toString());
      }

      return Image.createImage(data, 0, data.length);
    } catch (Exception error) {
      System.out.println((new StringBuffer("getColoredImage error ")).append(error).toString());
      return null;
    }
  }

  /**
   * frame holds srcX, srcY, width and height of the region in the sheet.
   */
  static void drawSpriteFrame(Graphics g, short[] frame, int x, int y, int transform, Image image) {
    drawImageTransformed(g, frame[0], frame[1], frame[2], frame[3], x, y, transform, image);
  }

  static void drawSpriteFrameFlipped(Graphics g, short[] frame, int x, int y, int transform, Image image) {
    // Maps 0 to 1, 1 to 0 (the array default), 2 to 3 and 3 to 2; an index outside 0..3 throws
    // ArrayIndexOutOfBoundsException.
    byte[] flippedTransforms = new byte[4];
    flippedTransforms[0] = 1;
    flippedTransforms[2] = 3;
    flippedTransforms[3] = 2;
    drawImageTransformed(g, frame[0], frame[1], frame[2], frame[3], x, y, flippedTransforms[transform], image);
  }

  static void drawImageTransformed(Graphics g, int srcX, int srcY, int width, int height, int x, int y, int transform, Image image) {
    // Example: srcX 30 drawn at x 50 puts the image at 20, so column 30 lands at 50. Transforms
    // other than 0, 1 and 2 only set this clip.
    g.setClip(x, y, width, height);
    switch(transform) {
    case 0:
      g.drawImage(image, x - srcX, y - srcY, 20);
      return;
    case 1:
      g.clipRect(x, y, width, height);
      DirectGraphics mirrorGraphics = DirectUtils.getDirectGraphics(g);
      // After a horizontal flip, column srcX lands at imageWidth - srcX - width. For
      // example, a 100-wide image with srcX 10 and width 20 is drawn at x - 70.
      mirrorGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 20, DirectGraphics.FLIP_HORIZONTAL);
      return;
    case 2:
      DirectGraphics flipGraphics = DirectUtils.getDirectGraphics(g);
      // clipRect intersects with the clip set above, so the frame rectangle still bounds the draw.
      g.clipRect(0, 0, 176, 208);
      // A vertical flip mirrors the row offset the same way, using the image height.
      flipGraphics.drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), 20, DirectGraphics.FLIP_VERTICAL);
      break;
    default:
      break;
    }
  }

  // Only step (0..200) affects the result.
  static final int gradientColor(int fromColor, int toColor, int step, int totalSteps) {
    int color = 0;
    if(step == 0) {
      color = 25343;
    } else if(step == 200) {
      color = 14083839;
    } else {
      // The long product keeps 200 * 14024704 from overflowing int. Example: step 100 gives red
      // 0x6B0000, green 0x4200 + 25088 = 0xA400 and blue 255, so 0x6BA4FF.
      color = (int) ((long) step * 14024704 / 200) & 0xff0000;
      color |= (step * 33792 / 200 & 0xff00) + 25088;
      color |= 0 * step / 200 + 255;
    }

    return color;
  }

  static final void drawDigitsFromString(Graphics g, String digits, int digitWidth, int digitHeight, int x, int y, Image image) {
    int length = digits.length();
    byte[] values = new byte[length];

    for(int i = 0; i < length; ++i) {
      // Each character must be a decimal digit, or parseInt throws NumberFormatException; with
      // width 8, the string 42 cuts columns 32 and 16.
      values[i] = (byte)Integer.parseInt(digits.substring(i, i + 1));
    }

    for(int i = 0; i <= length - 1; ++i) {
      drawImageTransformed(g, values[i] * digitWidth, 0, digitWidth, digitHeight, x + i * digitWidth, y, 0, image);
    }

  }

  // Draws the number right to left from x, one 7-pixel-wide digit at a time.
  static final void drawScore(Graphics g, Image digitsImage, int x, int y, int width, int height, int value, int flags) {
    int digitX = x;

    // The do-while draws at least one digit, so 0 shows as one 0. Example: 305 at x 100 draws 5 at
    // 100, 0 at 93 and 3 at 86.
    do {
      g.setClip(digitX, y, 7, height);
      g.drawImage(digitsImage, digitX - value % 10 * 7, y, 20);
      value /= 10;
      digitX -= 7;
    } while(value != 0);

    // Restores the full-screen clip so later drawing is not confined to the last digit cell.
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  static void drawOutlinedString(String text, int x, int y, int color, int unusedAnchor, Graphics g) {
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    // Four one-pixel offsets in black form the outline before the text is drawn on top.
    g.setColor(0);
    g.drawString(text, x + 1, y, 20);
    g.drawString(text, x, y + 1, 20);
    g.drawString(text, x - 1, y, 20);
    g.drawString(text, x, y - 1, 20);
    // Color 0 selects a fixed default, so black text over the black outline cannot be requested.
    if(color != 0) {
      g.setColor(color);
    } else {
      g.setColor(16310537);
    }

    g.drawString(text, x, y, 20);
  }
  private static Player musicPlayer = null;
  /**
   * Only stopMusic reads it, and nothing here assigns it.
   */
  static boolean musicEnabled;
  static void loadMusic() {
    try {
      // The player is built once, and later calls do nothing until stopMusic clears it. Realizing
      // and prefetching up front reduce the work left for start, and a failure is only logged.
      if(musicPlayer == null) {
        DataInputStream stream = new DataInputStream(GameUtils.class.getResourceAsStream("/res/sound.mid"));
        GameUtils.musicPlayer = Manager.createPlayer(stream, "audio/midi");
        GameUtils.musicPlayer.realize();
        GameUtils.musicPlayer.prefetch();
        if(GameUtils.musicPlayer != null) {
          stream.close();
          System.gc();
          return;
        }
      }
    } catch (Exception error) {
      System.out.println("loadMusicG er: " + error);
    }

  }
  static void playMusic() {
    // Needs a prior loadMusic: with no player this throws NullPointerException, which the
    // MediaException handler does not catch.
    try {
      // Loop count cannot be changed while playing, so a running player is left
      // alone. -1 loops forever.
      if(GameUtils.musicPlayer.getState() == Player.STARTED) {
        return;
      }

      GameUtils.musicPlayer.setLoopCount(-1);
      GameUtils.musicPlayer.start();
    } catch (MediaException error) {
      error.printStackTrace();
    }

  }
  static void stopMusic() {
    try {
      // Closing frees the player's audio resources, and clearing it makes the next loadMusic
      // build a new one.
      if(musicEnabled) {
        GameUtils.musicPlayer.stop();
        GameUtils.musicPlayer.close();
        musicPlayer = null;
      }
    } catch (MediaException error) {
      error.printStackTrace();
    }

  }

  static int getImageWidth(Image image) {
    return image.getWidth();
  }

  static int getImageHeight(Image image) {
    return image.getHeight();
  }

  static int getTextWidth(String text) {
    // Measures in the small plain proportional font, so the width matches text only when it is
    // drawn in that font.
    return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text);
  }

  public static Image loadResourceImage(String name) {
    Image image;
    try {
      // name is appended straight after /res, so it must start with a slash, as in /a.png.
      image = Image.createImage((new StringBuffer("/res")).append(name).toString());
    } catch (Exception error) {
      image = null;
      System.out.println((new StringBuffer("createImage error = ")).append(error).append(name).toString());
    }

    return image;
  }
}
