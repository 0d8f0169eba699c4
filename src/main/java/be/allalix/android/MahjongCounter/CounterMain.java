/*
 * Keeps score for a four-player Mahjong game on one Android screen. Each round is a GameRound
 * holding four RoundPoint cells, one per table column, whose views form a row inside the points
 * layout just above a fixed row of four add-round views. Tapping an add-round view appends a round
 * and gives that column Mahjong. calculatePoints turns the PlayerPoints base scores into zero-sum
 * combined points, and calcTotals sums them, highlights the leaders and relabels the add-round
 * views with the next round's winds. Points are entered in EnterPoints, started for a result,
 * while the edited round and wind wait in fields; state is written to a private file in onPause
 * and read back in onCreate, and preferences and the name store are loaded in onStart.
 */
package be.allalix.android.MahjongCounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import be.allalix.android.MahjongCounter.PlayerPoints.Wind;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class CounterMain extends Activity
{	
	/**
	 * Private app file written in onPause and read in restoreState; both sides must use the same
	 * object order.
	 */
	private static final String SAVEFILENAME = "MahjongCounterDataFile";
	/**
	 * Rounds in play order; index i matches child i of the points layout, whose last child is
	 * always the add-round row.
	 */
	private Vector<GameRound>	m_gamerounds;
	
	// keep track of which round is being edited
	private int 				m_ep_roundindex;
	/**
	 * Set by editPoints and consumed by onActivityResult; both fields are also saved and restored
	 * with the game.
	 */
	private Wind              m_ep_playerwind;
	
	/**
	 * Created in getPreferences during onStart, so it is still null while restoreState runs from
	 * onCreate; newGame(true) and NameSelector need it set.
	 */
	private PlayerNameStore   m_playernamestore = null;

	// preferences
	private boolean	m_pref_highlight_winner;
	/**
	 * Parsed from string preferences and passed to PlayerPoints.getScore for every base score;
	 * both stay 0 until the first onStart.
	 */
	private int 	m_pref_limit_score;
	private int 	m_pref_mahjong_score;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Must run before any round is added, because GameRound and RoundPoint place their views
        // relative to the add-round row created here.
        initUI();
        
        m_gamerounds = new Vector<GameRound>();

        // Restoring rebuilds rows through addPointsRow, so the rounds vector has to exist first.
        restoreState();
    }
	
	/**
	 * Builds the fixed part of the screen: one row of four add-round views, each bound to its
	 * column index 0 to 3, which stays the last child of the points layout, plus long-press name
	 * pickers on the four name fields.
	 */
	void initUI()
	{
		setContentView(R.layout.main);
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.points);
		
		LinearLayout newrow = new LinearLayout(this);
		ll.addView(newrow);
		for(int i=0 ; i<4 ; ++i)
		{
			LayoutInflater.from(this).inflate(R.layout.addround_display, newrow, true);
			// With attachToRoot true, inflate returns the parent rather than the new view, so the
			// new view is fetched as child i.
			View v = newrow.getChildAt(i);
			v.setOnClickListener(new NewRoundCreator(i));
		}
		// Set the OnLongClickListeners
		findViewById(R.id.Playername1).setOnLongClickListener(new NameSelector());
		findViewById(R.id.Playername2).setOnLongClickListener(new NameSelector());
		findViewById(R.id.Playername3).setOnLongClickListener(new NameSelector());
		findViewById(R.id.Playername4).setOnLongClickListener(new NameSelector());
	}

	private static final int POINTACTIVITYID = 1;
	/**
	 * Takes the PlayerPoints returned by EnterPoints and stores it in the cell remembered by
	 * editPoints; only the last two rounds accept it. After the swap the round is re-scored before
	 * the totals, because calcTotals reads the combined points.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == POINTACTIVITYID)
        {
            if(resultCode == RESULT_OK)
            {
            	// changing points is only permitted for the last two rounds
            	if(m_ep_roundindex >= m_gamerounds.size() - 2)
            	{
	            	GameRound round = m_gamerounds.elementAt(m_ep_roundindex);
	    			RoundPoint rp = round.getRoundPoints(m_ep_playerwind);
	            	// Null when EnterPoints returned no points extra; then nothing changes.
	            	PlayerPoints pp = (PlayerPoints)data.getSerializableExtra(getString(R.string.playerpointsid));
	        		if(pp != null)
	        		{
	        			rp.setPlayerPoints(pp);
						round.calculatePoints();
						calcTotals();
	        		}
            	}
            }
        }
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Re-read on each onStart, so preference changes made while the activity was stopped
		// re-score all rounds through calcTotals.
		getPreferences();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		FileOutputStream fos;
		// Write order is names, per-round PlayerPoints arrays, edited round index, edited wind,
		// version code; restoreState reads in exactly this order. Exceptions only print a trace.
		try
		{
			fos = openFileOutput(SAVEFILENAME, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			
			// save the playernames
			ArrayList<String> names = new ArrayList<String>();
			// Each child of the names layout is cast to EditText, one per column.
			LinearLayout players = (LinearLayout)findViewById(R.id.playernames);
			for(int i=0 ; i<players.getChildCount() ; i++)
			{
				EditText player = (EditText)players.getChildAt(i);
				names.add(player.getText().toString());
			}
			oos.writeObject(names);
			
			// save the gamerounds, in a smaller format
			Vector<PlayerPoints[]> allpoints = new Vector<PlayerPoints[]>();
			// Only each column's PlayerPoints is kept; winds, east index and combined points are
			// rebuilt on restore, and the views held by GameRound and RoundPoint are not written.
			for(GameRound gr : m_gamerounds)
			{
				PlayerPoints[] pointsrow = new PlayerPoints[4];
				for(int i = 0 ; i < 4 ; ++i)
				{
					pointsrow[i] = gr.getRoundPoints(i).getPlayerPoints();
				}
				allpoints.add(pointsrow);
			}
			oos.writeObject(allpoints);
			
			// now save which round is currently being edited
			oos.writeInt(m_ep_roundindex);
			oos.writeObject(m_ep_playerwind);
			// then add version info
			oos.writeInt(getVersionCode());
			
			oos.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Rebuilds the game from the save file. If the file is absent or any read up to the edited
	 * wind fails, firstStart stays true, so a fresh game starts and the about dialog shows.
	 * Otherwise the changes dialog appears when the saved version code is below the installed one.
	 */
	protected void restoreState()
	{
		boolean firstStart = true;
		int versionCodeFile = 0;
		FileInputStream fis = null;
		try
		{
			fis = openFileInput(SAVEFILENAME);
			ObjectInputStream ois = new ObjectInputStream(fis);
			
			// restore the names
			ArrayList<String> names = (ArrayList<String>)ois.readObject();
			LinearLayout players = (LinearLayout)findViewById(R.id.playernames);
			for(int i=0 ; i<players.getChildCount() ; i++)
			{
				EditText player = (EditText)players.getChildAt(i);
				player.setText(names.get(i));
			}
			// restore the gamerounds
			Vector<PlayerPoints[]> allpoints = (Vector<PlayerPoints[]>)ois.readObject();
			for(PlayerPoints[] row : allpoints)
			{
				// addPointsRow derives this round's winds and east seat from the previous round,
				// whose saved PlayerPoints, including its Mahjong flag, are already in place, so
				// replaying rows in order reproduces the original seating.
				addPointsRow();
				GameRound gr = m_gamerounds.lastElement();
				for(int i=0; i < 4; ++i)
				{
					// Replaces the PlayerPoints that addPointsRow has just created for this cell.
					gr.getRoundPoints(i).setPlayerPoints(row[i]);
				}
				gr.calculatePoints();
			}
			
			// then we restore the info about which round is being edited
			m_ep_roundindex = ois.readInt();
			m_ep_playerwind = (Wind)ois.readObject();

			// Preferences are not loaded yet at this point; getPreferences calls calcTotals again
			// in onStart.
			calcTotals();
			
			firstStart = false;
			// If the stream ends before the version code, the read fails and versionCodeFile stays
			// 0, so the changes dialog shows.
			try
			{
				// now get version info
				versionCodeFile = ois.readInt();
			}
			catch(IOException e)
			{
			}
		}
		// if the savefile doesn't exist, than that's the first time we run the game. So we need to perform a new game!
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(StreamCorruptedException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}		
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(IOException e)
				{
				}
			}
		}
		
		// A partly read file may already have added rounds; newGame clears them before starting
		// over.
		if(firstStart)
		{
			newGame(false);
			showAbout();
		}
		else if(versionCodeFile < getVersionCode())
		{
			showChanges();
		}
	}
	
	/**
	 * Returns the installed package's versionCode, or 0 when the package lookup fails.
	 */
	private int getVersionCode()
	{
		int versioncode = 0;
		try
		{
			//---get the package info---
			PackageInfo pa = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versioncode = pa.versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return versioncode;
	}
	
	/**
	 * Removes every round and every points row except the last child, the add-round row; rows are
	 * taken from index 0, so that child is never removed.
	 */
	private void clearGame()
	{
		// clear the gamerounds
		m_gamerounds.clear();
		// remove points rows
		LinearLayout ll = (LinearLayout)findViewById(R.id.points);
		while(ll.getChildCount() > 1)
		{
			ll.removeViewAt(0);
		}		
	}
	
	/**
	 * Starts over. With savenames true, the four current names go to the name store first, which
	 * needs m_playernamestore from onStart. Then the rounds are cleared and the names reset, and
	 * calcTotals zeroes the totals and resets the add-round labels to east index 0 and round wind
	 * EAST.
	 */
	private void newGame(boolean savenames)
	{
		if(savenames)
		{
			// Add the names to the namestore
			m_playernamestore.addName(((EditText)findViewById(R.id.Playername1)).getText().toString());
			m_playernamestore.addName(((EditText)findViewById(R.id.Playername2)).getText().toString());
			m_playernamestore.addName(((EditText)findViewById(R.id.Playername3)).getText().toString());
			m_playernamestore.addName(((EditText)findViewById(R.id.Playername4)).getText().toString());
		}
		
		// clear current game
		clearGame();
		// reset the player names
		((EditText)findViewById(R.id.Playername1)).setText("P1");
		((EditText)findViewById(R.id.Playername2)).setText("P2");
		((EditText)findViewById(R.id.Playername3)).setText("P3");
		((EditText)findViewById(R.id.Playername4)).setText("P4");

		calcTotals();
	}
	
	/**
	 * updates the wind labels on the buttons for adding a new round.
	 */
	private void updateMahjongButtons()
	{
		// we first search for the current round wind and eastindex
		Wind roundwind = Wind.EAST;
		int eastindex = 0;
		
		// Same next-seat rule as addPointsRow, so the labels show the winds the next added round
		// will get. Example: last round east index 3, round wind EAST, Mahjong in a column other
		// than the one whose player wind is EAST: east index wraps to 0 and the round wind becomes
		// SOUTH.
		if(!m_gamerounds.isEmpty())
		{
			GameRound currentround = m_gamerounds.lastElement();
			roundwind = currentround.getRoundWind();
			eastindex = currentround.getEastIndex();
			
			// check if we should go to the next round
			int mahjongindex = currentround.getMahjongIndex();
			if(mahjongindex != currentround.getWindIndex(roundwind))
			{
				// we move to the next player / next round wind
				++eastindex;
				if(eastindex > 3)
				{
					eastindex = 0;
					roundwind = nextWind(roundwind);
				}
			}
		}
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.points);
		LinearLayout lastrow = (LinearLayout)ll.getChildAt(ll.getChildCount()-1);
		
		// grab the player wind for column 1
		Wind playerwind = Wind.EAST;
		// Advancing from EAST by 4-eastindex steps gives column 0's wind, so column eastindex ends
		// up EAST; for example, eastindex 1 gives N, E, S, W for columns 0 to 3, and eastindex 0
		// takes four steps back to EAST.
		for(int i=0 ; i<4-eastindex ; ++i)
		{
			playerwind = nextWind(playerwind);
		}
		
		for(int i=0 ; i<4 ; ++i)
		{
			TextView playerwindview = (TextView)lastrow.getChildAt(i).findViewById(R.id.PlayerWind);
			playerwindview.setText(playerwind.toString().substring(0,1));
			// The column holding the next round's prevailing wind gets the light highlight; the
			// others lose it.
			if(roundwind == playerwind)
			{
				playerwindview.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_roundwind_lighten));
			}
			else
			{
				playerwindview.setBackgroundDrawable(null);
			}
			playerwind = nextWind(playerwind);
		}
	}
	
	/*
	 * adds a new row of point buttons
	 */
	private void addPointsRow()
	{
		// we first search for the current round wind and eastindex
		Wind roundwind = Wind.EAST;
		int eastindex = 0;
		
		// The seat passes on when the last round's Mahjong column is not the column whose player
		// wind equals the round wind, which includes no Mahjong set (index -1). After the fourth
		// step the east index wraps to 0 and the round wind moves on.
		if(!m_gamerounds.isEmpty())
		{
			GameRound currentround = m_gamerounds.lastElement();
			roundwind = currentround.getRoundWind();
			eastindex = currentround.getEastIndex();
			
			// check if we should go to the next round
			int mahjongindex = currentround.getMahjongIndex();
			if(mahjongindex != currentround.getWindIndex(roundwind))
			{
				// we move to the next player / next round wind
				++eastindex;
				if(eastindex > 3)
				{
					eastindex = 0;
					roundwind = nextWind(roundwind);
				}
			}
		}
				
		// The GameRound constructor inserts its row before the add-round row while the vector
		// still has the old size, so vector index and row index stay equal.
		m_gamerounds.add(new GameRound(roundwind, eastindex, m_gamerounds.size()));
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.points);
		// increase the bg of the new row of cells
		changePointBackground((LinearLayout)ll.getChildAt(m_gamerounds.size()-1), R.drawable.bg_point2);
		// decrease the bg from the previous row
		if(m_gamerounds.size() > 1)
		{
			changePointBackground((LinearLayout)ll.getChildAt(m_gamerounds.size()-2), R.drawable.bg_point);
		}
	}
	
	/**
	 * Sets background and padding on the four cells of one points row; each cell is cast to
	 * TableLayout.
	 */
	private void changePointBackground(LinearLayout line, int drawableid)
	{
		for(int i=0 ; i < 4 ; ++i)
		{
			TableLayout tl = (TableLayout) line.getChildAt(i);
			tl.setBackgroundDrawable(getResources().getDrawable(drawableid));
			tl.setPadding(1, 2, 1, 2);
		}
	}

	/**
	 * Cycles EAST, SOUTH, WEST, NORTH and back to EAST; the default branch also maps any other
	 * value to EAST.
	 */
	private	Wind nextWind(Wind wind)
	{
		Wind nextwind;
		
		switch(wind)
		{
			case EAST:
				nextwind = Wind.SOUTH;
				break;
			case SOUTH:
				nextwind = Wind.WEST;
				break;
			case WEST:
				nextwind = Wind.NORTH;
				break;
			case NORTH:
			default:
				nextwind = Wind.EAST;
				break;
		}
		
		return nextwind;
	}
	
	/**
	 * Both scores are stored as strings, and a value that is not an integer falls back to the same
	 * default as a missing one, 1000 and 20. A new PlayerNameStore is made on each call, and
	 * calcTotals re-scores every round with the loaded values.
	 */
	private void getPreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// to highlight the winner?
		m_pref_highlight_winner = prefs.getBoolean("pref_highlightwinner", true);
		
		// limit score
		String scorestr = prefs.getString("pref_limitscore", "1000");
		try
		{
			m_pref_limit_score = Integer.valueOf(scorestr);
		}
		catch(NumberFormatException e)
		{
			m_pref_limit_score = 1000;
		}
		// mahjong score
		String mahjongscorestr = prefs.getString("pref_mahjongscore", "20");
		try
		{
			m_pref_mahjong_score = Integer.valueOf(mahjongscorestr);
		}
		catch(NumberFormatException e)
		{
			m_pref_mahjong_score = 20;
		}
		
		// first we create the playernamestore
		m_playernamestore = new PlayerNameStore(this);
		
		// and now we calculate the game
		calcTotals();
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		
		return true;
	}
	
	/**
	 * Always returns true, so every item, including unknown ones, is reported as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.item_newgame:
			// do we really want to clear the current game?
			new AlertDialog.Builder(this).setMessage("Do you really want to remove all points and start a new game?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					newGame(true);
				}
			}).setNegativeButton("No", null).show();
			break;
			
		case R.id.item_removeround:
			// do we really want to remove the last round?
			if(!m_gamerounds.isEmpty())
			{
				new AlertDialog.Builder(this).setMessage("Do you really want to remove the points for the last round?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						removeLastRound();
					}
				}).setNegativeButton("No", null).show();
			}
			break;
			
		case R.id.item_export:
			// export points
			exportPoints();
			break;
			
		case R.id.item_preferences:
        	Intent settingsActivity = new Intent(this, MyPreferences.class);
        	startActivity(settingsActivity);
			break;
			
		case R.id.item_about:
			showAbout();
			break;
			
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * Checks only that external storage is mounted, then asks for a file name prefilled as
	 * MahjongCounter, the date as yyyyMMdd and .csv; an empty name cancels without a message.
	 */
	private void exportPoints()
	{
		// first of all, check for SDcard
		String state = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, "Can't access the external memory.", Toast.LENGTH_LONG).show();
		}
		else
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			String datestring = formatter.format(new Date());
			
			// Final so the OK listener can read the typed name.
			final EditText et = new EditText(getBaseContext());
			et.setPadding(5, 5, 5, 5);
			et.setText("MahjongCounter" + datestring + ".csv");
			
			new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon_export)
				.setTitle("type export filename")
				.setView(et)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						String fname = et.getText().toString();
						if(fname.length() != 0)
						{
							exportPointsToFile(fname);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
			.show();
		}
	}
	
	/**
	 * Writes a CSV into a MahjongCounter folder on external storage, creating the folder if needed
	 * and refusing to overwrite an existing file. Rows are the quoted player names, one row of
	 * combined points per round in column order, and the quoted totals as shown on screen.
	 */
	protected void exportPointsToFile(String filename)
	{
		File rootdir = Environment.getExternalStorageDirectory();
		if(!rootdir.canWrite())
		{
			Toast.makeText(this, "can't write " + rootdir.toString(), Toast.LENGTH_LONG).show();
		}
		else
		{
			File folder = new File(rootdir, "MahjongCounter");
			if(!folder.exists())
			{
				folder.mkdir();
			}
			if(!folder.canWrite())
			{
				Toast.makeText(this, "can't write " + folder.toString(), Toast.LENGTH_LONG).show();
			}
			else
			{
				File outputfile = new File(folder, filename);
				if(outputfile.exists())
				{
					Toast.makeText(this, "file already exists, export cancelled.", Toast.LENGTH_LONG).show();
				}
				else
				{
					BufferedWriter buf;
					try
					{
						// When the file can't be opened there is nothing to close, so the method
						// returns early.
						buf = new BufferedWriter(new FileWriter(outputfile));
					} catch(IOException e)
					{
						e.printStackTrace();
						return;
					}
					
				    try
				    {
						// write the playernames
						LinearLayout players = (LinearLayout)findViewById(R.id.playernames);
						for(int i=0 ; i<players.getChildCount() ; i++)
						{
							if(i > 0)
							{
								buf.write(",");
							}
							EditText player = (EditText)players.getChildAt(i);
							buf.write("\"");
							buf.write(player.getText().toString());
							buf.write("\"");
						}
						buf.newLine();
						
						// write the points
						for(GameRound gr : m_gamerounds)
						{
							for(int i = 0 ; i < 4 ; ++i)
							{
								if(i > 0)
								{
									buf.write(",");
								}
								buf.write(String.valueOf(gr.getRoundPoints(i).getCombinedPoints()));
							}
							buf.newLine();
						}
						
						// totals
						LinearLayout totals = (LinearLayout)findViewById(R.id.totalpoints);
						for(int i=0 ; i<totals.getChildCount() ; i++)
						{
							if(i > 0)
							{
								buf.write(",");
							}
							TextView total = (TextView)totals.getChildAt(i);
							buf.write("\"");
							buf.write(total.getText().toString());
							buf.write("\"");
						}
						buf.newLine();
				    }
				    catch(IOException e)
				    {
						e.printStackTrace();
				    }
					// close the file
				    try
					{
						buf.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Removes the last round and its row; after removal the size equals the old last row's index,
	 * which is why removeViewAt uses it. The new last row gets the highlight background again, and
	 * totals and add-round labels are recomputed.
	 */
	void removeLastRound()
	{
		if(!m_gamerounds.isEmpty())
		{
			m_gamerounds.removeElementAt(m_gamerounds.size()-1);
			
			// remove the last row of buttons
			LinearLayout ll = (LinearLayout)findViewById(R.id.points);
			ll.removeViewAt(m_gamerounds.size());
			
			// increase the bg of the last row
			if(!m_gamerounds.isEmpty())
			{
				changePointBackground((LinearLayout)ll.getChildAt(m_gamerounds.size()-1), R.drawable.bg_point2);
			}
			// decrease the bg from the previous row
			if(m_gamerounds.size() > 1)
			{
				changePointBackground((LinearLayout)ll.getChildAt(m_gamerounds.size()-2), R.drawable.bg_point);
			}

			calcTotals();
		}
	}

	/**
	 * Opens EnterPoints for one cell and refuses while the round has no Mahjong column. Round
	 * index and wind are kept in fields because onActivityResult gets back only the PlayerPoints;
	 * rows before the last open read-only.
	 */
	public void editPoints(int roundindex, Wind playerwind)
	{
		// you can only enter points if you know which player has won
		GameRound round = m_gamerounds.elementAt(roundindex);
		if(round.getMahjongIndex() == -1)
		{
			Toast.makeText(this, "you can't enter points when you don't know who has Mahjong!", 5).show();
		}
		else
		{
			m_ep_roundindex = roundindex;
			m_ep_playerwind = playerwind;
			
			LinearLayout namesll = (LinearLayout)findViewById(R.id.playernames);
			// The name comes from the column where this wind sits in this round.
			EditText et = (EditText)namesll.getChildAt(round.getWindIndex(playerwind));
			
			Intent PointActivity = new Intent(this, EnterPoints.class);
			PointActivity.putExtra(getString(R.string.playernameid), et.getText().toString());
			PointActivity.putExtra(getString(R.string.playerpointsid), round.getRoundPoints(playerwind).getPlayerPoints());
			
			// only the last row can be edited; other rows can only be viewed
			if(m_ep_roundindex < m_gamerounds.size() - 1)
			{
				PointActivity.putExtra(getString(R.string.readonlyid), true);
			}
			else
			{
				PointActivity.putExtra(getString(R.string.readonlyid), false);
			}
			
			startActivityForResult(PointActivity, POINTACTIVITYID);
		}
	}
	
	/**
	 * Re-scores every round, sums the combined points per column, then styles totals and names so
	 * the highest total is highlighted and ties share the highlight.
	 */
	public void calcTotals()
	{
		int[] totals = new int[4];
		
		// we calculate all the game rounds, to make sure all the points are correctly calculated
		for(GameRound gr : m_gamerounds)
		{
			gr.calculatePoints();
			
			for(int i=0; i<4 ; ++i)
			{
				totals[i] += gr.getRoundPoints(i).getCombinedPoints();
			}
		}

		// check which player has won
		int winningvalue = 0;
		Vector<Integer> winningcolumns = new Vector<Integer>();
		// The isEmpty test seeds the maximum from column 0 even when it is negative. Example:
		// totals 10, 30, 30, -70 mark columns 1 and 2; equal totals in all four, such as the zeros
		// of a new game, mark none.
		for(int i=0 ; i<4 ; ++i)
		{
			if(winningcolumns.isEmpty() || totals[i] > winningvalue)
			{
				winningvalue = totals[i];
				winningcolumns.clear();
				winningcolumns.addElement(i);
			}
			else if(totals[i] == winningvalue)
			{
				winningcolumns.addElement(i);
			}
		}
		
		if(!m_pref_highlight_winner || (winningcolumns.size() == 4))
		{
			winningcolumns.clear();
		}
		
		LinearLayout totalsll = (LinearLayout)findViewById(R.id.totalpoints);
		LinearLayout namesll = (LinearLayout)findViewById(R.id.playernames);
		for(int i=0 ; i<4 ; ++i)
		{
			TextView tv = (TextView)totalsll.getChildAt(i);
			EditText et = (EditText)namesll.getChildAt(i);
			
			if(winningcolumns.contains(i))
			{
				tv.setBackgroundResource(R.drawable.btn_totals_high);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			
				et.setBackgroundResource(R.drawable.btn_names_high);
			}
			else
			{
				tv.setBackgroundResource(R.drawable.btn_totals_normal);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				
				et.setBackgroundResource(R.drawable.btn_names_normal);
			}
			tv.setText(String.valueOf(totals[i]));
		}
		
		// update mahjong buttons
		updateMahjongButtons();
	}
	
	
	
	/**
	 * Click handler of one add-round view; its column index picks the player who gets Mahjong in
	 * the new round.
	 */
	class NewRoundCreator implements OnClickListener
	{
		int	m_playerindex;
		
		NewRoundCreator(int playerindex)
		{
			m_playerindex = playerindex;
		}

		@Override
		public void onClick(View v)
		{
			addPointsRow();
			
			// and simulate that the correct player has mahjong
			GameRound gr = m_gamerounds.lastElement();
			// Goes through onMahjongChanged, which sets the flag, re-scores the round and updates
			// totals; the new round is the last one, so its last-round check passes.
			gr.onMahjongChanged(gr.getRoundPoints(m_playerindex).getPlayerWind());
		}
	}

	/**
	 * One round: prevailing wind, the column that is EAST, its position in m_gamerounds and four
	 * RoundPoint cells in column order. Its constructor adds the row and cells to the screen.
	 */
	class GameRound implements Serializable
	{
		private Wind 			m_roundwind;	// the prevailing wind of this round
		private int				m_eastindex;	// index of the player who is east
		private RoundPoint[]	m_roundpoints;
		private int				m_roundindex;	// keeps track in which round this object is added
		
		GameRound(Wind roundwind, int eastindex, int roundindex)
		{
			m_eastindex = eastindex;
			m_roundindex = roundindex;
			m_roundwind = roundwind;
			m_roundpoints = new RoundPoint[4];
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.points);
			
			LinearLayout newrow = new LinearLayout(CounterMain.this);
			// Inserted just before the add-round row; RoundPoint's constructor relies on this by
			// filling the child at count-2.
			ll.addView(newrow, (ll.getChildCount()-1));
			
			// now we create the 4 possible points to fill in
			Wind playerwind = Wind.EAST;
			// Same column-0 wind computation as updateMahjongButtons, so column eastindex is EAST.
			for(int i=0 ; i<4-eastindex ; ++i)
			{
				playerwind = nextWind(playerwind);
			}
			for(int i=0 ; i<4 ; ++i)
			{
				m_roundpoints[i] = new RoundPoint(roundwind, playerwind, this);
				playerwind = nextWind(playerwind);
			}
			
			// ensure that the latest row is visible; the scroll is posted so it runs after the new row is added
			if(m_scrollview_points == null)
			{
				// Looked up once, when the first round is built.
				m_scrollview_points = (ScrollView)findViewById(R.id.scrollview_points);
			}
			m_scrollview_points.post(new Runnable()
			{
				public void run()
				{
					m_scrollview_points.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
		
		/**
		 * Column index of the player with this wind, or -1 if none.
		 */
		public int getWindIndex(Wind wind)
		{
			for(int i=0 ; i<4 ; ++i)
			{
				if(m_roundpoints[i].getPlayerWind() == wind)
				{
					return i;
				}
			}
			
			return -1;
		}
		
		int getEastIndex()
		{
			return m_eastindex;
		}
		
		int getRoundIndex()
		{
			return m_roundindex;
		}
		
		/**
		 * First column whose PlayerPoints has Mahjong set, or -1 when none does.
		 */
		int getMahjongIndex()
		{
			for(int i=0 ; i<4 ; ++i)
			{
				if(m_roundpoints[i].getMahjong())
				{
					return i;
				}
			}
			return -1;
		}
		
		Wind getRoundWind()
		{
			return m_roundwind;
		}
		
		/**
		 * Null when no cell has this wind.
		 */
		RoundPoint getRoundPoints(Wind wind)
		{
			for(int i=0 ; i<4 ; ++i)
			{
				if(m_roundpoints[i].getPlayerWind() == wind)
				{
					return m_roundpoints[i];
				}
			}
			
			return null;
		}
		
		RoundPoint getRoundPoints(int index)
		{
			return m_roundpoints[index];
		}
		
		/**
		 * Scores the round from base scores. The winner gets 6 times its base if EAST, otherwise 4
		 * times; each loser pays the winner's base and settles base differences with the other
		 * losers, so the four combined points sum to zero.
		 */
		void calculatePoints()
		{
			// nothing to calculate until a player has MahJong
			int mahjongindex = getMahjongIndex();
			// Without a winner, the stored combined points and views stay as they were.
			if(mahjongindex != -1)
			{
				int mjbasescore = m_roundpoints[mahjongindex].getBaseScore();
				boolean mjeast = m_roundpoints[mahjongindex].getPlayerWind() == Wind.EAST;
				// base score for mahjong
				if(mjeast)
				{
					m_roundpoints[mahjongindex].setCombinedPoints(6 * mjbasescore);
				}
				else
				{
					m_roundpoints[mahjongindex].setCombinedPoints(4 * mjbasescore);
				}
				
				// add/substract base score for the losers, depending on score ranking
				for(int i=0 ; i<4 ; ++i)
				{
					if(i != mahjongindex)
					{
						// calculate combined score for player
						int playerbasescore = m_roundpoints[i].getBaseScore();
						
						int playerscore = 0;
						boolean east = m_roundpoints[i].getPlayerWind() == Wind.EAST;
						// a loser pays the MahJong score, doubled when either of them is EAST
						if(east || mjeast)
						{
							playerscore -= (2 * mjbasescore);
						}
						else
						{
							playerscore -= mjbasescore;
						}
						
						for(int j=0 ; j<4 ; ++j)
						{
							if((j != mahjongindex) && (j != i))
							{
								int scorediff = playerbasescore - m_roundpoints[j].getBaseScore();
								// doubled when the player or the other loser is EAST
								if(east || m_roundpoints[j].getPlayerWind() == Wind.EAST)
								{
									playerscore += (2 * scorediff);
								}
								else
								{
									playerscore += scorediff;
								}
							}
						}
						// store combined score
						m_roundpoints[i].setCombinedPoints(playerscore);
					}
				}
				// we now need to update the UI
				for(RoundPoint rp : m_roundpoints)
				{
					// setCombinedPoints redraws only changed cells; this pass also refreshes the
					// base score and Mahjong mark of every cell.
					rp.updateUI();
				}
			}
		}
		
		/**
		 * Moves Mahjong to the cell with this wind, in the last round only. Re-scoring and totals
		 * run only when that cell did not already have Mahjong.
		 */
		public void onMahjongChanged(Wind wind)
		{
			// you can only change who has mahjong for the last round
			if(m_roundindex >= (m_gamerounds.size() - 1))
			{
				// first, we search which points currently have mahjong;
				// normally only one row displays mahjong, unless the user has changed it
				// But since it's possible, we can never be sure that only one row displays mahjong
				boolean mahjongchanged = false;
				for(RoundPoint rp : m_roundpoints)
				{
					if(rp.getPlayerWind() == wind)
					{
						if(!rp.getMahjong())
						{
							mahjongchanged = true;
							rp.setMahjong(true);
						}
					}
					else
					{
						rp.setMahjong(false);
					}
				}

				// we also need to update the combined points
				if(mahjongchanged)
				{
					// recalculate game round points
					calculatePoints();
					
					// also need to recalc the whole game
					calcTotals();
				}
			}
			else
			{
				Toast.makeText(CounterMain.this, "Can't change mahjong anymore", 5).show();
			}
		}
	}
	
	/**
	 * Long-press on a name field offers the stored names; returning false when the store is empty
	 * leaves the event unconsumed, so the field's own long-press handling runs.
	 */
	class NameSelector implements OnLongClickListener
	{
		@Override
		public boolean onLongClick(View v)
		{
			Vector<String> namesvector = m_playernamestore.getNames();
			if(!namesvector.isEmpty())
			{
				ArrayAdapter<String>  aa = new ArrayAdapter<String>(v.getContext(), R.layout.listitems, R.id.listitemtext);
				for(int i=0 ; i<namesvector.size() ; ++i)
				{
					aa.add(namesvector.get(i));
				}
				
				// which is the position in the adapter, filled in getNames order, and is looked up
				// again through getName.
				new AlertDialog.Builder(v.getContext()).setTitle("Select playername").setAdapter(aa, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						((EditText)v).setText(m_playernamestore.getName(which));
					}
				}).show();
			}
			else
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * One cell of a round: that player's PlayerPoints, the combined score set by calculatePoints,
	 * and the inflated view it redraws. A tap opens point entry; a long-press offers to give this
	 * player Mahjong.
	 */
	class RoundPoint implements Serializable, OnLongClickListener, OnClickListener
	{
		private int 		m_combinedpoints;
		private PlayerPoints m_playerpoints;
		private View		m_uiparent;
		private GameRound	m_round;
		
		RoundPoint(Wind roundwind, Wind playerwind, GameRound round)
		{
			m_playerpoints = new PlayerPoints(roundwind, playerwind);
			m_combinedpoints = 0;
			m_round = round;
			
			// first we find the row of points
			LinearLayout ll = (LinearLayout) findViewById(R.id.points);
			// The row just inserted by the GameRound constructor, before the add-round row; each
			// constructor call appends one more cell to it.
			LinearLayout tr = (LinearLayout) ll.getChildAt(ll.getChildCount()-2);
			LayoutInflater.from(CounterMain.this).inflate(R.layout.point_display, tr, true);
			m_uiparent = tr.getChildAt(tr.getChildCount()-1);

			m_uiparent.setOnClickListener(this);
			m_uiparent.setOnLongClickListener(this);
			
			// if this roundpoint is for the current roundwind,
			// we highlight the playerwind
			if(roundwind == playerwind)
			{
				TextView playerwindview = (TextView)m_uiparent.findViewById(R.id.PlayerWind);
				playerwindview.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_roundwind));
			}
			
			// and now call updateUI()
			updateUI();
		}
		
		/**
		 * Replaces the whole PlayerPoints object, so wind and Mahjong flag also come from the new
		 * one; combined points are not recomputed here.
		 */
		public void setPlayerPoints(PlayerPoints pp)
		{
			m_playerpoints = pp;
		}
		
		Wind getPlayerWind()
		{
			return m_playerpoints.getPlayerWind();
		}
		
		int getBaseScore()
		{
			return m_playerpoints.getScore(true, m_pref_limit_score, m_pref_mahjong_score);
		}
		
		void setCombinedPoints(int combined)
		{
			// Redraws only on change; calculatePoints redraws all four cells afterwards anyway.
			boolean valueChanged = m_combinedpoints != combined;
			m_combinedpoints = combined;
			if(valueChanged)
			{
				updateUI();
			}
		}
		
		boolean getMahjong()
		{
			return m_playerpoints.getMahjong();
		}
		
		void setMahjong(boolean value)
		{
			m_playerpoints.setMahjong(value);
		}
		
		int getCombinedPoints()
		{
			return m_combinedpoints;
		}
		
		PlayerPoints getPlayerPoints()
		{
			return m_playerpoints;
		}
		
		void updateUI()
		{
			TextView playerwind = (TextView)m_uiparent.findViewById(R.id.PlayerWind);
			playerwind.setText(m_playerpoints.getPlayerWind().toString().substring(0,1));
			
			TextView hasmahjong = (TextView)m_uiparent.findViewById(R.id.HasMahjong);
			if(m_playerpoints.getMahjong())
			{
				hasmahjong.setText("M");
			}
			else
			{
				hasmahjong.setText("");
			}
			
			TextView basepoints = (TextView)m_uiparent.findViewById(R.id.BaseScore);
			basepoints.setText(String.valueOf(m_playerpoints.getScore(true, m_pref_limit_score, m_pref_mahjong_score)));
			
			TextView combinedpoints = (TextView)m_uiparent.findViewById(R.id.CombinedScore);
			combinedpoints.setText(String.valueOf(m_combinedpoints));
		}

		/**
		 * Asks only when this player does not already have Mahjong; onMahjongChanged itself
		 * refuses rounds other than the last. Returning true keeps the long-press from also firing
		 * a click.
		 */
		public boolean onLongClick(View v)
		{
			if(m_round != null)
			{
				if(!m_playerpoints.getMahjong())
				{
					new AlertDialog.Builder(CounterMain.this).setMessage("Do you really want to change te player who has mahjong in this round?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							m_round.onMahjongChanged(m_playerpoints.getPlayerWind());
						}
					}).setNegativeButton("No", null).show();
				}
			}
			return true;
		}

		/**
		 * Hands this round's index and this cell's wind to editPoints.
		 */
		public void onClick(View v)
		{
			editPoints(m_round.getRoundIndex(), m_playerpoints.getPlayerWind());
		}
	}

	
    /**
     * About dialog whose Changes button opens showChanges; restoreState also shows it on a first
     * start.
     */
    private void showAbout()
    {
    	TextView tv = new TextView(this);
    	tv.setPadding(5, 5, 5, 5);
    	tv.setText(R.string.about_message);
    	ScrollView sv = new ScrollView(this);
    	sv.addView(tv);
    	new AlertDialog.Builder(this)
    		.setIcon(R.drawable.icon_info)
    		.setTitle(getText(R.string.app_name) + " " + getText(R.string.version))
    		.setView(sv)
    		.setNeutralButton("Close", null)
    		.setPositiveButton("Changes", new DialogInterface.OnClickListener()
                 {
                 	public void onClick(DialogInterface dialog, int which)
                 	{
                 		showChanges();	
                 	}
                 })
    		.show();
    }

    /**
     * Shows the changes text; restoreState calls it when the save file carries an older version
     * code.
     */
    private void showChanges()
	{
    	TextView tv = new TextView(this);
    	tv.setPadding(5, 5, 5, 5);
    	
    	tv.setText(R.string.changes_message);
    	
    	ScrollView sv = new ScrollView(this);
    	sv.addView(tv);
    	
    	new AlertDialog.Builder(this)
    		.setIcon(R.drawable.icon_info)
    		.setTitle(getString(R.string.app_name) + " " + getString(R.string.version))
    		.setView(sv)
    		.setNeutralButton("OK", null)
			.show();
	}
    
	// Utility attributes
	private ScrollView		m_scrollview_points;
}
