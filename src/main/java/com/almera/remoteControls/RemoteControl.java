/*
 * Sorts Android key codes into three lookup tables that the constructor fills once: digit keys map
 * to their digit text, stepping keys to "u" or "d", and channel keys to the same "u"/"d" values.
 * Callers ask whether a code belongs to a table, then fetch its value. The channel-up,
 * channel-down, bookmark and TV-input codes sit in both the stepping and the channel tables, so
 * both checks return true for them.
 */
package com.almera.remoteControls;

import android.view.KeyEvent;

import java.util.Hashtable;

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
		this._numericKeyPads.put(KeyEvent.KEYCODE_0, "0");
		this._numericKeyPads.put(KeyEvent.KEYCODE_1, "1");
		this._numericKeyPads.put(KeyEvent.KEYCODE_2, "2");
		this._numericKeyPads.put(KeyEvent.KEYCODE_3, "3");
		this._numericKeyPads.put(KeyEvent.KEYCODE_4, "4");
		this._numericKeyPads.put(KeyEvent.KEYCODE_5, "5");
		this._numericKeyPads.put(KeyEvent.KEYCODE_6, "6");
		this._numericKeyPads.put(KeyEvent.KEYCODE_7, "7");
		this._numericKeyPads.put(KeyEvent.KEYCODE_8, "8");
		this._numericKeyPads.put(KeyEvent.KEYCODE_9, "9");
	}

	private void loadDirectionKeyPad() {
		this._directionKeyPads.put(KeyEvent.KEYCODE_DPAD_UP, "u");
		this._directionKeyPads.put(KeyEvent.KEYCODE_DPAD_DOWN, "d");
		// Channel keys also count as stepping keys, so they move through channels just like up and
		// down on the pad.
		this._directionKeyPads.put(KeyEvent.KEYCODE_CHANNEL_UP, "u");
		this._directionKeyPads.put(KeyEvent.KEYCODE_CHANNEL_DOWN, "d");
		this._directionKeyPads.put(KeyEvent.KEYCODE_BOOKMARK, "u");
		this._directionKeyPads.put(KeyEvent.KEYCODE_TV_INPUT, "d");
		// Right steps up and left steps down.
		this._directionKeyPads.put(KeyEvent.KEYCODE_DPAD_RIGHT, "u");
		this._directionKeyPads.put(KeyEvent.KEYCODE_DPAD_LEFT, "d");
	}

	private void loadCHKeypad() {
		this._chKeyPads.put(KeyEvent.KEYCODE_CHANNEL_UP, "u");
		this._chKeyPads.put(KeyEvent.KEYCODE_CHANNEL_DOWN, "d");
		this._chKeyPads.put(KeyEvent.KEYCODE_BOOKMARK, "u");
		this._chKeyPads.put(KeyEvent.KEYCODE_TV_INPUT, "d");
	}

	public boolean isCHKeyPad(int keyCode) {
		return this._chKeyPads.containsKey(keyCode);
	}

	public boolean isNumericKeyPad(int keyCode) {
		return this._numericKeyPads.containsKey(keyCode);
	}

	/**
	 * Returns null for any code that is not a digit key, so check isNumericKeyPad first when a
	 * value is required.
	 */
	public String getNumeric(int keyCode) {
		return this._numericKeyPads.containsKey(keyCode) ? this._numericKeyPads.get(keyCode) : null;
	}

	public boolean isDirectionKeyPad(int keyCode) {
		return this._directionKeyPads.containsKey(keyCode);
	}

	/**
	 * Returns null for codes outside the stepping table.
	 */
	public String getDirection(int keyCode) {
		return this._directionKeyPads.containsKey(keyCode) ? this._directionKeyPads.get(keyCode) : null;
	}

}
