/*
 * Runs MimeCheck and Tika as child java processes in a fresh temporary directory per test and
 * checks the last stdout line. Static helpers, reused by MimeCheckJarIT and MimeCheckTest, build
 * inputs (a config folder, PDFs with or without a user password, a one-entry zip, a fixed-header
 * file) and launch the child on the test classpath; a test writes config before calling mimeCheck.
 */
package tika;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MimeCheck and Tika as programs: each run is a child java process in a temporary working
 * directory, since MimeCheck ends with System.exit.
 */
class MimeCheckProgramTest {

	static final String CLASSPATH = System.getProperty("java.class.path");
	static final String PROPERTIES = "timeout=10\ntimeout2=10\nextention=zip\n";

	@TempDir
	Path dir;

	/** Runs java with the given arguments in workDir; returns its stdout lines. */
	static List<String> java(Path workDir, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		command.addAll(Arrays.asList(args));
		// Stderr is discarded so its pipe cannot fill; workDir is the child's working directory,
		// where it finds config/.
		Process p = new ProcessBuilder(command).directory(workDir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Stdout is read to its end before waitFor, which avoids blocking on a full pipe.
		List<String> lines = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).lines().toList();
		// Every run must exit with status 0, including runs whose last line is a FAIL result.
		assertEquals(0, p.waitFor());
		return lines;
	}

	static String last(List<String> lines) {
		return lines.get(lines.size()-1);
	}

	/** Writes workDir/config with the shipped tika-config.xml and, unless null, config.properties. */
	static void config(Path workDir, String properties) throws IOException {
		Path config = Files.createDirectories(workDir.resolve("config"));
		// Copies from the project's config folder; the copy throws if the target already exists.
		Files.copy(Path.of("config/tika-config.xml"), config.resolve("tika-config.xml"));
		if(properties != null){
			Files.writeString(config.resolve("config.properties"), properties);
		}
	}

	/**
	 * With a non-null userPassword the one-page PDF is encrypted, with owner password "owner" and
	 * default permissions.
	 */
	static Path pdf(Path file, String userPassword) throws IOException {
		try(PDDocument doc = new PDDocument()){
			doc.addPage(new PDPage());
			if(userPassword != null){
				doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
			}
			doc.save(file.toFile());
		}
		return file;
	}

	/**
	 * The single entry holds one manifest line; named META-INF/MANIFEST.MF, it reads as a Java
	 * archive.
	 */
	static Path zip(Path file, String entry) throws IOException {
		try(ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(file))){
			zos.putNextEntry(new ZipEntry(entry));
			zos.write("Manifest-Version: 1.0\n".getBytes(StandardCharsets.US_ASCII));
			zos.closeEntry();
		}
		return file;
	}

	/**
	 * 2048 bytes: the six ASCII header bytes, then zeros; the tests expect image/vnd.dwg from it.
	 */
	static Path dwg(Path file) throws IOException {
		byte[] bytes = new byte[2048];
		System.arraycopy("AC1009".getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, 6);
		return Files.write(file, bytes);
	}

	List<String> mimeCheck(String... args) throws Exception {
		// Runs tika.MimeCheck in dir with args appended, so the shared dir and any config written
		// there apply.
		List<String> command = new ArrayList<String>(Arrays.asList("-cp", CLASSPATH, "tika.MimeCheck"));
		command.addAll(Arrays.asList(args));
		return java(dir, command.toArray(new String[0]));
	}

	@Test
	void listedExtensionGoesToSimpleMagicFirstAndOthersToTika() throws Exception {
		config(dir, PROPERTIES);
		List<String> text = mimeCheck(Files.writeString(dir.resolve("a.txt"), "hello\n").toString());
		assertTrue(text.contains("=============== tika 1차 ==============="));
		assertEquals("text/plain", last(text));

		List<String> zip = mimeCheck(zip(dir.resolve("a.zip"), "a.txt").toString());
		assertTrue(zip.contains("=============== simpleMagic 1차 ==============="));
		assertEquals("application/zip", last(zip));
	}

	@Test
	void encryptedPdfGivesEncrytAndAutoCadErrorGivesDwg() throws Exception {
		config(dir, PROPERTIES);
		assertEquals("ENCRYT", last(mimeCheck(pdf(dir.resolve("secret.pdf"), "secret").toString())));
		assertEquals("image/vnd.dwg", last(mimeCheck(dwg(dir.resolve("x.dwg")).toString())));
	}

	@Test
	void tikaCutOffByTimeoutGoesToMimeTypeCheck2() throws Exception {
		// timeout=0 makes the Tika pass run out, so the result comes from the MimeTypeCheck2 path.
		config(dir, "timeout=0\nextention=zip\n");
		List<String> lines = mimeCheck(pdf(dir.resolve("a.pdf"), null).toString());
		assertTrue(lines.contains("extCheck interrupt - 10 seconds exceed!!"));
		assertTrue(lines.contains("SimpleMagic 2차 MimeType-2 : application/pdf"));
		assertEquals("application/pdf", last(lines));
	}

	@Test
	void missingArgumentOrConfigFails() throws Exception {
		// No argument gives FAIL(0); a file without config/, or with a config.properties holding
		// only timeout, gives FAIL(1).
		assertEquals("FAIL(0)", last(mimeCheck()));
		Path file = Files.writeString(dir.resolve("a.txt"), "hello\n");
		assertEquals("FAIL(1)", last(mimeCheck(file.toString())));
		config(dir, "timeout=10\n");
		assertEquals("FAIL(1)", last(mimeCheck(file.toString())));
	}

	@Test
	void tikaListsEachFileOfExtFolderWithFullContentType() throws Exception {
		config(dir, null);
		// Builds D:/EXT under the working directory; Tika prints each file path and then its
		// content type on the next line.
		Path ext = Files.createDirectories(dir.resolve("D:").resolve("EXT"));
		Files.writeString(ext.resolve("a.txt"), "hello\n");
		List<String> lines = java(dir, "-cp", CLASSPATH, "tika.Tika");
		String type = lines.get(lines.indexOf("D:/EXT/a.txt")+1);
		assertTrue(type.startsWith("text/plain; charset="), type);
	}
}
