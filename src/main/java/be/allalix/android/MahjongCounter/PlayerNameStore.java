/*
 * Keeps player names in a list sorted case-insensitively, with no two names equal when case is
 * ignored. The list is loaded from the app's private file namesfile on construction, and the whole
 * list is written back by Java serialization after each change. Callers address names by their
 * index in the current order.
 */
package be.allalix.android.MahjongCounter;

import android.app.Activity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Set;
import java.util.Vector;

public class PlayerNameStore implements Serializable
{
	private static final String SAVEFILENAME = "namesfile";
	private Vector<String> m_names = new Vector<String>();
	private Activity m_activity;
		
	public PlayerNameStore(Activity activity)
	{
		m_activity = activity;
		loadNames();
	}
	
	public String getName(int index)
	{
		return m_names.get(index);
	}
	
	/**
	 * Example: with [anna, Carl], bob sorts after anna and before Carl, so it is inserted at index
	 * 1; ANNA compares equal to anna and returns without saving. A name that sorts after all
	 * others is appended.
	 */
	public void addName(String name)
	{
		// store names alphabetically
		// insert the name in the right place
		
		boolean added = false;
		for(int i=0;i<m_names.size();i++)
		{
			int compare = name.compareToIgnoreCase(m_names.elementAt(i));
			if(compare == 0)
			{
				return;
			}
			if(compare < 0)
			{
				m_names.insertElementAt(name,i);
				added = true;
				break;
			}
		}
		
		if(! added)
		{
			m_names.add(name);
		}
		
		saveNames();
	}
	
	public void removeName(int index)
	{
		m_names.remove(index);
		saveNames();
	}
	
	/**
	 * Indices refer to positions before removal; copying the kept names into a new vector avoids
	 * the index shifting that removing them one by one would cause. An empty set changes and saves
	 * nothing.
	 */
	public void removeNames(Set<Integer> indices)
	{
		if(! indices.isEmpty())
		{
			Vector<String> newnames = new Vector<String>();
			for(int i=0;i<m_names.size();i++)
			{
				if(! indices.contains(i))
				{
					newnames.add(m_names.elementAt(i));
				}
			}

			m_names = newnames;
			saveNames();
		}
	}
	
	// un-persist
    @SuppressWarnings({ "unchecked", "unused" })
	private void loadNames()
	{
		FileInputStream fis = null;
		ObjectInputStream ois;
		
		try
		{
			// A missing file, as on first use, leaves the empty list; other read errors are
			// printed and also keep the current list.
			fis = m_activity.openFileInput(SAVEFILENAME);
			ois = new ObjectInputStream(fis);
			m_names = (Vector<String>)ois.readObject();
		}
		catch(FileNotFoundException e)
		{
			;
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
	}
    
    // persist
	private void saveNames()
	{
		FileOutputStream fos;
		ObjectOutputStream oos;
		
		try
		{
			// With MODE_PRIVATE, openFileOutput replaces the existing file, so it holds only the
			// latest list.
			fos = m_activity.openFileOutput(SAVEFILENAME,Activity.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(m_names);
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
	
	public Vector<String> getNames()
	{
		// Returns the store's own vector rather than a copy; removeNames swaps in a new vector, so
		// a vector obtained earlier does not see that removal.
		return m_names;
	}
}
