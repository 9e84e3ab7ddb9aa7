/*
 * Fetches one boat's log page from the sollog host and turns it into a BoatLog. getBoatLog builds
 * the request path, RestHandler does the GET and SollogParser parses the returned text.
 */
package org.valvilor.com;

import org.valvilor.com.rest.RestHandler;
import org.valvilor.com.rest.RestHandlerBasic;
import org.valvilor.com.sollog.SollogParser;
import org.valvilor.dto.BoatLog;

public class SollogCommunicator {
	
	// The system property "sollog.host" ("host:port") overrides the host.
	private static String host = System.getProperty("sollog.host", "sollog.example");
	private static String boatRequest = "/sollog/boat/";
	
	public RestHandler restHandler = new RestHandlerBasic(host);
	private SollogParser parser = new SollogParser(); 
		
	public BoatLog getBoatLog(String name, long raceId) {
		// For boat "sample_boat" in race 750 the path is /sollog/boat/750/sample_boat/.
		String output = restHandler.doGet(boatRequest + raceId + "/" + name + "/");		
		return parser.parseBoatLog(output);
	}
	
	public static void main(String[] args) {
		SollogCommunicator communicator = new SollogCommunicator();
		communicator.getBoatLog("sample_boat", 750);
	}

}
