/*
 * A map object with a fixed type, cell, facing direction and two counters that draw renders in one
 * of two ways chosen by GameState.state. State 0 draws a glyph on a background colour plus path
 * markers. Any other state draws a frame from byteTable and hides or shifts it as the counters run
 * down. Rows of byteTable are indexed by type: entries 0 to 3 give a frame per direction, entry 4
 * a glyph and entry 5 a flag byte.
 */
import javax.microedition.lcdui.Graphics;

public final class MapObject implements LookupTables {
	public final byte type;
	public final byte column;
	public final byte row;
	public final byte direction;
	/**
	 * takenStep and itemStep show a marker only while they are between 1 and Unit.pathLength;
	 * reset(true) clears both.
	 */
	public short takenStep;
	public short itemStep;
	/**
	 * counts[0] starts at 120 and counts[1] at 8; reset(false) restores exactly these values.
	 */
	public final byte[] counts = {120, 8};

	public byte content;
	public byte variant;

	public MapObject(byte type, byte column, byte row, byte direction,
			byte ready, byte content, byte variant) {
		this.type = type;
		this.column = column;
		this.row = row;
		this.direction = direction;
		this.content = content;
		this.variant = variant;
		// A ready value of 0 gives 120 and any other value gives 0, so a ready object draws with
		// frame offset 1 at once.
		this.counts[0] = (byte) (ready == 0 ? 120 : 0);
	}

	public final void draw(Graphics g) {
		if (GameState.state == 0) {
			int bgColor = 0;
			// Game.currentMap is 1-based, so row currentMap - 1 of tiles is the current map; type
			// 6 is hidden while stunned or when that map's entry 25 is 32.
			if (type == 6 && (GameState.stunTimer > 0 || GameState.tiles[Game.currentMap - 1][25] == 32)) {
				return;
			}
			if (type == 4 && GameState.tiles[Game.currentMap - 1][25] == 32) {
				return;
			}
			// Types 22 to 24 always use glyph 47, frame 0, and ignore direction and colour.
			if (type == 22 || type == 23 || type == 24) {
				int x = GameState.originX + column * 24;
				int y = GameState.originY + row * 24;
				GameUtil.drawGlyphAt(g, (byte) 47, 0, x, y);
			} else {
				if (type == 6) {
					if (variant == 0) {
						bgColor = 16711680;
					} else if (variant == 1) {
						bgColor = 315140;
					} else {
						bgColor = 255;
					}
				} else {
					if (variant > 0) {
						bgColor = 12058726;
					}
					// The later checks override the earlier ones: a set bit 5 gives grey even with
					// a variant, otherwise a positive resource count or tile value 20 clears the
					// colour, and type 11 is always 0.
					if (GameUtil.isBitSet(byteTable[type][5], (byte) 5)) {
						bgColor = 5855577;
					} else if (GameState.resourceCounts[content] > 0 || GameState.tiles[Game.currentMap - 1][25] == 20) {
						bgColor = 0;
					}
					if (type == 11){
						bgColor = 0;
					}
				}
				GameUtil.drawGlyph(g, byteTable[type][4], direction,
					GameState.originX + column * 24,
					GameState.originY + row * 24,
					bgColor);
			}
			// Both markers can appear on one cell, frame 18 for a taken step and frame 19 for an
			// item step.
			if (takenStep > 0 && takenStep <= Unit.pathLength) {
				GameUtil.drawGlyphAt(
						g,
						(byte) 2,
						18,
						GameState.originX + column * 24,
						GameState.originY + row * 24);
			}
			if (itemStep > 0 && itemStep <= Unit.pathLength) {
				GameUtil.drawGlyphAt(
						g,
						(byte) 2,
						19,
						GameState.originX + column * 24,
						GameState.originY + row * 24);
				return;
			}
			return;
		}

		// The local copy lets type 6 be drawn as type 4 when map entry 25 is 32, so the type 4
		// checks below then apply to it.
		int type = this.type;
		if (type == 6 && GameState.tiles[Game.currentMap - 1][25] == 32) {
			type = 4;
		}
		boolean twoCells = GameUtil.isBitSet(byteTable[type][5], (byte)6) || GameUtil.isBitSet(byteTable[type][5], (byte)7);
		int offsetIndex = 0;
		if (type == 6 && GameState.stunTimer > 0) {
			return;
		}
		
		if (counts[0] <= 0 && type == 4) {
			return;
		}

		// Type 9 appears only once counts[0] has reached 0, and switches to offset 1 when
		// counts[1] also reaches 0; other types switch when counts[0] reaches 0.
		if (type == 9) {
			if(counts[0] > 0)
				return;
			if (counts[1] <= 0) {
				offsetIndex = 1;
			}
		} else {
			if (counts[0] <= 0) {
				offsetIndex = 1;
			}
		}
		if(!twoCells){
			GameUtil.drawGlyphAt(g, (byte) 4,
					byteTable[type][direction] + offsetIndex, 
					GameState.originX + column * 24,
					GameState.originY + row * 24);
		}else{
			// With flag bit 6 the sprite stays in its cell and 12 pixels are clipped on the side
			// set by direction (2 left, 0 right, 3 top, 1 bottom). With bit 7 it is shifted 12
			// pixels along directionDeltas and clipped on the opposite mapping (0 left, 2 right).
			int shiftX=0, shiftY=0, clipLeft=0,clipRight=0,clipTop=0,clipBottom=0;				
			if (GameUtil.isBitSet(byteTable[type][5], (byte) 6)){
				clipLeft = direction == 2 ? 12 : 0;
				clipRight = direction == 0 ? 12 : 0;
				clipTop = direction == 3 ? 12 : 0;
				clipBottom = direction == 1 ? 12 : 0;
			}else if (GameUtil.isBitSet(byteTable[type][5], (byte)7)){
				shiftX = GameState.directionDeltas[0][direction]*12;
				shiftY = GameState.directionDeltas[1][direction]*12;

				clipLeft = direction == 0 ? 12 : 0;
				clipRight = direction == 2 ? 12 : 0;
				clipTop = direction == 1 ? 12 : 0;
				clipBottom = direction == 3 ? 12 : 0;
			}
			GameUtil.drawSprite(g, 4, byteTable[type][direction] + offsetIndex,
				GameState.originX + column * 24 +shiftX,
				GameState.originY + row * 24 +shiftY,clipLeft,clipRight,clipTop,clipBottom);
		}
		if (type == 9) {
			if (counts[0] <= 0 && counts[1] > 0) {
				GameUtil.drawString(g, String.valueOf(counts[1]),
						GameState.originX + column * 24,
						GameState.originY + row * 24);
			}
			
			// Each draw call with counts[1] at 0 redraws the icon and sets pendingEffect again.
			if (counts[1] == 0) {
				 GameUtil.drawGlyphAt(g, (byte) 11,
						 GameState.icons[variant],
						 GameState.originX + column * 24,
						 GameState.originY + row * 24);
				GameState.pendingEffect = GameState.effectSteps[variant];
			}
		}
	}

	public final void drawCooldownArc(Graphics g, byte cooldown, boolean interaction) {
		if (cooldown <= 0) {
			return;
		}

		// The white arc grows with the chosen counter: counts[0] of 60 with cooldown 120 gives 180
		// degrees, drawn from the top at 90 degrees.
		int angle = 360 * (interaction ? counts[0] : counts[1]) / cooldown;
		g.setClip(0, 0, 16, 16);
		g.setColor(interaction ? 0x990000 : 0x006600);
		g.fillArc(0, 0, 15, 15, 0, 360);
		g.setColor(16777215);
		g.fillArc(0, 0, 15, 15, 90, angle);
	}

	/**
	 * Passing true clears only the step marks; passing false restores only the counters.
	 */
	public final void reset(boolean marks) {
		if (marks) {
			this.takenStep = 0;
			this.itemStep = 0;
			return;
		}
		this.counts[0] = 120;
		this.counts[1] = 8;
	}
}
