/*
 * Calls MimeCheck and Tika methods directly in the test JVM, whose working directory supplies the
 * project's config/. It contrasts MimeTypeCheck with MimeTypeCheck2 and checks fileHeaderCheck
 * results and the exec and getFileExtension helpers, reusing the file builders of
 * MimeCheckProgramTest.
 */
package tika;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calls for other Java code, in this process: config/ is the project's own.
 */
class MimeCheckTest {

	@TempDir
	Path dir;

	@Test
	void zipFromSimpleMagicGoesOnToTikaOnlyInMimeTypeCheck() throws Exception {
		String jar = MimeCheckProgramTest.zip(dir.resolve("a.bin"), "META-INF/MANIFEST.MF").toString();
		// Only MimeTypeCheck refines the SimpleMagic zip result to java-archive; MimeTypeCheck2
		// keeps application/zip.
		assertEquals("application/java-archive", MimeCheck.MimeTypeCheck(jar));
		assertEquals("application/zip", MimeCheck.MimeTypeCheck2(jar));
	}

	@Test
	void bytesNoDetectorKnowsReachFileCommand() throws Exception {
		String file = Files.write(dir.resolve("a.dat"), new byte[] {(byte)0x93, 0x11, 0x7f, 0x02, (byte)0xe5}).toString();
		// System.out is swapped to capture the printed trace and restored in finally, even if an
		// assert fails.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
		try{
			assertEquals("application/octet-stream", MimeCheck.MimeTypeCheck(file));
			assertEquals("application/octet-stream", MimeCheck.MimeTypeCheck2(file));
		}finally{
			System.setOut(out);
		}
		String printed = captured.toString(StandardCharsets.UTF_8);
		// With limit -1 trailing empties stay, so pieces minus one counts the marker: once per
		// call, two in all.
		assertEquals(2, printed.split("3차 file system : application/octet-stream", -1).length - 1, printed);
	}

	@Test
	void fileHeaderCheckGivesBaseTypeAndTikaTheFullContentType() throws Exception {
		String text = Files.writeString(dir.resolve("a.txt"), "hello\n").toString();
		assertEquals("text/plain", MimeCheck.fileHeaderCheck(text));
		assertTrue(Tika.fileHeaderMimeType(text).startsWith("text/plain; charset="));
		assertEquals("ENCRYT", MimeCheck.fileHeaderCheck(MimeCheckProgramTest.pdf(dir.resolve("s.pdf"), "secret").toString()));
		assertEquals("image/vnd.dwg", MimeCheck.fileHeaderCheck(MimeCheckProgramTest.dwg(dir.resolve("x.dwg")).toString()));
	}

	@Test
	void execReturnsTextAfterLastColonOrFail() {
		// The result is the text after the last colon, trimmed: "a: b: c" gives "c"; a command
		// that cannot run gives FAIL.
		assertEquals("c", MimeCheck.exec("echo a: b: c"));
		assertEquals("FAIL", MimeCheck.exec("no-such-command-here"));
	}

	@Test
	void fileExtensionIsTextAfterLastDot() {
		// "a.tar.gz" gives "gz"; a name with no dot gives an empty string.
		assertEquals("gz", MimeCheck.getFileExtension("a.tar.gz"));
		assertEquals("", MimeCheck.getFileExtension("README"));
	}
}
