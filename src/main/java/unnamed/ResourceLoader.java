/*
 * Serves game data by name from a directory file and numbered package files, and keeps a static
 * registry of sprite sheets with per-frame rectangles. loadArchive must run before openResource or
 * loadImage can find packed entries; both fall back to standalone resources. registerSprite fills
 * parallel static arrays by slot, and each instance points at one slot through currentIndex to
 * draw frames, play frame sequences and report edges. Positions are world values; getters and
 * drawAt subtract GameCanvas.stageCounter from x and GameCanvas.scrollX from y to give screen
 * values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static members hold the shared cache and registry; each instance is one animated sprite whose
 * slot must have been registered before it is constructed.
 */
public final class ResourceLoader {
   /**
    * Name of the directory last parsed; loadArchive does nothing when the same name is passed
    * again.
    */
   private static String archiveName = null;
   /**
    * Body of the one package held in memory; every packed entry is a slice of it.
    */
   private static byte[] archiveData = null;
   /**
    * Lengths and offsets are stored as shorts and read back masked with 0xFFFF, so each covers 0
    * to 65535.
    */
   private static short[] entryLengths = null;
   private static short[] entryOffsets = null;
   private static byte[] entryArchives = null;
   /**
    * -1 means no package is loaded, which forces the next lookup to read one.
    */
   private static int loadedArchive = -1;
   /**
    * Entry names as raw bytes without their terminating zero, compared byte by byte in findEntry.
    */
   private static byte[][] entryNames = null;
   private static int entryCount = 0;
   /**
    * Registry arrays are parallel and indexed by slot, with spriteCount slots in use.
    */
   public static Image[] images = null;
   public static byte[][] frameData = null;
   public static int spriteCount = 0;
   /**
    * A value of -1 marks a slot freed by removeSprite.
    */
   public static byte[] spriteIds = null;
   public static byte[] maxWidths = null;
   public static byte[] maxHeights = null;
   public static byte[] anchorXs = null;
   public static byte[] anchorYs = null;
   private byte[] sequence;
   private boolean looping;
   /**
    * Registry slot this instance draws from; stays 0 when the constructor finds no matching id.
    */
   private int currentIndex;
   private int sequenceLength;
   public int stepCounts[];
   public boolean active;
   public int stepOffsets[];
   /**
    * Index in sequence where the current segment begins; advanceFrame rewinds here when looping.
    */
   public int sequenceStart;
   /**
    * mirrored XOR reversed selects the mirrored half of the frame table and flips x edges.
    */
   public boolean mirrored;
   /**
    * Fallback extents, in FixedMath units, used by the edge getters when the frame index falls
    * outside the frame table.
    */
   public int hitRange[];
   public boolean reversed;
   public int sequencePosition;
   public boolean playing;
   public int[] frameAnchors;
   public int currentSequence;
   public boolean visible;
   public int[] frameSizes;
   public int currentFrame;
   public boolean finished;
   public int[] frameTriggers;
   /**
    * When scaled is true posX and posY are fixed-point and converted with FixedMath.toInt.
    */
   public int posX;
   public byte[] frameIndices;
   public boolean positioned;
   public int posY;
   public byte[] collisionFlags;
   public int timer;
   public boolean scaled;
   public int delay;
   public int layer;
   public int speed;
   public int lifetime;
   public int rotation;
   public int scale;
   public int previousFrame;
   public int previousSequence;
   public int opacity;
   public int flags;
   public int zOrder;
   public int targetSequence;
   /**
    * When nonzero, each frame is made of several parts: the frame index is multiplied by this
    * stride and frameIndices picks the parts.
    */
   public int frameStride;
   public int collisionCount;

   /**
    * The first four bytes of "/name.dir" give the directory size little-endian, then the whole
    * directory is read and split into the tables.
    */
   public static void loadArchive(String name) {
      DataInputStream stream = null;
      if (!name.equals(archiveName)) {
         String path = "/" + name + ".dir";

         // Directory layout: entry count, name offsets, entry lengths,
         // padding, then archive index and offset of every entry.
         try {
            // Starts at 4 because the directory's first integer is the entry count.
            int offset = 4;
            stream = new DataInputStream(name.getClass().getResourceAsStream(path));
            byte[] header = new byte[4];
            stream.read(header);
            byte[] directory = new byte[readIntLE(header, 0)];
            stream.readFully(directory);
            entryCount = readIntLE(directory, 0);
            entryNames = new byte[entryCount][];
            entryLengths = new short[entryCount];
            entryOffsets = new short[entryCount];
            entryArchives = new byte[entryCount];

            for(int entry = 0; entry < entryCount; ++entry) {
               // Each name offset points anywhere in the directory; the name runs to the next zero
               // byte.
               int nameStart = readIntLE(directory, offset);
               offset += 4;
               int nameLength = 0;

               for(int pos = nameStart; directory[pos] != 0; ++pos) {
                  ++nameLength;
               }

               entryNames[entry] = new byte[nameLength];

               for(int pos = 0; pos < nameLength; ++pos) {
                  entryNames[entry][pos] = directory[nameStart + pos];
               }
            }

            for(int entry = 0; entry < entryCount; ++entry) {
               entryLengths[entry] = (short)readIntLE(directory, offset);
               offset += 4;
            }

            // Advances the offset by one byte per entry without reading anything.
            for(int entry = 0; entry < entryCount; ++entry) {
               ++offset;
            }

            // (entryCount + 3 & -4) rounds the count up to a multiple of four, e.g. 5 entries give
            // 8, so 3 extra bytes are skipped.
            int position = offset + ((entryCount + 3 & -4) - entryCount);

            // Each record is eight bytes: archive index, then offset within that package.
            for(int entry = 0; entry < entryCount; ++entry) {
               entryArchives[entry] = (byte)readIntLE(directory, position);
               int next = position + 4;
               position = next + 4;
               entryOffsets[entry] = (short)readIntLE(directory, next);

            }

            // Recorded only after parsing finished, so a failed parse is retried on the next call
            // with the same name.
            archiveName = name;
         } catch (Throwable t) {
         }

         try {
            stream.close();
         } catch (Exception e) {
         }

         // Package indices now refer to the new directory, so the loaded package must be read
         // again.
         loadedArchive = -1;
      }
   }

   /**
    * Builds the path from the directory name and index, e.g. "data" and 2 give "/data2.pak"; a
    * four-byte little-endian length precedes the body, which replaces archiveData. loadedArchive
    * changes only after a full read.
    */
   private static void loadPackage(int index) {
      DataInputStream stream = null;

      try {
         String path = "/" + archiveName + index + ".pak";
         stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         byte[] header = new byte[4];
         stream.read(header);
         archiveData = new byte[readIntLE(header, 0)];
         stream.readFully(archiveData);
         loadedArchive = index;
      } catch (Throwable t) {
      }

      try {
         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * A standalone resource wins; otherwise a packed entry is served as a stream over its slice of
    * archiveData; null when neither exists.
    */
   public static DataInputStream openResource(String name) {
      InputStream input = name.getClass().getResourceAsStream("/" + name);
      if (input == null) {
         int hasEntries;
         // The directory is consulted only once loadArchive has filled it.
         if (entryCount > 0) {
            hasEntries = 1;
         } else {
            hasEntries = 0;
         }

         if (hasEntries != 0) {
            int entry = findEntry(name);
            if (entry >= 0) {
               byte archive = entryArchives[entry];
               // Switching packages replaces archiveData, so only one package is resident at a
               // time.
               if (loadedArchive != archive) {
                  loadPackage(archive);
               }

               int offset = entryOffsets[entry] & '\uffff';
               int length = entryLengths[entry] & '\uffff';
               return new DataInputStream(new ByteArrayInputStream(archiveData, offset, length));
            }
         }

         return null;
      } else {
         return new DataInputStream(input);
      }
   }

   /**
    * Unlike openResource, the packed entry is tried first and the standalone image second; any
    * exception there yields null.
    */
   public static Image loadImage(String name) {
      // Holds offset and length of the packed entry for createImage.
      int[] range = new int[2];
      int entry = findEntry(name);
      byte[] data;
      if (entry >= 0) {
         byte archive = entryArchives[entry];
         if (loadedArchive != archive) {
            loadPackage(archive);
         }

         range[0] = entryOffsets[entry] & '\uffff';
         range[1] = entryLengths[entry] & '\uffff';
         data = archiveData;
      } else {
         data = null;
      }

      if (data != null) {
         return Image.createImage(data, range[0], range[1]);
      } else {
         try {
            return Image.createImage("/" + name);
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * Each char is cast to a byte, so only its low eight bits are compared; a linear scan returns
    * the first match, or -1 when none matches or no directory is loaded.
    */
   private static int findEntry(String name) {
      int length = name.length();
      byte[] bytes = new byte[length];

      for(int i = 0; i < length; ++i) {
         bytes[i] = (byte)name.charAt(i);
      }

      for(int entry = 0; entry < entryCount; ++entry) {
         if (bytes.length == entryNames[entry].length) {
            int matches = 1;

            for(int i = 0; i < bytes.length && matches != 0; ++i) {
               if (bytes[i] != entryNames[entry][i]) {
                  matches = 0;
               }
            }

            if (matches != 0) {
               return entry;
            }
         }
      }

      return -1;
   }

   /**
    * Adds a sheet under a one-byte id, reading its frame table from the stream; storage starts
    * with 40 slots.
    */
   public static final void registerSprite(int id, Image image, DataInputStream stream, int anchorX, int anchorY) {
      if (spriteIds == null) {
         spriteIds = new byte[40];
         images = new Image[40];
         maxWidths = new byte[40];
         maxHeights = new byte[40];
         anchorXs = new byte[40];
         anchorYs = new byte[40];
         frameData = new byte[40][];
         spriteCount = 0;
      }

      // Defaults to appending; the loop may pick a freed slot instead, but it runs to the end
      // first, so a duplicate id still returns without change.
      int slot = spriteCount;

      for(int i = 0; i < spriteCount; ++i) {
         // already registered
         if (id == spriteIds[i]) {
            return;
         }

         // reuse a removed slot
         if (spriteIds[i] == -1) {
            slot = i;
         }
      }

      // Grows by five slots only when appending into a full registry, e.g. 40 used gives 45; frame
      // tables are copied one by one.
      if (slot == spriteCount && spriteCount >= spriteIds.length) {
         byte[] oldBytes = spriteIds;
         spriteIds = new byte[spriteCount + 5];
         System.arraycopy(oldBytes, 0, spriteIds, 0, spriteCount);
         Image[] oldImages = images;
         images = new Image[spriteCount + 5];
         System.arraycopy(oldImages, 0, images, 0, spriteCount);
         oldBytes = maxWidths;
         maxWidths = new byte[spriteCount + 5];
         System.arraycopy(oldBytes, 0, maxWidths, 0, spriteCount);
         oldBytes = maxHeights;
         maxHeights = new byte[spriteCount + 5];
         System.arraycopy(oldBytes, 0, maxHeights, 0, spriteCount);
         oldBytes = anchorXs;
         anchorXs = new byte[spriteCount + 5];
         System.arraycopy(oldBytes, 0, anchorXs, 0, spriteCount);
         oldBytes = anchorYs;
         anchorYs = new byte[spriteCount + 5];
         System.arraycopy(oldBytes, 0, anchorYs, 0, spriteCount);
         byte[][] oldFrames = frameData;
         frameData = new byte[spriteCount + 5][];

         for(int i = 0; i < spriteCount; ++i) {
            frameData[i] = new byte[oldFrames[i].length];
            System.arraycopy(oldFrames[i], 0, frameData[i], 0, oldFrames[i].length);
         }
      }

      spriteIds[slot] = (byte)id;
      images[slot] = image;

      // Each frame: source x, source y, offset x, offset y, width, height.
      try {
         // The two shorts after the frame count are read and discarded.
         short frameCount = stream.readShort();
         stream.readShort();
         stream.readShort();
         // Six bytes per frame, so frame n starts at n * 6.
         byte[] frames = new byte[frameCount * 6];

         for(int frame = 0; frame < frameCount; ++frame) {
            frames[frame * 6] = stream.readByte();
            frames[frame * 6 + 1] = stream.readByte();
            frames[frame * 6 + 2] = stream.readByte();
            frames[frame * 6 + 3] = stream.readByte();
            frames[frame * 6 + 4] = stream.readByte();
            frames[frame * 6 + 5] = stream.readByte();
         }

         frameData[slot] = frames;
      } catch (Throwable t) {
      }

      anchorXs[slot] = (byte)anchorX;
      int offset = 0;
      int maxWidth = 0;
      anchorYs[slot] = (byte)anchorY;
      int maxHeight = 0;

      // Scans unsigned width and height bytes of every frame to keep the largest of each; on a
      // failed read the slot keeps its earlier table.
      while(offset < frameData[slot].length) {
         int width = frameData[slot][offset + 4] & 255;
         if (width > maxWidth) {
            maxWidth = width;
         }

         int height = frameData[slot][offset + 5] & 255;
         if (height > maxHeight) {
            maxHeight = height;
         }

         offset += 6;
      }

      maxWidths[slot] = (byte)maxWidth;
      maxHeights[slot] = (byte)maxHeight;
      // Reused slots leave the count unchanged.
      if (slot == spriteCount) {
         ++spriteCount;
      }

   }

   /**
    * Bytes 0 and 1 shift the frame from the anchor, bytes 2 and 3 locate it in the image, bytes 4
    * and 5 size the clip; the whole image is drawn offset so only that rectangle shows, with
    * anchor 20 meaning TOP | LEFT. The clip is left set to the last part drawn.
    */
   public final void drawFrame(Graphics graphics, int x, int y) {
      if (0 != 0) {
         int length = ((Object[])null).length;
      } else if (this.visible) {
         int frame = this.currentFrame;
         // mirrored frames are stored in the second half of the frame table
         if (frame >= 0 && (this.mirrored ^ this.reversed)) {
            int half;
            if (this.frameStride != 0) {
               // E.g. 120 bytes hold 20 frames, so the mirrored half starts at 10; with stride 2
               // that is frame group 5.
               half = (frameData[this.currentIndex].length / 6 >> 1) / this.frameStride;
            } else {
               half = frameData[this.currentIndex].length / 6 >> 1;
            }

            frame += half;
         }

         // With stride 2, frame 3 starts at byte 36 and part index 1 then reads at 42; when stride
         // is nonzero frameIndices must be set.
         int base = frame * 6;
         int parts = 1;
         if (this.frameStride != 0) {
            parts = this.frameIndices.length;
            base *= this.frameStride;
         }

         for(int part = 0; part < parts; ++part) {
            int offset;
            if (this.frameIndices != null) {
               offset = base + this.frameIndices[part] * 6;
            } else {
               offset = base;
            }

            // Parts outside the table are skipped instead of drawn.
            if (offset >= 0 && offset < frameData[this.currentIndex].length) {
               int drawX = x - (anchorXs[this.currentIndex] & 255) + (frameData[this.currentIndex][offset + 0] & 255);
               int drawY = y - (anchorYs[this.currentIndex] & 255) + (frameData[this.currentIndex][offset + 1] & 255);
               graphics.setClip(drawX, drawY, frameData[this.currentIndex][offset + 4] & 255, frameData[this.currentIndex][offset + 5] & 255);
               graphics.drawImage(images[this.currentIndex], drawX - (frameData[this.currentIndex][offset + 2] & 255), drawY - (frameData[this.currentIndex][offset + 3] & 255), 20);
            }
         }

      }
   }

   /**
    * Frame rectangle right edge relative to the anchor, e.g. byte 0 of 4, anchor 16 and width 20
    * give 8, plus the screen x of the sprite; mirrored frames reflect byte 0 around the anchor.
    */
   public final int getRightEdge(int part, int frame) {
      int edge;
      int x;
      int index;
      if (this.frameIndices != null) {
         index = frame * this.frameStride + this.frameIndices[part];
      } else {
         index = frame;
      }

      int offset = index * 6;
      if (offset < frameData[this.currentIndex].length && offset >= 0) {
         if ((this.mirrored ^ this.reversed)) {
            edge = -frameData[this.currentIndex][offset + 0] + (anchorXs[this.currentIndex] & 255);
         } else {
            edge = frameData[this.currentIndex][offset + 0] - (anchorXs[this.currentIndex] & 255) + frameData[this.currentIndex][offset + 4];
         }
      } else if (Math.abs(this.hitRange[0]) >= Math.abs(this.hitRange[1])) {
         if (!this.mirrored && this.hitRange[0] != 0) {
            edge = FixedMath.toInt(this.hitRange[0]);
         } else {
            edge = 0;
         }
      } else if (this.mirrored) {
         edge = -(FixedMath.toInt(this.hitRange[0]) >> 1);
      } else {
         edge = FixedMath.toInt(this.hitRange[0]) >> 1;
      }

      if (!this.scaled) {
         x = this.posX;
      } else {
         x = FixedMath.toInt(this.posX);
      }

      // Subtracting the camera offset turns the world x into a screen x.
      return edge + (x - GameCanvas.stageCounter);
   }

   /**
    * Mirror counterpart of getRightEdge, e.g. mirrored with byte 0 of 4, anchor 16 and width 20
    * gives -8.
    */
   public final int getLeftEdge(int part, int frame) {
      int edge;
      int index;
      if (this.frameIndices != null) {
         index = frame * this.frameStride + this.frameIndices[part];
      } else {
         index = frame;
      }

      int offset = index * 6;
      if (offset < frameData[this.currentIndex].length && offset >= 0) {
         if ((this.mirrored ^ this.reversed)) {
            edge = -frameData[this.currentIndex][offset + 0] + (anchorXs[this.currentIndex] & 255) - frameData[this.currentIndex][offset + 4];
         } else {
            edge = frameData[this.currentIndex][offset + 0] - (anchorXs[this.currentIndex] & 255);
         }
      } else if (Math.abs(this.hitRange[0]) >= Math.abs(this.hitRange[1])) {
         if (this.mirrored && this.hitRange[0] != 0) {
            edge = FixedMath.toInt(this.hitRange[0]);
         } else {
            edge = 0;
         }
      } else if (this.mirrored) {
         edge = FixedMath.toInt(this.hitRange[0]) >> 1;
      } else {
         edge = -(FixedMath.toInt(this.hitRange[0]) >> 1);
      }

      int x;
      if (!this.scaled) {
         x = this.posX;
      } else {
         x = FixedMath.toInt(this.posX);
      }

      return edge + (x - GameCanvas.stageCounter);
   }

   /**
    * Top of the frame rectangle relative to anchorY; without a frame only a negative hitRange[1]
    * extends above the position.
    */
   public final int getTopEdge(int part, int frame) {
      int edge;
      int index;
      if (this.frameIndices != null) {
         index = frame * this.frameStride + this.frameIndices[part];
      } else {
         index = frame;
      }

      int offset = index * 6;
      if (offset < frameData[this.currentIndex].length && offset >= 0) {
         edge = (frameData[this.currentIndex][offset + 1] & 255) - (anchorYs[this.currentIndex] & 255);
      } else if (this.hitRange[1] < 0) {
         edge = FixedMath.toInt(this.hitRange[1]);
      } else {
         edge = 0;
      }

      int y;
      if (!this.scaled) {
         y = this.posY;
      } else {
         y = FixedMath.toInt(this.posY);
      }

      return edge + (y - GameCanvas.scrollX);
   }

   /**
    * Top plus height; without a frame only a positive hitRange[1] extends below the position.
    */
   public final int getBottomEdge(int part, int frame) {
      int edge;
      int index;
      if (this.frameIndices != null) {
         index = frame * this.frameStride + this.frameIndices[part];
      } else {
         index = frame;
      }

      int offset = index * 6;
      if (offset < frameData[this.currentIndex].length && offset >= 0) {
         edge = (frameData[this.currentIndex][offset + 1] & 255) - anchorYs[this.currentIndex] + (frameData[this.currentIndex][offset + 5] & 255);
      } else if (this.hitRange[1] > 0) {
         edge = FixedMath.toInt(this.hitRange[1]);
      } else {
         edge = 0;
      }

      int y;
      if (!this.scaled) {
         y = this.posY;
      } else {
         y = FixedMath.toInt(this.posY);
      }

      return edge + (y - GameCanvas.scrollX);
   }

   /**
    * An out-of-range current frame falls back to frame 0.
    */
   public final int getFrameHeight() {
      int offset = this.currentFrame * 6;
      if (offset >= frameData[this.currentIndex].length || offset < 0) {
         offset = 0;
      }

      return frameData[this.currentIndex][offset + 5];
   }

   public final int getFrameWidth() {
      int offset = this.currentFrame * 6;
      if (offset >= frameData[this.currentIndex].length || offset < 0) {
         offset = 0;
      }

      return frameData[this.currentIndex][offset + 4];
   }

   /**
    * Clears the two-element collision arrays, creating them on first use, and needs hitRange
    * already created by resetState; -1 keeps the previous ConstantTables rows.
    */
   public final void loadFrameData(int tableIndex) {
      if (this.stepCounts == null) {
         this.stepCounts = new int[2];
         this.stepOffsets = new int[2];
         this.collisionFlags = new byte[2];
      }

      this.collisionCount = 0;
      this.stepCounts[0] = 0;
      this.stepCounts[1] = 0;
      this.stepOffsets[0] = 0;
      this.stepOffsets[1] = 0;
      this.hitRange[0] = 0;
      this.hitRange[1] = 0;
      this.collisionFlags[0] = 0;
      this.collisionFlags[1] = 0;
      if (tableIndex > -1) {
         this.frameAnchors = ConstantTables.pairTable[tableIndex];
         this.frameSizes = ConstantTables.rangeTable[tableIndex];
         this.frameTriggers = ConstantTables.negRangeTable[tableIndex];
      }

   }

   /**
    * Puts the sprite back to a visible, active, single-part state with no sequence; hitRange is
    * created here if missing.
    */
   public final void resetState() {
      this.currentFrame = 0;
      this.timer = 0;
      this.positioned = false;
      this.delay = 0;
      this.playing = false;
      this.currentSequence = -1;
      this.sequencePosition = 0;
      this.looping = false;
      this.sequenceLength = 0;
      this.visible = true;
      this.finished = false;
      this.active = true;
      this.speed = 0;
      this.lifetime = 0;
      this.rotation = 0;
      this.layer = 0;
      this.scale = 0;
      this.lifetime = 0;
      this.previousFrame = -1;
      this.previousSequence = -1;
      this.zOrder = 0;
      this.targetSequence = -1;
      this.scaled = false;
      this.reversed = false;
      this.mirrored = false;
      this.frameStride = 0;
      this.opacity = 0;
      if (this.hitRange == null) {
         this.hitRange = new int[2];
      }

      this.frameIndices = null;
      this.hitRange[0] = -1;
      this.hitRange[1] = -1;
   }

   /**
    * Past the end of the segment a looping sequence rewinds, otherwise playback stops and
    * currentFrame keeps its last value; e.g. start 5 and length 3 show positions 5, 6, 7, then
    * rewind.
    */
   public final void advanceFrame() {
      if (this.currentSequence != -1 && this.sequencePosition - this.sequenceStart >= this.sequenceLength) {
         if (!this.looping) {
            this.currentSequence = -1;
         } else {
            this.sequencePosition = this.sequenceStart;
         }
      }

      if (this.currentSequence != -1) {
         this.currentFrame = this.sequence[this.sequencePosition];
         ++this.sequencePosition;
      }

   }

   /**
    * Asking again for the playing id is ignored, so repeated calls do not restart it; the first
    * frame is shown immediately through advanceFrame.
    */
   public final void setSequence(int sequenceId, byte[] data, int start, boolean loop) {
      if (sequenceId != this.currentSequence) {
         this.looping = loop;
         this.currentSequence = sequenceId;
         this.sequence = data;
         byte length;
         if (start <= 0) {
            // a non-positive start selects a segment of the packed sequence table
            int segment = -start;
            // Packed layout: data[0] is the segment count n, data[1..n] the lengths, frames start
            // at n + 1; e.g. n 2 with lengths 3 and 4 puts segment 1 at 6 with length 4.
            byte segmentCount = data[0];
            int position = segmentCount + 1;
            // An out-of-range segment falls back to segment 0.
            if (segment > segmentCount) {
               segment = 0;
            }

            for(int i = 0; i < segment; ++i) {
               position += data[i + 1];
            }

            this.sequencePosition = position;
            this.sequenceStart = position;
            length = data[segment + 1];
         } else {
            // A positive start means a plain frame array of that many entries, cast to a byte.
            this.sequencePosition = 0;
            this.sequenceStart = 0;
            length = (byte)start;
         }

         this.sequenceLength = length;
         this.advanceFrame();
      }
   }

   // Reads a little-endian 32-bit integer.
   private static int readIntLE(byte[] data, int offset) {
      int b0 = data[offset];
      int b1 = data[offset + 1];
      int b2 = data[offset + 2];
      int b3 = data[offset + 3];
      // Adding 256 undoes sign extension so each byte counts as 0 to 255, e.g. bytes 16, 0, 0, 0
      // give 16.
      if (b0 < 0) {
         b0 += 256;
      }

      if (b1 < 0) {
         b1 += 256;
      }

      if (b2 < 0) {
         b2 += 256;
      }

      if (b3 < 0) {
         b3 += 256;
      }

      return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
   }

   /**
    * Returns the leading edge in the facing direction; note the argument order is swapped against
    * the getter it calls.
    */
   public final int getEdge(int frame, int part) {
      return !this.mirrored ? this.getRightEdge(part, frame) : this.getLeftEdge(part, frame);
   }

   /**
    * When the id is not registered, resetState is skipped and hitRange stays null.
    */
   public ResourceLoader(int spriteId) {
      for(int i = 0; i < spriteCount; ++i) {
         if (spriteId == spriteIds[i]) {
            this.currentIndex = i;
            this.resetState();
            break;
         }
      }

   }

   /**
    * An unknown id leaves currentIndex unchanged.
    */
   public final void selectSprite(int spriteId) {
      for(int i = 0; i < spriteCount; ++i) {
         if (spriteId == spriteIds[i]) {
            this.currentIndex = i;
            break;
         }
      }

   }

   /**
    * Frees the slot and marks it -1 so registerSprite can reuse it; spriteCount is not reduced.
    */
   public static final void removeSprite(int spriteId) {
      try {
         int slot = 0;

         while(true) {
            if (slot >= spriteCount) {
               slot = -1;
               break;
            }

            if (spriteId == spriteIds[slot]) {
               break;
            }

            ++slot;
         }

         if (slot != -1) {
            spriteIds[slot] = -1;
            images[slot] = null;
            maxWidths[slot] = 0;
            maxHeights[slot] = 0;
            anchorXs[slot] = 0;
            anchorYs[slot] = 0;
            frameData[slot] = null;
         }

      } catch (Exception e) {
      }
   }

   /**
    * Screen x, using the same conversion as the edge getters.
    */
   public final int getPosX() {
      int x;
      if (!this.scaled) {
         x = this.posX;
      } else {
         x = FixedMath.toInt(this.posX);
      }

      return x - GameCanvas.stageCounter;
   }

   public final int getPosY() {
      int y;
      if (!this.scaled) {
         y = this.posY;
      } else {
         y = FixedMath.toInt(this.posY);
      }

      return y - GameCanvas.scrollX;
   }

   public final int getMaxHeight() {
      return maxHeights[this.currentIndex];
   }

   public final int getMaxWidth() {
      return maxWidths[this.currentIndex];
   }

   /**
    * After this, loadFrameData and the fallback edge paths need resetState to recreate hitRange.
    */
   public final void releaseBuffers() {
      this.sequence = null;
      this.frameIndices = null;
      this.stepCounts = null;
      this.stepOffsets = null;
      this.hitRange = null;
      this.collisionFlags = null;
      this.frameAnchors = null;
      this.frameSizes = null;
      this.frameTriggers = null;
   }

   /**
    * Switches slot and sets a fixed frame without touching sequence playback.
    */
   public final void setFrameState(int spriteId, int layer, int scale, int zOrder, int frame, int opacity) {
      this.selectSprite(spriteId);
      this.currentFrame = frame;
      this.layer = layer;
      this.scale = scale;
      this.positioned = true;
      this.zOrder = zOrder;
      this.opacity = opacity;
   }

   public final void drawAt(Graphics graphics) {
      // Passes screen coordinates, so the anchor lands at the sprite's screen position.
      this.drawFrame(graphics, this.posX - GameCanvas.stageCounter, this.posY - GameCanvas.scrollX);
   }

   public final void drawAnchored(Graphics graphics) {
      int offset = this.currentFrame * 6 + 0;
      // drawFrame adds byte 0 back, so drawX becomes posX minus anchorX, with no camera offset
      // applied.
      this.drawFrame(graphics, this.posX - frameData[this.currentIndex][offset], this.posY);
   }

   public final void setPosY(int y) {
      // Inverse of getPosY: a screen y is stored as a world y.
      this.posY = y + GameCanvas.scrollX;
   }

   /**
    * Inverse of getPosX for unscaled sprites.
    */
   public final void setPosX(int x) {
      this.posX = x + GameCanvas.stageCounter;
   }

   /**
    * The second argument is not used; the result is that of loadImage.
    */
   public static final Image loadImageSafe(String name, String ignored) {
      try {
         if (false) {
            throw (IOException)null;
         }

         return loadImage(name);
      } catch (IOException e) {
         return null;
      }
   }

   public final int getTopEdgeSwapped(int frame, int part) {
      return this.getTopEdge(part, frame);
   }

   public final int getBottomEdgeSwapped(int frame, int part) {
      return this.getBottomEdge(part, frame);
   }

   /**
    * The shift applies to the sum and rounds toward negative infinity, e.g. top -9 and bottom 4
    * give -3.
    */
   public final int getCenterY(int frame, int part) {
      return this.getTopEdge(part, frame) + this.getBottomEdge(part, frame) >> 1;
   }

   public final int getCenterX(int frame, int part) {
      return this.getLeftEdge(part, frame) + this.getRightEdge(part, frame) >> 1;
   }
}
