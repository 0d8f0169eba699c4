/*
 * Lets the user view or edit one player's scored points for a hand, using the player name,
 * PlayerPoints and read-only flag from the starting Intent. initUI wires the category buttons, and
 * showPoints fills the list from m_pp. A category button calls onTileTypeClicked, which builds
 * candidates with getPossiblePoints, keeps them in m_possiblepoints and shows them in a dialog;
 * the chosen one goes through addPoint into m_pp. Deleting from the list's context menu also edits
 * m_pp and redraws the list, and stopEnteringPoints ends the screen, returning m_pp only when the
 * edits are accepted.
 */
package be.allalix.android.MahjongCounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class EnterPoints extends Activity
{
	/**
	 * Tile types offered for each pung or kong button, in the order they appear in the choice
	 * dialog.
	 */
	static final PlayerPoints.TileType[] pungtypes = {
		PlayerPoints.TileType.TTLOWVALUE,
		PlayerPoints.TileType.TTHIGHVALUE,
		PlayerPoints.TileType.TTDRAGON,
		PlayerPoints.TileType.TTEAST,
		PlayerPoints.TileType.TTSOUTH,
		PlayerPoints.TileType.TTWEST,
		PlayerPoints.TileType.TTNORTH
	};
	
	/**
	 * Tile types offered by the special button.
	 */
	static final PlayerPoints.TileType[] specialtypes = {
		PlayerPoints.TileType.TTSPECIAL1,
		PlayerPoints.TileType.TTSPECIAL2,
		PlayerPoints.TileType.TTSPECIAL3,
		PlayerPoints.TileType.TTSPECIAL4,
	};

	/**
	 * Hand-wide scoring items appended after the pair choices; the pair button is enabled only for
	 * a player with mahjong, so these fourteen entries are offered only to that player.
	 */
	static final PlayerPoints.PointType[] winnerpointtypes = {
		PlayerPoints.PointType.CONCEALEDHAND,
		PlayerPoints.PointType.SELFDRAWNLASTTILE,
		PlayerPoints.PointType.OUTONPAIR,
		PlayerPoints.PointType.OUTON1CHANCECHOW,
		PlayerPoints.PointType.CHOWHAND,
		PlayerPoints.PointType.PUNGHAND,
		PlayerPoints.PointType.ALLTERMINALSHONOURS,
		PlayerPoints.PointType.ONESUITANDHONOURS,
		PlayerPoints.PointType.ONESUITONLY,
		PlayerPoints.PointType.OUTONLISTTILEOFWALL,
		PlayerPoints.PointType.OUTONLASTDISCARD,
		PlayerPoints.PointType.OUTONSUPPLEMENTTILE,
		PlayerPoints.PointType.OUTBYROBBINGKONG,
		PlayerPoints.PointType.LIMITHAND
	};
	
	private String m_playername;
	private PlayerPoints m_pp;
	/**
	 * When true, every editing control is disabled and no context menu is registered, so the
	 * points can only be viewed.
	 */
	private boolean m_readonly;
	
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enterscore);
        
        Intent i = getIntent();
        
        // If reading the extras throws, the method returns before initUI, so the layout gets no
        // listeners or data.
        try
        {
    		m_playername = i.getStringExtra(getString(R.string.playernameid));
    		m_pp = (PlayerPoints)i.getSerializableExtra(getString(R.string.playerpointsid));
    		m_readonly = i.getBooleanExtra(getString(R.string.readonlyid),false);
        }
        catch(Exception e)
        {
        	return;
        }

		initUI();
    }
    
    /**
     * Only the back key is handled: it is consumed, and every other key returns false. In
     * read-only mode it leaves at once with no result. Otherwise a dialog asks whether to keep the
     * edits, and its Cancel button only closes the dialog, so the user stays on the screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean eventhandled = false;
    	
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
	        if(m_readonly)
	        {
                stopEnteringPoints(false);
	        }
	        else
	        {
	            new AlertDialog.Builder(this)
	            .setMessage("Do you want to save the points you entered?")
	            .setCancelable(false)
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int id)
	                {
	                    stopEnteringPoints(true);
	                }
	            })
	            .setNegativeButton("No", new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int id)
	                {
	                    stopEnteringPoints(false);
	                }
	            })
	            .setNeutralButton("Cancel",null)
	            .show();          
	        }
        	eventhandled = true;
        }

        return eventhandled;
    }
    
    /**
     * When ok is true, m_pp goes into the result under the playerpointsid key with RESULT_OK; when
     * false, RESULT_CANCELED tells the caller to ignore any edits. Either way the activity
     * finishes.
     */
    private void stopEnteringPoints(boolean ok)
    {
    	if(ok)
    	{
            Intent i = new Intent();
            i.putExtra(getString(R.string.playerpointsid), m_pp);
            setResult(Activity.RESULT_OK,i);
    	}
    	else
        {
        	setResult(Activity.RESULT_CANCELED);
        }
    	
        finish();
    }
    
    private void initUI()
    {
    	Button pungbutton = (Button)findViewById(R.id.PointTypePung);
    	pungbutton.setOnClickListener(new PointTypeWatcher(PlayerPoints.PointType.PUNG));
    	pungbutton.setEnabled(!m_readonly);
    	
    	Button closedpungbutton = (Button)findViewById(R.id.PointTypeClosedPung);
    	closedpungbutton.setOnClickListener(new PointTypeWatcher(PlayerPoints.PointType.CLOSEDPUNG));
    	closedpungbutton.setEnabled(!m_readonly);
    	
    	Button kongbutton = (Button)findViewById(R.id.PointTypeKong);
    	kongbutton.setOnClickListener(new PointTypeWatcher(PlayerPoints.PointType.KONG));
    	kongbutton.setEnabled(!m_readonly);
    	
    	Button closedkongbutton = (Button)findViewById(R.id.PointTypeClosedKong);
    	closedkongbutton.setOnClickListener(new PointTypeWatcher(PlayerPoints.PointType.CLOSEDKONG));
    	closedkongbutton.setEnabled(!m_readonly);
    	
    	Button specialbutton = (Button)findViewById(R.id.PointTypeSpecial);
    	specialbutton.setOnClickListener(new PointTypeWatcher(PlayerPoints.PointType.SPECIAL));
    	specialbutton.setEnabled(!m_readonly);
    	
    	Button bonusbutton = (Button)findViewById(R.id.PointTypeBonus);
    	bonusbutton.setOnClickListener(new PointTypeWatcher(PlayerPoints.PointType.PAIR));
    	// The pair button also leads to the winner-only scoring items, so it needs both edit mode
    	// and mahjong.
    	bonusbutton.setEnabled(!m_readonly && m_pp.getMahjong());

    	Button okbutton = (Button)findViewById(R.id.OK);
    	okbutton.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				stopEnteringPoints(true);
			}
    	});
    	okbutton.setEnabled(!m_readonly);
    	
    	// Cancel stays enabled even in read-only mode, giving a way to leave besides the back key.
    	Button cancelbutton = (Button)findViewById(R.id.Cancel);
    	cancelbutton.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				stopEnteringPoints(false);
			}
    	});

    	TextView playername = (TextView)findViewById(R.id.PlayerName);
    	playername.setText(m_playername);

    	TextView playerwind = (TextView)findViewById(R.id.PlayerWind);
    	playerwind.setText(m_pp.getPlayerWind().toString());

    	TextView roundwind = (TextView)findViewById(R.id.RoundWind);
    	roundwind.setText(m_pp.getRoundWind().toString());

    	if(m_pp.getMahjong())
    	{
        	TextView playerhasmahjong = (TextView)findViewById(R.id.PlayerHasMahjong);
        	playerhasmahjong.setText("M");
    	}
    	else
    	{
        	TextView playerhasmahjong = (TextView)findViewById(R.id.PlayerHasMahjong);
        	playerhasmahjong.setText("");
    	}

    	showPoints();
    	
    	// Registering the context menu only in edit mode is what keeps points from being deleted
    	// while read-only.
    	if(! m_readonly)
    	{
        	ListView pointslist = (ListView)findViewById(R.id.PointsList);
    		registerForContextMenu(pointslist);
    	}
    }

    /**
     * Menu item id for deleting a point, matched in onContextItemSelected.
     */
    private static final int DELETE_ID = 0;
    
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, DELETE_ID, 0, "Delete Point");
    }
	
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        boolean eventconsumed = false;
        
        switch(item.getItemId())
        {
        	case DELETE_ID:
        		// SimpleAdapter uses each row's position as its id, and showPoints adds rows in
        		// index order, so the id is the point's index in m_pp. After the removal the list
        		// is rebuilt, so later rows get their new indices.
        		m_pp.removePoint((int)info.id);
        		showPoints();
        		eventconsumed = true;
        		break;
        	default:
        		eventconsumed = super.onContextItemSelected(item);
        		break;
        }
        
        return eventconsumed;
    }
    
    private void showPoints()
    {
    	// The list is rebuilt from m_pp on every call rather than updated; each row map feeds its
    	// description and point keys into the two text views of the row layout.
    	ArrayList<HashMap<String, String>> points = new ArrayList<HashMap<String,String>>();
    	for(int i=0;i<m_pp.nrOfPoints();i++)
    	{
    		HashMap<String, String> ps = new HashMap<String, String>();
    		ps.put("description", m_pp.getPoint(i).toString());
    		ps.put("point", m_pp.getPoint(i).toPointString());
    		points.add(ps);
    	}
    	
    	SimpleAdapter pointsadapter = new SimpleAdapter(this,
    			points,
    			R.layout.listitem_point,
    			new String[] {"description","point"},
    			new int[] {R.id.point_description,R.id.point_point});
    	
    	ListView pointslist = (ListView)findViewById(R.id.PointsList);
    	pointslist.setAdapter(pointsadapter);
    }
    
    protected void addPoint(PossiblePoint p)
    {
    	// A second guard against a pair for a player without mahjong: it shows a toast instead of
    	// adding the point.
    	if(p.pointtype == PlayerPoints.PointType.PAIR && ! m_pp.getMahjong())
    	{
    		Toast.makeText(this, "No points for a pair when you don't have mahjong!", 5).show();
    	}
    	else
    	{
    		// MJPoint is an inner class of PlayerPoints, so it is created through the m_pp
    		// instance it belongs to.
    		m_pp.addPoint(m_pp.new MJPoint(p.pointtype,p.tiletype));
    		showPoints();
    	}
    }
    
    /**
     * One instance per category button, remembering which point type that button stands for.
     */
    private class PointTypeWatcher implements View.OnClickListener
    {
    	PlayerPoints.PointType m_pointtype;
    	
    	public PointTypeWatcher(PlayerPoints.PointType pt)
    	{
    		m_pointtype = pt;
    	}
    	
		public void onClick(View v)
		{
			onTileTypeClicked(m_pointtype);
		}
    }

    /**
     * One entry of the choice dialog: the point type to add and the tile type it applies to, with
     * toString giving the dialog text.
     */
    private class PossiblePoint
    {
    	public PlayerPoints.PointType pointtype;
    	public PlayerPoints.TileType tiletype;
    	
    	PossiblePoint(PlayerPoints.PointType pt, PlayerPoints.TileType tt)
    	{
    		pointtype = pt;
    		tiletype = tt;
    	}
    	
		public String toString()
    	{
    		String s;
    		
    		// Set and special entries show only the tile type, since the dialog was opened from
    		// the button that names the set type. Winner items show only their point type, because
    		// their tile type is TTUNKNOWN.
    		if(pointtype == PlayerPoints.PointType.PUNG
    				|| pointtype == PlayerPoints.PointType.CLOSEDPUNG
    				|| pointtype == PlayerPoints.PointType.KONG
    				|| pointtype == PlayerPoints.PointType.CLOSEDKONG
    				|| pointtype == PlayerPoints.PointType.SPECIAL)
    		{
    			s = tiletype.toString();
    		}
    		else if(pointtype == PlayerPoints.PointType.PAIR)
    		{
    			s = pointtype.toString() + " of " + tiletype.toString();
    		}
    		else
    		{
    			s = pointtype.toString();
    		}
    		
    		return s;
    	}
    }

    /**
     * Holds the candidates of the open dialog so its click handler can map the chosen row index
     * back to a PossiblePoint.
     */
    private PossiblePoint m_possiblepoints[] = null;
    
    /**
     * Builds the dialog choices for a button's point type. Pung and kong types give seven entries
     * and special gives four, while any type other than the six button types leaves null.
     */
    private PossiblePoint[] getPossiblePoints(PlayerPoints.PointType pointtype)
    {
    	PossiblePoint[] possiblepoints = null;
    	
    	if(pointtype == PlayerPoints.PointType.PUNG
    			|| pointtype == PlayerPoints.PointType.CLOSEDPUNG
    			|| pointtype == PlayerPoints.PointType.KONG
    			|| pointtype == PlayerPoints.PointType.CLOSEDKONG)
    	{
    		possiblepoints = new PossiblePoint[pungtypes.length];
    		for(int i=0;i<pungtypes.length;i++)
    		{
    			possiblepoints[i] = new PossiblePoint(pointtype,pungtypes[i]);
    		}
    	}
    	
    	if(pointtype == PlayerPoints.PointType.SPECIAL)
    	{
    		possiblepoints = new PossiblePoint[specialtypes.length];
    		for(int i=0;i<specialtypes.length;i++)
    		{
    			possiblepoints[i] = new PossiblePoint(pointtype,specialtypes[i]);
    		}
    	}

    	// Pair choices start with a dragon pair and a player-wind pair, then a round-wind pair
    	// only when the round wind differs, so the same wind is never listed twice; the winner
    	// items follow from offset. Example: a player wind equal to the round wind gives 2 + 14 =
    	// 16 entries, with winner items at indexes 2 to 15; otherwise 3 + 14 = 17 entries, with
    	// winner items starting at index 3.
    	if(pointtype == PlayerPoints.PointType.PAIR)
    	{
    		int offset;
    		if(m_pp.getPlayerWind() == m_pp.getRoundWind())
    		{
    			possiblepoints = new PossiblePoint[winnerpointtypes.length + 2];
    			offset = 2;
    		}
    		else
    		{
    			possiblepoints = new PossiblePoint[winnerpointtypes.length + 3];
    			possiblepoints[2] = new PossiblePoint(pointtype,
    					PlayerPoints.TileType.fromWind(m_pp.getRoundWind()));
    			offset = 3;
    		}
    		possiblepoints[0] = new PossiblePoint(pointtype,PlayerPoints.TileType.TTDRAGON);
    		possiblepoints[1] = new PossiblePoint(pointtype,
    				PlayerPoints.TileType.fromWind(m_pp.getPlayerWind()));
    		
    		for(int i=0;i<winnerpointtypes.length;i++)
    		{
    			possiblepoints[i+offset] = new PossiblePoint(winnerpointtypes[i],
    					PlayerPoints.TileType.TTUNKNOWN);
    		}
    	}
    	
    	return possiblepoints;
    }

    protected void onTileTypeClicked(PlayerPoints.PointType pt)
    {
    	// Stored in the field before the dialog is shown, because the click listener reads it
    	// later, after this method has returned.
    	m_possiblepoints = getPossiblePoints(pt);
    	ArrayAdapter<String> arr = new ArrayAdapter<String>(
    			this,
    			R.layout.listitems,
    			R.id.listitemtext);
    	
    	for(int i=0;i<m_possiblepoints.length;i++)
    	{
    		arr.add(m_possiblepoints[i].toString());
    	}
    	
    	new AlertDialog.Builder(this)
    	.setAdapter(arr,new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int which)
    		{
    			// which is the row index in arr, and it equals the index in m_possiblepoints
    			// because both were filled in the same loop order.
    			addPoint(m_possiblepoints[which]);
    		}
    	})
    	.show();
    }
}
