/*
 * Stand-in for Nokia's UI API Sound (the phone's speaker, a device): keeps the tone data and
 * plays nothing.
 */
package com.nokia.mid.sound;

public class Sound{
	public static final int FORMAT_TONE = 1;

	private final byte[] data;

	public Sound(byte[] data, int type){
		this.data = data;
	}

	/**
	 * This stub plays nothing, unlike Nokia's Sound, which sounds the tone.
	 */
	public void play(int loops){
	}

	public void release(){
	}
}
