/*
 * Builds one WeatherData object from a weather XML document as a SAX parser streams it through
 * startElement, characters and endElement. The weathersystem element's attributes set the ids,
 * times, bounds and grid size, and each frame element opens a WeatherFrame whose U and V grids are
 * filled from the text of its U and V children. A frame is appended to the result when its closing
 * tag arrives. The weathersystem element has to be seen before any frame, because each frame's
 * grids are sized from the point counts it sets. Parsing is cut short at the first frame past
 * XmlToModelDecoder.maxWeatherTime.
 */
package org.valvilor.com.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.valvilor.com.rest.ControlledParseStopException;
import org.valvilor.com.rest.XmlHandler;
import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WeatherFrame;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WeatherDataContentHandler extends XmlHandler<WeatherData> {

    private static Logger log = Logger.getLogger(WeatherDataContentHandler.class.getName());

    /**
     * Parses every time attribute in the pattern year/month/day then 24-hour time, using the
     * default time zone.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Holds the text delivered since the most recent opening tag; populateWindValues reads it when
     * a U or V element closes.
     */
    private StringBuffer buffer;
    private WeatherData weatherData;
    // Frame currently being parsed; parsing stops at the first frame after
    // the maximum weather time, so later frames are never kept in memory
    private WeatherFrame currentFrame;

    public WeatherDataContentHandler() {
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        buffer = new StringBuffer();
        weatherData = new WeatherData();
        currentFrame = null;
    }

    @Override
    public WeatherData getValue() {
        // Returns the object being filled; after a controlled stop it holds only the frames closed
        // before the stop.
        return weatherData;
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        // Because the buffer is reset at every opening tag, a U or V element's grid is read only
        // from text that follows the last opening tag inside it.
        buffer.setLength(0);
        try {
            if (qName.equals("weathersystem")) {
                // A missing or non-numeric attribute throws NumberFormatException, which the
                // ParseException handler below does not catch, so it leaves this method.
                weatherData.setId(Long.valueOf(atts.getValue("id")));
                weatherData.setIssueDate(dateFormat.parse(atts.getValue("issue_time")));
                weatherData.setLastUpdated(dateFormat.parse(atts.getValue("last_updated")));
                weatherData.setLongitudeMin(Double.valueOf(atts.getValue("lon_min")));
                weatherData.setLongitudeMax(Double.valueOf(atts.getValue("lon_max")));
                weatherData.setLatitudeMin(Double.valueOf(atts.getValue("lat_min")));
                weatherData.setLatitudeMax(Double.valueOf(atts.getValue("lat_max")));
                weatherData.setNumberOfLatitudePoints(Integer.valueOf(atts.getValue("lat_n_points")));
                weatherData.setLatitudeIncerements(Double.valueOf(atts.getValue("lat_increment")));
                weatherData.setNumberOfLongitudePoints(Integer.valueOf(atts.getValue("lon_n_points")));
                weatherData.setLongitudeIncerements(Double.valueOf(atts.getValue("lon_increment")));
            } else if (qName.equals("frame")) {
                Date frameDate = dateFormat.parse(atts.getValue("target_time"));

                // A null limit keeps every frame. The test is strict, so a frame whose target time
                // equals the limit is still kept.
                if (XmlToModelDecoder.maxWeatherTime != null
                        && XmlToModelDecoder.maxWeatherTime.before(frameDate)) {
                    log.info("This frame is after " + XmlToModelDecoder.maxWeatherTime
                            + " skipping.");
                    currentFrame = null;
                    // currentFrame is cleared first so that no half-built frame can be added by a
                    // later endElement.
                    throw new ControlledParseStopException();
                } else {
                    // Each grid is sized longitude points by latitude points, as declared on
                    // weathersystem.
                    currentFrame = new WeatherFrame(
                            weatherData.getNumberOfLongitudePoints(),
                            weatherData.getNumberOfLatitudePoints());
                    currentFrame.setTargetTime(frameDate);
                }
            }
        } catch (ParseException ex) {
            // A bad date is only printed. The remaining attributes of that element are then
            // skipped and keep their previous values, and a frame with a bad date is left out.
            ex.printStackTrace();
            currentFrame = null;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // The null check drops frames whose date failed to parse. Kept frames are appended in
        // document order.
        if (qName.equals("frame") && currentFrame != null) {
            weatherData.getWeatherFrames().add(currentFrame);
        } else if (qName.equals("U") && currentFrame != null) {
            populateWindValues(currentFrame.getuPartLonLat());
        } else if (qName.equals("V") && currentFrame != null) {
            populateWindValues(currentFrame.getvPartLonLat());
        }
    }

    /**
     * Fills the grid from the buffered text: longitude rows separated by ';',
     * latitude values within a row separated by whitespace. Values beyond the
     * dimensions of the grid are ignored.
     *
     * @param windLonLat grid to fill, indexed [longitude][latitude]
     */
    private void populateWindValues(double windLonLat[][]) {
        // Example: with text "1 2;3 4;5" and a 2 by 2 grid, row 0 becomes 1,2 and row 1 becomes
        // 3,4. The third row is never read, and cells with no value keep their prior contents.
        StringTokenizer lonToken = new StringTokenizer(buffer.toString(), ";");
        int lonIndex = 0;
        while (lonToken.hasMoreTokens() && lonIndex < windLonLat.length) {
            int latIndex = 0;
            StringTokenizer latTokens = new StringTokenizer(lonToken.nextToken());
            while (latTokens.hasMoreTokens() && latIndex < windLonLat[lonIndex].length) {
                // A token that is not a number throws NumberFormatException out of endElement.
                windLonLat[lonIndex][latIndex] = Double.valueOf(latTokens.nextToken());
                ++latIndex;
            }
            ++lonIndex;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // A parser may deliver one text node in several chunks, so the chunks are appended rather
        // than replacing the buffer.
        buffer.append(ch, start, length);
    }

}
