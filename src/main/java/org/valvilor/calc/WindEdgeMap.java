/*
 * Samples wind speed from WeatherData on a regular longitude/latitude grid at one date, buckets
 * each sample into a speed band, and marks band boundaries in an edge map, all during
 * construction. getWindPolygons then traces each band's marked cells into WindPolygon point lists,
 * turning grid indices back into coordinates with the stored minimums and steps. The edge map is
 * shared state: tracing clears the cells it walks, and getRawEdgeMap returns that same array.
 */
package org.valvilor.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.valvilor.dto.PolyPoint;
import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WindPolygon;
import org.valvilor.dto.WindVector;

public class WindEdgeMap {
	
	/**
	 * Number of grid steps across the range when bounds are given but no increments.
	 */
	private static final double densityLat = 200D;
	private static final double densityLng = 268D;
	private double lngInc = 1D;
	private double latInc = 1D;
	private int[][] edgeMap;
	
	/**
	 * Lower bounds in knots of the wind-speed bands; every grid value and edge value is one of
	 * these or 0.
	 */
	public final static int[] magnitudes = new int[] {1,3,6,9,12,15,20,25,30,40};	
	private double latMin = 0D;
	private double lngMin = 0D;
	
	public WindEdgeMap ( WeatherData weatherData, Date date, double lngInc, double latInc ) {
		 
		init(weatherData, date, weatherData.getLongitudeMin(), weatherData.getLatitudeMin(), weatherData.getLongitudeMax(), weatherData.getLatitudeMax(), lngInc, latInc );
	}
	
	/**
	 * A longitude span of 26.8 degrees gives a step of 0.1.
	 */
	public WindEdgeMap ( WeatherData weatherData, Date date, double lngMin, double latMin, double lngMax, double latMax ) {
		
		double lngInc = ( lngMax - lngMin ) / densityLng;
		double latInc = ( latMax - latMin ) / densityLat;
		init(weatherData, date, lngMin, latMin, lngMax, latMax, lngInc, latInc );
	}
	
	public WindEdgeMap ( WeatherData weatherData, Date date, double lngMin, double latMin, double lngMax, double latMax, double lngInc, double latInc ) {
		init(weatherData, date, lngMin, latMin, lngMax, latMax, lngInc, latInc );
	}
	
	public WindEdgeMap ( WeatherData weatherData, Date date ) {
		
		this( weatherData, date, weatherData.getLongitudeMin(), weatherData.getLatitudeMin(), weatherData.getLongitudeMax(), weatherData.getLatitudeMax() );
	}
	
	private void init( WeatherData weatherData, Date date, double lngMin, double latMin, double lngMax, double latMax, double lngInc, double latInc ) {
		
		this.lngInc = lngInc;
		this.latInc = latInc;
		this.lngMin = lngMin;
		this.latMin = latMin;
		edgeMap = createEdgeMap( weatherData, date, lngMax, latMax );
	}
	
	public List<WindPolygon> getWindPolygons() {
		
		return extractPolygonsFromEdgeMap( edgeMap );
	}
	
	public int[][] getRawEdgeMap() {
		
		return edgeMap;
	}
	
	public double getLatitudeIncrements() {
		
		return this.latInc;
	}
	
	public double getLongitudeIncrements() {
		
		return this.lngInc;
	}
	
	private int[][] createEdgeMap( WeatherData weatherData, Date date, double lngMax, double latMax ) {
		
		// A span of 10 with step 1 gives round(10.5) = 11 samples, so both bounds are sampled.
		// Arrays are indexed [longitude][latitude].
		int latIndecies = ( int ) Math.round((( latMax - latMin ) / latInc ) + 0.5d );
		int lngIndecies = ( int ) Math.round((( lngMax - lngMin ) / lngInc ) + 0.5d );
		WindVector windVector;
		double lat, lng;
		//Magnitude class per grid point, used below to build the edge map of transitions
		int[][] map = new int[lngIndecies][latIndecies];
		for ( int latI = 0; latI < latIndecies; latI++ ) {
			for ( int lonI = 0; lonI < lngIndecies; lonI++ ) {
				lng = lngMin + ( lngInc * lonI );
				lat = latMin + ( latInc * latI );
				windVector = weatherData.getWindVector(date, lng, lat);
				map[lonI][latI] = getMagnitude(windVector);
			}
		}
		int[][] edgeMap = new int[lngIndecies][latIndecies];
		for ( int latI = 0; latI < latIndecies; latI++ ) {
			// -1 means no previous sample; bands are never negative.
			int lastValue = -1;
			for ( int lonI = 0; lonI < lngIndecies; lonI++ ) {
				int value = map[lonI][latI];
				// At a band change the mark lands on the cell of the lower band and carries the
				// higher band: row 3,3,6 marks index 1 with 6, and row 6,6,3 marks index 2 with 6.
				if ( lastValue >= 0 && value != lastValue ) {
					if ( value > lastValue ) {
						edgeMap[lonI-1>=0?lonI-1:0][latI] = value;
					} else {
						edgeMap[lonI][latI] = lastValue;
					}
				}
				lastValue = value;
			}
		}
		// Same rule along each longitude column; these writes can overwrite marks from the row
		// pass.
		for ( int lonI = 0; lonI < lngIndecies; lonI++ ) {
			int lastValue = -1;
			for ( int latI = 0; latI < latIndecies; latI++ ) {
				int value = map[lonI][latI];
				if ( lastValue >= 0 && value != lastValue ) {
					if ( value > lastValue ) {
						edgeMap[lonI][latI-1>=0?latI-1:0] = value;			
					} else {
						edgeMap[lonI][latI] = lastValue;
					}
				}
				lastValue = value;
			}
		}
		return edgeMap;
	}
	
	/**
	 * Bands are processed from low to high, and each cell still holding the current band starts a
	 * new polygon. Tracing zeros the cells it visits in the edgeMap field, so a second call, or
	 * getRawEdgeMap afterwards, sees fewer edges.
	 */
	private List<WindPolygon> extractPolygonsFromEdgeMap(int[][] edgeMap ) {
		
		List<WindPolygon> polygons = new ArrayList<WindPolygon>();
		if ( edgeMap.length == 0 || edgeMap[0].length == 0 ) {
			return polygons;
		}
		WindPolygon poly;
		for ( int magnitude : WindEdgeMap.magnitudes ) { 
			for ( int latI = 0; latI < edgeMap[0].length ; latI++ ) {
				for ( int lonI = 0; lonI < edgeMap.length; lonI++ ) {
					if ( edgeMap[lonI][latI] == magnitude ) {
						poly = new WindPolygon(edgeMap[lonI][latI] );
						followEdge(edgeMap, poly, lonI, latI );
						polygons.add(poly);
					}		
				}
			}
		}
		return polygons;
	}
	
	/**
	 * Greedy walk: record the cell's coordinates, clear it, then move to the first neighbour, in
	 * the order below, that still holds the band. Cleared cells are never revisited, so the walk
	 * ends.
	 */
	private void followEdge(int[][] edgeMap, WindPolygon poly, int lngStart, int latStart ) {
		
		int latI = latStart;
		int lngI = lngStart;
		boolean nextStepFound = true;
		int edgeMagnitude = poly.getMagnitude();
		
		while(nextStepFound) {
			poly.addPolyPoint(new PolyPoint(lngMin + ( lngI * lngInc ), latMin + ( latI * latInc ) ));	
			if ( edgeMap[lngI][latI] == edgeMagnitude ) {
				edgeMap[lngI][latI] = 0;
			}
			nextStepFound = false;
			// South
			if ( findEdge(edgeMap,lngI,latI-1, edgeMagnitude)) {
				latI--;
				nextStepFound = true;
			// South east
			} else if (findEdge(edgeMap,lngI+1,latI-1, edgeMagnitude)) {
				lngI++;
				latI--;
				nextStepFound = true;
			// East 
			} else if (findEdge(edgeMap,lngI+1,latI, edgeMagnitude)) {
				lngI++;
				nextStepFound = true;
			// North east
			} else if (findEdge(edgeMap,lngI+1,latI+1, edgeMagnitude)) {
				lngI++;
				latI++;
				nextStepFound = true;
			// North
			} else if (findEdge(edgeMap,lngI,latI+1, edgeMagnitude)) {
				latI++;
				nextStepFound = true;
			// North west
			} else if (findEdge(edgeMap,lngI-1,latI+1, edgeMagnitude)) {
				lngI--;
				latI++;
				nextStepFound = true;
			// West
			} else if (findEdge(edgeMap,lngI-1,latI, edgeMagnitude)) {
				lngI--;
				nextStepFound = true;
			// South west
			} else if (findEdge(edgeMap,lngI-1,latI-1, edgeMagnitude)) {
				lngI--;
				latI--;
				nextStepFound = true;
			}
		} 
		// The start point is repeated to close the ring only when the walk ends within two cells
		// of it on both axes, as with start (5,5) and end (6,7); otherwise the polygon stays open.
		if ( Math.abs(lngStart-lngI) > 2 || Math.abs(latStart-latI) > 2 ) {
			return;
		} else {
			poly.addPolyPoint(new PolyPoint(lngMin + ( lngStart * lngInc ), latMin + ( latStart * latInc ) ));	
		}
	}
	
	/**
	 * Bounds checks come first, so off-grid neighbours return false before any indexing; greater
	 * selects strictly-above instead of equality.
	 */
	private boolean findEdge( int[][] edgeMap, int lngI, int latI, int magnitude, boolean greater ) {

		return 
			lngI < edgeMap.length &&
			lngI >= 0 &&
			latI < edgeMap[0].length &&
			latI >= 0 &&
			((
			  !greater && edgeMap[lngI][latI] == magnitude
			) ||
			(
			  greater && edgeMap[lngI][latI] > magnitude
			)); 
	}
	
	private boolean findEdge( int[][] edgeMap, int lngI, int latI, int magnitude ) {
		
		return findEdge( edgeMap, lngI, latI, magnitude, false);
	} 
	
	public int getMagnitude(WindVector vector) {
    
		return getMagnitude( vector.getWindMagnitudeInKnots());
	}
	
	/**
	 * Returns the largest band bound not above the speed: 7.5 gives 6, 0.5 gives 0 and 55 gives
	 * 40. NaN fails every comparison and lands in the last branch, giving 40.
	 */
	public static int getMagnitude(double magnitude) {
		    
		    if ( magnitude < magnitudes[0] ) {
		    	return 0;
		    } else if ( magnitude >= magnitudes[0] && magnitude < magnitudes[1] ) {
		    	return magnitudes[0];
		    } else if ( magnitude >= magnitudes[1] && magnitude < magnitudes[2] ) {
		    	return magnitudes[1];	    
		    } else if ( magnitude >= magnitudes[2] && magnitude < magnitudes[3] ) {
		        return magnitudes[2];	    
		    } else if ( magnitude >= magnitudes[3] && magnitude < magnitudes[4] ) {
		    	return magnitudes[3];  
		    } else if ( magnitude >= magnitudes[4] && magnitude < magnitudes[5] ) {
		    	return magnitudes[4];
		    } else if ( magnitude >= magnitudes[5] && magnitude < magnitudes[6] ) {
		    	return magnitudes[5];	    
		    } else if ( magnitude >= magnitudes[6] && magnitude < magnitudes[7] ) {
		    	return magnitudes[6];   
		    } else if ( magnitude >= magnitudes[7] && magnitude < magnitudes[8] ) {
		    	return magnitudes[7];	    
		    } else if ( magnitude >= magnitudes[8] && magnitude < magnitudes[9] ) {
		        return magnitudes[8];	 	    
		    } else {
		        return magnitudes[9];
		    }
	}
	

	
}
