/*
 * Shows the preferences from R.xml.preferences and turns the pref_deletenames entry into a
 * multi-choice dialog listing the stored player names. Checked positions gather in m_toremove, and
 * the confirm button passes them to PlayerNameStore.removeNames, which drops those indices and
 * saves the list.
 */
package be.allalix.android.MahjongCounter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.TreeSet;
import java.util.Vector;

public class MyPreferences extends PreferenceActivity
{
	private PlayerNameStore m_playernamestore = null;
	/**
	 * Indices of the checked names, counted in the order of the names array shown, cleared each
	 * time the dialog opens.
	 */
	private TreeSet<Integer> m_toremove = new TreeSet<Integer>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
		Preference deletenames = findPreference("pref_deletenames");
		deletenames.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				// The store, which loads the names file, is created on the first click only and
				// reused afterward.
				if(m_playernamestore == null)
				{
					m_playernamestore = new PlayerNameStore(MyPreferences.this);
				}
				
				Vector<String> namesvector = m_playernamestore.getNames();
				CharSequence[] names;
				
				if(namesvector.isEmpty())
				{
					// With no names stored, no dialog is shown and the click is reported as not
					// handled.
					return false;
				}
				
				m_toremove.clear();
				
				names = new CharSequence[namesvector.size()];
				for(int i=0;i<namesvector.size();i++)
				{
					names[i] = namesvector.elementAt(i);
				}

				new AlertDialog.Builder(MyPreferences.this)
					.setTitle("Select names to remove")
					.setMultiChoiceItems(names,null,new DialogInterface.OnMultiChoiceClickListener()
					{
						public void onClick(DialogInterface dialog, int which, boolean isChecked)
						{
							if(isChecked)
							{
								m_toremove.add(which);
							}
							else
							{
								m_toremove.remove(which);
							}
						}
					})
					.setPositiveButton("Remove names", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							m_playernamestore.removeNames(m_toremove);
						}
					})
					.setNegativeButton("Cancel", null)
					.show();
				
				return true;
			}
		});	
	}
}
