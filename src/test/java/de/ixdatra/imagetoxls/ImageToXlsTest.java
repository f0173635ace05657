/*
 * Checks the image-to-spreadsheet converter end to end: a 3x2 PNG is written to a temporary
 * directory, the program is started in a separate JVM with -image= and -target= arguments, and its
 * merged console output and the resulting workbook are inspected. The success case reads the sheet
 * named Test back with POI. It expects one filled cell per pixel, fill colours matching each
 * pixel's RGB with alpha ignored, and one cell style per distinct colour. The failure cases expect
 * the help example to be printed while the process still exits with status 0.
 */
package de.ixdatra.imagetoxls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs {@link ImageToXls} as its users start it, in a child JVM, since main hands the work to a
 * thread and returns at once.
 */
public class ImageToXlsTest {
	private static final String HELP_EXAMPLE = "example: java -jar imageToXlsx.jar -image=test.png -target=test.xlsx";

	/**
	 * 3x2 pixels: red three times, green twice and one half transparent pixel.
	 */
	private static final int[][] PIXELS = { { 0xFFFF0000, 0xFF00FF00, 0xFFFF0000 },
			{ 0x80336699, 0xFFFF0000, 0xFF00FF00 } };

	/**
	 * JUnit injects a fresh directory for each test, so both tests can reuse the file names in.png
	 * and out.xlsx.
	 */
	@TempDir
	Path dir;

	@Test
	public void convertsEachPixelToAFilledCell() throws Exception {
		File image = writeImage();
		File target = dir.resolve("out.xlsx").toFile();

		String output = run("-image=" + image, "-target=" + target);

		assertTrue(output.contains("[create Row 0000]...\n[create Row 0001]...\n"), output);
		assertTrue(output.contains("Operation durration was "), output);
		assertFalse(output.contains(HELP_EXAMPLE), output);
		try (XSSFWorkbook wb = new XSSFWorkbook(target)) {
			XSSFSheet sheet = wb.getSheet("Test");
			List<Short> styles = new ArrayList<>();
			for (int row = 0; row < PIXELS.length; row++) {
				// getLastCellNum is the last cell index plus one, so each row must hold exactly 3
				// cells.
				assertEquals(PIXELS[0].length, sheet.getRow(row).getLastCellNum());
				for (int column = 0; column < PIXELS[row].length; column++) {
					XSSFCell cell = sheet.getRow(row).getCell(column);
					int rgb = PIXELS[row][column];
					// The shifts and byte casts keep only red, green and blue. For 0x80336699 the
					// 0x80 alpha is dropped and the expected fill is 0x33, 0x66, 0x99.
					assertArrayEquals(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb },
							cell.getCellStyle().getFillForegroundColorColor().getRGB());
					styles.add(cell.getCellStyle().getIndex());
				}
			}
			// Each colour has one style, reused for its repeats.
			assertEquals(styles.get(0), styles.get(2));
			assertEquals(styles.get(0), styles.get(4));
			assertEquals(styles.get(1), styles.get(5));
			// Styles are collected row by row, so indices 0, 2 and 4 are red and 1 and 5 are
			// green. The third style belongs to the half transparent pixel.
			assertEquals(3, styles.stream().distinct().count());
		}
	}

	@Test
	public void printsHelpWhenAFlagIsMissingOrTheFilesFail() throws Exception {
		File image = writeImage();
		File target = dir.resolve("out.xlsx").toFile();

		assertTrue(run("-image=" + image).contains(HELP_EXAMPLE));
		assertTrue(run("-image=" + dir.resolve("missing.png"), "-target=" + target).contains(HELP_EXAMPLE));
		assertFalse(target.exists());
		File text = dir.resolve("in.txt").toFile();
		Files.writeString(text.toPath(), "no image");
		assertTrue(run("-image=" + text, "-target=" + target).contains(HELP_EXAMPLE));
		assertFalse(target.exists());
		// Giving the path as a separate argument after -image, rather than as -image=path, must
		// also yield the help text.
		assertTrue(run("-image", image.getPath(), "-target=" + target).contains(HELP_EXAMPLE));
		assertTrue(run("-image=" + image, "-target=" + dir.resolve("missing").resolve("out.xlsx"))
				.contains(HELP_EXAMPLE));
	}

	private File writeImage() throws Exception {
		BufferedImage image = new BufferedImage(PIXELS[0].length, PIXELS.length, BufferedImage.TYPE_INT_ARGB);
		for (int row = 0; row < PIXELS.length; row++) {
			for (int column = 0; column < PIXELS[row].length; column++) {
				image.setRGB(column, row, PIXELS[row][column]);
			}
		}
		File file = dir.resolve("in.png").toFile();
		// PNG keeps the alpha channel, so the half transparent pixel reaches the program
		// unchanged.
		ImageIO.write(image, "png", file);
		return file;
	}

	/**
	 * Start the program in a child JVM on the test class path.
	 * 
	 * @return what it printed
	 */
	private static String run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), ImageToXls.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merging standard error into standard output captures the help text whichever stream it
		// is written to.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to end of stream before waitFor, so the child cannot block on a full
		// pipe.
		String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
		// Every case, the failures included, must end with exit code 0.
		assertEquals(0, process.waitFor(), output);
		return output;
	}
}
