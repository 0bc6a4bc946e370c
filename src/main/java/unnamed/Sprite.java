/*
 * Keeps a shared static table of sprite sheets and lets each instance draw and measure one frame
 * from it. Each table row holds an image, an anchor point and 6-byte frame records. addSprite
 * fills or reuses a row from a DataInputStream, and the constructor or setSlot maps an id to that
 * row's index, which every instance method then reads. setScript and advanceScript step the frame
 * through a byte sequence, draw paints the frame's parts clipped out of the sheet, and the compute
 * methods return screen-space edges after subtracting the GameCanvas camera. Positions are plain
 * pixels, or FixedMath values that are converted first when fixedPoint is set.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

	/**
	 * These static arrays are parallel and indexed by row (an instance's slot), and addSprite
	 * grows them together.
	 */
	public static Image[] images = null;
	public static byte[]		maxWidths;
	public static byte[]		maxHeights;
	public static byte[]		anchorXs;
	public static byte[]		anchorYs;
	public static byte[]		spriteIds;
	/**
	 * Each row holds 6 bytes per frame: x and y offset from the anchor, x and y within the sheet
	 * image, then width and height, read unsigned by draw.
	 */
	public static byte[][]			frameData;

	public static int		spriteCount;

	public int		jumpState;
	public int		aiState;

	/**
	 * Index into script where the current sequence begins; scriptPos - scriptStart counts the
	 * frames already played.
	 */
	public int		scriptStart;// int32
	public int		scriptPos;
	private int		scriptLength;
	private byte[] script;
	private boolean		loop;

	public int		frame;
	public int		posX;// int32
	public int		posY;// int32
	public boolean			active;
	public boolean			visible;
	public boolean			grounded;
	public boolean			finished;
	/**
	 * Row in the static tables; it stays 0 when no id matches.
	 */
	private int		slot;

	public int phase;

	public int cycle;

	public int timer;
	public int nextActionTick;
	public int side;
	public int hitTick;
	public int nextFrame;
	public int delayTicks;
	public int behaviorFlags;
	
	public int	scriptId;

	public boolean			fixedPoint;

	public int[]		brakeRates;
	public byte[]		moveDirections;
	public int[]	 	maxSpeeds;
	public int[]	 	attachments;

	public boolean			usesGravity;
	public boolean			flipped;
	public boolean			mirrored;

	public int				mode;
	public int[]			accum;
	public int[]			pending;
	/**
	 * Two fallback extents, in fixed point, that the compute methods use when the frame index
	 * falls outside the frame records.
	 */
	public int[]			bounds;
	/**
	 * Per-part record offsets; when subFrames is nonzero, a frame spans subFrames records and each
	 * entry picks one of them.
	 */
	public byte[]			frameOffsets;
	public int				subFrames;

	public int spriteKind;
	public int dropType;

	/**
	 * Allocates bounds only if it is null and reuses it otherwise, so calling this after release
	 * makes the compute methods and loadTables usable again.
	 */
	public final void resetState()
	{
		frame = 0;
		jumpState = 0;
		usesGravity = false;
		timer = 0;
		grounded = false;
		scriptId = -1;
		scriptPos = 0;
		loop = false;
		scriptLength = 0;
		active = true;
		finished = false;
		visible = true;
		spriteKind = side = phase = aiState = nextActionTick = side = 0;
		hitTick = nextFrame = -1;
		delayTicks = 0;
		behaviorFlags = 0;
		cycle = -1;
		fixedPoint = false;
		mirrored = false;
		flipped = false;
		subFrames = 0;
		if(bounds == null)
			bounds = new int[2];
		frameOffsets = null;
		bounds[0] = -1;
		bounds[1] = -1;
	}
	/**
	 * arrayOffset selects a frameOffsets entry, and the record index becomes frameIndex*subFrames
	 * plus that entry. Example: y offset 10, anchorY 16, posY 100, cameraY 40 gives -6 + 60 = 54.
	 */
	public final int computeTop(int arrayOffset, int frameIndex)
	{
		if (frameOffsets != null)
		{
			frameIndex = frameIndex * subFrames + frameOffsets[arrayOffset];
		}
		int off = frameIndex * 6;
		int l;

		if (off >= frameData[slot].length || off < 0)
		{
			if (bounds[1] >= 0)
				l = 0;
			else
				l = FixedMath.toInt(bounds[1]);
		}
		else
		{
			l = (frameData[slot][off + 1] & 0xFF) - (anchorYs[slot] & 0xFF);
		}
		// A fixedPoint position is in fixed point and is converted first. cameraY is subtracted,
		// as in getY.
		return l + ((fixedPoint ? FixedMath.toInt(posY) : posY) - GameCanvas.cameraY);
	}


	/**
	 * When flipped XOR mirrored, the x offset is measured from the far side, so left = anchorX - x
	 * - width. Unmirrored example: x offset 4 and anchorX 12 give -8, added to the screen x.
	 */
	public final int computeLeft(int arrayOffset, int frameIndex)
	{
		if (frameOffsets != null)
		{
			frameIndex = frameIndex * subFrames + frameOffsets[arrayOffset];
		}
		int off = frameIndex * 6;
		int l;
		if (off >= frameData[slot].length || off < 0)
		{
			// When neither fallback extent is larger than bounds[0], bounds[0] is treated as a
			// width and centred, half of it on each side of the position.
			if (Math.abs(bounds[0]) >= Math.abs(bounds[1]))
			{
				if (!flipped || bounds[0] == 0)
				{
					l = 0;
				}
				else
				{
					l = FixedMath.toInt(bounds[0]);
				}
			}
			else if (!flipped)
				l = -(FixedMath.toInt(bounds[0]) >> 1);
			else
				l = FixedMath.toInt(bounds[0]) >> 1;
		}
		else
		{
			if (flipped ^ mirrored)
			{
				l = -(frameData[slot][off + 0]) + (anchorXs[slot] & 0xFF) - (frameData[slot][off + 4]);
			}
			else
			{
				l = (frameData[slot][off + 0]) - (anchorXs[slot] & 0xFF);
			}
		}
		return l + ((fixedPoint ? FixedMath.toInt(posX) : posX) - GameCanvas.cameraX);
	}


	/**
	 * Counterpart of computeLeft. Unmirrored, it adds the width to the left offset: x offset 4,
	 * anchorX 12 and width 10 give 2.
	 */
	public final int computeRight(int arrayOffset, int frameIndex)
	{
		if (frameOffsets != null)
		{
			frameIndex = frameIndex * subFrames + frameOffsets[arrayOffset];
		}

		int off = frameIndex * 6;
		int l;
		if (off >= frameData[slot].length || off < 0)
		{
			if (Math.abs(bounds[0]) >= Math.abs(bounds[1]))
			{
				if (flipped || bounds[0] == 0)
				{
					l = 0;
				}
				else
				{
					l = FixedMath.toInt(bounds[0]);
				}
			} else if (flipped)
			{
				l = -(FixedMath.toInt(bounds[0]) >> 1);
			}
			else
			{
				l = FixedMath.toInt(bounds[0]) >> 1;
			}
		} else
		{
			if (flipped ^ mirrored)
			{
				l = -(frameData[slot][off + 0]) + (anchorXs[slot] & 0xFF);
			} else
			{
				l = (frameData[slot][off + 0]) - (anchorXs[slot] & 0xFF) + (frameData[slot][off + 4]);
			}
		}
		return l + ((fixedPoint ? FixedMath.toInt(posX) : posX) - GameCanvas.cameraX);
	}

	/**
	 * Top offset plus the frame height, measured like computeTop.
	 */
	public final int computeBottom(int arrayOffset, int frameIndex)
	{
		if (frameOffsets != null)
		{
			frameIndex = frameIndex * subFrames + frameOffsets[arrayOffset];
		}

		int off = frameIndex * 6;
		int l;
		if (off >= frameData[slot].length || off < 0)
		{
			if (bounds[1] <= 0)
			{
				l = 0;
			} else
			{
				l = FixedMath.toInt(bounds[1]);
			}
		} else
		{
			l = (frameData[slot][off + 1] & 0xFF) - (anchorYs[slot]) + (frameData[slot][off + 5] & 0xFF);
		}
		return l + ((!fixedPoint ? posY : FixedMath.toInt(posY)) - GameCanvas.cameraY);
	}


	public final void paint(Graphics g)
	{
		this.draw(g, getX(), getY());
	}

	/**
	 * Drops the per-instance arrays, including bounds, so resetState must run before any compute
	 * method or loadTables is used again.
	 */
	public final void release()
	{
		script = null;
		frameOffsets = null;
		accum = null;
		pending = null;
		bounds = null;
		moveDirections = null;
		maxSpeeds = null;
		attachments = null;
		brakeRates = null;
	}

	public final int getX()
	{
		return (fixedPoint ? FixedMath.toInt(posX) : posX) - GameCanvas.cameraX;
	}

	public final int getY()
	{
		return (fixedPoint ? FixedMath.toInt(posY) : posY) - GameCanvas.cameraY;
	}

	/**
	 * Stores the value unscaled, so it undoes getX only while fixedPoint is false.
	 */
	public final void setX(int x)
	{
		posX = (x + GameCanvas.cameraX);
	}

	public final void setY(int y)
	{
		posY = (y + GameCanvas.cameraY);
	}

	/**
	 * Takes the first matching row and leaves slot unchanged when the id is not registered.
	 */
	public final void setSlot(int id)
	{
		for (int i = 0 ; i < spriteCount ; i++)
		{
			if (id != spriteIds[i])
				continue;
			slot = i;
			break;
		}
	}

	public final void configure(int i, int j, int k, int l, int i1, int j1)
	{
		setSlot(i);
		frame = i1;
		aiState = j;
		nextActionTick = k;
		usesGravity = true;
		delayTicks = l;
		behaviorFlags = j1;
	}

	public final int getMaxWidth()
	{
		return maxWidths[slot];
	}

	public final int getMaxHeight()
	{
		return maxHeights[slot];
	}

	/**
	 * Argument order is swapped relative to computeTop: i is the frame index and j the
	 * frameOffsets index. getBottom and getFrontEdge follow the same order.
	 */
	public final int getTop(int i, int j)
	{
		return computeTop(j, i);
	}

	public final int getBottom(int i, int j)
	{
		return computeBottom(j, i);
	}	

	// Edge on the side the sprite is facing
	public final int getFrontEdge(int i, int j)
	{
		if (!flipped)
		{
			return computeRight(j, i);
		}
		return computeLeft(j, i);
	}

	/**
	 * The shift halves the sum and rounds toward negative infinity, so edges -3 and 4 give 0.
	 */
	public final int getCenterX(int l, int j)
	{
		return (computeLeft(j, l) + computeRight(j, l)) >> 1;
	}

	public final int getCenterY(int l, int j)
	{
		return (computeTop(j, l) + computeBottom(j, l)) >> 1;
	}

	/**
	 * resetState runs only when the id is registered; otherwise the fields keep Java defaults and
	 * bounds stays null.
	 */
	public Sprite(int id)
	{
		for (int i = 0; i < spriteCount; ++i)
		{
			if (id == spriteIds[i])
			{
				slot = i;
				resetState();
				break;
			}
		}
	}

	/**
	 * Marks the row with id -1 so that addSprite can reuse it. spriteCount is not reduced.
	 */
	public final static void removeSprite(int id)
	{
			try
			{
				int i = -1;
				for (int j = 0; j < spriteCount; ++j)
				{
					if (id == spriteIds[j])
					{
						i = j;
						break;
					}
				}
				if (i != -1)
				{
					spriteIds[i] = -1;
					images[i] = null;
					maxWidths[i] = 0;
					maxHeights[i] = 0;
					anchorXs[i] = 0;
					anchorYs[i] = 0;
					frameData[i] = null;
				}
			} 
			catch (Exception ex) 
			{
				return;
			}

	}

	/**
	 * Example: with start 6 and length 4, frames come from indices 6 to 9. At position 10 it wraps
	 * back to 6 if loop is set; otherwise scriptId becomes -1 and frame keeps its last value.
	 */
	public final void advanceScript()
	{
		if (scriptId != -1 && scriptPos - scriptStart >= scriptLength)
		{
			if (loop)
			{
				scriptPos = scriptStart;
			} else
			{
				scriptId = -1;
			}
		}
		if (scriptId != -1)
		{
			frame = script[scriptPos];
			scriptPos++;
		}
	}

	/**
	 * Does nothing when id matches the running script, so calling it on every tick does not
	 * restart the sequence.
	 */
	public final void setScript(int id, byte[] data, int lengthOrIndex, boolean forever)
	{
		if (id != scriptId)
		{
			loop = forever;
			scriptId = id;
			script = data;
			// A non-positive lengthOrIndex picks sequence -lengthOrIndex. data[0] is the sequence count and
			// data[1..] their lengths, and frames follow. For {2,3,4,...} and lengthOrIndex -1, frames
			// start at 3+3 = 6, and 4 of them play. An index past data[0] selects sequence 0.
			if (lengthOrIndex <= 0)
			{
				lengthOrIndex = -lengthOrIndex;
				int skip = data[0] + 1;
				if (lengthOrIndex > data[0])
				{
					lengthOrIndex = 0;
				}
				for (int i = 0; i < lengthOrIndex; ++i)
				{
					skip += data[i + 1];
				}
				scriptStart = scriptPos = skip;
				lengthOrIndex = data[lengthOrIndex + 1];
			}
			else
			{
				// A positive lengthOrIndex plays that many frames from the start of data.
				scriptStart = scriptPos = 0;
			}
			scriptLength = (byte) lengthOrIndex;
			advanceScript();
		}
	}

	/**
	 * accum, pending and moveDirections are allocated once; bounds must already exist. An id of -1
	 * or below keeps the previous speed, acceleration and brake tables.
	 */
	public final void loadTables(int id)
	{
		if (accum == null)
		{
			accum = new int[2];
			pending = new int[2];
			moveDirections = new byte[2];
		}
		mode = 0;

		accum[0] = accum[1] = 0;
		pending[0] = pending[1] = 0;
		bounds[0] = bounds[1] = 0;
		moveDirections[0] = moveDirections[1] = 0;

		if (id > -1)
		{
			maxSpeeds = GameScreen.maxSpeedTable[id];
			attachments = GameScreen.accelTable[id];
			brakeRates = GameScreen.brakeTable[id];
		}
	}

	/**
	 * A frame outside the records falls back to record 0; getFrameHeight works the same way.
	 */
	public final int getFrameWidth()
	{
		int offd = ((frame) * 6);
		if (offd >= frameData[slot].length || offd < 0)
		{
			offd = 0;
		}
		return frameData[slot][offd + 4];
	}

	public final int getFrameHeight()
	{
		int offd = ((frame) * 6);
		if (offd >= frameData[slot].length || offd < 0)
		{
			offd = 0;
		}
		return frameData[slot][offd + 5];
	}

	/**
	 * When subFrames is set, part m uses record frame*subFrames + frameOffsets[m]. Parts outside
	 * the records, or wholly off screen horizontally, are skipped.
	 */
	public final void draw(Graphics g, int x, int y)
	{
		if (0 == 0)
		{			
			boolean mirror = flipped ^ mirrored;
			int k = frame * 6;
			if (!active)
			{
				return;
			}

			int partCount = 1;
			if (subFrames != 0)
			{
				k *= subFrames;
				partCount = frameOffsets.length;
			}
			for (int m = 0; m < partCount; ++m)
			{
				int off = k;
				if (frameOffsets != null)
				{
					off += frameOffsets[m] * 6;
				}
				if (off < 0 || off >= frameData[slot].length)
					continue;

				int xl, yt, sheetX;

				if (mirror)
				{
					xl = x + (-(frameData[slot][off + 0] & 0xFF) + -(frameData[slot][off + 4] & 0xFF)) + (anchorXs[slot] & 0xFF);
				}
				else
				{
					xl = x - (anchorXs[slot] & 0xFF) + (frameData[slot][off + 0] & 0xFF);
				}
				yt = y - (anchorYs[slot] & 0xFF) + (frameData[slot][off + 1] & 0xFF);				
				// A part wholly off the left or right edge is skipped, and drawing goes on with the next
				// part.
				if (xl >= GameCanvas.screenWidth  || xl <= -(frameData[slot][off + 4] & 0xFF))
				{
					continue;
				}

				// Clipping to the part's rectangle and then drawing the whole sheet shifted places
				// only the part's region on screen.
				GameCanvas.setClipRect(g, xl, yt, frameData[slot][off + 4] & 0xFF, frameData[slot][off + 5] & 0xFF);

				if (mirror)
				{
					// Mirroring flips the sheet, so the part's column moves to sheetWidth - width
					// - sheetX. Example: a 100-wide sheet, width 10 and sheetX 30 give 60.
					sheetX = images[slot].getWidth() - (frameData[slot][off + 4] & 0xFF) - (frameData[slot][off + 2] & 0xFF);
					// Anchor 20 is TOP|LEFT in MIDP Graphics.
					g.drawRegion(images[slot], 0, 0, images[slot].getWidth(), images[slot].getHeight(), Sprite.TRANS_MIRROR, xl - sheetX, yt - (frameData[slot][off + 3] & 0xFF), 20);
				}
				else
				{
					sheetX = (frameData[slot][off + 2] & 0xFF);
					// Example: sheetX 30 and xl 50 draw the sheet at 20, so sheet column 30 lands
					// at screen x 50.
					g.drawRegion(images[slot], 0, 0, images[slot].getWidth(), images[slot].getHeight(), Sprite.TRANS_NONE, xl - sheetX, yt - (frameData[slot][off + 3] & 0xFF), 20);
				}
			}
		}
	}

	/**
	 * These values match the MIDP game Sprite transform constants for a horizontal mirror and no
	 * transform.
	 */
	private static final int TRANS_MIRROR = 2;
	private static final int TRANS_NONE = 0;

	/**
	 * The first call allocates 40 rows. A duplicate id returns at once; otherwise the last freed
	 * row (id -1) seen in the scan is reused, or the row is appended. A full table grows by 5
	 * rows.
	 */
	public static final void addSprite(int id, Image spriteImage, DataInputStream data, int ax, int ay)
	{
		int i;
		int j;
		int k;
		if (spriteIds == null)
		{
			i = 40;
			spriteIds = new byte[i];
			images = new Image[i];
			maxWidths = new byte[i];
			maxHeights = new byte[i];
			anchorXs = new byte[i];
			anchorYs = new byte[i];
			frameData = new byte[i][];
			spriteCount = 0;
		}
		j = spriteCount;
		for (i = 0; i < spriteCount; ++i)
		{
			if (id == spriteIds[i])
			{
				// Already loaded
				return;
			}
			if (spriteIds[i] == -1)
			{
				j = i;
			}
		}
		if (j == spriteCount && spriteCount >= spriteIds.length)
		{
			//Set IDs

			byte[] oldBytes = spriteIds;
			spriteIds = new byte[spriteCount + 5];
			System.arraycopy(oldBytes, 0, spriteIds, 0, spriteCount);

			//Set images
			Image[] oldImages = images;
			images = new Image[spriteCount + 5];
			System.arraycopy(oldImages, 0, images, 0, spriteCount);
			//Set frameW
			oldBytes = maxWidths;
			maxWidths = new byte[spriteCount + 5];
			System.arraycopy(oldBytes, 0, maxWidths, 0, spriteCount);
			//Set frameH
			oldBytes = maxHeights;
			maxHeights = new byte[spriteCount + 5];
			System.arraycopy(oldBytes, 0, maxHeights, 0, spriteCount);
			//Set anchorX
			oldBytes = anchorXs;
			anchorXs = new byte[spriteCount + 5];
			System.arraycopy(oldBytes, 0, anchorXs, 0, spriteCount);
			//Set anchorY
			oldBytes = anchorYs;
			anchorYs = new byte[spriteCount + 5];
			System.arraycopy(oldBytes, 0, anchorYs, 0, spriteCount);
			//Set frame data
			byte[][] oldFrames = frameData;
			frameData = new byte[spriteCount + 5][];
			for (int i1 = 0; i1 < spriteCount; i1++)
			{
				// Each row is copied into its own new array of the same length.
				frameData[i1] = new byte[oldFrames[i1].length];
				System.arraycopy(oldFrames[i1], 0, frameData[i1], 0, oldFrames[i1].length);
			}
			oldFrames = null;
		}
		spriteIds[j] = (byte) id;
		images[j] = spriteImage;
		try
		{
			// The stream holds a short frame count and two more shorts that are skipped, then 6
			// bytes per frame. Read errors are ignored, and frameData[j] keeps whatever it held
			// before.
			short frameCount = data.readShort();
			data.readShort();
			data.readShort();

			byte frameRecords[] = new byte[frameCount * 6];
			for (int i2 = 0; i2 < frameCount; i2++)
			{
				frameRecords[i2 * 6 + 0] = data.readByte();
				frameRecords[i2 * 6 + 1] = data.readByte();
				frameRecords[i2 * 6 + 2] = data.readByte();
				frameRecords[i2 * 6 + 3] = data.readByte();
				frameRecords[i2 * 6 + 4] = data.readByte();
				frameRecords[i2 * 6 + 5] = data.readByte();
			}
			frameData[j] = frameRecords;
		} catch (Throwable t)
		{
		}

		anchorXs[j] = (byte) ax;
		anchorYs[j] = (byte) ay;
		k = 0;
		int l = 0;
		// Scans every record for the largest unsigned width and height, which are stored back as
		// bytes.
		for (int i1 = 0; i1 < frameData[j].length; i1 += 6)
		{
			int j1;
			int k1;
			if ((k1 = frameData[j][i1 + 4] & 0xFF) > k)
			{
				k = k1;
			}
			if ((j1 = frameData[j][i1 + 5] & 0xFF) > l)
			{
				l = j1;
			}
		}
		maxWidths[j] = (byte) k;
		maxHeights[j] = (byte) l;
		// The count rises only when a row is appended, not when a freed row is reused.
		if (j == spriteCount)
		{
			spriteCount++;
		}
	}
}
