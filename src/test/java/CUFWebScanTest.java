/*
 * Runs the applet end to end: setUp points twain.sources at a temporary folder of scanner folders
 * and starts an UploadServer on a free loopback port that stores into an archive folder. Each test
 * makes scanners of blank PNG sheets, adjusts config, builds a WebScanPage, calls process() or
 * findScanners(), then checks the queued answer and the stored PDFs. The page reads config only
 * when asked, so changes must precede the call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

/** Drives CUFWebScan through the example page host, the stand-ins and the upload server stand-in. */
public class CUFWebScanTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final Properties config = new Properties();
	private File scanners;
	private File archive;
	private UploadServer server;

	@Before
	public void setUp() throws Exception {
		scanners = temp.newFolder("scanners");
		archive = temp.newFolder("archive");
		System.setProperty("twain.sources", scanners.getPath());
		// Port 0 takes any free port; codeBase and sURL use the one port() reports.
		server = new UploadServer(0, archive.toPath());
		config.load(new StringReader("sDSNames=A\nsDocClassName=Faktury\nsProcessId=1\nsActivityId=2\nsFileName=Skan żółw 1\n"
				+ "sDescription=\nsHmMapping=\nsUploader=jan\nsJsFunction=f\nbNewVersion=false\nbEnableDuplex=false\n"
				+ "bColor=true\nbOpenMenu=false\niResolution=50"));
		config.setProperty("sURL", codeBase());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String codeBase() {
		return "http://localhost:" + server.port();
	}

	/**
	 * Sheets become 1.png, 2.png and so on; TwainSource sorts names as strings, so past nine
	 * sheets 10.png would come before 2.png.
	 */
	private File scanner(String name, int sheets) throws Exception {
		File folder = new File(scanners, name);
		folder.mkdir();
		for (int i = 1; i <= sheets; i++) {
			ImageIO.write(new BufferedImage(21, 29, BufferedImage.TYPE_INT_RGB), "png", new File(folder, i + ".png"));
		}
		return folder;
	}

	private WebScanPage page() throws Exception {
		return new WebScanPage(new URL(codeBase()), config);
	}

	/** Scans as the page's process() call does and returns the CUF_webScanResults arguments. */
	private Object[] scan() throws Exception {
		WebScanPage page = page();
		page.applet.process();
		return page.awaitAnswer(60);
	}

	private File storedPdf() {
		File[] stored = archive.listFiles();
		assertEquals(1, stored.length);
		return stored[0];
	}

	private static int pages(File pdf) throws Exception {
		return new PdfReader(pdf.getPath()).getNumberOfPages();
	}

	@Test
	public void scansEverySheetIntoOnePdfAndUploadsIt() throws Exception {
		scanner("A", 2);
		Object[] answer = scan();
		// answer[2] is the id that prefixes the stored name; with an empty archive the first
		// upload is stored as 1 Skan żółw 1.pdf.
		assertEquals("ok", answer[0]);
		File pdf = storedPdf();
		assertEquals(answer[2] + " Skan żółw 1.pdf", pdf.getName());
		assertEquals(2, pages(pdf));
	}

	@Test
	public void listsTheScannersJoinedBySemicolons() throws Exception {
		scanner("B", 1);
		scanner("A", 1);
		WebScanPage page = page();
		page.applet.findScanners();
		// B was made first, but listSources sorts the folders.
		assertArrayEquals(new Object[] {"A;B"}, page.awaitAnswer(60));
	}

	@Test
	public void takesTheFirstListedScannerNamedIgnoringCaseButNotSpaces() throws Exception {
		scanner("A", 2);
		scanner("B", 1);
		// Nothing matches the empty list, and " a" fails on its space although case is ignored.
		for (String names : new String[] {"", " a"}) {
			config.setProperty("sDSNames", names);
			assertEquals(names, "warning", scan()[0]);
		}
		config.setProperty("sDSNames", "b;A");
		assertEquals("ok", scan()[0]);
		// Two pages mean scanner A: both names match, and the first match in the sorted source
		// list wins, not the first name in sDSNames.
		assertEquals(2, pages(storedPdf()));
	}

	@Test
	public void clampsTheResolutionTo50To800Dpi() throws Exception {
		scanner("A", 1);
		// 0 dpi is raised to 50, giving round(50 × 210 / 25.4) = 413 pixels across; 1200 is
		// lowered to 800, giving 6614.
		for (int[] dpiWidth : new int[][] {{0, 413}, {1200, 6614}}) {
			config.setProperty("iResolution", String.valueOf(dpiWidth[0]));
			assertEquals("ok", scan()[0]);
			File pdf = storedPdf();
			PdfDictionary images = new PdfReader(pdf.getPath()).getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
			PdfName image = (PdfName) images.getKeys().iterator().next();
			assertEquals(dpiWidth[1], images.getAsStream(image).getAsNumber(PdfName.WIDTH).intValue());
			pdf.delete();
		}
	}

	@Test
	public void anUnreadableSheetDiscardsTheWholeScan() throws Exception {
		// 1.png is readable, but 2.png is three bytes ImageIO can't decode; scanNextSheet throws
		// on it, and nothing at all is uploaded.
		Files.write(new File(scanner("A", 1), "2.png").toPath(), new byte[] {1, 2, 3});
		assertEquals("error", scan()[0]);
		assertEquals(0, archive.list().length);
	}

	@Test
	public void anUploadOutsideTheCodeBaseOrRefusedByTheServerIsAnError() throws Exception {
		scanner("A", 1);
		// The same server, reached by a host other than the code base's localhost.
		config.setProperty("sURL", "http://127.0.0.1:" + server.port());
		assertEquals("error", scan()[0]);
		config.setProperty("sURL", codeBase());
		// An empty docClassName makes the server answer -1 and store nothing.
		config.setProperty("sDocClassName", "");
		assertEquals("error", scan()[0]);
		assertEquals(0, archive.list().length);
	}

	@Test
	public void namesAnUnnamedScanByDateAndTime() throws Exception {
		scanner("A", 1);
		config.setProperty("sFileName", "");
		Object[] answer = scan();
		String name = storedPdf().getName();
		assertTrue(name, name.matches(answer[2] + " Document - \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.pdf"));
	}
}
