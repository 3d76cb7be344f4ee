/*
 * Stand-in for the Moonlander library, which joins Processing to GNU Rocket sync tracks. It has
 * only the members assydemo calls: it plays the soundtrack with Minim and reads the tracks from
 * syncdata.rocket, Rocket's XML, and never connects to a Rocket editor.
 */
package moonlander.library;

import java.util.HashMap;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {
	PApplet applet;
	AudioPlayer player;
	double rowsPerSecond;
	double time = 0;
	HashMap<String, XML[]> tracks = new HashMap<>();

	public static Moonlander initWithSoundtrack(PApplet applet, String soundtrack, int beatsPerMinute, int rowsPerBeat) {
		Moonlander moonlander = new Moonlander();
		moonlander.applet = applet;
		moonlander.player = new Minim(applet).loadFile(soundtrack);
		moonlander.rowsPerSecond = beatsPerMinute / 60.0 * rowsPerBeat;
		return moonlander;
	}

	public void start() {
		for(XML track : applet.loadXML("syncdata.rocket").getChild("tracks").getChildren("track")) {
			tracks.put(track.getString("name"), track.getChildren("key"));
		}
		player.play();
	}

	/**
	 * Takes the player's position as this frame's time, so every value read in one frame belongs
	 * to the same moment.
	 */
	public void update() {
		time = player.position() / 1000.0;
	}

	public double getCurrentTime() {
		return time;
	}

	/**
	 * The track's value at the current row: the first key's value before it, the last key's after
	 * it, and between two keys the first one's interpolation (0 step, 1 linear, 2 smooth, 3 ramp).
	 * A track the file lacks gives 0.
	 */
	public double getValue(String trackName) {
		XML[] keys = tracks.get(trackName);
		if(keys == null || keys.length == 0) return 0;
		double row = time * rowsPerSecond;
		int k = 0;
		while(k + 1 < keys.length && keys[k + 1].getInt("row") <= row) k++;
		double value = keys[k].getDouble("value");
		if(k + 1 == keys.length || row < keys[k].getInt("row")) return value;
		double t = (row - keys[k].getInt("row")) / (keys[k + 1].getInt("row") - keys[k].getInt("row"));
		switch(keys[k].getInt("interpolation")) {
			case 0: return value;
			case 2: t = t * t * (3 - 2 * t); break;
			case 3: t = t * t; break;
		}
		return value + (keys[k + 1].getDouble("value") - value) * t;
	}

	public int getIntValue(String trackName) {
		return (int) getValue(trackName);
	}
}
