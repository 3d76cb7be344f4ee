/*
 * Stand-in for OCD's camera (damkjer.ocd), with only the members assydemo calls: a camera at a
 * point, looking at a target, with +y as the up vector as Processing's own camera has it.
 */
package damkjer.ocd;

import processing.core.PApplet;
import processing.core.PVector;

public class Camera {
	PApplet applet;
	PVector position;
	PVector target = new PVector(0, 0, 0);

	public Camera(PApplet applet, float x, float y, float z) {
		this.applet = applet;
		position = new PVector(x, y, z);
	}

	public void aim(float x, float y, float z) {
		target.set(x, y, z);
	}

	public void jump(float x, float y, float z) {
		position.set(x, y, z);
	}

	/**
	 * Hands the camera to the applet; the near and far planes follow the distance to the target,
	 * since Processing's default near plane would clip a scene some tens of units across.
	 */
	public void feed() {
		float distance = PVector.dist(position, target);
		applet.perspective(PApplet.PI / 3, (float) applet.width / applet.height, distance / 100, distance * 100);
		applet.camera(position.x, position.y, position.z, target.x, target.y, target.z, 0, 1, 0);
	}
}
