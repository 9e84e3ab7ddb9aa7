/*
 * Turns XML response strings into the application's data objects: own boat, competitor boats, race
 * lists and details, weather info and grids, boat traces, map tiles, delayed commands and chat
 * messages. Each public decode method parses its input into a fresh DOM document, finds a root
 * element by tag name and walks its child nodes. A private populate helper per object type matches
 * each child's element name and copies the parsed text into a setter. Child nodes with unknown
 * names, including whitespace text nodes, fall through every branch and are ignored. Any parse or
 * conversion failure comes back as an unchecked RuntimeException wrapping the original exception.
 */
package org.valvilor.com.xml;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.valvilor.dto.Boat;
import org.valvilor.dto.BoatPolarData;
import org.valvilor.dto.BoatTrace;
import org.valvilor.dto.ChatMessage;
import org.valvilor.dto.ChatRoom;
import org.valvilor.dto.Command;
import org.valvilor.dto.CompetitorBoat;
import org.valvilor.dto.Course;
import org.valvilor.dto.CourseType;
import org.valvilor.dto.MapPolygon;
import org.valvilor.dto.MapTile;
import org.valvilor.dto.MyBoat;
import org.valvilor.dto.PolyPoint;
import org.valvilor.dto.RaceBoatTraces;
import org.valvilor.dto.RaceDetails;
import org.valvilor.dto.RaceShort;
import org.valvilor.dto.RaceUpdate;
import org.valvilor.dto.Waypoint;
import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WeatherFrame;
import org.valvilor.dto.WeatherInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds no state between calls apart from the logger and the static weather time limit, so one
 * instance can serve many decode calls in sequence.
 */
public class XmlToModelDecoder {
	/**
	 * Pattern for every timestamp parsed here (weather issue, update and frame times, command
	 * times and chat times), for example "2012/03/01 18:30:00"; it is parsed in the JVM's default
	 * time zone.
	 */
	private static final String dateFormatString = "yyyy/MM/dd HH:mm:ss";

	/**
	 * When set, WeatherDataContentHandler stops at the first frame after this time.
	 */
	public static Date maxWeatherTime = null;

	/**
	 * Used only for fine and finer trace output of decoded boats, traces and tile bounds.
	 */
	private Logger log = Logger.getLogger(this.getClass().getName());

	// Parser factory that does not resolve external entities
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
		// A new factory is built for every decode call, so no parser configuration is shared
		// between calls.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException if the parser implementation does not
		// recognise a feature name, and every caller wraps that exception into a RuntimeException.
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return dbFactory;
	}
	
	/**
	 * Requires exactly one element named "boat" anywhere in the document, otherwise it fails. Each
	 * child of that element is offered first to the general boat fields and then to the own-boat
	 * fields; a name known to neither helper is skipped.
	 */
	public MyBoat decodeMyBoat(String xml) {
		try {
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc;
            doc = dBuilder.parse(new InputSource(new StringReader(xml)));
            
            // getElementsByTagName searches the whole tree, so a second "boat" element at any
            // depth also makes the count differ from one.
            NodeList boatNodeList = doc.getElementsByTagName("boat");
            if(boatNodeList == null || boatNodeList.getLength() != 1) {
            	throw new Exception("No boat");
            }
            
            NodeList boatNodeAttrList = boatNodeList.item(0).getChildNodes();

            MyBoat boat = new MyBoat();
            for(int i = 0; i < boatNodeAttrList.getLength(); i++) {
            	populateBoat(boat, boatNodeAttrList.item(i));
            	populateMyBoat(boat, boatNodeAttrList.item(i));
            }
            return boat;
            
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } 
	}

	/**
	 * Only the boat list is filled; the result comes entirely from decodeCompetitorBoats on the
	 * same XML.
	 */
	public RaceUpdate decodeRaceUpdate(String xml) {
		RaceUpdate race = new RaceUpdate();
		
		race.setBoats(decodeCompetitorBoats(xml));
		
		return race;
    }
	
	/**
	 * Expects exactly one "boats" element. Each child of it is treated as one boat, and each of
	 * that child's own children is offered to both the general and the competitor populate
	 * helpers.
	 */
	public List<CompetitorBoat> decodeCompetitorBoats(String xml) {
		try {
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc;
            doc = dBuilder.parse(new InputSource(new StringReader(xml)));
            
            NodeList boatsNodeList = doc.getElementsByTagName("boats");
            if(boatsNodeList == null || boatsNodeList.getLength() != 1) {
            	throw new Exception("No boats");
            }
            
            NodeList boatNodeList = boatsNodeList.item(0).getChildNodes();
            
            List<CompetitorBoat> boats = new ArrayList<CompetitorBoat>();
            for(int b = 0; b < boatNodeList.getLength(); b++) {
	            // Whitespace text nodes between boat elements also pass through this loop; they
	            // have no named children, so the resulting boat keeps a null name and is dropped
	            // by the check below.
	            NodeList boatNodes = boatNodeList.item(b).getChildNodes();
	
	            CompetitorBoat boat = new CompetitorBoat();
	            for(int i = 0; i < boatNodes.getLength(); i++) {
	            	populateBoat(boat, boatNodes.item(i));
	            	populateCompetitorBoat(boat, boatNodes.item(i));
	            }
	            // A boat is kept only if a "name" child was seen; entries without a name are
	            // discarded silently rather than failing.
	            if(boat.getName() != null) {
	            	log.fine("Added boat: " + boat.getName());
	            	boats.add(boat);
	            }
            }
            return boats;
            
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } 
	}

	/**
	 * Fills the fields shared by own and competitor boats. Numeric text is parsed without
	 * trimming, so an element must hold only the number; surrounding whitespace raises
	 * NumberFormatException.
	 */
	private void populateBoat(Boat boat, Node attrNode) {
		if(attrNode.getNodeName().equals("id")) {
			boat.setId(Long.valueOf(attrNode.getTextContent()));
		} else if(attrNode.getNodeName().equals("name")) {
			boat.setName(attrNode.getTextContent());
		} else if(attrNode.getNodeName().equals("lon")) {
			boat.setLongitude(Double.valueOf(attrNode.getTextContent()));
		} else if(attrNode.getNodeName().equals("lat")) {
			boat.setLatitude(Double.valueOf(attrNode.getTextContent()));
		} else if(attrNode.getNodeName().equals("cog")) {
			// Course over ground arrives in radians and is stored in degrees by dividing by the
			// size of one degree in radians; for example, 3.14159 becomes about 180.0.
			boat.setCourse(Double.valueOf(attrNode.getTextContent()) / (Math.PI / 180.0));
		} else if(attrNode.getNodeName().equals("ranking")) {
			boat.setRanking(Integer.valueOf(attrNode.getTextContent()));
		} else if(attrNode.getNodeName().equals("current_leg")) {
			boat.setLeg(Integer.valueOf(attrNode.getTextContent()));
		} else if(attrNode.getNodeName().equals("dtg")) {
			boat.setDistanceToGo(Double.valueOf(attrNode.getTextContent()));
		} else if(attrNode.getNodeName().equals("dbl")) {
			boat.setDisctanceBehindLeader(Double.valueOf(attrNode.getTextContent()));
		}
    }
	
	/**
	 * Colour channels and boat type are only read for competitor boats; each channel is stored as
	 * a separate integer.
	 */
	private void populateCompetitorBoat(CompetitorBoat boat, Node attrNode) {
		if(attrNode.getNodeName().equals("color_R")) {
			boat.setColorRed(Integer.valueOf(attrNode.getTextContent()));
		} else if(attrNode.getNodeName().equals("color_G")) {
			boat.setColorGreen(Integer.valueOf(attrNode.getTextContent()));
		} else if(attrNode.getNodeName().equals("color_B")) {
			boat.setColorBlue(Integer.valueOf(attrNode.getTextContent()));
		} else if(attrNode.getNodeName().equals("type")) {
			boat.setType(attrNode.getTextContent());
		}
    }

	/**
	 * The two wind angles are converted from radians to degrees the same way as the course, while
	 * wind speed, speed over ground and efficiency are stored as given.
	 */
	private void populateMyBoat(MyBoat boat, Node attrNode) {
		if(attrNode.getNodeName().equals("twa")) {
			boat.setTrueWindAngleDeg(Double.valueOf(attrNode.getTextContent()) / (Math.PI / 180.0));
		} else if(attrNode.getNodeName().equals("twd")) {
			boat.setTrueWindDirectionDeg(Double.valueOf(attrNode.getTextContent()) / (Math.PI / 180.0));
		} else if(attrNode.getNodeName().equals("tws")) {
			boat.setTrueWindSpeed(Double.valueOf(attrNode.getTextContent()));
		} else if(attrNode.getNodeName().equals("sog")) {
			boat.setSpeedOverGround(Double.valueOf(attrNode.getTextContent()));
		} else if(attrNode.getNodeName().equals("efficiency")) {
			boat.setEfficiency(Double.valueOf(attrNode.getTextContent()));
		} else if(attrNode.getNodeName().equals("last_cmd_type")) {
			// The text must equal a CourseType constant name exactly, case included, otherwise
			// valueOf throws IllegalArgumentException and the whole decode fails.
			boat.setLastCommandType(CourseType.valueOf(attrNode.getTextContent()));
		} else if(attrNode.getNodeName().equals("start_time")) {
			// Start and finish times are kept as raw strings and are not parsed with the date
			// pattern.
			boat.setStartTime(attrNode.getTextContent());
		} else if(attrNode.getNodeName().equals("finish_time")) {
			boat.setFinishingTime(attrNode.getTextContent());
		}
    }
	
	/**
	 * Unlike the other list decoders, a missing or duplicated "races" element yields an empty list
	 * instead of an exception.
	 */
	public List<RaceShort> decodeRaces(String xml) {
        try {
        	List<RaceShort> raceList = new ArrayList<RaceShort>();
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));
            NodeList racesNodeList = doc.getElementsByTagName("races");
            
            if(racesNodeList == null || racesNodeList.getLength() != 1) {
            	return raceList;
            }
            NodeList raceNodeList = racesNodeList.item(0).getChildNodes();
            for(int i = 0; i < raceNodeList.getLength(); i++) {
            	// Each child of "races", including whitespace text nodes, is decoded;
            	// decodeRaceShort returns null when no id was found, which removes those entries.
            	RaceShort race = decodeRaceShort(raceNodeList.item(i).getChildNodes());
            	if(race != null) {
            		raceList.add(race);
            	}
            }
            return raceList;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } 
    }
	
	/**
	 * Expects exactly one "race" element. Each child is offered first to the short-race fields
	 * (id, name, description, message, start time) and then to the detail fields, so both groups
	 * fill the same RaceDetails object.
	 */
	public RaceDetails decodeRaceDetails(String xml) {
		try {
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc;
            doc = dBuilder.parse(new InputSource(new StringReader(xml)));
            
            NodeList raceNodeList = doc.getElementsByTagName("race");
            if(raceNodeList == null || raceNodeList.getLength() != 1) {
            	throw new RuntimeException("No race in xml");
            }
            NodeList raceNodeAttrList = raceNodeList.item(0).getChildNodes();

            RaceDetails race = new RaceDetails();
            for(int i = 0; i < raceNodeAttrList.getLength(); i++) {
            	populateRaceShort(race, raceNodeAttrList.item(i));
            	populateRaceDetails(race, raceNodeAttrList.item(i));
            }
            return race;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } 
    }
    
    /**
     * Returns null instead of an empty object when the node list had no "id" child, and its caller
     * relies on that to filter out non-race nodes.
     */
    private RaceShort decodeRaceShort(NodeList raceNodeList) {
        RaceShort race = new RaceShort();
        for(int i = 0; i < raceNodeList.getLength(); i++) {
            populateRaceShort(race, raceNodeList.item(i));
        }
        if (race.getRaceId() == null) {
        	race = null;
        }
        return race;
    }

    /**
     * Shared by the race list and the race detail decoders, so a change here affects both results.
     */
    private void populateRaceShort(RaceShort race, Node attrNode) {
    	if(attrNode.getNodeName().equals("id")) {
    		race.setRaceId(Long.valueOf(attrNode.getTextContent()));
    	} else if(attrNode.getNodeName().equals("name")) {
            race.setName(attrNode.getTextContent());
        } else if(attrNode.getNodeName().equals("description")) {
        	race.setDescription(attrNode.getTextContent());
        } else if(attrNode.getNodeName().equals("message")) {
            race.setMessage(attrNode.getTextContent());
        } else if(attrNode.getNodeName().equals("start_time")) {
        	race.setStartTime(attrNode.getTextContent());
        } 
    }
    
    /**
     * Handles scalar race settings and three nested groups: the course, the boat polar data and
     * the chat rooms. A repeated "course" or "boat" element replaces the earlier object, while
     * each "chatroom" is appended.
     */
    private void populateRaceDetails(RaceDetails race, Node attrNode) {
    	if(attrNode.getNodeName().equals("race_type")) {
    		race.setRaceType(attrNode.getTextContent());
    	} else if(attrNode.getNodeName().equals("archived")) {
            // Only the exact text "True" counts as archived; "true" or "TRUE" give false. This
            // differs from the case-insensitive Boolean.valueOf used for the polar "syk" flag.
            race.setArchived("True".equals(attrNode.getTextContent()));
        } else if(attrNode.getNodeName().equals("minlon")) {
        	race.setMinLongitude(Double.valueOf(attrNode.getTextContent()));
        } else if(attrNode.getNodeName().equals("maxlon")) {
            race.setMaxLongitude(Double.valueOf(attrNode.getTextContent()));
        } else if(attrNode.getNodeName().equals("minlat")) {
            race.setMinLatitude(Double.valueOf(attrNode.getTextContent()));
        } else if(attrNode.getNodeName().equals("maxlat")) {
            race.setMaxLatitude(Double.valueOf(attrNode.getTextContent()));
        } else if(attrNode.getNodeName().equals("weatherurl")) {
            race.setWeatherUrl(attrNode.getTextContent());
        } else if(attrNode.getNodeName().equals("tilemap")) {
            race.setTileMap(attrNode.getTextContent());
        } else if(attrNode.getNodeName().equals("course")) {
            Course course = new Course();
            NodeList courseNodeList = attrNode.getChildNodes();
            for(int i = 0; i < courseNodeList.getLength(); i++) {
                populateCourse(course, courseNodeList.item(i));
            }
            race.setCourse(course);
        } else if(attrNode.getNodeName().equals("boat")) {
            BoatPolarData boatPolarData = new BoatPolarData();
            NodeList polarNodeList = attrNode.getChildNodes();
            for(int i = 0; i < polarNodeList.getLength(); i++) {
                populateBoatPolarData(boatPolarData, polarNodeList.item(i));
            }
            race.setBoatPolarData(boatPolarData);
        } else if(attrNode.getNodeName().equals("chatrooms")) {
            NodeList roomNodeList = attrNode.getChildNodes();
            for(int i = 0; i < roomNodeList.getLength(); i++) {
                // Only "chatroom" children become rooms; whitespace text nodes inside "chatrooms"
                // are skipped by this name check.
                if(roomNodeList.item(i).getNodeName().equals("chatroom")) {
                    ChatRoom room = new ChatRoom();
                    NodeList roomAttrList = roomNodeList.item(i).getChildNodes();
                    for(int a = 0; a < roomAttrList.getLength(); a++) {
                        Node roomAttr = roomAttrList.item(a);
                        if(roomAttr.getNodeName().equals("id")) {
                            // The room id is trimmed before parsing, so padded ids are accepted
                            // here, unlike the untrimmed ids elsewhere in this class.
                            room.setId(Long.valueOf(roomAttr.getTextContent().trim()));
                        } else if(roomAttr.getNodeName().equals("name")) {
                            room.setName(roomAttr.getTextContent());
                        }
                    }
                    race.addChatRoom(room);
                }
            }
        } 
    }

    /**
     * Waypoints are appended in document order; their "order" value is stored on each waypoint but
     * is not used to sort them.
     */
    private void populateCourse(Course course, Node attrNode) {
    	if(attrNode.getNodeName().equals("goal_radius")) {
    		course.setGoalRadius(Double.valueOf(attrNode.getTextContent()));
    	} else if(attrNode.getNodeName().equals("waypoint")) {
            Waypoint waypoint = new Waypoint();
            NodeList waypointNodeList = attrNode.getChildNodes();
            for(int i = 0; i < waypointNodeList.getLength(); i++) {
                populateWaypoint(waypoint, waypointNodeList.item(i));
            }
            course.addWaypoint(waypoint);
        } 
    }

    /**
     * Both "type" and the nested vpp "name" set the polar name, so whichever appears later in the
     * document wins.
     */
    private void populateBoatPolarData(BoatPolarData boatPolarData, Node attrNode) {
        if(attrNode.getNodeName().equals("id")) {
            boatPolarData.setId(Long.valueOf(attrNode.getTextContent()));
        } else if(attrNode.getNodeName().equals("type")) {
            boatPolarData.setName(attrNode.getTextContent());
        } else if(attrNode.getNodeName().equals("syk")) {
            boatPolarData.setSyk(Boolean.valueOf(attrNode.getTextContent()));
        } else if(attrNode.getNodeName().equals("vpp")) {
            NodeList vppNodeList = attrNode.getChildNodes();
            for(int i = 0; i < vppNodeList.getLength(); i++) {
                Node node = vppNodeList.item(i);
                if(node.getNodeName().equals("name")) {
                    boatPolarData.setName(node.getTextContent());
                } else if(node.getNodeName().equals("tws_splined")) {
                    // Wind speed and wind angle axes are single-space separated integer lists; a
                    // double space gives an empty token and Integer.valueOf fails.
                    for(String val : node.getTextContent().split(" ")) {
                        boatPolarData.getTws().add(Integer.valueOf(val));
                    }
                } else if(node.getNodeName().equals("twa_splined")) {
                    for(String val : node.getTextContent().split(" ")) {
                        boatPolarData.getTwa().add(Integer.valueOf(val));
                    }
                } else if(node.getNodeName().equals("bs_splined")) {
                    // Boat speeds are rows separated by ";" with values separated by spaces,
                    // flattened into one list row after row; for example, "1.0 2.0;3.0 4.0" yields
                    // 1.0, 2.0, 3.0, 4.0.
                    for(String val : node.getTextContent().split(";")) {
                        for(String val2 : val.split(" ")) {
                            boatPolarData.getBoatspeed().add(Double.valueOf(val2));
                        }
                    }
                }
            }
        } 
    }

    private void populateWaypoint(Waypoint waypoint, Node attrNode) {
        if(attrNode.getNodeName().equals("order")) {
            waypoint.setOrder(Integer.valueOf(attrNode.getTextContent()));
        } else if(attrNode.getNodeName().equals("name")) {
            waypoint.setName(attrNode.getTextContent());
        } else if(attrNode.getNodeName().equals("lon")) {
            waypoint.setLongitude(Double.valueOf(attrNode.getTextContent()));
        } else if(attrNode.getNodeName().equals("lat")) {
            waypoint.setLatitude(Double.valueOf(attrNode.getTextContent()));
        } else if(attrNode.getNodeName().equals("any_side")) {
        	// Same exact "True" comparison as the archived flag: any other text, including
        	// lowercase, leaves the waypoint restricted to one side.
        	waypoint.setAnySide("True".equals(attrNode.getTextContent()));
        } 
    }
    
    /**
     * Requires exactly one "weatherinfo" element and copies its id, last update text and data URL;
     * the update time stays an unparsed string.
     */
    public WeatherInfo decodeWeatherInfo(String xml) {
    	try {
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc;
            doc = dBuilder.parse(new InputSource(new StringReader(xml)));
            
            NodeList weatherInfoList = doc.getElementsByTagName("weatherinfo");
            if(weatherInfoList == null || weatherInfoList.getLength() != 1) {
            	throw new Exception("No weather info");
            }
            
            NodeList attrList = weatherInfoList.item(0).getChildNodes();

            WeatherInfo weatherInfo = new WeatherInfo();
            for(int i = 0; i < attrList.getLength(); i++) {
            	populateWeatherInfo(weatherInfo, attrList.item(i));
            }
            return weatherInfo;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } 
    }

    private void populateWeatherInfo(WeatherInfo weatherInfo, Node attrNode) {
    	if(attrNode.getNodeName().equals("id")) {
    		weatherInfo.setId(Long.valueOf(attrNode.getTextContent()));
    	} else if(attrNode.getNodeName().equals("last_updated")) {
    		weatherInfo.setLastUpdate(attrNode.getTextContent());
    	} else if(attrNode.getNodeName().equals("url")) {
    		weatherInfo.setWeatherDataUrl(attrNode.getTextContent());
    	} 
    }

	/**
	 * Reads the children of the first "content" element as boat traces. Each has an "id" and a
	 * "data" string of points; if there is no "content" element, item(0) is null and the call
	 * fails with a NullPointerException wrapped as RuntimeException.
	 */
	public RaceBoatTraces decodeTraces(String xml) {
		try {
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc;
            doc = dBuilder.parse(new InputSource(new StringReader(xml)));
            
            NodeList boatList = doc.getElementsByTagName("content").item(0).getChildNodes();

            RaceBoatTraces traces = new RaceBoatTraces();
            for(int i = 0; i < boatList.getLength(); i++) {
            	Node boatNode = boatList.item(i);
            	NodeList boatChilds = boatNode.getChildNodes();
            	BoatTrace boatTrace = new BoatTrace();
            	for(int ci = 0; ci < boatChilds.getLength(); ci++) {
            		Node childNode = boatChilds.item(ci);
                    if(childNode.getNodeName().equals("id")) {
                    	boatTrace.setBoatId(Long.valueOf(childNode.getTextContent()));
                    } else if(childNode.getNodeName().equals("data")) {
                    	populateBoatTracePoints(boatTrace, childNode.getTextContent());
                    }        		
            	}
            	// A trace is added only when its boat id is not 0, so nodes that carried no usable
            	// id are left out of the result.
            	if(boatTrace.getBoatId() != 0) {
					log.fine("ID: " + boatTrace.getBoatId() + ", Points: " + boatTrace.getTracePolyline().size());
					traces.addBoatTrace(boatTrace);
            	}
            }
            return traces;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } 
	}
    
	/**
	 * Points are separated by spaces and each point is two numbers split at the first comma,
	 * passed to PolyPoint in that order; "12.5,55.1" gives 12.5 and 55.1. A token without a comma
	 * makes indexOf return -1 and substring throws.
	 */
	private void populateBoatTracePoints(BoatTrace trace, String pointsStr) {
		StringTokenizer pointTokens = new StringTokenizer(pointsStr, " ");
		while(pointTokens.hasMoreTokens()) {
			String pointStr = pointTokens.nextToken();
			int splitIndex = pointStr.indexOf(',');
			PolyPoint pp = new PolyPoint(
				Double.parseDouble(pointStr.substring(0, splitIndex)), 
				Double.parseDouble(pointStr.substring(splitIndex + 1)));
			trace.getTracePolyline().add(pp);
		}
	}

	/**
	 * Reads tile bounds from the attributes of the first "cell" element and then every "poly"
	 * element in the document. With crossesDateLine set, negative longitudes are moved up by 360
	 * so that tiles on both sides of the date line share one continuous range.
	 */
	public MapTile decodeMapTile(String xml, boolean crossesDateLine) {
		try {
            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc;
            doc = dBuilder.parse(new InputSource(new StringReader(xml)));
            
            Node cellNode = doc.getElementsByTagName("cell").item(0);
            
            MapTile mapTile = new MapTile();
            
            // The four bound attributes are required; a missing one makes getNamedItem return null
            // and the decode fails.
            mapTile.setMinLon(Double.valueOf(cellNode.getAttributes().getNamedItem("minlon").getTextContent()));
            mapTile.setMaxLon(Double.valueOf(cellNode.getAttributes().getNamedItem("maxlon").getTextContent()));
    		// Date line support: shift tiles west of the date line to the positive side
            if (crossesDateLine && mapTile.getMinLon() < 0) {
            	double min = mapTile.getMinLon();
            	double max = mapTile.getMaxLon();
            	mapTile.setMinLon(360.0 + min);
            	mapTile.setMaxLon(360.0 + max);
            }
            mapTile.setMinLat(Double.valueOf(cellNode.getAttributes().getNamedItem("minlat").getTextContent()));
            mapTile.setMaxLat(Double.valueOf(cellNode.getAttributes().getNamedItem("maxlat").getTextContent()));
            
            log.finer("LonMin: " + mapTile.getMinLon() + ", LonMax: " + mapTile.getMaxLon());
            
            // The search covers the whole document, not only the children of the cell element.
            NodeList polyList = doc.getElementsByTagName("poly");
            for(int i = 0; i < polyList.getLength(); i++) {
            	Node polygonNode = polyList.item(i);
            	MapPolygon polygon = new MapPolygon();
            	
            	polygon.setLevel(Integer.valueOf(polygonNode.getAttributes().getNamedItem("level").getTextContent()));
            	// The do-while reads the first child before testing for null, so every poly
            	// element must have at least one child node; whitespace and other non-point
            	// siblings are skipped by the name check.
            	Node pointNode = polygonNode.getFirstChild();
            	
            	do {
                	if(pointNode.getNodeName() != null && pointNode.getNodeName().equals("point")) {
                		PolyPoint p = new PolyPoint();
                		p.setLon(Double.valueOf(pointNode.getAttributes().getNamedItem("lon").getTextContent()));
                		// Each point is shifted by the same rule as the tile bounds, so polygon
                		// coordinates stay in the tile's longitude range; -179.5 becomes 180.5.
                		if(crossesDateLine && p.getLon() < 0) {
                			// Make all lon positive
                			p.setLon(p.getLon() + 360.0);
                		}
                		p.setLat(Double.valueOf(pointNode.getAttributes().getNamedItem("lat").getTextContent()));
                    	polygon.addPolyPoint(p);
                	}
                	pointNode = pointNode.getNextSibling();
            	} while (pointNode != null);
            	
            	mapTile.addPolygon(polygon);
            }

        	return mapTile;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } 
	}

	/**
	 * Reads the grid header from the attributes of the single "weathersystem" element and then
	 * decodes every "frame" element into a WeatherFrame.
	 */
	public WeatherData decodeWeatherData(String xml) {
    	try {
    		// A new formatter is created per call because SimpleDateFormat keeps mutable parse
    		// state; the same instance is then passed to every frame of this call.
    		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
    		DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc;
            doc = dBuilder.parse(new InputSource(new StringReader(xml)));
            
            NodeList weatherSystemList = doc.getElementsByTagName("weathersystem");
            
            if(weatherSystemList == null || weatherSystemList.getLength() != 1) {
            	throw new Exception("No weather data");
            }
            
            Node weatherSystemNode = weatherSystemList.item(0);
            
            WeatherData weatherData = new WeatherData();
            
            // Every header attribute read here is required; a missing one gives a null node and
            // the whole decode fails.
            weatherData.setId(Long.valueOf(weatherSystemNode.getAttributes().getNamedItem("id").getTextContent()));
            weatherData.setIssueDate(dateFormat.parse(weatherSystemNode.getAttributes().getNamedItem("issue_time").getTextContent()));
            weatherData.setLastUpdated(dateFormat.parse(weatherSystemNode.getAttributes().getNamedItem("last_updated").getTextContent()));
            weatherData.setLongitudeMin(Double.valueOf(weatherSystemNode.getAttributes().getNamedItem("lon_min").getTextContent()));
            weatherData.setLongitudeMax(Double.valueOf(weatherSystemNode.getAttributes().getNamedItem("lon_max").getTextContent()));
            weatherData.setLatitudeMin(Double.valueOf(weatherSystemNode.getAttributes().getNamedItem("lat_min").getTextContent()));
            weatherData.setLatitudeMax(Double.valueOf(weatherSystemNode.getAttributes().getNamedItem("lat_max").getTextContent()));
            weatherData.setNumberOfLatitudePoints(Integer.valueOf(weatherSystemNode.getAttributes().getNamedItem("lat_n_points").getTextContent()));
            weatherData.setLatitudeIncerements(Double.valueOf(weatherSystemNode.getAttributes().getNamedItem("lat_increment").getTextContent()));
            weatherData.setNumberOfLongitudePoints(Integer.valueOf(weatherSystemNode.getAttributes().getNamedItem("lon_n_points").getTextContent()));
            weatherData.setLongitudeIncerements(Double.valueOf(weatherSystemNode.getAttributes().getNamedItem("lon_increment").getTextContent()));
        	
            // Frames are added to the weather data in document order, searched across the whole
            // document.
            NodeList frameNodes = doc.getElementsByTagName("frame");
            populateFrames(dateFormat, weatherData, frameNodes);
            
            return weatherData;
    	} catch (Exception ex) {
            throw new RuntimeException(ex);
        } 
    }

	private void populateFrames(SimpleDateFormat dateFormat, WeatherData weatherData, NodeList frameNodes) throws ParseException {
		for(int i = 0; i < frameNodes.getLength(); i++) {
        	Node frameNode = frameNodes.item(i);
        	populateFrame(dateFormat, weatherData, frameNode);
        }
	}

	private void populateFrame(SimpleDateFormat dateFormat, WeatherData weatherData, Node frameNode) throws ParseException {
		// The frame grid is sized from the longitude and latitude point counts, so the header
		// attributes must be set on weatherData before any frame is populated.
		WeatherFrame weatherFrame = new WeatherFrame(weatherData.getNumberOfLongitudePoints(), weatherData.getNumberOfLatitudePoints()); 
    	weatherFrame.setTargetTime(dateFormat.parse(frameNode.getAttributes().getNamedItem("target_time").getTextContent()));
    	
    	StringTokenizer lonTokenV = null;
    	StringTokenizer lonTokenU = null;
    	NodeList frameChildList = frameNode.getChildNodes();
    	for(int vi = 0; vi < frameChildList.getLength(); vi++) {
    		Node vectorNode = frameChildList.item(vi);
    		// If a frame holds several V or U children, only the last of each is kept.
    		if(vectorNode.getNodeName().equals("V")) {
    			lonTokenV = new StringTokenizer(vectorNode.getTextContent(), ";");
    		} else if (vectorNode.getNodeName().equals("U")){
    			lonTokenU = new StringTokenizer(vectorNode.getTextContent(), ";");
    		}
    	}
    	
    	int lonIndex = 0;
    	// The V and U texts are split at ";" into one group per longitude index, and each group is
    	// split at whitespace into latitude values. For example, "1 2;3 4" fills [0][0]=1,
    	// [0][1]=2, [1][0]=3 and [1][1]=4. Both loops stop when either component runs out of
    	// tokens.
    	while(lonTokenV.hasMoreTokens() && lonTokenU.hasMoreTokens()) {
    		int latIndex = 0;
    		StringTokenizer vLatTokens = new StringTokenizer(lonTokenV.nextToken());
    		StringTokenizer uLatTokens = new StringTokenizer(lonTokenU.nextToken());
    		while(vLatTokens.hasMoreTokens() && uLatTokens.hasMoreTokens()) {
    			// U and V values at the same position are read together, so the two grids stay
    			// aligned index by index.
    			weatherFrame.getuPartLonLat()[lonIndex][latIndex] = Double.valueOf(uLatTokens.nextToken());
    			weatherFrame.getvPartLonLat()[lonIndex][latIndex] = Double.valueOf(vLatTokens.nextToken());
    			latIndex++;
    		}
    		lonIndex++;
    	}
    	
    	weatherData.addWeatherFrame(weatherFrame);
	}

	/**
	 * Decodes the delayed command list: command elements with id, time, type (cc or twa) and value
	 * in radians, which is given back in degrees as Command.course.
	 */
	public List<Command> decodeCommands(String xml) {
		try {
			// Uses its own formatter for the same reason as the weather decoder: the instance is
			// not shared between calls.
			SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
			DocumentBuilder dBuilder = newDocumentBuilderFactory().newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));

			List<Command> commands = new ArrayList<Command>();
			// Every "command" element in the document becomes one Command, added even if some of
			// its fields are missing.
			NodeList commandNodes = doc.getElementsByTagName("command");
			for(int c = 0; c < commandNodes.getLength(); c++) {
				Command command = new Command();
				NodeList attrList = commandNodes.item(c).getChildNodes();
				for(int i = 0; i < attrList.getLength(); i++) {
					Node attrNode = attrList.item(i);
					// Text is trimmed before parsing, so whitespace around ids, times, types and
					// values is accepted.
					String text = attrNode.getTextContent().trim();
					if(attrNode.getNodeName().equals("id")) {
						command.id = Long.valueOf(text);
					} else if(attrNode.getNodeName().equals("time")) {
						command.time = dateFormat.parse(text);
					} else if(attrNode.getNodeName().equals("type")) {
						command.type = CourseType.valueOf(text);
					} else if(attrNode.getNodeName().equals("value")) {
						// Example: a value of 1.5708 radians divided by about 0.0174533 gives 90.0
						// degrees.
						command.course = Double.valueOf(text) / (Math.PI / 180.0);
					}
				}
				commands.add(command);
			}
			return commands;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Decodes chat messages (id, name, text, time) in the order the server lists them.
	 */
	public List<ChatMessage> decodeChatMessages(String xml) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
			DocumentBuilder dBuilder = newDocumentBuilderFactory().newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));

			List<ChatMessage> messages = new ArrayList<ChatMessage>();
			// Collects every "message" element in the whole document; a "message" element nested
			// elsewhere would also be decoded as a chat message.
			NodeList messageNodes = doc.getElementsByTagName("message");
			for(int m = 0; m < messageNodes.getLength(); m++) {
				ChatMessage message = new ChatMessage();
				NodeList attrList = messageNodes.item(m).getChildNodes();
				for(int i = 0; i < attrList.getLength(); i++) {
					Node attrNode = attrList.item(i);
					if(attrNode.getNodeName().equals("id")) {
						// Id and time are trimmed before parsing, while name and text keep their
						// whitespace exactly as sent.
						message.setId(Long.valueOf(attrNode.getTextContent().trim()));
					} else if(attrNode.getNodeName().equals("name")) {
						message.setName(attrNode.getTextContent());
					} else if(attrNode.getNodeName().equals("text")) {
						message.setMessage(attrNode.getTextContent());
					} else if(attrNode.getNodeName().equals("time")) {
						message.setTime(dateFormat.parse(attrNode.getTextContent().trim()));
					}
				}
				messages.add(message);
			}
			return messages;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
