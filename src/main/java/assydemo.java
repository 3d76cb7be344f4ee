/*
 * Renders a 3D scene of procedurally grown plants: a branching tree, grass, one flower and a patch
 * of 75 flowers, under an orbiting camera and moving lights, all driven by Moonlander track values
 * and a soundtrack. Each frame, draw reads the tracks, places the camera and lights, copies the
 * plant-age tracks into each Plant's context and calls drawPlants. Every Plant reseeds its own
 * RandomSequence from a fixed seed before drawing, so the same random choices repeat each frame
 * and only age changes the shapes. PlantPart subclasses draw themselves and their children within
 * Processing's shared matrix stack and fill state, using push/popMatrix to keep transforms local.
 * setupPlants must run, as setup does after starting Moonlander, before draw first uses the
 * plants.
 */
import damkjer.ocd.Camera;

import java.util.ArrayList;

import moonlander.library.Moonlander;

import processing.core.PApplet;
import processing.core.PVector;

public class assydemo extends PApplet {

	/**
	 * One full turn in radians; the camera orbit multiplies it by turns, and the leaf tip falloff
	 * uses half of it as π.
	 */
	float TURN = PI * 2.0f;
	/**
	 * Advanced by a fixed 1/fps per drawn frame, not by measured time, so the sun sway runs slower
	 * if frames are dropped.
	 */
	float worblePos = 0;
	
  int CANVAS_WIDTH = 1920;
  int CANVAS_HEIGHT = 1080;
	int fps = 60;  
     
	Moonlander moonlander;
	Camera camera;
	PVector camPos = new PVector(20,-10,10.0f);
	PVector focusPos = new PVector(0,-5.0f,0);
  
	/**
	 * Sum of three sinusoids in t*x with unrelated frequency factors, giving a wavy signal that
	 * stays within [-1.5, 1.5].
	 */
	public float sinNoise(float t, float x) {
		return (0.5f * sin(t*x)  + 0.5f * cos(t*0.31232f*x) + 0.5f * sin((t*0.123f + cos(t*0.001351f))*0.871f* x));
	}
	
	/**
	 * Two Perlin noise samples, each moved from [0,1] to [-1,1]: a slow one at 0.2*freq weighted
	 * by bass and a faster one at freq weighted by discant. The seed shifts the second noise
	 * coordinate, so different seeds give independent curves; the sum lies within
	 * ±(|bass|+|discant|).
	 */
	public float shakyNoise(float time, float freq, float bass, float discant, float seed) {
		float n0 = (noise(time * 0.2f * freq, seed * 123.321f) * 2.0f - 1)*bass;
		float n1 = (noise(time * 1.0f * freq, seed * 887.213f) * 2.0f - 1)*discant;
		return n0 + n1;
	}
	
	public void settings() {
    size(CANVAS_WIDTH, CANVAS_HEIGHT, P3D);
    fullScreen(P3D);
		// Fixed seeds make Processing's random() and noise() repeat across runs; setupPlants and
		// the Flower constructors draw from random(), so the flower patch layout is the same every
		// run.
		randomSeed(8719);
		noiseSeed(2131);
	}
	
	public void setup() {
    noCursor();
		rectMode(CENTER);
		translate(width / 2, height / 2);
		scale(height/1000.0f);
		
		camera = new Camera(this, -20, 0, 0);
		
    // "Aim" the camera at a particular subject
    camera.aim(0, 0, 0);

    // Perform the camera placement in one fell swoop
    camera.feed();
		
		frameRate(fps);
		
		// The plants are built only after playback starts; the Flower constructors consume
		// random() values in construction order.
		moonlander = Moonlander.initWithSoundtrack(this, "babbys_first_pumpkin_patch.mp3", 222, 8);
		moonlander.start();
		setupPlants();
	}
	
	public void draw() {
		background(0);
		
		fill(255);
		// Must come before the getValue calls so every track value below matches the current
		// playback time.
		moonlander.update();
		
		// Any track value of 1 or more ends the sketch.
		final int stopNow = moonlander.getIntValue("stopNow");
		if(stopNow >= 1)
			exit();
		
		final float time = (float)moonlander.getCurrentTime();
		// Assumes the target frame rate is reached; it is not measured.
		float deltaTime = 1.0f / fps;
		
		float cameraSpeed = (float)moonlander.getValue("camera:speed");
		float cameraDistance = (float)moonlander.getValue("camera:distance");
		float cameraFocusHeight = (float)moonlander.getValue("camera:focusHeight");
		
		// The camera circles the focus point in the XZ plane with radius camera:distance, and
		// camera:speed counts turns per second. Example: speed 0.25 at time 2 gives angle TURN*0.5
		// = π, so x = -distance and z ≈ 0.
		camPos.x = cameraDistance * cos(TURN * time * cameraSpeed);
		camPos.z = cameraDistance * sin(TURN * time * cameraSpeed);
		camPos.y = (float)moonlander.getValue("camera:height");
		
		camera.jump(camPos.x, camPos.y, camPos.z);
		// camera:focusHeight shifts only the aim point's y, tilting the view without moving the
		// camera.
		camera.aim(focusPos.x, focusPos.y + cameraFocusHeight, focusPos.z);
    camera.feed();
		
		noStroke();

		float sunWorbleAmount = (float)moonlander.getValue("sun:worbleAmount");
		float sunWorbleSpeed = (float)moonlander.getValue("sun:worbleSpeed");
		
		worblePos += deltaTime * sunWorbleSpeed;
		// With sun:worbleAmount 0 the light points straight along -y; a larger amount tilts it
		// around a circle in x and z as worblePos grows.
		directionalLight(255, 200, 50, sin(worblePos)* sunWorbleAmount, -1, -cos(worblePos)* sunWorbleAmount);
		
		directionalLight(20, 40, 140, 0.0f, -1.0f,  0.0f);
		ambientLight(30, 50, 80); 
	
		directionalLight(200, 50, 10, 0.2f, 0.1f, 0.1f);

		// The ages are read fresh every frame, so the field defaults only hold before the first
		// draw; drawPlants copies them into the plants' contexts.
		treeAge = (float)moonlander.getValue("plants:tree");
		singleGrassAge = (float)moonlander.getValue("plants:singleGrass");
		singleFlowerAge = (float)moonlander.getValue("plants:singleFlower");
		grassPatchAge = (float)moonlander.getValue("plants:grassPatch");
		flowerPatchAge = (float)moonlander.getValue("plants:flowerPatch");
		
		fill(255.0f, 255.0f, 255.0f);
		drawPlants(time);
		
		noStroke();
	}

	class Apple extends PlantPart {
		float size = 10.0f;
		int youngColor = 0xff40a020;
		int oldColor = 0xffa03060;
		
		@Override
		public void doInit(RandomSequence random) {
		}
		
		/**
		 * plantAge, not age, picks between blossom and fruit; a plantAge of 0 or below draws the
		 * blossom.
		 */
		public void drawPart(PlantContext context, RandomSequence random) {
			if(context.plantAge <= 0) {
				// flower stuff
				drawFlower();
			} else {
				drawFuit(context);
			}
		}
		
		public void drawFlower() {
			// draw your flower here
			
		}
		
		public void drawFuit(PlantContext context) {
			// Radius and color both follow age: at age 0 the sphere has radius 0 and youngColor,
			// at age 1 it has radius 10 and oldColor. The translate lifts it by half that radius
			// along -y.
			float s = size * context.age;
			translate(0, -s/2.0f, 0);
			fill(lerpColor(youngColor, oldColor, context.age));			
			sphereDetail(16);
			sphere(s);
		}
	}

	class Ball extends PlantPart {
		float size = 10.0f;
		int youngColor = 0xff40a020;
		int oldColor = 0xffa03060;
		
		@Override
		public void doInit(RandomSequence random) {
		}
		
		public void drawPart(PlantContext context, RandomSequence random) {
			// Same growth as Apple's fruit: radius size*age, lifted by half its radius, colour
			// blended from young to old by age.
			float s = size * context.age;
			translate(0, -s/2.0f, 0);
			fill(lerpColor(youngColor, oldColor, context.age));			
			sphereDetail(16);
			sphere(s);
		}
	}

	/**
	 * A tapered tube built from stacked ring segments. Its radius and offsets shrink toward the
	 * top, child parts sprout at intervals along its length, and an optional tip part sits at its
	 * end.
	 */
	class Branch extends PlantPart {
		int sideAmount = 12; 
		float maxBrancHeight = 70.0f;
		float branchMaxWidth = 0.8f;
		float minWidth = 0.05f;
		/**
		 * Evaluated during field initialization, before any constructor body runs, so it always
		 * uses the defaults and equals 0.8 - 0.05 = 0.75.
		 */
		float branchChange = branchMaxWidth - minWidth;
		float maxOfset = 0.4f;
		int branchColor = color(222, 184, 135);
		/**
		 * Number of segments drawn this frame; drawBranch recomputes it from age.
		 */
		int brancHeight = 0;
		float branchStep = 1.0f;
		
		PlantPart tip = null;
		PlantPart branch = null;
		PVector endPos;
		/**
		 * Overwritten by every drawVertex call. After a drawLayer it holds that segment's last
		 * vertex, a point on the rim of its lower ring, which is where child branches and the tip
		 * are attached.
		 */
		PVector branchEndPos = new PVector(0,0,0);
		int numberOfBranches = 10;
		float branchesInGrowDirection = 0.3f;
		
		/**
		 * Sets numberOfBranches to 0 and leaves tip and branch null, so this form draws only the
		 * tapered tube.
		 */
		Branch(float branchLength, int branchColor, float maxWidth, float minWidth) {
			maxBrancHeight = branchLength;
			this.branchColor = branchColor;
			numberOfBranches = 0;
			branchMaxWidth = maxWidth;
			this.minWidth = minWidth;
		}
		
		Branch(PlantPart tip, PlantPart branch) {
			this(tip, branch, 0.30f, 20.0f, 70.0f);
		}
		
		Branch(PlantPart tip, PlantPart branch, float branchesInGrowDirection, float numBranches, float branchLength) {
			this.tip = tip;
			this.branch = branch;
			this.branchesInGrowDirection = branchesInGrowDirection;
			maxBrancHeight = branchLength;
			// The count arrives as a float, is truncated, and negative counts become 0.
			numberOfBranches = PApplet.max(0, (int)numBranches);
		}
		
		@Override
		public void doInit(RandomSequence random) {
		}
		
		/**
		 * Each call builds the whole trunk again, then the tip at the last vertex recorded. The
		 * negative scale mirrors the tip through the attachment point and shrinks it to a tenth of
		 * age. The tip gets a derived sequence, so the trunk's random use stays independent of the
		 * tip's.
		 */
		public void drawPart(PlantContext context, RandomSequence random) {
			noStroke();
			drawBranch(context, random); 
			
			pushMatrix();
			translate(branchEndPos.x, branchEndPos.y, branchEndPos.z);
			scale(-0.1f * context.age);
			if(tip != null) {
				tip.drawPart(context, random.nextRandom());
			}
			popMatrix();
		}

		public void drawBranch(PlantContext context, RandomSequence random) {
			float xofset = 0.0f; 
			float yofset = 0.0f;
			// Growth in height happens in the first half of age. Age 0.25 with length 70 gives 35
			// segments; any age of 0.5 or more gives all 70. The cast truncates.
			brancHeight = (int)mapClamp(context.age, 0.0f, 0.5f, 0.0f, maxBrancHeight);
			// pow(1, 1.2) is 1, so the base radius is age*branchChange*(height fraction)+minWidth.
			// Example: age 1 with full height gives 0.75+0.05 = 0.8.
			float prevR = context.age * (pow(1, 1.2f) * branchChange) * (brancHeight / maxBrancHeight) + minWidth;
			float prevOfsetx = 0.0f; 
			float prevOfsety = 0.0f;
			float prevY = 0.0f;
			float branchingAngle = random.nextFloat(TWO_PI);
			// A separate context lets each child get its own age without changing the context
			// shared with the caller and the tip.
			PlantContext branchContext = context.copy();
			
			// Example: length 70 with 20 branches gives a child every 3 segments; a count of 0 or
			// less uses Integer.MAX_VALUE as the spacing.
			final int stepsBetweenBranch = numberOfBranches <= 0 ? Integer.MAX_VALUE : ((int)maxBrancHeight) / numberOfBranches;
			// The first child appears 0 to 3 segments later than the regular spacing, because the
			// cast truncates a value in [0, 4).
			int stepsUntilNext = stepsBetweenBranch + (int)random.nextFloat(4);
			
			for(int i = 1; i <= brancHeight; ++i) {
				// Runs from (h-1)/h at the bottom down to 0 at the top segment. Example: h = 70, i
				// = 35 gives 0.5.
				float branchToTop = ((float)brancHeight - i)/brancHeight;
				// Both powers together make the radius age*branchChange*branchToTop^2.7 +
				// minWidth, so it narrows to minWidth at the top.
				float r = context.age * (pow(branchToTop, 1.2f) * branchChange) 
							* pow(branchToTop, 1.5f) + minWidth;
				
				// A random walk whose steps are uniform in [-0.4, 0.4) times age² and
				// branchToTop², so young or nearly finished trunks wobble less. yofset ends up as
				// the z offset in drawVertex.
				xofset += (random.nextFloat(2.0f * maxOfset) - maxOfset) * pow(context.age, 2.0f) * branchToTop * branchToTop;
				yofset += (random.nextFloat(2.0f * maxOfset) - maxOfset) * pow(context.age, 2.0f) * branchToTop * branchToTop;
				// Segments get shorter toward the top. y decreases, so the trunk grows along -y.
				float ystep = branchStep * context.age * pow(branchToTop, 2.0f);
				float y = prevY - ystep; 
				
				// Radii are multiplied by age once more here, on top of the age factor already in
				// r.
				drawLayer(prevY, y, 
					prevR * context.age, r * context.age, 
					prevOfsetx, prevOfsety, xofset, yofset);
				prevR = r;
				prevOfsetx = xofset;
				prevOfsety = yofset; 
				
				// draw branches
				final float minAgeForChildBranches = 0.1f;
				// Children appear only when the countdown has run out, a child part exists and the
				// trunk is at least 0.1 old.
				if(stepsUntilNext <= 0 && branch != null && context.age >= minAgeForChildBranches) {
					pushMatrix();
					// Moves to the rim point recorded by the segment just drawn.
					translate(branchEndPos.x, branchEndPos.y, branchEndPos.z);
					scale(0.9f);
					rotateY(branchingAngle);
					// golden angle
					branchingAngle += 2.3999631f;
					// The tilt from vertical is π*branchesInGrowDirection (0.3π by default), plus
					// a small random wobble of at most ±0.4 rad.
					rotateX(PI * branchesInGrowDirection + random.nextGaussishFloat(0, 0.4f));
					// Children near the top are younger. Example: age 1 and branchToTop 0.5 give
					// 0.8 * 0.354 ≈ 0.28.
					branchContext.age = mapClamp(context.age, 0.3f, 1.0f, 0.2f, 0.8f) * pow(branchToTop, 1.5f);
					branch.drawPart(branchContext, random.nextRandom());
					// Zero to two extra steps before the next child.
					stepsUntilNext = stepsBetweenBranch + random.nextInt(0, 3);
					popMatrix();
				}
				// Runs on every segment, including the one that just reset the countdown to N, so
				// the next child comes exactly N segments later.
				stepsUntilNext--;	

				prevY = y;
			}
		}
		
		/**
		 * One tube segment as a triangle strip that alternates between the upper and lower ring.
		 * The last pair, at i = sideAmount, lands just short of a full turn, which brings the
		 * strip almost back to its start.
		 */
		public void drawLayer(float prevY, float y, 
				float prevR, float r, 
				float prevOfsetx, float prevOfsety,
				float xofset, float yofset) 
		{
			beginShape(TRIANGLE_STRIP);
			fill(branchColor);
			
			for(int i = 0; i < sideAmount+1; i++) {
				drawVertex(i, y, r, xofset, yofset);
				drawVertex(i, prevY, prevR, prevOfsetx, prevOfsety);
			}
			endShape(TRIANGLE_STRIP);
		}	
		
		public void drawVertex(float i, float y, 
				float r, 
				float xofset, float yofset) 
		{
			// Dividing by sideAmount+0.001 puts i = sideAmount just under 2π. The ring centre is
			// offset by (xofset, yofset) in the XZ plane.
			float a = i/(sideAmount+0.001f);
			float x = (cos(TWO_PI*a) * r) + xofset;
			float z = (sin(TWO_PI*a) * r) + yofset;
			vertex(x, y, z);

			branchEndPos.x = x;
			branchEndPos.y = y;
			branchEndPos.z = z;
		}
	}

	class CubePart extends PlantPart {
		@Override
		public void doInit(RandomSequence random) {
		}
		
		public void drawPart(PlantContext context, RandomSequence random) {
			// The cube is never smaller than 0.2 across. Lifting it by half its size puts its base
			// on the origin, with -y as up.
			float size = context.age + 0.2f;
			fill(200, 0, 70);
			translate(0.0f, (-size)/2.0f, 0.0f);
			box(size, size, size);
		}
		
		public void drawCylinder() {
			
		}
	}

	/**
	 * A patch of blades placed at random; because Plant reseeds every frame, the blades keep the
	 * same places from frame to frame.
	 */
	class Grass extends PlantPart {
		float stalkLength = 2.5f;
		int branchColor = color(50, 200, 60);
		int sideAmount = 12;
		PVector branchEndPos = new PVector(0,0,0);
		int grassAmount = 20;
		float patchWidth = 10.0f;
		
		Grass() {
			
		}
		
		/**
		 * A patch width of 0, as used for the single blade, puts every blade at the origin.
		 */
		Grass(int grassAmount, int patchWidth) {
			this.grassAmount = grassAmount;
			this.patchWidth = patchWidth;
		}
		
		@Override
		public void doInit(RandomSequence random) {
			
		}
		
		@Override
		public void drawPart(PlantContext context, RandomSequence random) {
			
			// Random values are drawn in a fixed order: x, z, tilt, length, tip bend. Inserting a
			// draw anywhere reshuffles every later blade.
			for(int i = 0; i < grassAmount; ++i) {
				pushMatrix();
				
				
				// Spreads blades over a square of side patchWidth centred on the origin.
				translate(random.nextFloat()*patchWidth - 0.5f*patchWidth, 0.0f, random.nextFloat()*patchWidth - 0.5f*patchWidth);
				// Turning by about π flips the +y layers so the blade grows along -y, with up to
				// 0.25 rad of random lean.
				rotateX(PI-random.nextFloat(0.25f));
				
				// The length ranges over [0.5, 1) times stalkLength*age.
				float stalkL = stalkLength * context.age * (random.nextFloat(0.5f) + 0.5f);
				drawLayer(0, stalkL * 0.5f, 0.08f, 0.05f, 0.0f, 0.0f, 0.0f, 0.0f);
				// The upper half tapers from 0.05 to 0.01 and its top ring shifts sideways by up
				// to ±0.25 in x, bending the blade.
				drawLayer(stalkL * 0.5f, stalkL, 0.05f, 0.01f, 0.0f, 0.0f, random.nextFloat(0.5f) - 0.25f, 0.0f);
				
				popMatrix();
			}
		}

		public void drawLayer(float prevY, float y, 
				float prevR, float r, 
				float prevOfsetx, float prevOfsety,
				float xofset, float yofset) 
		{
			beginShape(TRIANGLE_STRIP);
			fill(branchColor);
			noStroke();
			
			for(int i = 0; i < sideAmount+1; i++) {
				drawVertex(i, y, r, xofset, yofset);
				drawVertex(i, prevY, prevR, prevOfsetx, prevOfsety);
			}
			endShape(TRIANGLE_STRIP);
		}	
		
		public void drawVertex(float i, float y, 
				float r, 
				float xofset, float yofset) 
		{
			float a = i/(sideAmount+0.001f);
			float x = (cos(TWO_PI*a) * r) + xofset;
			float z = (sin(TWO_PI*a) * r) + yofset;
			vertex(x, y, z);

			branchEndPos.x = x;
			branchEndPos.y = y;
			branchEndPos.z = z;
		}
	}
	
	/**
	 * A flat, slightly cupped leaf of length 1 along -y. Its size comes only from the caller's
	 * scale; context and random are not read.
	 */
	class Leaf extends PlantPart {
		/**
		 * Scratch points reused for every triangle; addTriangle reads them before they are
		 * overwritten.
		 */
		private PVector p1 = new PVector();
		private PVector p2 = new PVector();
		private PVector p3 = new PVector();
		int leafCol = color(50, 200, 60);
		
		Leaf() {
			
		}
		
		Leaf(int leafColor) {
			leafCol = leafColor;
		}
		
		@Override
		public void doInit(RandomSequence random) {
		}
		
		public void drawPart(PlantContext context, RandomSequence random) {
			final int leafSegments = 6;
			final float leafLength = 1.0f;
			final float leafWidth = 0.5f;
			final float upTilt = 0.3f;
			
			fill(leafCol);
			
			noStroke();
	
			
			beginShape(TRIANGLES);
			
			// Each of the 6 slices adds four triangles between the midrib and the edge, two on the
			// +x side and two on the -x side.
			for(int i = 0; i < leafSegments; ++i) {
				float relPos = map(i, 0.0f, leafSegments, 0.0f, 1.0f);
				float nextRelPos = map(i+1, 0.0f, leafSegments, 0.0f, 1.0f);
				
				leafEdgePoint(relPos, 0.5f * leafWidth, leafLength, upTilt, p1);
				leafCenterPoint(relPos, leafLength, p2);
				leafCenterPoint(nextRelPos, leafLength, p3);
				addTriangle(p1, p2, p3);
				
				leafCenterPoint(nextRelPos, leafLength, p1);
				leafEdgePoint(nextRelPos, 0.5f * leafWidth, leafLength, upTilt, p2);
				leafEdgePoint(relPos, 0.5f * leafWidth, leafLength, upTilt, p3);
				addTriangle(p1, p2, p3);
				
				leafCenterPoint(relPos, leafLength, p1);
				leafEdgePoint(relPos, -0.5f * leafWidth, leafLength, upTilt, p2);
				leafCenterPoint(nextRelPos, leafLength, p3);
				addTriangle(p1, p2, p3);
				
				leafEdgePoint(nextRelPos, -0.5f * leafWidth, leafLength, upTilt, p1);
				leafCenterPoint(nextRelPos, leafLength, p2);
				leafEdgePoint(relPos, -0.5f * leafWidth, leafLength, upTilt, p3);
				addTriangle(p1, p2, p3);
			}
			
			endShape();
		}
		
		public void leafCenterPoint(float relPos, float leafLen, PVector pos) {
			// The midrib runs straight from y = 0 to y = -leafLen.
			float y = mix(relPos, 0f, -leafLen);
			pos.x = 0.0f;
			pos.y = y;
			pos.z = 0.0f;
		}
		
		public void leafEdgePoint(float relPos, float leafR, float leafLen, float upTilt, PVector pos) {
			float cutoverPoint = 0.8f;
			// A square-root ramp of the width, from 0 at the base to 1 at 80% of the length.
			float baseW = pow(mapClamp(relPos, 0.0f, cutoverPoint, 0.0f, 1.0f), 0.5f);
			// A cosine falloff from 1 at 80% of the length to 0 at the tip, since TURN*0.5 is π.
			float tipW = 0.5f * (1.0f + cos(TURN * mapClamp(relPos, cutoverPoint, 1.0f, 0.0f, 1.0f)*0.5f));
			// Blending by relPos closes the leaf at both ends. Example: relPos 0.5 gives baseW ≈
			// 0.79 and tipW = 1, so w ≈ 0.90; relPos 1 gives tipW = 0, so w = 0.
			float w = mix(relPos, baseW, tipW);
			float x = 0.5f * leafR * w;
			// The edges lift by up to upTilt*|leafR| at mid-length, cupping the leaf. Example: 0.3
			// * 0.25 * sin(π/2) = 0.075.
			float z = 0.0f + upTilt * abs(leafR) * sin(0.5f * TURN * min(relPos, 1.0f - relPos));
			float y = mix(relPos, 0f, -leafLen);
			pos.x = x;
			pos.y = y;
			pos.z = z;
		}
	}

	/**
	 * Ties a root part to a ground position, a seed and an age context. It owns its own random
	 * stream, so plants drawn in any order give the same shapes.
	 */
	class Plant {
		PVector groundPos;
		PVector growDirection;
		
		long seed;
		PlantPart part;
		PlantContext context = new PlantContext();
		private RandomSequence random = new RandomSequence();
		
		Plant(PVector pos, long seed, PlantPart part) {
			this.seed = seed;
			this.part = part;
			this.groundPos = pos.copy();
			this.growDirection = new PVector(0, 0, 1.0f);
		}
		
		public void drawPlant() {
			
			// Reseeding before each draw replays the same random values every frame, so shapes
			// only change with age. All plants in setupPlants share seed 42, so they also share
			// the same yaw.
			random.setSeed(seed);
			
			pushMatrix();
			translate(groundPos.x, groundPos.y, groundPos.z);
			
			rotateY(random.nextFloat(0, 2.0f*PI));	
			
			// Parts that call fill or noStroke themselves override these defaults.
			noFill();
			stroke(255);	
			part.drawPart(context, random);
			
			popMatrix();
		}
		
		public void init(RandomSequence random) {
			part.init(random);
		}
	}

	/**
	 * age drives the geometry; plantAge is read only by Apple. drawPlants updates only age, so
	 * plantAge keeps its constructed value of 0.5.
	 */
	class PlantContext {
		float age = 0.5f;
		float plantAge = 0.5f;
		
		PlantContext(float age) {
			this.age = age;
			this.plantAge = age;
		}
		
		PlantContext() {
			
		}
		
		public PlantContext copy() {
			PlantContext copy = new PlantContext(this.age);
			copy.plantAge = this.plantAge;
			copy.age = this.age;
			return copy;
		}
	}

	class PlantPart {
		
		private ArrayList<PlantPart> childParts = new ArrayList<>();
		
		public ArrayList<PlantPart> getChildParts() { return childParts; }
		
		public void addChildPart(PlantPart part) {
			childParts.add(part);
		}
		
		/**
		 * A fixed order: the part's own doInit, then each child, each with a freshly derived
		 * sequence. Reordering these calls changes every seed handed out.
		 */
		public final void init(RandomSequence random) {
			doInit(random.nextRandom());
			for(PlantPart p : getChildParts()) {
				p.init(random.nextRandom());
			}
		}
		
		public void doInit(RandomSequence random) {			
		}
		
		public void drawPart(PlantContext context, RandomSequence random) {
			
		}
	}

	ArrayList<Plant> flowers = new ArrayList<>();
	
	float treeAge = 1.0f;
	float singleGrassAge = 1.0f;
	float singleFlowerAge = 1.0f;
	float grassPatchAge = 1.0f;
	float flowerPatchAge = 1.0f;
	
	Plant tree;
	Plant singleGrass;
	Plant singleFlower;
	Plant grassPatch;
	
	/**
	 * Plant construction order matters, because each Flower constructor draws from Processing's
	 * random().
	 */
	public void setupPlants() {
		RandomSequence setupSeq = new RandomSequence(21348);
		
		// Three nested levels of Branch with Leaf tips; the innermost Branch uses a Leaf as its
		// side part. The same part objects are drawn again for every branch occurrence.
		tree = new Plant(new PVector(0, 0, 0), 42, new Branch(new Leaf(), new Branch(new Leaf(), new Branch(new Leaf(), new Leaf()))));
		singleFlower = new Plant(new PVector(0, 0, 0), 42, new Flower(new Leaf(color(100, 100, 200)), new Leaf(), new PVector(0,0,0)));
		
		grassPatch = new Plant(new PVector(0, 0, 0), 42, new Grass(100, 30));
		singleGrass = new Plant(new PVector(0, 0, 0), 42, new Grass(1, 0));
		
		for(int i = 0; i < 75; ++i) {
			// 75 flowers with random petal colours (each channel 50–255) and positions in x and z
			// within [-12.5, 12.5).
			flowers.add(new Plant(new PVector(0,0,0), 42, 
				new Flower(new Leaf(color(random(50.0f,255.0f), random(50.0f,255.0f), random(50.0f,255.0f))), new Leaf(), new PVector(random(1.0f) * 25.0f - 12.5f,0,random(1.0f) * 25.0f - 12.5f))));
		}
	}
	
	public void drawPlants(float time) {
		tree.context.age = treeAge;
		singleGrass.context.age = singleGrassAge;
		singleFlower.context.age = singleFlowerAge;
		grassPatch.context.age = grassPatchAge;
		
		tree.drawPlant();
		grassPatch.drawPlant();
		singleGrass.drawPlant();
		pushMatrix();
		// Only the single flower is moved off centre, 3 units along x.
		translate(3.0f, 0, 0);
		singleFlower.drawPlant();
		popMatrix();
		
		for(Plant p : flowers) {
			p.context.age = flowerPatchAge;
			pushMatrix();
			p.drawPlant();
			popMatrix();
		}
	}

	/**
	 * A 128-bit xoroshiro128+-style generator. The seeds pass through hash, so nearby seeds give
	 * unrelated streams.
	 */
	class RandomSequence {
		long state0 = 0, state1 = 0;
		boolean haveExtraGaussian = false;
		private double extraGaussian;
		
		RandomSequence() {
			// Seeded from the clock, so output differs between runs unless setSeed is called, as
			// drawPlant does.
			setHashedSeed(hash(System.nanoTime()));
		}
		
		RandomSequence(long seed) {
			setHashedSeed(hash(seed));
		}
	    
	    /**
	     * An all-zero state would make nextLong return 0 forever, which is why each zero half is
	     * replaced.
	     */
	    public void setHashedSeed(long seed) {
	  		state0 = seed;
	  		state1 = hash(hash(seed));
	  		if(state0 == 0) state0 = 9045324987L;
	  		if(state1 == 0) state1 = 3912353188L;
	  	}

	  	/**
	  	 * The extra seeds are folded in one at a time, so their order changes the result. The long
	  	 * seeds from Plant widen to double here.
	  	 */
	  	public void setSeed(double seed, double... additionalSeeds) {
	  		long t = hash(Double.doubleToLongBits(seed));
	  		for(double j : additionalSeeds) {
	  			t = hash(t) ^ hash(Double.doubleToLongBits(j));
	  		}
	  		t = hash(t);
	  		haveExtraGaussian = false;
	  		setHashedSeed(t);
	  	}
	  	
	  	public boolean nextBoolean(double probabilityForTrue) {
	  		if(this.nextDouble() < probabilityForTrue) return true;
	  		return false;
	  	}
	  	
	  	public boolean nextBoolean(float probabilityForTrue) {
	  		if(this.nextFloat() < probabilityForTrue) return true;
	  		return false;
	  	}
	  	
	    /**
	     * Takes the high 32 bits of the 64-bit output.
	     */
	    public int nextInt() {
	        return (int) (nextLong() >> 32);
	    }
	    
	    public int nextInt(int minInt, int maxInt) {
	    	// Requires maxInt greater than minInt; equal bounds divide by zero. The result lies in
	    	// [minInt, maxInt).
	    	return Math.floorMod(nextInt(), maxInt - minInt) + minInt;
	    }
	    
	    public int nextInt(int maxInt) {
	    	return nextInt(0, maxInt);
	    }
	    
	    public float nextFloat() {
	        // 24 bits fit a float mantissa exactly, giving a value in [0, 1).
	        return nextBits(24) / ((float) (1L << 24));
	    }
	    
	    public float nextFloat(float max) {
	    	// A negative max throws, so callers must pass a non-negative range width.
	    	if(max < 0f) {
	    		throw new IllegalArgumentException("max should not be negative, but it was " + max);
	    	}
	    	return nextFloat() * max;
	    }
	    
	    public float nextFloat(float min, float max) {
	    	// The bounds can come in either order: (1, -1) covers the same [-1, 1) as (-1, 1).
	    	return PApplet.min(min, max) + nextFloat(PApplet.abs(max - min));
	    }
	    
	    public float nextGaussishFloat(float mean, float stdDev) {
	    	// The product of four uniforms in [-1, 1) clusters near 0 and never exceeds |stdDev|.
	    	// Its true standard deviation is stdDev/9, so 0.4 gives about 0.044.
	    	return nextFloat(-1.0f, 1.0f) * 
	    			nextFloat(-1.0f, 1.0f) * 
	    			nextFloat(-1.0f, 1.0f) * 
	    			nextFloat(-1.0f, 1.0f) * stdDev + mean;
	    }
	    
	    public double nextDouble() {
	        return nextBits(53) / ((double) (1L << 53));
	    }

	    private long nextBits(final int bits) {
	        // An unsigned shift keeps the top bits as a non-negative value.
	        return (nextLong() >>> (64 - bits));
	    }
	    
	  	public long nextLong()
	  	{
	  		long n0 = state0, n1 = state1;
	  		// The returned value is the sum of the states before the update.
	  		final long z = n0 + n1;
	  		n1 ^= n0;
	  		n0 = Long.rotateLeft(n0, 55);
	  		n0 ^= n1 ^ (n1 << 14);
	  		state0 = n0;
	  		state1 = Long.rotateLeft(n1, 36);
	  		return z;
	  	}
	  	
	  	public RandomSequence nextRandom() {
	  		// Consumes one value and seeds a new sequence from it, so a parent advances by exactly
	  		// one draw per child, however many the child uses.
	  		return new RandomSequence(nextLong());
	  	}
		
	  	/**
	      * Constant used in {@link #hash(long)}.
	      */
	      public static final long CONSTANT_A = 0xFF51AFD7ED558CCDL;

	      /**
	     * Constant used in {@link #hash(long)}.
	     */
	    public static final long CONSTANT_B = 0xC4CEB9FE1A85EC53L;
	  	
	  	public long hash(long input)
	  	{
	        long value = input;
	        // The xor-shift and multiply steps map 0 to 0, so a zero input is swapped for a fixed
	        // value first.
	        if (value == 0) {
	            value = 0x852728L; // can't be 0
	        }
	        value ^= value >>> 33;
	        value *= CONSTANT_A;
	        value ^= value >>> 33;
	        value *= CONSTANT_B;
	        value ^= value >>> 33;
	        return value;
	  	}	
	}

	class Value {
		float start = 0.0f;
		float end = 1.0f;
		boolean smooth = false;
		
		Value(boolean smooth) {
			this.smooth = smooth;
		}
		
		Value(float start, float end) {
			this(start, end, false);
		}
		
		Value(float start, float end, boolean smooth) {
			this.start = start;
			this.end = end;
			this.smooth = smooth;
		}
		
		Value() {
			
		}
		
		public float get() {
			return get(0.5f);
		}
		
		public float get(PlantContext context) {
			return get(context.age);
		}
		
		/**
		 * Smooth mode eases with a cosine. Example: pos 0.5 gives the midpoint in both modes, but
		 * smooth mode starts and ends with zero slope.
		 */
		public float get(float pos) {
			if(smooth) {
				return smoothMix(pos, start, end);
			} else {
				return mix(pos, start, end);
			}
		}
	}

	/**
	 * A flower with a stalk, a ring of petals at the top and two opposite leaves at half height.
	 * Each part is scaled by age, the petals and leaves by age squared.
	 */
	class Flower extends PlantPart {
		int petalAmount = 7;
		PlantPart petal;
		PlantPart stalk;
		PlantPart leaf;
		float petalLenght = 1.5f;
		float stalkLength = 3.0f;
		int branchColor = color(50, 200, 60);
		int sideAmount = 12;
		PVector branchEndPos = new PVector(0,0,0);
		PVector pos = new PVector(0,0,0);
		float flowerRot = 0.0f;
		
		Flower(PlantPart petal, PlantPart leaf, PVector pos) {
			this.petal = petal;
			this.pos = pos;
			// Processing's random() gives petal scale 1–2, stalk length 2.5–3.5 and a head twist
			// in [-1, 1), fixed at construction.
			this.petalLenght = 1.0f + random(1.0f);
			this.stalkLength = 2.5f + random(1.0f);
			this.leaf = leaf;
			flowerRot = random(-1.0f, 1.0f);
		}
		
		@Override
		public void doInit(RandomSequence random) {
			
		}
		
		@Override
		public void drawPart(PlantContext context, RandomSequence random) {
			
			pushMatrix();
			// pos is applied after the plant's random yaw, so the patch positions are rotated by
			// that yaw as well.
			translate(pos.x, pos.y, pos.z);
			{
				pushMatrix();
				// Flips the +y layer so the stalk grows along -y.
				rotateX(PI);
				
				drawLayer(0, stalkLength * context.age, 0.1f, 0.05f, 0.0f, 0.0f, 0.0f, 0.0f);
				popMatrix();
			}
			{
				pushMatrix();
				translate(0, -stalkLength * context.age, 0);
				scale(petalLenght * pow(context.age, 2));
				rotateX(HALF_PI);
				rotateY(0.5f + flowerRot);
				float rotateStep = TWO_PI / petalAmount;
				for(int i = 0; i < petalAmount; ++i) {
					// Not pushed per petal, so the rotations add up; after petalAmount steps the
					// head has turned a full circle.
					rotateZ(rotateStep);
					petal.drawPart(context, random.nextRandom());
				}
				popMatrix();
			}
			
			{
				pushMatrix();
				translate(0, -stalkLength * context.age * 0.5f, 0);
				scale(petalLenght * pow(context.age, 2));
				rotateY(0.5f);
				// This leaf and the next share a height and yaw but point in opposite directions.
				rotateX(PI*0.35f);

				leaf.drawPart(context, random.nextRandom());
				popMatrix();
			}
			
			{
				pushMatrix();
				translate(0, -stalkLength * context.age * 0.5f, 0);
				scale(petalLenght * pow(context.age, 2));
				rotateY(0.5f);
				rotateX(HALF_PI);
				rotateZ(PI);
				
				rotateX(-PI * 0.15f);
				leaf.drawPart(context, random.nextRandom());
				popMatrix();
			}
			popMatrix();
		}
		
		public void drawLayer(float prevY, float y, 
				float prevR, float r, 
				float prevOfsetx, float prevOfsety,
				float xofset, float yofset) 
		{
			beginShape(TRIANGLE_STRIP);
			fill(branchColor);
			noStroke();
			
			for(int i = 0; i < sideAmount+1; i++) {
				drawVertex(i, y, r, xofset, yofset);
				drawVertex(i, prevY, prevR, prevOfsetx, prevOfsety);
			}
			endShape(TRIANGLE_STRIP);
		}	
		
		public void drawVertex(float i, float y, 
				float r, 
				float xofset, float yofset) 
		{
			float a = i/(sideAmount+0.001f);
			float x = (cos(TWO_PI*a) * r) + xofset;
			float z = (sin(TWO_PI*a) * r) + yofset;
			vertex(x, y, z);

			branchEndPos.x = x;
			branchEndPos.y = y;
			branchEndPos.z = z;
		}
	}

	public float mix(float t, float a, float b) {
		// Linear; t outside [0,1] extrapolates beyond a or b.
		return (b - a) * t + a;
	}
	
	public double mix(double t, double a, double b) {
		return (b - a) * t + a;
	}
	
	public float smoothMix(float t, float a, float b) {
		// Cosine easing: t 0 gives a, t 1 gives b, t 0.5 gives the midpoint with zero slope at
		// both ends.
		float relPos = 0.5f * (1.0f + cos(map(t, 0.0f, 1.0f, PI, 2.0f * PI)));
		return mix(relPos, a, b);
	}
  
	
	/* * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 * constrains mapping extensions 
	 *
	 * * * * * * * * * * * * * * * * * * * * * * * * */

	/**
	 * Maps a value from the source range to the destination range.
	 * 
	 * Limit input values between source start and end points
	 */
	public float mapClamp(float value, 
					 float sourceStart, float sourceEnd, 
					 float destStart, float destEnd) {
		// Clamping first means outside inputs stick to the ends. Example: mapClamp(0.8, 0, 0.5, 0,
		// 70) = 70.
		return map(constrain(value, sourceStart, sourceEnd), 
				sourceStart, sourceEnd, 
				destStart, destEnd);
	}
	
	public float smoothMap(float value, 
						  float sourceStart, float sourceEnd, 
						  float destStart, float destEnd) {
		// Without clamping, inputs beyond the range keep following the cosine and swing back,
		// rather than extrapolating.
		float relPos = 0.5f * (1.0f + cos(map(value, sourceStart, sourceEnd, PI, 2.0f * PI)));
		return mix(relPos, destStart, destEnd);
	}
	
	public float smoothMapClamp(float value, 
							   float sourceStart, float sourceEnd, 
							   float destStart, float destEnd) {
		float relPos = 0.5f * (1.0f + cos(mapClamp(value, sourceStart, sourceEnd, PI, 2.0f * PI)));
		return mix(relPos, destStart, destEnd);
	}
	
	
	/* * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 * vector functions
	 *
	 * * * * * * * * * * * * * * * * * * * * * * * * */
	
	public void normal(PVector n) { normal(n.x, n.y, n.z); }
	
	public void vertex(PVector v) { vertex(v.x, v.y, v.z); }
	
	public void translate(PVector v) { translate(v.x, v.y, v.z); }
	
	private PVector t1 = new PVector();
	private PVector t2 = new PVector();
	/**
	 * Writes (p1-p2)×(p1-p3), which equals (p2-p1)×(p3-p1), into normal; its length is twice the
	 * triangle's area. t1 and t2 are shared scratch vectors.
	 */
	public PVector faceNormal(PVector p1, PVector p2, PVector p3, PVector normal) {
		t1.set(p1);
		t1.sub(p2);
		
		t2.set(p1);
		t2.sub(p3);
		
		t1.cross(t2, normal);
		return normal;
	}
	
	private PVector tNormal = new PVector();
	/**
	 * Sets one normal before the three vertices, giving flat shading. Must be called between
	 * beginShape(TRIANGLES) and endShape.
	 */
	public void addTriangle(PVector p1, PVector p2, PVector p3) 
	{
		faceNormal(p1, p2, p3, tNormal);	
		
		normal(tNormal);
		vertex(p1);
		
		vertex(p2);
		
		vertex(p3);
	}
	
	public void addTriangle(PVector p1, PVector p2, PVector p3, int c) 
	{
		addTriangle(p1, p2, p3, c, c, c);
	}
	
	/**
	 * Each vertex takes the fill set just before it.
	 */
	public void addTriangle(PVector p1, PVector p2, PVector p3, int c1, int c2, int c3) 
	{
		faceNormal(p1, p2, p3, tNormal);	
		
		normal(tNormal);
		fill(c1);
		vertex(p1);
		
		fill(c2);
		vertex(p2);
		
		fill(c3);
		vertex(p3);
	}
  
  static public void main(String[] passedArgs) {
    // The sketch class name comes first, and any command-line arguments are appended after it.
    String[] appletArgs = new String[] { "assydemo" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
