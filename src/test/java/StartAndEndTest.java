import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The demo started as its users start it, through its main in a JVM of its own; this needs a
 * display and a sound device, which .ci/run starts.
 */
public class StartAndEndTest {
	@Test
	public void runsUntilStopNowReachesOneThenEnds() throws Exception {
		// stopNow climbs to 1 over 178 rows, six seconds at 222 BPM and 8 rows a beat.
		String tracks = "<track name='stopNow'><key row='0' value='0' interpolation='1'/><key row='178' value='1' interpolation='1'/></track>";
		// The same java binary and classpath as this test, run from the folder holding
		// data/syncdata.rocket.
		Process demo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "assydemo")
				.directory(JobsTest.sketchFolder(tracks).toFile()).inheritIO().start();
		try {
			// For the first six seconds stopNow is still below 1, so the process must still be
			// running. Startup time only adds margin.
			assertFalse(demo.waitFor(6, TimeUnit.SECONDS), "the demo ended while stopNow was below 1");
			assertTrue(demo.waitFor(60, TimeUnit.SECONDS), "the demo did not end once stopNow reached 1");
			assertEquals(0, demo.exitValue());
		} finally {
			// Kills a demo that has not ended, so it cannot outlive the test. Once the demo has
			// ended, this does nothing.
			demo.destroyForcibly();
		}
	}
}
