package org.valvilor.com.sollog;

import java.text.SimpleDateFormat;
import java.util.logging.Logger;

import org.valvilor.dto.BoatLog;
import org.valvilor.dto.BoatLogData;

public class SollogParser {
	
	private Logger log = Logger.getLogger(getClass().getName());
	
	/*
	 *  Parsing code for the sollog boat log html page
	 *  */
	public BoatLog parseBoatLog(String htmlString) {
		BoatLog sollog = new BoatLog();
		
		int pos = 0;
		//Parse entire table
		while((pos = htmlString.indexOf("</tr>", pos)) >= 0) {
			try {
				BoatLogData logData = new BoatLogData();
								
				StringBoundry boundry = getNextDataStringBoundry(htmlString, pos);
				String data = boundry.getSubstring(htmlString);
				
				// No further cell was found. Skip past this "</tr>" (5 chars) and look for the
				// next row.
				if(data == null) { 
					pos += 5;
					continue;
				}
				// Parsed in the default time zone. A cell not matching this pattern leaves the row out.
				logData.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(data));

				// "</td>" is 5 chars too, so this moves past the cell just read and the next
				// search finds the following one.
				pos = boundry.getEnd() + 5;
				boundry = getNextDataStringBoundry(htmlString, pos);
				logData.setRank(Integer.valueOf(boundry.getSubstring(htmlString)));
				
				pos = boundry.getEnd() + 5;
				boundry = getNextDataStringBoundry(htmlString, pos);
				logData.setRankDiff(Integer.valueOf(boundry.getSubstring(htmlString)));
				
				pos = boundry.getEnd() + 5;
				boundry = getNextDataStringBoundry(htmlString, pos);
				logData.setDbl(Double.valueOf(boundry.getSubstring(htmlString)));
				
				pos = boundry.getEnd() + 5;
				boundry = getNextDataStringBoundry(htmlString, pos);
				logData.setDblDiff(Double.valueOf(boundry.getSubstring(htmlString)));
				
				pos = boundry.getEnd() + 5;
				boundry = getNextDataStringBoundry(htmlString, pos);
				logData.setDtf(Double.valueOf(boundry.getSubstring(htmlString)));
				
				pos = boundry.getEnd() + 5;
				boundry = getNextDataStringBoundry(htmlString, pos);
				logData.setDtfDiff(Double.valueOf(boundry.getSubstring(htmlString)));		

				pos = boundry.getEnd() + 5;
				boundry = getNextDataStringBoundry(htmlString, pos);
				logData.setDistanceSinceLastLog(Double.valueOf(boundry.getSubstring(htmlString)));
				
				pos = boundry.getEnd() + 5;
				boundry = getNextDataStringBoundry(htmlString, pos);
				logData.setAvgCourseSinceLastLog(Double.valueOf(boundry.getSubstring(htmlString)));
				
				pos = boundry.getEnd() + 5;
				boundry = getNextDataStringBoundry(htmlString, pos);
				logData.setDistanceIn24h(Double.valueOf(boundry.getSubstring(htmlString)));
				
				pos = boundry.getEnd() + 5;
				sollog.addData(logData);
			} catch(Exception ex) {
				// A broken row is left out. pos is still inside it, or at the "</tr>" before it, so
				// moving 5 chars on makes the next search find this row's end.
				log.warning("Unable to parse boat sollog data: " + ex.getMessage());
				pos += 5;
			}
		}
		
		return sollog;
	}
	
	// Finds the next data string part of the html. Can return empty data...
	private StringBoundry getNextDataStringBoundry(String htmlString, int startPos) {
		int dataEndIndex = htmlString.indexOf("</td>", startPos);
		// Content starts after the last "\">" before "</td>", so cells need an attribute tag, e.g.
		// "<td class=\"r\">12</td>" gives "12".
		int dataStartIndex = htmlString.lastIndexOf("\">", dataEndIndex);
		return new StringBoundry(dataStartIndex + 2, dataEndIndex);
	}
	
	// Return start and end indexes for strings
	private static class StringBoundry {
		private int start;
		private int end;
		
		public StringBoundry(int start, int end) {
			this.start = start;
			this.end = end;
		}
		
		public String getSubstring(String str) {
			// end is -1 when no "</td>" follows.
			return (start >= 0 && end >= 0)? str.substring(start, end):null;
		}
		
		public int getEnd() {
			return end;
		}
	}

}
