/*
 * Unit tests for Util's number parsing, text, date, file and logging helpers. The default locale
 * is set to US once, so formatted numbers and dates compare against fixed strings. The files test
 * works in temporary folders and swaps user.dir only around the logApp call.
 */
package global.util;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.util.PGInterval;

public class UtilTest {
   @BeforeClass
   public static void locale() {
      Locale.setDefault(Locale.US);
   }

   @Test
   public void numbers() {
      // Commas are ignored and K, M and b multiply by a thousand, a million and a billion:
      // "1,500K" is 1,500,000.
      assertEquals(1500000, Util.atoi("1,500K"));
      assertEquals(2000000000L, Util.atol("2b"));
      assertEquals(1500000.0, Util.atod("1.5M"), 0);
      assertEquals(0, Util.atoi(""));
      // atoi gives the default 7 for "1.5K", while atod takes "1.5M".
      assertEquals(7, Util.atoi("1.5K", 7));
      assertEquals(-1.0, Util.atod("abc", -1.0), 0);
      assertEquals(9L, Util.atol(null, 9L));
      // ntoi truncates 3.9 to 3, and ntoi also parses text with suffixes.
      assertEquals(3, Util.ntoi(new BigDecimal("3.9")));
      assertEquals(2000, Util.ntoi("2k"));
      assertEquals(5L, Util.ntol(5));
      assertEquals(2.5, Util.ntod(new BigDecimal("2.5")), 0);
      assertEquals(0.0, Util.ntod(null), 0);
      // Negative places round to the left of the point: 1234 at -2 is 1200.
      assertEquals(2.35, Util.round(2.345, 2), 1e-9);
      assertEquals(1200.0, Util.round(1234, -2), 0);
      // With true the empty string counts as a number.
      assertTrue(Util.isNumber("", true));
      assertFalse(Util.isNumber("x", true));
   }

   @Test
   public void text() {
      // Every trailing character from the set is removed, however they are mixed.
      assertEquals("a", Util.rtrim("a,, ", ", "));
      assertEquals("007", Util.lpad("7", '0', 3));
      // quote doubles apostrophes, while singleQuote escapes them with a backslash.
      assertEquals("'it''s'", Util.quote("it's"));
      assertEquals("'it\\'s'", Util.singleQuote("it's"));
      assertEquals("\"a\\\"b\"", Util.doubleQuote("a\"b"));
      // Only < is escaped, and the newline becomes <br/>.
      assertEquals("&lt;b><br/>", Util.br("<b>\n"));
      assertEquals("", Util.toString((Object) null, "%d"));
      assertEquals("005", Util.toString(5, "%03d"));
      assertEquals("x", Util.toString("%d", (Object) "x"));
      // "page" is removed whatever its case, but "pageSize" stays; the result gets a leading "?",
      // is empty if nothing is left, and an empty name removes nothing.
      assertEquals("?a=1&b=3&pageSize=5", Util.getQueryString("a=1&page=2&b=3&pageSize=5", "PAGE"));
      assertEquals("", Util.getQueryString("page=2", "page"));
      assertEquals("?page=2", Util.getQueryString("page=2", ""));
      assertEquals("ab", Util.getValidFilename("a/b*"));
      // Intervals print as years, months, days and hh:mm:ss.mmm; a negative one gets a single
      // leading sign.
      assertEquals("1Y 0M 2D 01:02:03.500", Util.toString(new PGInterval(1, 0, 2, 1, 2, 3.5)));
      assertEquals("-00:05:07.000", Util.toString((Object) new PGInterval(0, 0, 0, 0, -5, -7)));
   }

   @Test
   public void dates() {
      Date d = Util.aToDate("31/01/2020");
      // One month after 31 January 2020 is clamped to 29 February.
      assertEquals("29/02/2020", Util.dateToStr(Util.add(d, Calendar.MONTH, 1)));
      assertEquals("2020-02-01 00:00", Util.dateToStr(Util.add(d, Calendar.DAY_OF_MONTH, 1), "yyyy-MM-dd HH:mm"));
      assertNull(Util.aToDate("not a date"));
      // 36 hours is one whole day, and swapping the arguments flips the sign.
      assertEquals(1, Util.dateDiff(new Date(36 * 3600000L), new Date(0)));
      assertEquals(-1, Util.dateDiff(new Date(0), new Date(36 * 3600000L)));
      // 125250 ms prints as 002:05 250, minutes and seconds then milliseconds.
      assertTrue(Util.diff(new Date(0), new Date(125250), 125250).endsWith("Diff: 002:05 250"));
      assertEquals(17, Util.getUID().length());
   }

   @Test
   public void files() throws Exception {
      File from = Files.createTempDirectory("from").toFile();
      File to = Files.createTempDirectory("to").toFile();
      Files.write(new File(from, "a.txt").toPath(), "one\ntwo\nthree\n".getBytes());
      Files.write(new File(from, "b.csv").toPath(), new byte[1536]);
      // The extension "CSV" matches b.csv regardless of case, and 1536 bytes shows as "1.50 K".
      DataTable dt = Util.getFileList(from.getPath(), new String[] { "CSV" }, "files");
      assertEquals(1, dt.getRowCount());
      assertEquals("1.50 K", dt.getRowData(0, "file_size_str"));
      assertEquals(2, Util.getFileList(from.getPath(), "all").getRowCount());
      assertEquals(0, Util.getFileList(from + "/none", "none").getRowCount());
      // A count of 2 reads two lines, each followed by the separator, and 0 reads them all; a
      // missing file returns a message instead of throwing.
      assertEquals("one|two|", Util.readFromFile(from + "/a.txt", 2, "|"));
      assertEquals("one|two|three|", Util.readFromFile(from + "/a.txt", 0, "|"));
      assertTrue(Util.readFromFile(from + "/none.txt", 0, "|").startsWith("Cannot read file: "));

      String[] msg = new String[1];
      assertTrue(Util.moveFile("a.txt", from.getPath(), to.getPath(), msg));
      assertTrue(new File(to, "a.txt").exists());
      // The second move fails because the file has already left "from".
      assertFalse(Util.moveFile("a.txt", from.getPath(), to.getPath(), msg));
      assertTrue(msg[0].startsWith("Cannot move file a.txt"));
      // Folder names that differ only in case return true, even though "x" does not exist.
      assertTrue(Util.moveFile("x", "/same", "/SAME", msg));

      // logApp appends to the day's file under <user.dir>\log\<project>, written with Windows separators
      String dir = System.getProperty("user.dir");
      // user.dir is restored in finally so later tests see the real working folder.
      System.setProperty("user.dir", to.getPath());
      try {
         Util.logApp("proj", "logged", null, new Exception("top", new RuntimeException("root cause")));
      } finally {
         System.setProperty("user.dir", dir);
      }
      String log = Util.readFromFile(to + "\\log\\proj\\WebAppLog_" + Util.dateToStr(new Date(), "yyyy_MM_dd") + ".txt", 0, "\n");
      assertTrue(log.contains("\nlogged\n"));
      // The exception's cause is written under "Caused By:".
      assertTrue(log.contains("Caused By:\nclass java.lang.RuntimeException: root cause"));
   }
}
