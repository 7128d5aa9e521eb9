// PackedState：计划中的一步，位置加上打包在一个字节里的动作、方向和道具栏。
public final class PackedState {
	public byte x;
	public byte y;
	/**
	 * Bits 0–2 hold the action, bits 3–4 the direction and bits 5–6 the item, and the setters
	 * never set bit 7. For example, action 3, direction 1 and item 2 pack to 3 + 8 + 64 = 75.
	 */
	public byte packed;

	public PackedState(byte x, byte y, byte action, byte direction, byte item) {
		this.x = x;
		this.y = y;
		setAction(action);
		setDirection(direction);
		setItem(item);
	}

	public final byte getAction() {
		return (byte) (packed & 7);
	}

	public final byte getDirection() {
		return (byte) (packed >> 3 & 3);
	}

	public final byte getItem() {
		return (byte) (packed >> 5 & 3);
	}

	public final void setAction(byte action) {
		// Each value is masked to its field, so setAction(9) stores 1 and leaves the other bits
		// alone.
		packed = (byte) (packed & ~7 | action & 7);
	}

	public final void setDirection(byte direction) {
		packed = (byte) (packed & ~(3 << 3) | (direction & 3) << 3);
	}

	public final void setItem(byte item) {
		packed = (byte) (packed & ~(3 << 5) | (item & 3) << 5);
	}
}
