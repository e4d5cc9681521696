package tika;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The built jar, started from a folder that holds no config/: it must read target/config, and
 * find the parsers that the build merged into it (ENCRYT needs the PDF parser).
 */
class MimeCheckJarIT {

	@Test
	void jarFindsConfigBesideItself(@TempDir Path dir) throws Exception {
		String jar = Path.of("target/mimecheck.jar").toAbsolutePath().toString();
		Path pdf = MimeCheckProgramTest.pdf(dir.resolve("a.pdf"), null);
		assertEquals("application/pdf", MimeCheckProgramTest.last(MimeCheckProgramTest.java(dir, "-jar", jar, pdf.toString())));
		Path secret = MimeCheckProgramTest.pdf(dir.resolve("secret.pdf"), "secret");
		assertEquals("ENCRYT", MimeCheckProgramTest.last(MimeCheckProgramTest.java(dir, "-jar", jar, secret.toString())));
	}
}
