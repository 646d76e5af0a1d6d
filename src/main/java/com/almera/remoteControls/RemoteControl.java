package com.almera.remoteControls;

import java.util.Hashtable;

/**
 * Maps raw key codes to the values the display acts on: digit characters for number keys, and "u"
 * or "d" for keys that step the channel.
 */
public class RemoteControl {

	private Hashtable<Integer, String> _numericKeyPads = new Hashtable<Integer, String>();
	private Hashtable<Integer, String> _directionKeyPads = new Hashtable<Integer, String>();
	private Hashtable<Integer, String> _chKeyPads = new Hashtable<Integer, String>();

	public RemoteControl() {
		this.loadNumericKeyPad();
		this.loadDirectionKeyPad();
		this.loadCHKeypad();
	}

	private void loadNumericKeyPad() {
		// Codes 7 to 16 map in order to the digits "0" to "9".
		this._numericKeyPads.put(7, "0");
		this._numericKeyPads.put(8, "1");
		this._numericKeyPads.put(9, "2");
		this._numericKeyPads.put(10, "3");
		this._numericKeyPads.put(11, "4");
		this._numericKeyPads.put(12, "5");
		this._numericKeyPads.put(13, "6");
		this._numericKeyPads.put(14, "7");
		this._numericKeyPads.put(15, "8");
		this._numericKeyPads.put(16, "9");
	}

	private void loadDirectionKeyPad() {
		this._directionKeyPads.put(19, "u");
		this._directionKeyPads.put(20, "d");
		this._directionKeyPads.put(166, "u");
		this._directionKeyPads.put(167, "d");
		this._directionKeyPads.put(174, "u");
		this._directionKeyPads.put(178, "d");
		// The higher code of this pair steps up and the lower steps down, unlike the pair above.
		this._directionKeyPads.put(22, "u");
		this._directionKeyPads.put(21, "d");
	}

	private void loadCHKeypad() {
		// Every key in this table is also in the direction table with the same value.
		this._chKeyPads.put(166, "u");
		this._chKeyPads.put(167, "d");
		this._chKeyPads.put(174, "u");
		this._chKeyPads.put(178, "d");
	}

	public boolean isCHKeyPad(int keyCode) {
		return this._chKeyPads.containsKey(keyCode);
	}

	public boolean isNumbericKeyPad(int keyCode) {
		return this._numericKeyPads.containsKey(keyCode);
	}

	/**
	 * Returns null for a code not in the table.
	 */
	public String getNumeric(int keyCode) {
		return this._numericKeyPads.containsKey(keyCode) ? this._numericKeyPads.get(keyCode) : null;
	}

	public boolean isDirectionKeyPad(int keyCode) {
		return this._directionKeyPads.containsKey(keyCode);
	}

	public String getDirection(int keyCode) {
		return this._directionKeyPads.containsKey(keyCode) ? this._directionKeyPads.get(keyCode) : null;
	}

}
