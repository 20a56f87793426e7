/*
 * Tracks the keyboard's current key type and language mode and persists them as bytes in
 * ImeState.prefs. A key type byte carries its group in the high nibble, kept in keyCode, so 33
 * gives 32 and 17 gives 16; setKeyType derives keyCode and keyTrait, and getKeyCode,
 * computeKeyLayer and the predicates read them together with ImeState flags. Six state slots hold
 * a selection bit 0x10 and a language bit 0x01, slot 5 being a plain flag; readStateSlots
 * allocates and loads them from prefs, so it must run before saveState, setStateBit or
 * isLanguageSlotSet touch them.
 */
package com.baidu.input.ime;

import com.baidu.input.pub.ImeState;

public final class KeyState2 {
	public int keyCode;
	public byte keyType;
	/**
	 * Previous key type, updated by setKeyTypeClearing only while the current keyCode is not 48;
	 * saveState stores its group when keyCode is 48.
	 */
	public byte lastKeyType;
	public byte keyFlag;
	public byte keyTrait;
	public byte languageMode;
	public byte lastShiftType;

	public boolean isShifted;
	public boolean isLocked;
	public boolean isHeld;
	public boolean isPressed;

	public byte   keyLayer;
	private byte[] stateBits;
	public  boolean flagW;
	public boolean hasPending=false;
	public byte pendingType;
	public KeyState2() {
		this.setKeyType((byte) 33);
		this.lastShiftType = 33;
		languageMode = 2;
	}

	/**
	 * Maps a selection index to a key type; selection 2 picks 36 or 37 by bEng, and anything above
	 * 4 gives 0, which selectKeyType ignores.
	 */
	public static final byte keyTypeOf(int selection, boolean bEng) {
		switch (selection) {
		case 0:
			return 33;
		case 1:
			return 17;
		case 2:
			return (byte) (bEng ? 36 : 37);
		case 3:
			return 35;
		case 4:
			return 34;
		default:
			return 0x00;
		}
	}

	/**
	 * The pref base depends on uiMode and isPortrait; bytes base to base+2 are written. A
	 * lastShiftType of 0 leaves the stored value alone.
	 */
	public final void saveState(boolean saveKeyType) {
		int base;
		if (ImeState.uiMode == 2) {
			base = 164;
		} else if (ImeState.isPortrait) {
			base = 156;
		} else {
			base = 160;
		}
		ImeState.prefs.setByte(base + 1, keyFlag);
		if (lastShiftType != 0) {
			ImeState.prefs.setByte(base + 2, lastShiftType);
		}
		if (saveKeyType) {
			// Only groups 48 and 32 store the base byte; group 48 stores lastKeyType's high
			// nibble, so a lastKeyType of 33 stores 32.
			if (keyCode == 48) {
				ImeState.prefs.setByte(base, lastKeyType & 0xf0);
			} else if (keyCode == 32) {
				ImeState.prefs.setByte(base, keyCode);
			}
		}
		// In uiMode 1 the current slot's language bit is rewritten, keeping its selection bit, and
		// all six slots are written at 128 (portrait) or 134. Type 36 sets bit 0, 37 clears it,
		// and other types set it unless languageMode is 1.
		if (ImeState.uiMode == 1 && keyCode != 48) {
			int index = getStateIndex();
			// keep the selection bit, bit 0 holds the language
			int bits = stateBits[index] & 0x10;
			switch (keyType) {
			case 36:
				bits |= 1;
				break;
			case 37:
				break;
			default:
				if (languageMode != 1)
					bits |= 1;
				break;
			}
			stateBits[index] = (byte) bits;
			int slotBase = ImeState.isPortrait ? 128 : 134;
			for (int i = 0; i <= 5; i++) {
				ImeState.prefs.setByte(slotBase + i, stateBits[i]);
			}
		}
	}

	/**
	 * Returns the keymap id for the current type; for type 17, feature flags 1 and 2, set by
	 * setShiftState, choose the odd variants unless bEng is true.
	 */
	public final byte getKeyCode(boolean bEng) {
		switch (keyType) {
		case 17: {
			boolean plain = (!ImeState.featureFlags[1] && !ImeState.featureFlags[2]) || bEng;
			if (languageMode == 1) {
				return plain ? (byte) 4 : (byte) 5;
			}
			return plain ? (byte) 6 : (byte) 7;
		}
		case 33:
			return languageMode == 1 ? (byte) 10 : (byte) 11;
		case 34:
			return 1;
		case 35:
			return languageMode == 1 ? (byte) 2 : (byte) 3;
		case 36:
			return 13;
		case 37:
			return 12;
		case 49:
			if (!ImeSettings.altKeyMode && languageMode != 1 && lastKeyType != 36)
				return 9;
			return 8;
		case 52:
			return 0;
		default:
			return 11;
		}
	}

	public final void applyState(ImeKeyHandler kh) {
		// Feature flag 2 outranks flag 1 when choosing hwResultCode.
		if (ImeState.featureFlags[2]) {
			ImeState.hwResultCode = 2;
		} else if (ImeState.featureFlags[1]) {
			ImeState.hwResultCode = 1;
		} else {
			ImeState.hwResultCode = 0;
		}
		ImeState.applyEngineConfig(false, isSpaceOnPhone());
		// Multi-tap: a 9-key map's key (or a 12-key hardware keyboard's) types one of its letters
		// a press where no engine reads the key (English without prediction, or letters by shift
		// on a Chinese map).
		isShifted = languageMode == 1
				&& (keyCode == 16 ? keyFlag != 1 : ImeState.featureFlags[14]);
		if (ImeState.uiMode == 2)
			kh.updateStatusIcon();
	}

	/**
	 * Keys 34 and 37 force mode 1 and 36 forces mode 2; others get mode 2 when their slot's
	 * language bit is set: 17 uses slot 1, which always counts as set, 35 uses slot 3, anything
	 * else slot 0.
	 */
	public final void setLanguageByKey(final int keyId) {
		int langType = 0x00;
		switch (keyId) {
		case 17 : langType = 0x01; break;
		case 34 : languageMode = 1; return;
		case 35 : langType = 0x03; break;
		case 36 : languageMode = 2; return;
		case 37 : languageMode = 1; return;
		default: break;
		}
		// With a hardware keyboard its kind is the layout: a 12-key one types as 9-key.
		languageMode = (ImeState.uiMode == 2 ? ImeState.keyboardType != 1 : isLanguageSlotSet((byte)langType)) ? (byte) 2 : (byte) 1;
	}

	/**
	 * Slot 5 holds a plain 0 or 1; other slots keep bit 0 and set or clear the selection bit, so
	 * 0x11 with false becomes 0x01.
	 */
	public final void setStateBit(byte indexInSlot, boolean value) {
		if (indexInSlot == 5)
			stateBits[indexInSlot] = (byte)(value ? 1 : 0);
		else stateBits[indexInSlot] = (byte) ((stateBits[indexInSlot] & 0x01) | (value ? 0x10 : 0x00));
	}

	public final boolean isSelectable() {
		if (isLocked) return false;
		if (ImeState.featureFlags[4]) return false;
		switch (keyType) {
		case 33:
		case 35:
		case 36:
		case 37:
		return true;
		default: return false;
		}
	}

	public final boolean alwaysFalse() {
		return false;
	}

	/**
	 * Only types 33 to 37 are remembered, so type 17 and other types never overwrite
	 * lastShiftType.
	 */
	public final void rememberShiftType() {
		if (keyType >= 33 && keyType <= 37) {
			lastShiftType = keyType;
		}
	}

	public final boolean isSpaceOnPhone() {
		return keyCode == 32 && keyType == 33 &&
				(ImeState.uiMode == 2 ? ImeState.keyboardType == 2 :
						languageMode == 2);
	}

	public final boolean isShiftSuppressed() {
		switch (keyType) {
		case 33: return true;
		case 35: return !ImeState.isComposing;
		default: return false;
		}
	}

	/** Types 36 and 37 use the symbol keymaps (13 and 12 in getKeyCode). */
	public final boolean isSymbolMode() {
		return keyType == 36 || keyType == 37;
	}

	public final boolean isHeldOrLocked() {
		return isLocked || isHeld || isPressed;
	}

	/**
	 * Group 16 gives layer 3 when keyFlag is 1, 4 when shifted in uiMode 1, else 2; group 32 gives
	 * 2 or 4 only while flag 14 is on and flag 4 off, else 1; other groups give 0.
	 */
	public final void computeKeyLayer() {
		switch (keyCode) {
		case 16: {
			if (keyFlag == 1) {
				keyLayer = 3;
			} else if (ImeState.uiMode == 1 && isShifted) {
				keyLayer = 4;
			} else {
				keyLayer = 2;
			}
			break;
		}
		case 32: {
			if (!ImeState.featureFlags[4] && ImeState.featureFlags[14]) {
				keyLayer = isShifted ? (byte) 4 : (byte) 2;
			} else {
				keyLayer = 1;
			}
			break;
		}
		default: keyLayer = 0;
		}
	}

	/**
	 * Types 36 and 37 share slot 2, and every type not listed uses slot 1.
	 */
	public final int getStateIndex() {
		switch(keyType) {
		case 33: return 0;
		case 34: return 4;
		case 35: return 3;
		case 36: case 37: return 2;
		default: return 1;
		}
	}

	/**
	 * Returns the first two selected slots among indices 0 to 5. With none selected, slots 0 and 1
	 * are marked and the pair starts as [1,0]; with one, the next index is added, wrapping from 5
	 * to 0. The new marks stay in memory until saveState writes them.
	 */
	public final byte[] readStateSlots() {
		final byte[] slots = new byte[2];
		if (null == stateBits) stateBits = new byte[6];

		int base = ImeState.isPortrait ? 128 : 134;
		byte si = 0;
		for (byte i = 0; i <= 5; ++i) {
			stateBits[i] = ImeState.prefs.getByte(base + i);
			// bit 0x10 marks a selected slot
			if (si < 2 && 0x10 == (stateBits[i] & 0x10)) {
				slots[si++] = i;
			}
		}
		if (si == 0) {
			stateBits[0] |= 0x10;
			stateBits[1] |= 0x10;
			slots[0] = 1;
			slots[1] = 0;
		} else if (si == 1) {
			byte j = (byte)(slots[0] + 1);
			if (j >= 5) j = 0;
			slots[1] = j;
			stateBits[j] |= 0x10;
		}
		// Slot 5 equal to 1 swaps the pair; then slot 1, when chosen, is moved to second place, so
		// a starting [1,0] ends as [0,1] either way.
		if(stateBits[5]==1)
		{
			byte temp=slots[1];slots[1]=slots[0];slots[0]=temp;
		}

		if(slots[0] == 1) {
			byte temp=slots[1];slots[1]=slots[0];slots[0]=temp;
		}
		return slots;
	}


	/**
	 * Entering group 32 clears shift flags 1 and 2, and in uiMode 1 flag 14 and isShifted are
	 * reset.
	 */
	public final void setKeyType(byte type) {
		keyCode = type & 0xF0;
		keyType = type;
		switch (type) {
		case 36: keyTrait = 2; break;
		case 37: keyTrait = 1; break;
		default:
		keyTrait = 0;
		if (keyCode != 48) {
			if (ImeSettings.layoutType == 0) {
				keyTrait = 3;
			} else if (ImeSettings.layoutType == 1) {
				keyTrait = 4;
			}
		}
		}
		if (keyCode == 32) {
			ImeState.featureFlags[2] = false;
			ImeState.featureFlags[1] = false;
		}
		if (ImeState.uiMode == 1 && ImeState.featureFlags[14]) {
			ImeState.featureFlags[14] = false;
			isShifted = false;
		}
	}
	/**
	 * Also resets the lock, hold and press flags before switching.
	 */
	public final void setKeyTypeClearing(byte type) {
		if(keyCode != 0x30)
			lastKeyType = keyType;
		isLocked = isHeld = isPressed = false;
		setKeyType(type);
	}

	/**
	 * Shift 1 or 2 sets flag 1 or flag 2 alone; any other value clears both.
	 */
	public final void setShiftState(byte shift) {
		setKeyType((byte) 17);
		switch (shift) {
		case 1:
			ImeState.featureFlags[2] = false;
			ImeState.featureFlags[1] = true;
			return;
		case 2:
			ImeState.featureFlags[2] = true;
			ImeState.featureFlags[1] = false;
			return;
		default:
			ImeState.featureFlags[2] = false;
			ImeState.featureFlags[1] = false;
			return;
		}
	}

	public final void selectKeyType(byte selection) {
		boolean slotSet = isLanguageSlotSet(selection);
		byte type = keyTypeOf(selection, slotSet);
		if (type > 0) {
			if (17 == type) setShiftState((byte)0);
			else setKeyType(type);
			languageMode = slotSet ? (byte) 2 : (byte) 1;
		}
	}

	/**
	 * Type 4 never counts as set and type 1 always does; other types read bit 0 of their slot.
	 */
	public final boolean isLanguageSlotSet(byte type) {
		return 4 == type ? false : 1 == type ? true
				: (stateBits[type] & 0x1) == 0x1;
	}
}
