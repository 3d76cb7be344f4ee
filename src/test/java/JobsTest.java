/*
 * Runs the assydemo sketch in a real window on a track file written by the test, records the
 * sketch's state after each draw, and checks the camera, sun and plants against the track values
 * of the same frame. drawFrames writes the tracks to a temporary sketch folder, registers a
 * JobsTest instance so Processing calls its post() after every draw, starts the sketch, and waits
 * for enough frames before stopping the loop. post() runs on the sketch's thread and drawFrames
 * polls from the test thread, so the shared frames list is locked during those calls. The tests
 * then read the recorded frames.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PVector;

/**
 * The demo's camera, sun and plants, drawn for real from a track file of the test's own; this
 * needs a display and a sound device, which .ci/run starts.
 */
public class JobsTest {
	/**
	 * Camera speed and sun worble speed use interpolation 0, so they hold one value for the whole
	 * run. The other tracks ramp linearly, so growth shows within the run; at row 150, plants:tree
	 * reads 0 + (0.3 - 0) * 150/300 = 0.15.
	 */
	static final String TRACKS =
			"<track name='camera:speed'><key row='0' value='0.1' interpolation='0'/></track>"
			+ "<track name='camera:distance'><key row='0' value='20' interpolation='1'/><key row='600' value='26' interpolation='1'/></track>"
			+ "<track name='camera:height'><key row='0' value='-8' interpolation='1'/><key row='600' value='-4' interpolation='1'/></track>"
			+ "<track name='sun:worbleSpeed'><key row='0' value='1.5' interpolation='0'/></track>"
			+ "<track name='plants:tree'><key row='0' value='0' interpolation='1'/><key row='300' value='0.3' interpolation='1'/></track>"
			+ "<track name='plants:singleGrass'><key row='0' value='0.1' interpolation='1'/><key row='300' value='0.5' interpolation='1'/></track>"
			+ "<track name='plants:singleFlower'><key row='0' value='0.2' interpolation='1'/><key row='300' value='0.6' interpolation='1'/></track>"
			+ "<track name='plants:grassPatch'><key row='0' value='0.3' interpolation='1'/><key row='300' value='0.7' interpolation='1'/></track>"
			+ "<track name='plants:flowerPatch'><key row='0' value='0.4' interpolation='1'/><key row='300' value='0.8' interpolation='1'/></track>";

	/**
	 * One sketch and one frames list serve every test; both are filled once in drawFrames.
	 */
	static assydemo sketch = new assydemo();
	static ArrayList<Frame> frames = new ArrayList<>();

	/** What the sketch holds just after one draw(), and the track values of that frame. */
	static class Frame {
		float time, speed, distance, height, worbleSpeed, worblePos;
		float tree, singleGrass, singleFlower, grassPatch, flowerPatch;
		float treeAge, singleGrassAge, singleFlowerAge, grassPatchAge;
		/**
		 * Holds one age per plant in sketch.flowers, in that list's order.
		 */
		ArrayList<Float> flowerAges = new ArrayList<>();
		PVector camPos;
	}

	/** Writes the tracks as data/syncdata.rocket in a new folder, where Processing looks first. */
	static Path sketchFolder(String tracks) throws Exception {
		Path folder = Files.createTempDirectory("assydemo");
		Files.createDirectory(folder.resolve("data"));
		// Wraps the tracks in sync and tracks elements, the nesting Moonlander.start walks when it
		// loads syncdata.rocket.
		Files.writeString(folder.resolve("data/syncdata.rocket"), "<sync><tracks>" + tracks + "</tracks></sync>");
		return folder;
	}

	static float track(String name) {
		// Reads the track at the time set by the last update(), so every call in one post() sees
		// the same moment.
		return (float) sketch.moonlander.getValue(name);
	}

	/**
	 * Processing calls this after each draw() once it is registered as "post".
	 */
	public void post() {
		Frame frame = new Frame();
		frame.time = (float) sketch.moonlander.getCurrentTime();
		frame.speed = track("camera:speed");
		frame.distance = track("camera:distance");
		frame.height = track("camera:height");
		frame.worbleSpeed = track("sun:worbleSpeed");
		frame.tree = track("plants:tree");
		frame.singleGrass = track("plants:singleGrass");
		frame.singleFlower = track("plants:singleFlower");
		frame.grassPatch = track("plants:grassPatch");
		frame.flowerPatch = track("plants:flowerPatch");
		// Copies the vector so the recorded position does not follow later changes to the sketch's
		// own vector.
		frame.camPos = sketch.camPos.copy();
		frame.worblePos = sketch.worblePos;
		frame.treeAge = sketch.tree.context.age;
		frame.singleGrassAge = sketch.singleGrass.context.age;
		frame.singleFlowerAge = sketch.singleFlower.context.age;
		frame.grassPatchAge = sketch.grassPatch.context.age;
		for(assydemo.Plant flower : sketch.flowers) {
			frame.flowerAges.add(flower.context.age);
		}
		// Locks the list because drawFrames reads its size from another thread.
		synchronized(frames) {
			frames.add(frame);
		}
	}

	@BeforeAll
	static void drawFrames() throws Exception {
		// The new instance only receives the post() calls; registerMethod needs an object with
		// that public method.
		sketch.registerMethod("post", new JobsTest());
		// With the sketch path set to the temporary folder, loadXML finds data/syncdata.rocket
		// there.
		PApplet.runSketch(new String[] { "--sketch-path=" + sketchFolder(TRACKS), "assydemo" }, sketch);
		long deadline = System.currentTimeMillis() + 60000;
		while(System.currentTimeMillis() < deadline) {
			synchronized(frames) {
				// Waits for both conditions, at least 30 frames and more than one second of track
				// time. If they are not met, the 60-second deadline ends the wait.
				if(frames.size() >= 30 && frames.get(frames.size() - 1).time > 1.0f) break;
			}
			Thread.sleep(100);
		}
		// Stops further draws, so the list should stay put while the tests read it without
		// locking.
		sketch.noLoop();
		assertTrue(frames.size() >= 30, "the sketch drew " + frames.size() + " frames");
	}

	@Test
	public void cameraOrbitsAsTheTracksSay() {
		for(Frame frame : frames) {
			// For example, at time 1.0 with speed 0.1 the angle is TURN * 0.1. The camera then
			// sits on a circle of radius distance at y = height.
			float angle = sketch.TURN * frame.time * frame.speed;
			assertEquals(frame.distance * PApplet.cos(angle), frame.camPos.x, 1e-4f);
			assertEquals(frame.height, frame.camPos.y, 1e-4f);
			assertEquals(frame.distance * PApplet.sin(angle), frame.camPos.z, 1e-4f);
		}
	}

	@Test
	public void sunWorblesBySpeedOverSixtyEachFrame() {
		Frame first = frames.get(0), last = frames.get(frames.size() - 1);
		// Counts the steps between recorded frames, not the frames themselves. With speed fixed at
		// 1.5, 30 frames give 29 * 1.5 / 60 = 0.725.
		float frameCount = frames.size() - 1;
		assertEquals(frameCount * last.worbleSpeed / 60.0f, last.worblePos - first.worblePos, 1e-3f);
	}

	@Test
	public void plantsAgeWithTheirTracks() {
		for(Frame frame : frames) {
			assertEquals(frame.tree, frame.treeAge);
			assertEquals(frame.singleGrass, frame.singleGrassAge);
			assertEquals(frame.singleFlower, frame.singleFlowerAge);
			assertEquals(frame.grassPatch, frame.grassPatchAge);
			// Expects 75 flowers, and every flower must take the flowerPatch value.
			assertEquals(75, frame.flowerAges.size());
			for(float age : frame.flowerAges) {
				assertEquals(frame.flowerPatch, age);
			}
		}
		// Catches a run where track time never advanced, which the per-frame equalities alone
		// would let through.
		assertTrue(frames.get(frames.size() - 1).treeAge > frames.get(0).treeAge, "the tree did not grow");
		assertTrue(frames.get(frames.size() - 1).flowerAges.get(0) > frames.get(0).flowerAges.get(0), "the flowers did not grow");
	}
}
