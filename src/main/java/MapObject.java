import javax.microedition.lcdui.Graphics;

public final class MapObject implements LookupTables {
	public final byte type;
	public final byte column;
	public final byte row;
	public final byte direction;
	public short fireTicks;
	public short poisonTicks;
	public final byte[] counts = {120, 8};

	public byte lane;
	public byte variant;

	public MapObject(byte type, byte column, byte row, byte direction,
			byte respone, byte lane, byte variant) {
		this.type = type;
		this.column = column;
		this.row = row;
		this.direction = direction;
		this.lane = lane;
		this.variant = variant;
		this.counts[0] = (byte) (respone == 0 ? 120 : 0);
	}

	public final void draw(Graphics g) {
		if (GameState.state == 0) {
			int bgColor = 0;
			if (type == 6 && (GameState.stunTimer > 0 || GameState.tiles[Game.currentMap - 1][25] == 32)) {
				return;
			}
			if (type == 4 && GameState.tiles[Game.currentMap - 1][25] == 32) {
				return;
			}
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
					if (GameUtil.isBitSet(byteTable[type][5], (byte) 5)) {
						bgColor = 5855577;
					} else if (GameState.resourceCounts[lane] > 0 || GameState.tiles[Game.currentMap - 1][25] == 20) {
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
			if (fireTicks > 0 && fireTicks <= Unit.pathLength) {
				GameUtil.drawGlyphAt(
						g,
						(byte) 2,
						18,
						GameState.originX + column * 24,
						GameState.originY + row * 24);
			}
			if (poisonTicks > 0 && poisonTicks <= Unit.pathLength) {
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

		int type = this.type;
		if (type == 6 && GameState.tiles[Game.currentMap - 1][25] == 32) {
			type = 4;
		}
		int dindex=0;
		if (GameUtil.isBitSet(byteTable[type][5], (byte)6) || GameUtil.isBitSet(byteTable[type][5], (byte)7)) {
			dindex=1;
		}
		int offsetIndex = 0;
		if (type == 6 && GameState.stunTimer > 0) {
			return;
		}
		
		if (counts[0] <= 0 && type == 4) {
			return;
		}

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
		if(dindex==0){
			GameUtil.drawGlyphAt(g, (byte) 4,
					(byte) (byteTable[type][direction] + offsetIndex), 
					GameState.originX + column * 24,
					GameState.originY + row * 24);
		}else{
			int px=0, py=0, p1=0,p2=0,p3=0,p4=0;				
			if (GameUtil.isBitSet(byteTable[type][5], (byte) 6)){
				p1 = direction == 2 ? 12 : 0;
				p2 = direction == 0 ? 12 : 0;
				p3 = direction == 3 ? 12 : 0;
				p4 = direction == 1 ? 12 : 0;
			}else if (GameUtil.isBitSet(byteTable[type][5], (byte)7)){
				px = GameState.directionDeltas[0][direction]*12;
				py = GameState.directionDeltas[1][direction]*12;

				p1 = direction == 0 ? 12 : 0;
				p2 = direction == 2 ? 12 : 0;
				p3 = direction == 1 ? 12 : 0;
				p4 = direction == 3 ? 12 : 0;
			}
			GameUtil.drawSprite(g, 4, (byte) (byteTable[type][direction] + offsetIndex),
				GameState.originX + column * 24 +px,
				GameState.originY + row * 24 +py,p1,p2,p3,p4);
		}
		if (type == 9) {
			if (counts[0] <= 0 && counts[1] > 0) {
				GameUtil.drawString(g, String.valueOf(counts[1]),
						GameState.originX + column * 24,
						GameState.originY + row * 24);
			}
			
			if (counts[1] == 0) {
				 GameUtil.drawGlyphAt(g, (byte) 11,
						 GameState.icons[variant],
						 GameState.originX + column * 24,
						 GameState.originY + row * 24);
				GameState.selectedSlot = GameState.slots[variant];
			}
		}
	}

	public final void drawCooldownArc(Graphics g, byte cooldown, boolean isDefensive) {
		if (cooldown <= 0) {
			return;
		}

		int angle = 360 * (isDefensive ? counts[0] : counts[1]) / cooldown;
		g.setClip(0, 0, 16, 16);
		g.setColor(isDefensive ? 0x990000 : 0x006600);
		g.fillArc(0, 0, 15, 15, 0, 360);
		g.setColor(16777215);
		g.fillArc(0, 0, 15, 15, 90, angle);
	}

	public final void reset(boolean fastForward) {
		if (fastForward) {
			this.fireTicks = 0;
			this.poisonTicks = 0;
			return;
		}
		this.counts[0] = 120;
		this.counts[1] = 8;
	}
}
