/*
 * Builds RaceBoatTraces from SAX events for XML in which each boat element holds an id and a data
 * element of space-separated "x,y" points. Text is collected into a buffer that is cleared at
 * every start tag and read at the matching end tag. The boat being built is kept in
 * currentBoatTrace and is added to the result when its boat element closes.
 */
package org.valvilor.com.xml;

import java.util.StringTokenizer;

import org.valvilor.com.rest.XmlHandler;
import org.valvilor.dto.BoatTrace;
import org.valvilor.dto.PolyPoint;
import org.valvilor.dto.RaceBoatTraces;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BoatTracesDataContentHandler extends XmlHandler<RaceBoatTraces> {
	
	private StringBuffer buffer = new StringBuffer();
	private RaceBoatTraces boatTracesData = new RaceBoatTraces();
	private BoatTrace currentBoatTrace = null;
	
	@Override
	public RaceBoatTraces getValue() {
		return boatTracesData;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, 
			Attributes atts) throws SAXException {
		buffer.setLength(0);
				
		if(qName.equals("boat")) {
			currentBoatTrace = new BoatTrace();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Id and data elements that come before the first boat element are ignored.
		if(qName.equals("id") && currentBoatTrace != null) {
			currentBoatTrace.setBoatId(Long.valueOf(buffer.toString()));
		} else if(qName.equals("data") && currentBoatTrace != null) {
			populateBoatTracePoints(currentBoatTrace, buffer.toString());
		} else if(qName.equals("boat") && currentBoatTrace != null) {
			boatTracesData.addBoatTrace(currentBoatTrace);
		}
	}
	
	private void populateBoatTracePoints(BoatTrace trace, String dataStr) {
		StringTokenizer pointTokens = new StringTokenizer(dataStr, " ");
		while(pointTokens.hasMoreTokens()) {
			String pointStr = pointTokens.nextToken();
			int splitIndex = pointStr.indexOf(',');
			// For the token "1.5,2.0" this gives PolyPoint(1.5, 2.0). A token without a comma
			// makes substring(0, -1) throw, which ends the parse.
			PolyPoint pp = new PolyPoint(Double.parseDouble(pointStr.substring(0, splitIndex)), Double.parseDouble(pointStr.substring(splitIndex + 1)));
			trace.getTracePolyline().add(pp);
		}
		
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		this.buffer.append(ch, start, length);	
	}

}
