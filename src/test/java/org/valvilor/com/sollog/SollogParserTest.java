package org.valvilor.com.sollog;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.valvilor.dto.BoatLog;
import org.valvilor.dto.BoatLogData;

public class SollogParserTest {

	private static final String ROW = "<tr><td class=\"time\">%s</td><td class=\"num\">%s</td><td class=\"num\">%s</td>"
			+ "<td class=\"num\">%s</td><td class=\"num\">-0.5</td><td class=\"num\">317.1</td><td class=\"num\">-9.0</td>"
			+ "<td class=\"num\">9.0</td><td class=\"num\">332.0</td><td class=\"num\">242.3</td></tr>\n";

	@Test
	public void readsEveryRowOfTheLogTable() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		String html = "<html><body><h1>me</h1><table class=\"log\">\n<tr><th>Time (UTC)</th><th>Rank</th></tr>\n"
				+ String.format(ROW, "2026-12-17 09:00", "3", "-1", "12.5")
				+ String.format(ROW, "2026-12-17 08:00", "4", "0", "13.0") + "</table></body></html>";
		BoatLog log = new SollogParser().parseBoatLog(html);
		assertEquals(2, log.getBoatLogs().size());
		BoatLogData newest = log.getBoatLogs().get(0);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-17 09:00"), newest.getTime());
		assertEquals(3, newest.getRank());
		assertEquals(-1, newest.getRankDiff());
		assertEquals(12.5, newest.getDbl(), 0);
		assertEquals(-0.5, newest.getDblDiff(), 0);
		assertEquals(317.1, newest.getDtf(), 0);
		assertEquals(-9.0, newest.getDtfDiff(), 0);
		assertEquals(9.0, newest.getDistanceSinceLastLog(), 0);
		assertEquals(332.0, newest.getAvgCourseSinceLastLog(), 0);
		assertEquals(242.3, newest.getDistanceIn24h(), 0);
		assertEquals(4, log.getBoatLogs().get(1).getRank());

		BoatLog broken = new SollogParser().parseBoatLog(html.replace(">12.5<", ">n/a<"));
		assertEquals("a broken row is left out, the rows after it stay", 1, broken.getBoatLogs().size());
		assertEquals(4, broken.getBoatLogs().get(0).getRank());
	}
}
