import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MainTest {
	@Test
	public void windChill() {
		assertEquals(21.2, Main.calcTemp(30, 10), 0.05);
		// Out of the formula's range (calm, or above 50) the temperature stays as it is.
		assertEquals(20, Main.calcTemp(20, 0), 0);
		assertEquals(80, Main.calcTemp(80, 10), 0);
	}

	@Test
	public void fromFileJoinsLinesWithoutSeparators() throws Exception {
		File file = File.createTempFile("forecast", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), "{\"a\":\n[1,\n2]}\n".getBytes());
		assertEquals("{\"a\":[1,2]}", Main.fromFile(file.getPath()));
	}
}
