/*
 * Checks the helpers under assydemo's jobs without opening a window: seeded random sequences and
 * their bounds, clamped and eased mapping, Value, and PlantContext copies. Each inner class is
 * built through a plain assydemo instance.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The rules the demo's jobs rest on; these need no window.
 */
public class RulesTest {
	/**
	 * Inner classes need an enclosing assydemo. JUnit's default lifecycle makes a new test
	 * instance, and so a new sketch, for each test method.
	 */
	assydemo sketch = new assydemo();

	@Test
	public void oneSeedReplaysOneSequence() {
		assydemo.RandomSequence a = sketch.new RandomSequence();
		assydemo.RandomSequence b = sketch.new RandomSequence();
		a.setSeed(42);
		b.setSeed(42);
		for(int i = 0; i < 20; ++i) {
			assertEquals(a.nextLong(), b.nextLong());
		}
		a.setSeed(1, 2, 3);
		b.setSeed(1, 3, 2);
		// The seeds (1, 2, 3) and (1, 3, 2) hold the same values in a different order, and they
		// must give different first draws.
		assertNotEquals(a.nextLong(), b.nextLong(), "the order of the extra seeds must count");
	}

	@Test
	public void nextRandomGivesDifferentChildrenAndMovesTheParentOn() {
		assydemo.RandomSequence parent = sketch.new RandomSequence(7);
		assydemo.RandomSequence twin = sketch.new RandomSequence(7);
		assertNotEquals(parent.nextRandom().nextLong(), parent.nextRandom().nextLong());
		twin.nextLong();
		twin.nextLong();
		// The twin skips two longs and then matches the parent. So each nextRandom() call takes
		// exactly one long from the parent.
		assertEquals(twin.nextLong(), parent.nextLong());
	}

	@Test
	public void drawsStayWithinTheirBounds() {
		assydemo.RandomSequence random = sketch.new RandomSequence(7);
		// Marks which of 0, 1 and 2 come up. Seeing all three over 1000 draws shows the lower
		// bound is reached while n stays below 3.
		boolean[] seen = new boolean[3];
		for(int i = 0; i < 1000; ++i) {
			int n = random.nextInt(0, 3);
			assertTrue(n >= 0 && n < 3, "nextInt(0, 3) gave " + n);
			seen[n] = true;
			float up = random.nextFloat(2.0f, 5.0f);
			// Reversed bounds must still land in [2, 5).
			float down = random.nextFloat(5.0f, 2.0f);
			assertTrue(up >= 2.0f && up < 5.0f, "nextFloat(2, 5) gave " + up);
			assertTrue(down >= 2.0f && down < 5.0f, "nextFloat(5, 2) gave " + down);
			float g = random.nextGaussishFloat(3.0f, 0.5f);
			// The draws must stay within the mean plus or minus the spread, 2.5 to 3.5, with both
			// ends included.
			assertTrue(g >= 2.5f && g <= 3.5f, "nextGaussishFloat(3, 0.5) gave " + g);
		}
		assertArrayEquals(new boolean[] { true, true, true }, seen);
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> random.nextFloat(-1.0f));
		assertEquals("max should not be negative, but it was -1.0", e.getMessage());
	}

	@Test
	public void clampedMapsHoldTheirEndValues() {
		// The arguments are the value, the input range, then the output range. 0.25 lies halfway
		// along 0 to 0.5, so the result is 35, while values outside the input range hold 0 or 70.
		assertEquals(0.0f, sketch.mapClamp(-1.0f, 0.0f, 0.5f, 0.0f, 70.0f));
		assertEquals(70.0f, sketch.mapClamp(2.0f, 0.0f, 0.5f, 0.0f, 70.0f));
		assertEquals(35.0f, sketch.mapClamp(0.25f, 0.0f, 0.5f, 0.0f, 70.0f), 1e-4f);
		assertEquals(10.0f, sketch.smoothMapClamp(-1.0f, 0.0f, 1.0f, 10.0f, 20.0f), 1e-4f);
		assertEquals(20.0f, sketch.smoothMapClamp(2.0f, 0.0f, 1.0f, 10.0f, 20.0f), 1e-4f);
	}

	@Test
	public void smoothMixEasesFromAToB() {
		assertEquals(10.0f, sketch.smoothMix(0.0f, 10.0f, 20.0f), 1e-4f);
		// The midpoint maps to the middle, so the easing is symmetric about t = 0.5.
		assertEquals(15.0f, sketch.smoothMix(0.5f, 10.0f, 20.0f), 1e-4f);
		assertEquals(20.0f, sketch.smoothMix(1.0f, 10.0f, 20.0f), 1e-4f);
		// A plain Value is linear: 2 + 0.25 * (4 - 2) = 2.5. With the flag set, the same quarter
		// point reads lower, at 2.292893.
		assertEquals(2.5f, sketch.new Value(2.0f, 4.0f).get(0.25f), 1e-4f);
		assertEquals(2.292893f, sketch.new Value(2.0f, 4.0f, true).get(0.25f), 1e-4f);
	}

	@Test
	public void contextCopyKeepsThePlantAge() {
		assydemo.PlantContext context = sketch.new PlantContext(0.7f);
		context.age = 0.4f;
		// The copy keeps plantAge 0.7, and changing the copy's age leaves the original at 0.4.
		assydemo.PlantContext copy = context.copy();
		copy.age = 0.2f;
		assertEquals(0.7f, copy.plantAge);
		assertEquals(0.4f, context.age);
	}
}
