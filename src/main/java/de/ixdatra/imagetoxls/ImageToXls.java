package de.ixdatra.imagetoxls;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Convert pictures to XLS(X) compatible files.
 * <p>
 * Limitations:
 * <p>
 * - max. 16384 columns<br>
 * - max. 1048576 rows<br>
 * - max. 64000 different color values<br>
 */
public class ImageToXls {
	private static final String DURRATION_PATTERN = "Operation durration was %dms.";
	private static final String DOT = ".";
	private static final String CONSOLE_PATTERN = "[create Row %04d]";
	private static final String SHEET_NAME = "Test";
	private static final String EMPTY = "";
	private static final String PARAM_IMAGE_FILENAME = "-image";
	private static final String PARAM_TARGET_FILENAME = "-target";

	private static final int COLUMN_WIDTH = 742;
	/**
	 * Static, so colors stay listed across calls within the same run.
	 */
	private static List<XSSFColor> usedColors = new ArrayList<XSSFColor>();

	/**
	 * main entry-point.
	 */
	public static void main(final String[] args) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean errorOccurred = false;
				long beginTimestamp = System.currentTimeMillis();
				// Both flags must be present. An empty argument list prints the help.
				if (!isArgsEmpty(args) && isArgsComplete(args)) {
					String imageFilename = getFilenameFromArgs(args, PARAM_IMAGE_FILENAME);
					String targetFilename = getFilenameFromArgs(args, PARAM_TARGET_FILENAME);

					if (imageFilename != null && targetFilename != null
							&& new File(imageFilename).exists()) {
						List<List<Integer[]>> colors = readColors(imageFilename);
						errorOccurred = colors == null || convertToXls(colors, targetFilename);
					} else {
						errorOccurred = true;
					}

					System.out.println(
							String.format(DURRATION_PATTERN, System.currentTimeMillis() - beginTimestamp));
				} else {
					errorOccurred = true;
				}

				// Any failure, including a missing image file, ends with the help text.
				if (errorOccurred) {
					printHelp();
				}
			}

			private void printHelp() {
				System.out.println("ImageToXls");
				System.out.println("**********");
				System.out.println(EMPTY);
				System.out.println("required parameters:");
				System.out.println("\t-image \t\t- absolute path to image");
				System.out.println("\t-target \t- absolute path to destination file");
				System.out.println(EMPTY);
				System.out.println("image requirements:");
				System.out.println("\t-max. width\t 16384 px");
				System.out.println("\t-max. height\t 1048576 px");
				System.out.println("\t-max. unique color values\t 64000");
				System.out.println(EMPTY);
				System.out.println("example: java -jar imageToXlsx.jar -image=test.png -target=test.xlsx");
			}
		}).start();
	}

	/**
	 * Handle XLS conversion.
	 * 
	 * @param colors
	 *            list with color-informations
	 * @param targetFilename
	 *            target filepath
	 * @return true if the conversion failed otherwise false
	 */
	private static boolean convertToXls(List<List<Integer[]>> colors, String targetFilename) {
		boolean operationFail = true;
		// The target file is opened before any cell is built, so it is created or truncated even
		// when the conversion later fails. The workbook and the stream are closed in either case.
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream fileOut = new FileOutputStream(targetFilename)) {
			XSSFSheet sheet = wb.createSheet(SHEET_NAME);

			int rowNum = 0;
			XSSFCellStyle lastCellStyle = null;
			StylesTable stylesTable = wb.getStylesSource();
			for (List<Integer[]> dataRow : colors) {
				int cellNum = 0;
				XSSFRow row = sheet.createRow(rowNum);
				System.out.print(String.format(CONSOLE_PATTERN, rowNum));

				for (Integer[] data : dataRow) {
					System.out.print(DOT);

					XSSFColor color = new XSSFColor(new Color(data[0], data[1], data[2]));

					XSSFCellStyle cellStyle = findCellStyle(color, lastCellStyle, stylesTable);
					row.createCell(cellNum).setCellStyle(cellStyle);

					// Width is in 1/256 of a character, so 742 gives cells about 2.9 characters
					// wide. It is set again for the same column index on every row.
					sheet.setColumnWidth(cellNum, COLUMN_WIDTH);

					cellNum++;
				}
				System.out.println(EMPTY);
				rowNum++;
			}
			wb.write(fileOut);
			// Reached only after the write succeeded. Any IOException leaves the result true,
			// which means failure.
			operationFail = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return operationFail;
	}

	/**
	 * Find or create {@link XSSFCellStyle}.
	 */
	private static XSSFCellStyle findCellStyle(XSSFColor c, XSSFCellStyle lastCellStyle, StylesTable stylesTable) {
		XSSFCellStyle cellStyle = null;

		// A color not yet in usedColors always gets a new style. A known color reuses
		// lastCellStyle only if its fill RGB matches. With no lastCellStyle, the style table is
		// searched instead.
		if (usedColors.contains(c)) {
			if (lastCellStyle != null) {
				byte[] lastRgb = lastCellStyle.getFillForegroundColorColor().getRGB();
				byte[] rgb = c.getRGB();

				if (Arrays.equals(lastRgb, rgb)) {
					cellStyle = lastCellStyle;
				}
			} else {
				cellStyle = findStyle(stylesTable, c);
				lastCellStyle = cellStyle;
			}
		} else {
			usedColors.add(c);
		}
		
		// A new style is made when neither reuse path found one.
		if (cellStyle == null) {
			cellStyle = createCellStyle(stylesTable, c);
		}
		return cellStyle;
	}

	private static XSSFCellStyle createCellStyle(StylesTable stylesTable, XSSFColor c) {
		XSSFCellStyle cellStyle = stylesTable.createCellStyle();
		cellStyle.setFillForegroundColor(c);
		cellStyle.setFillBackgroundColor(c);
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		return cellStyle;
	}

	/**
	 * Find {@link XSSFCellStyle} in {@link StylesTable}.
	 */
	private static XSSFCellStyle findStyle(StylesTable stylesTable, XSSFColor c) {
		XSSFCellStyle cellStyle = null;
		// Linear scan that returns the first style whose foreground fill RGB matches, or null.
		for (int i = 0; i < stylesTable.getNumCellStyles(); i++) {
			XSSFCellStyle style = stylesTable.getStyleAt(i);
			XSSFColor xssfColor = style.getFillForegroundColorColor();
			if (xssfColor != null && Arrays.equals(xssfColor.getRGB(), c.getRGB())) {
				cellStyle = style;
				break;
			}
		}
		return cellStyle;
	}

	/**
	 * Read colors from given picture, one list of RGB values per pixel row.
	 * 
	 * @return the rows, or null if the file can't be read as an image
	 */
	private static List<List<Integer[]>> readColors(String imageFilename) {
		List<List<Integer[]>> result = new ArrayList<>();
		try {
			File imageFile = new File(imageFilename);
			BufferedImage image = ImageIO.read(imageFile);
			// ImageIO returns null when no reader knows the file's format.
			if (image == null) {
				return null;
			}

			// y walks pixel rows and x walks columns. The result is indexed [row][column].
			for (int y = 0; y < image.getHeight(); y++) {
				List<Integer[]> row = new ArrayList<>();

				for (int x = 0; x < image.getWidth(); x++) {
					int clr = image.getRGB(x, y);
					// The masks drop the alpha byte. For example, 0xFF336699 gives red 51, green
					// 102 and blue 153.
					Integer[] rgb = new Integer[] { (clr & 0x00ff0000) >> 16, (clr & 0x0000ff00) >> 8,
							clr & 0x000000ff };
					row.add(rgb);
				}
				result.add(row);
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Read value from args
	 * 
	 * @return the filename
	 */
	private static String getFilenameFromArgs(String args[], String param) {
		String result = null;

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith(param) && arg.length() > param.length()) {
				// Skips one separator character after the flag, so "-image=test.png" yields
				// "test.png". The first argument starting with the flag and holding more wins; a
				// bare flag gives no value.
				result = arg.substring(param.length() + 1);
				break;
			}
		}
		return result;
	}

	/**
	 * check if all params are set
	 */
	private static boolean isArgsComplete(String[] args) {
		boolean containTarget = false;
		boolean containImage = false;

		for (String arg : args) {
			// Only the prefixes are checked here. The values are extracted later.
			if (arg.startsWith(PARAM_IMAGE_FILENAME)) {
				containImage = true;
			}

			if (arg.startsWith(PARAM_TARGET_FILENAME)) {
				containTarget = true;
			}
		}

		if (containTarget && containImage) {
			return true;
		}

		return false;
	}

	/**
	 * check if no params are given
	 */
	private static boolean isArgsEmpty(String[] args) {
		// A null array counts as not empty.
		if (args != null && args.length == 0) {
			return true;
		}

		return false;
	}
}
