/*
 * Scores one player's Mahjong hand from a list of scored items, each pairing a point type with a
 * tile type. MJPoint items read the enclosing object's round wind, player wind and mahjong flag
 * when asked, so their values and doubles follow later changes to those fields. getScore starts
 * from a mahjong bonus when the player went out, adds each counted item's value, then doubles the
 * sum once per double collected. A limit hand held with mahjong ends scoring at once with the
 * limit score.
 */
package be.allalix.android.MahjongCounter;

import java.io.Serializable;
import java.util.Vector;

public class PlayerPoints implements Serializable {

	
	public enum Wind {
		EAST		("East"),
		SOUTH		("South"),
		WEST		("West"),
		NORTH		("North");
		
		private final String m_string;
		
	    // Constructor
	    Wind(String string) {
	        m_string = string;
	    }
	    
	    public String toString() {
	    	return m_string;
	    }
	}
	
	public enum PointType {
		PUNG				("Pung", true),
		CLOSEDPUNG			("closed Pung", true),
		KONG				("Kong", true),
		CLOSEDKONG			("closed Kong", true),
		PAIR				("Pair", true),
		SPECIAL				("Special", true),

		CONCEALEDHAND		("Concealed hand", false),
		SELFDRAWNLASTTILE	("Self drawn last tile", false),
		OUTONPAIR			("Out on pair", false),
		OUTON1CHANCECHOW	("Out on 1 chance chow", false),
		CHOWHAND			("Chow hand", false),
		PUNGHAND			("Pung hand", false),
		ALLTERMINALSHONOURS	("All terminals, winds and dragons", false),
		ONESUITANDHONOURS	("One suit, winds and dragons", false),
		ONESUITONLY			("One suit only", false),
		
		OUTONLISTTILEOFWALL	("Out on last tile of wall", false),
		OUTONLASTDISCARD	("Out on last discard", false),
		OUTONSUPPLEMENTTILE	("Out on supplement tile", false),
		OUTBYROBBINGKONG	("Out by robbing the kong", false),
		
		LIMITHAND			("Limit hand", false) ;
		
		
		private final String m_string;
		/**
		 * True for the set types that are shown with a tile; getScore also uses it to pick which
		 * items count when the player has no mahjong.
		 */
		private final boolean m_needstiletype;
		
	    // Constructor
	    PointType(String string, boolean needstiletype) {
	        m_string = string;
	        m_needstiletype = needstiletype;
	    }
	    
		public String toString() {
			return m_string;
		}
		
		boolean needsTileType() {
			return m_needstiletype;
		}
	}
	
	public enum TileType {
		TTUNKNOWN		("..."),
		TTSPECIAL1		("Plum/Spring (1/E)"),
		TTSPECIAL2		("Orchid/Summer (2/S)"),
		TTSPECIAL3		("Chrys/Autumn (3/W)"),
		TTSPECIAL4		("Bamboo/Winter (4/N)"),
		TTEAST			("East"),
		TTSOUTH			("South"),
		TTWEST			("West"),
		TTNORTH			("North"),
		TTDRAGON		("Dragon"),
		TTLOWVALUE		("2-8 (simples)"),
		TTHIGHVALUE		("1,9 (terminals)");
		
		private final String m_string;
		
	    // Constructor
	    TileType(String string) {
	        m_string = string;
	    }
	    
	    public String toString() {
	    	return m_string;
	    }
	    
	    /**
	     * Maps a seat or round wind to its wind tile, so nrDoubles can spot a pung or kong of the
	     * player's own wind or the round wind.
	     */
	    public static TileType fromWind (Wind w) {
	    	TileType result;
	    	
	    	switch (w) {
	    	case EAST:
	    		result = TileType.TTEAST;
	    		break;
	    	case SOUTH:
	    		result = TileType.TTSOUTH;
	    		break;
	    	case WEST:
	    		result = TileType.TTWEST;
	    		break;
	    	case NORTH:
	    		result = TileType.TTNORTH;
	    		break;
	    	default: 
	    		result = TileType.TTUNKNOWN;
	    	}	    	
	    	return result;
	    }
	    
	    /**
	     * Maps a wind to the flower or season tile of the same seat, e.g. SOUTH gives TTSPECIAL2;
	     * a special tile matching the player's wind earns one double.
	     */
	    public static TileType specialFromWind (Wind w) {
	    	TileType result;
	    	
	    	switch (w) {
	    	case EAST:
	    		result = TileType.TTSPECIAL1;
	    		break;
	    	case SOUTH:
	    		result = TileType.TTSPECIAL2;
	    		break;
	    	case WEST:
	    		result = TileType.TTSPECIAL3;
	    		break;
	    	case NORTH:
	    		result = TileType.TTSPECIAL4;
	    		break;
	    	default: 
	    		result = TileType.TTUNKNOWN;
	    	}	    	
	    	return result;
	    }
	}

	/**
	 * Non-static inner class: each instance is tied to one PlayerPoints and reads its winds and
	 * mahjong flag at call time, not when the item is created.
	 */
	public class MJPoint implements Serializable , Cloneable  {
		public PointType pointtype;
		public TileType tiletype;
		
		public MJPoint(PointType pt, TileType tt) {
			pointtype = pt;
			tiletype = tt;
		}
		
		public MJPoint(MJPoint mjp) {
			this(mjp.pointtype, mjp.tiletype);
		}
		
		@Override
		public MJPoint clone() throws CloneNotSupportedException {
			return (MJPoint)super.clone();
		}
		
		/**
		 * Each hand bonus listed below gives one double and ONESUITONLY gives three; a set gets
		 * one double only for dragons or a wind matching the player or round, e.g. a closed kong
		 * of TTDRAGON gives 1.
		 */
		public int nrDoubles () {
			int doubles = 0;
			
			if (this.pointtype == PointType.SPECIAL) {
				if (this.tiletype == TileType.specialFromWind(m_playerwind)) {
					++doubles;
				}
			} 
			else {
				if (pointtype==PointType.CONCEALEDHAND || pointtype==PointType.CHOWHAND || pointtype==PointType.PUNGHAND 
						|| pointtype==PointType.ALLTERMINALSHONOURS
						|| pointtype==PointType.ONESUITANDHONOURS || pointtype==PointType.OUTONLISTTILEOFWALL
						|| pointtype==PointType.OUTONLASTDISCARD || pointtype==PointType.OUTONSUPPLEMENTTILE
						|| pointtype==PointType.OUTBYROBBINGKONG) {
					++doubles;
				}
				else  if (pointtype==PointType.ONESUITONLY) {
					doubles = doubles + 3;
				} 
				else if ((pointtype==PointType.PUNG || pointtype==PointType.CLOSEDPUNG
						|| pointtype==PointType.KONG || pointtype==PointType.CLOSEDKONG)
						&& (tiletype == TileType.TTDRAGON ||
								tiletype == TileType.fromWind(m_playerwind) ||
								tiletype == TileType.fromWind(m_roundwind))) {
					++doubles;
				}
			}
				
			return doubles;
		}

		// A limit hand is marked by a value of -1
		public int value () {
			// Any tile type other than TTLOWVALUE takes the higher set value, e.g. a closed pung
			// of TTEAST gives 8; pairs and hand bonuses score only when the holder has mahjong.
			switch (pointtype) {
			case PUNG:
				return (tiletype == TileType.TTLOWVALUE ? 2 : 4);
			case CLOSEDPUNG:
				return (tiletype == TileType.TTLOWVALUE ? 4 : 8);
			case KONG:
				return (tiletype == TileType.TTLOWVALUE ? 8 : 16);
			case CLOSEDKONG:
				return (tiletype == TileType.TTLOWVALUE ? 16 : 32);
			case SPECIAL:
				return 4;
			case PAIR:
				return (m_hasmahjong ? 2 : 0);
			case CONCEALEDHAND:
				return (m_hasmahjong ? 10 : 0);
			case SELFDRAWNLASTTILE:
				return (m_hasmahjong ? 2 : 0);
			case OUTONPAIR:
				return (m_hasmahjong ? 2 : 0);
			case OUTON1CHANCECHOW:
				return (m_hasmahjong ? 2 : 0);
			case LIMITHAND:
				return (m_hasmahjong ? -1 : 0);
			default:
				return 0;
			}
		}

		@Override
		public String toString() {
			if (pointtype == PointType.SPECIAL)
				return tiletype.toString();
			
			if (pointtype.needsTileType())
				return pointtype.toString() + " of " + tiletype.toString();
			else
				return pointtype.toString();
		}
		
		/**
		 * Builds a label such as "16 (x2)" for a dragon kong with one double; a zero value gives
		 * only the " (x2)" parts, and a limit hand gives "(Limit)".
		 */
		public String toPointString () {
			int p = value();
			String result = "";
			
			if (p != 0)
				result += String.valueOf(p);
			
			if (p != -1) {
				int n = nrDoubles();
				
				for (int i = 0; i < n; ++i) {
					result += " (x2)";
				}
				
				return result;
			}
			else {
				return "(Limit)";
			}
		}
	}

	/**
	 * Holds the copies made by addPoint, in the order they were added; indexes for getPoint and
	 * removePoint refer to this order.
	 */
	Vector<MJPoint> m_points;
	private Wind m_roundwind;
	private Wind m_playerwind;
	private boolean m_hasmahjong;    

	public PlayerPoints(Wind roundwind,  Wind playerwind) {
		m_roundwind = roundwind;
		m_playerwind = playerwind;
		m_hasmahjong = false;
		m_points = new Vector<MJPoint>();	  
	}
	
	public void setRoundWind(Wind roundwind) {
		m_roundwind = roundwind;
	}

	public Wind getRoundWind() {
		return m_roundwind;
	}
	
	public void setPlayerWind(Wind playerwind) {
		m_playerwind = playerwind;
	}

	public Wind getPlayerWind() {
		return m_playerwind;
	}

	public boolean getMahjong() {
		return m_hasmahjong;
	}

	public void setMahjong(boolean m) {
		m_hasmahjong = m;
	}

	public void addPoint(MJPoint mjp) {
		// The copy is created inside this object, so it is bound to this player's winds and
		// mahjong flag even if the argument came from another PlayerPoints.
		m_points.add(new MJPoint(mjp));
	}
	
	public int nrOfPoints() {
		return m_points.size();
	}
	
	public MJPoint getPoint(int index) {
		return m_points.get(index);
	}

	public void removePoint(int index) {
		m_points.remove(index);
	}
	
	public int getScore(boolean applydoubles, int limitscore, int mahjongscore) {
		int score = 0;
		int totaldoubles = 0;
		
		boolean hasmahjong = getMahjong();
		
		if (hasmahjong) {
			score = mahjongscore;
		}
		
		for (  MJPoint p : m_points ) {
			// Without mahjong only pungs, kongs and specials count; pairs and hand bonuses are
			// skipped along with their doubles.
			if (hasmahjong || (p.pointtype.needsTileType() && p.pointtype != PointType.PAIR)) {
				// Returns the limit score as the whole result, ignoring the mahjong bonus, earlier
				// items and all doubles.
				if (p.pointtype == PointType.LIMITHAND && hasmahjong) {
					score = limitscore;
					return score;
				}

				totaldoubles = totaldoubles + p.nrDoubles();
				score = score + p.value();
			}			
		}	
		
		if (applydoubles) {
			// Each double multiplies the total by two, e.g. 20 points with 2 doubles gives 80.
			for ( int i = 0 ;  i <  totaldoubles ; ++i) {
				score = score * 2;
			}
		}
		
		return score;
	}

}
