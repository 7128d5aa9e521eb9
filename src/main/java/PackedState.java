// PackedState：计划中的一步，位置加上打包在一个字节里的动作、方向和道具栏。
public final class PackedState {
	public byte kind;
	public byte level;
	public byte packed;

	public PackedState(byte x, byte y, byte action, byte direction, byte item) {
		this.kind = x;
		this.level = y;
		setLowField(action);
		setMidField(direction);
		setHighField(item);
	}

	public final byte getLowField() {
		return (byte) (packed & 7);
	}

	public final byte getMidField() {
		return (byte) (packed >> 3 & 3);
	}

	public final byte getHighField() {
		return (byte) (packed >> 5 & 3);
	}

	public final void setLowField(byte action) {
		packed = (byte) (packed & ~7 | action & 7);
	}

	public final void setMidField(byte direction) {
		packed = (byte) (packed & ~(3 << 3) | (direction & 3) << 3);
	}

	public final void setHighField(byte item) {
		packed = (byte) (packed & ~(3 << 5) | (item & 3) << 5);
	}
}
