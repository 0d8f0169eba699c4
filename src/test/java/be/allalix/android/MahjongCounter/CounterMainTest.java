/*
 * Drives CounterMain through Robolectric as a user would, one test per job of the app, and checks
 * the screen, dialogs, toasts, saved files and exported CSV that result. Each test begins with a
 * fresh activity from start. Helpers read texts and backgrounds from the score grid, whose extra
 * last row is tapped to add a round. Taps that open EnterPoints are kept in request, so finish or
 * enterPoints can hand a result back through receiveResult. Intents go through a Parcel first, so
 * only what survives that trip reaches the other side. The main looper is idled after each action
 * so posted work and dialogs settle before asserting.
 */
package be.allalix.android.MahjongCounter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import be.allalix.android.MahjongCounter.PlayerPoints.PointType;
import be.allalix.android.MahjongCounter.PlayerPoints.TileType;
import be.allalix.android.MahjongCounter.PlayerPoints.Wind;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** The app's jobs, each through CounterMain as Robolectric builds it, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CounterMainTest
{
	/**
	 * Kept so tests can drive the lifecycle (pause, restart, destroy); launch replaces it together
	 * with main.
	 */
	private ActivityController<CounterMain> controller;
	private CounterMain main;
	/** The Intent of the last EnterPoints that CounterMain started. */
	private Intent request;

	@Before
	public void start()
	{
		launch();
	}

	private void launch()
	{
		// setup runs create, start and resume; calling launch again builds a new activity that
		// reads the stored names and game anew, which some tests rely on after writing them.
		controller = Robolectric.buildActivity(CounterMain.class).setup();
		main = controller.get();
		// Lets posted work, such as the about dialog expected at start, run before a test looks.
		idle();
	}

	private static void idle()
	{
		// Robolectric's paused main looper holds posted runnables until idled; without this,
		// dialogs and list updates would not yet be there when asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LinearLayout points()
	{
		return main.findViewById(R.id.points);
	}

	private int rounds()
	{
		// The layout holds one row per round plus the add-round row, hence minus one; an empty
		// game gives 0.
		return points().getChildCount() - 1;
	}

	private View cell(int round, int column)
	{
		// Round then player column 0 to 3; round equal to rounds() addresses the add-round row.
		return ((LinearLayout)points().getChildAt(round)).getChildAt(column);
	}

	private static String text(View view, int id)
	{
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	/** The texts of four views, joined by spaces. */
	private static String join(View[] views, int id)
	{
		StringBuilder s = new StringBuilder();
		for(View v : views)
		{
			// An id of 0 means each view is itself a TextView, as for names and totals; any other
			// id is looked up inside each view. The first view gets no leading space, so four
			// empty texts with one "M" give " M  ".
			s.append(v == views[0] ? "" : " ").append(id == 0 ? ((TextView)v).getText() : text(v, id));
		}
		return s.toString();
	}

	private View[] children(int id)
	{
		LinearLayout row = main.findViewById(id);
		// Expects the row to have at least four children, one per player.
		return new View[] {row.getChildAt(0), row.getChildAt(1), row.getChildAt(2), row.getChildAt(3)};
	}

	private String row(int round, int id)
	{
		return join(new View[] {cell(round, 0), cell(round, 1), cell(round, 2), cell(round, 3)}, id);
	}

	private String winds()
	{
		// Read from the add-round row, so this is the seating for the next round.
		return row(rounds(), R.id.PlayerWind);
	}

	private static int background(View view)
	{
		// 0 for no background, otherwise the drawable resource the background was created from, to
		// compare with R.drawable values.
		return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private void addRound(int column)
	{
		cell(rounds(), column).performClick();
		idle();
	}

	private void menu(int id)
	{
		// A PopupMenu only supplies a Menu to inflate into; onCreateOptionsMenu then
		// onOptionsItemSelected do what choosing from the options menu would.
		Menu menu = new PopupMenu(main, points()).getMenu();
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(id));
		idle();
	}

	private static AlertDialog dialog()
	{
		// The most recently created dialog, possibly still the about dialog from start; several
		// tests use assertSame on it to show that no new dialog opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void answer(int button)
	{
		dialog().getButton(button).performClick();
		idle();
	}

	private static String dialogText(AlertDialog dialog)
	{
		// Expects the dialog's custom view to be a ScrollView whose first child is the message
		// TextView.
		return ((TextView)((ScrollView)shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
	}

	/** An Intent as the phone hands it to another activity: written to a Parcel and read back. */
	private static Intent parcelled(Intent intent)
	{
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Reading must start at offset 0, where writing began; Serializable extras come back as
		// new objects, so sender and receiver share none.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** Taps a cell and keeps the Intent that CounterMain starts EnterPoints with. */
	private void tap(int round, int column)
	{
		cell(round, column).performClick();
		// Also removes the Intent from Robolectric's queue; the check fails if anything other than
		// EnterPoints was started.
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(EnterPoints.class.getName(), request.getComponent().getClassName());
	}

	/** Taps a cell and starts the EnterPoints that CounterMain asks for. */
	private EnterPoints openCell(int round, int column)
	{
		tap(round, column);
		// EnterPoints gets the parcelled request, as it would on a phone.
		EnterPoints enter = Robolectric.buildActivity(EnterPoints.class, parcelled(request)).setup().get();
		idle();
		return enter;
	}

	/** Hands EnterPoints' result back to CounterMain. */
	private void finish(EnterPoints enter)
	{
		// EnterPoints must have called finish before its result is read.
		assertTrue(enter.isFinishing());
		Intent result = shadowOf(enter).getResultIntent();
		// A result without an Intent is passed on as null rather than parcelled.
		shadowOf(main).receiveResult(request, shadowOf(enter).getResultCode(), result == null ? null : parcelled(result));
		idle();
	}

	/** Picks item "which" of the list that a point-type button opens. */
	private static void choose(EnterPoints enter, int button, int which)
	{
		enter.findViewById(button).performClick();
		idle();
		// which counts from 0 in the list the button opened; item 2 of the Pung list gives "Pung
		// of Dragon" in the test below.
		shadowOf(dialog()).clickOnItem(which);
		idle();
	}

	private void enterPoints(int round, int column, PointType[] types, TileType[] tiles)
	{
		tap(round, column);
		String key = main.getString(R.string.playerpointsid);
		// The PlayerPoints travels as a Serializable extra under the playerpointsid string; here
		// it is edited directly instead of through EnterPoints' screen.
		PlayerPoints pp = (PlayerPoints)parcelled(request).getSerializableExtra(key);
		for(int i = 0; i < types.length; i++)
		{
			// MJPoint is an inner class, so each point is made through its PlayerPoints; types and
			// tiles pair by index, so tiles must be at least as long as types.
			pp.addPoint(pp.new MJPoint(types[i], tiles[i]));
		}
		// Returns the edited copy as if EnterPoints had finished with RESULT_OK.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, parcelled(new Intent().putExtra(key, pp)));
		idle();
	}

	private static String pointRow(EnterPoints enter, int position)
	{
		// Each adapter item is a Map with description and point entries, giving rows like "Kong of
		// 2-8 (simples): 8".
		Map<?, ?> item = (Map<?, ?>)((ListView)enter.findViewById(R.id.PointsList)).getAdapter().getItem(position);
		return item.get("description") + ": " + item.get("point");
	}

	// 1
	@Test
	public void startShowsAnEmptyGameTheSeatWindsAndAbout()
	{
		assertEquals("P1 P2 P3 P4", join(children(R.id.playernames), 0));
		assertEquals("0 0 0 0", join(children(R.id.totalpoints), 0));
		assertEquals("E S W N", winds());
		// The round wind is marked on the next round's East seat: seat 0 has the light round-wind
		// background, seat 1 none.
		assertEquals(R.drawable.bg_roundwind_lighten, background(cell(0, 0).findViewById(R.id.PlayerWind)));
		assertEquals(0, background(cell(0, 1).findViewById(R.id.PlayerWind)));
		assertTrue(dialog().isShowing());
		assertEquals("Mahjong Counter 1.0", shadowOf(dialog()).getTitle().toString());
	}

	// 2
	@Test
	public void addRoundScoresTheWinnerAndMovesTheWinds()
	{
		addRound(1);

		assertEquals(1, rounds());
		assertEquals(" M  ", row(0, R.id.HasMahjong));
		assertEquals("0 20 0 0", row(0, R.id.BaseScore));
		// P2 wins with the default 20 and collects it from each player, double from East P1: 40 +
		// 20 + 20 = 80, and the four results sum to 0.
		assertEquals("-40 80 -20 -20", row(0, R.id.CombinedScore));
		assertEquals("-40 80 -20 -20", join(children(R.id.totalpoints), 0));
		assertEquals(R.drawable.btn_totals_high, background(children(R.id.totalpoints)[1]));
		assertEquals(R.drawable.btn_names_high, background(children(R.id.playernames)[1]));
		assertEquals(R.drawable.btn_totals_normal, background(children(R.id.totalpoints)[0]));
		assertEquals(R.drawable.bg_point2, background(cell(0, 0)));
		// A win by a player other than East moves the winds one seat, so P2 becomes East.
		assertEquals("N E S W", winds());
	}

	// 3
	@Test
	public void enterPointsChoosesDeletesAndScoresTheRoundAgain()
	{
		addRound(0);
		EnterPoints enter = openCell(0, 0);
		View screen = enter.getWindow().getDecorView();
		assertEquals("P1", text(screen, R.id.PlayerName));
		assertEquals("East", text(screen, R.id.PlayerWind));
		assertEquals("M", text(screen, R.id.PlayerHasMahjong));

		choose(enter, R.id.PointTypePung, 2);
		choose(enter, R.id.PointTypeKong, 0);
		assertEquals("Pung of Dragon: 4 (x2)", pointRow(enter, 0));
		assertEquals("Kong of 2-8 (simples): 8", pointRow(enter, 1));

		ListView list = enter.findViewById(R.id.PointsList);
		// Long-pressing the second row opens a context menu, shown as a dialog, whose first item
		// deletes that point.
		list.getChildAt(1).performLongClick();
		idle();
		assertEquals("Delete Point", ((MenuItem)shadowOf(dialog()).getAdapter().getItem(0)).getTitle().toString());
		shadowOf(dialog()).clickOnItem(0);
		idle();
		assertEquals(1, list.getAdapter().getCount());

		enter.findViewById(R.id.OK).performClick();
		finish(enter);
		// Only the Dragon pung remains: (20 + 4) doubled once gives 48, and East P1 collects 2 *
		// 48 from each of three others, 288.
		assertEquals("48 0 0 0", row(0, R.id.BaseScore));
		assertEquals("288 -96 -96 -96", join(children(R.id.totalpoints), 0));
	}

	// 3, error path, and 13: a game saved without a version code
	@Test
	public void olderSaveShowsChangesAndARoundWithoutWinnerCannotBeEdited() throws Exception
	{
		// Writes the save in the layout CounterMain reads: a names list, a Vector of rounds of
		// four PlayerPoints, an int and the round Wind, with no version code.
		try(ObjectOutputStream out = new ObjectOutputStream(main.openFileOutput("MahjongCounterDataFile", 0)))
		{
			out.writeObject(new ArrayList<String>(Arrays.asList("A", "B", "C", "D")));
			Vector<PlayerPoints[]> rounds = new Vector<PlayerPoints[]>();
			rounds.add(new PlayerPoints[4]);
			for(int i = 0; i < 4; i++)
			{
				// No setMahjong call, so the only round has no winner, as the toast below expects.
				rounds.get(0)[i] = new PlayerPoints(Wind.EAST, Wind.values()[i]);
			}
			out.writeObject(rounds);
			out.writeInt(0);
			out.writeObject(Wind.EAST);
		}
		// Relaunching loads the file; a save without a version code is expected to show the
		// changes text.
		launch();

		assertEquals("A B C D", join(children(R.id.playernames), 0));
		assertEquals(main.getString(R.string.changes_message), dialogText(dialog()));
		cell(0, 2).performClick();
		assertEquals("you can't enter points when you don't know who has Mahjong!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// 4
	@Test
	public void anOlderRoundOpensReadOnly()
	{
		addRound(0);
		addRound(0);
		// Round 0 is no longer the last round, so every button that changes points is disabled and
		// only Cancel is left.
		EnterPoints enter = openCell(0, 1);
		for(int id : new int[] {R.id.PointTypePung, R.id.PointTypeKong, R.id.PointTypeSpecial, R.id.PointTypeBonus, R.id.OK})
		{
			assertFalse(enter.findViewById(id).isEnabled());
		}
		enter.findViewById(R.id.Cancel).performClick();
		assertTrue(enter.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(enter).getResultCode());
	}

	// 5
	@Test
	public void longPressChangesTheWinnerOfTheLastRoundOnly()
	{
		addRound(0);
		// Long-pressing another player of the last round asks for confirmation before moving the
		// mahjong.
		cell(0, 2).performLongClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("  M ", row(0, R.id.HasMahjong));
		assertEquals("-40 -20 80 -20", join(children(R.id.totalpoints), 0));
		// The winds are worked out again from the new winner: P3 won as West, so the seats move
		// and P2 is East.
		assertEquals("N E S W", winds());

		addRound(1);
		cell(0, 0).performLongClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Round 0 is now before the last round, so the change is refused and P3 keeps the mahjong.
		assertEquals("Can't change mahjong anymore", ShadowToast.getTextOfLatestToast());
		assertEquals("  M ", row(0, R.id.HasMahjong));
	}

	// 6
	@Test
	public void removeRoundDropsTheLastRow()
	{
		addRound(0);
		addRound(1);
		menu(R.id.item_removeround);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, rounds());
		// Only round 0 remains: East P1 won 20 and collects 2 * 20 from each of three others, 120.
		assertEquals("120 -40 -40 -40", join(children(R.id.totalpoints), 0));
		assertEquals(R.drawable.bg_point2, background(cell(0, 0)));

		menu(R.id.item_removeround);
		answer(DialogInterface.BUTTON_POSITIVE);
		// With no rounds left, removal opens no new dialog, so the latest dialog is still this
		// one.
		AlertDialog last = dialog();
		menu(R.id.item_removeround);
		assertSame(last, dialog());
		assertEquals("0 0 0 0", join(children(R.id.totalpoints), 0));
	}

	// 7
	@Test
	public void newGameStoresTheNamesAndClearsTheGame()
	{
		// "bob" and "Bob" differ only in case; only the first is expected to be stored, and the
		// list comes back as Ann, bob, carl.
		String[] names = {"bob", "Ann", "Bob", "carl"};
		for(int i = 0; i < 4; i++)
		{
			((EditText)children(R.id.playernames)[i]).setText(names[i]);
		}
		addRound(0);
		menu(R.id.item_newgame);
		answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, rounds());
		assertEquals("P1 P2 P3 P4", join(children(R.id.playernames), 0));
		assertEquals("0 0 0 0", join(children(R.id.totalpoints), 0));
		assertEquals(Arrays.asList("Ann", "bob", "carl"), new PlayerNameStore(main).getNames());
	}

	// 8
	@Test
	public void longPressOnANamePicksAStoredName()
	{
		// With no stored names, a long press on a name opens nothing: the about dialog is still
		// the latest.
		AlertDialog about = dialog();
		children(R.id.playernames)[1].performLongClick();
		idle();
		assertSame(about, dialog());

		PlayerNameStore store = new PlayerNameStore(main);
		store.addName("Zoe");
		store.addName("Adam");
		// The relaunch reads the new names; item 1 being Zoe shows the list comes back sorted.
		launch();
		children(R.id.playernames)[1].performLongClick();
		idle();
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("P1 Zoe P3 P4", join(children(R.id.playernames), 0));
	}

	// 9
	@Test
	public void exportWritesTheGameAsCsvAndNeverOverwrites() throws Exception
	{
		menu(R.id.item_export);
		// Before the storage is marked mounted, export only shows this toast.
		assertEquals("Can't access the external memory.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addRound(0);
		addRound(1);
		menu(R.id.item_export);
		String name = ((EditText)shadowOf(dialog()).getView()).getText().toString();
		// The proposed name is MahjongCounter, eight digits and .csv.
		assertTrue(name, name.matches("MahjongCounter\\d{8}\\.csv"));
		answer(DialogInterface.BUTTON_POSITIVE);

		File file = new File(Environment.getExternalStorageDirectory(), "MahjongCounter/" + name);
		// Names, one row per round of combined scores, then the totals; names and totals are
		// quoted, round rows are not. Totals: 120 - 40 = 80, -40 + 80 = 40, -40 - 20 = -60.
		List<String> csv = Arrays.asList("\"P1\",\"P2\",\"P3\",\"P4\"", "120,-40,-40,-40", "-40,80,-20,-20",
				"\"80\",\"40\",\"-60\",\"-60\"");
		assertEquals(csv, Files.readAllLines(file.toPath()));

		// The dialog proposes the same name again, so this export is refused and the file stays as
		// it was.
		addRound(2);
		menu(R.id.item_export);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("file already exists, export cancelled.", ShadowToast.getTextOfLatestToast());
		assertEquals(csv, Files.readAllLines(file.toPath()));
	}

	// 10
	@Test
	public void preferencesTakeEffectWhenTheMainScreenComesBack()
	{
		addRound(1);
		menu(R.id.item_preferences);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MyPreferences.class.getName(), intent.getComponent().getClassName());
		MyPreferences prefs = Robolectric.buildActivity(MyPreferences.class, intent).setup().get();
		EditTextPreference mahjongscore = (EditTextPreference)prefs.findPreference("pref_mahjongscore");
		// A mahjong score of 30 and no winner highlight; both take effect only once CounterMain
		// comes back through restart and resume.
		mahjongscore.setText("30");
		((CheckBoxPreference)prefs.findPreference("pref_highlightwinner")).setChecked(false);
		controller.pause().stop().restart().resume();
		// P2, not East, wins 30 and collects 60 from East and 30 from each other player.
		assertEquals("-60 120 -30 -30", join(children(R.id.totalpoints), 0));
		assertEquals(R.drawable.btn_totals_normal, background(children(R.id.totalpoints)[1]));

		// A score that is not a number falls back to 20, as the totals show.
		mahjongscore.setText("twenty");
		controller.pause().stop().restart().resume();
		assertEquals("-40 80 -20 -20", join(children(R.id.totalpoints), 0));
	}

	// 11
	@Test
	public void preferencesRemoveStoredNames()
	{
		AlertDialog about = dialog();
		// Item 3 of the preference list opens the name removal, but with no stored names no dialog
		// appears.
		Robolectric.buildActivity(MyPreferences.class).setup().get().getListView().performItemClick(null, 3, 3);
		assertSame(about, dialog());

		PlayerNameStore store = new PlayerNameStore(main);
		for(String name : new String[] {"Carl", "Ann", "Bob"})
		{
			store.addName(name);
		}
		Robolectric.buildActivity(MyPreferences.class).setup().get().getListView().performItemClick(null, 3, 3);
		idle();
		// Ticks Ann and Carl, items 0 and 2 of the sorted list Ann, Bob, Carl, then confirms.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(2);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Bob"), new PlayerNameStore(main).getNames());
	}

	// 12
	@Test
	public void aboutOpensTheChanges()
	{
		menu(R.id.item_about);
		assertEquals(main.getString(R.string.about_message), dialogText(dialog()));
		// The positive button of about leads on to the changes text, under the same title.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.changes_message), dialogText(dialog()));
		assertEquals("Mahjong Counter 1.0", shadowOf(dialog()).getTitle().toString());
	}

	// 13
	@Test
	public void theGameComesBackAfterARestart()
	{
		((EditText)children(R.id.playernames)[0]).setText("Ann");
		addRound(0);
		addRound(2);
		// P3 won round 1; a Kong of Dragon gives (20 + 16) doubled = 72, and East P1 pays 2 * 72 =
		// 144.
		enterPoints(1, 2, new PointType[] {PointType.KONG}, new TileType[] {TileType.TTDRAGON});
		String before = row(0, R.id.CombinedScore) + " | " + row(1, R.id.CombinedScore) + " | " + row(1, R.id.BaseScore);
		assertEquals("120 -40 -40 -40 | -144 -72 288 -72 | 0 0 72 0", before);
		// Destroying ends the activity; ShadowAlertDialog.reset then drops the about dialog, so
		// assertNull below shows the relaunch opens none.
		controller.pause().stop().destroy();

		ShadowAlertDialog.reset();
		launch();
		assertEquals("Ann P2 P3 P4", join(children(R.id.playernames), 0));
		assertEquals(before, row(0, R.id.CombinedScore) + " | " + row(1, R.id.CombinedScore) + " | " + row(1, R.id.BaseScore));
		// Both rounds added up: 120 - 144 = -24, -40 - 72 = -112, -40 + 288 = 248.
		assertEquals("-24 -112 248 -112", join(children(R.id.totalpoints), 0));
		assertNull(dialog());
	}

	@Test
	public void roundSettlementIsZeroSumWithEastPayingAndReceivingDouble()
	{
		addRound(1);
		enterPoints(0, 0, new PointType[] {PointType.PUNG, PointType.CLOSEDPUNG, PointType.SPECIAL},
				new TileType[] {TileType.TTLOWVALUE, TileType.TTLOWVALUE, TileType.TTSPECIAL2});
		enterPoints(0, 2, new PointType[] {PointType.PUNG}, new TileType[] {TileType.TTHIGHVALUE});
		// the example in GameRound.calculatePoints' comment
		assertEquals("10 20 4 0", row(0, R.id.BaseScore));
		// Winner P2 collects 20 from each, double from East P1. The others settle their
		// differences, doubled where East takes part: P1 gets 2 * (10 - 4) = 12 from P3 and 2 * 10
		// = 20 from P4, so -40 + 12 + 20 = -8.
		assertEquals("-8 80 -28 -44", row(0, R.id.CombinedScore));

		// P2 won round 0 and so sits East in round 1; winning as East it collects 2 * 20 from
		// each.
		addRound(1);
		assertEquals("E", text(cell(1, 1), R.id.PlayerWind));
		assertEquals("-40 120 -40 -40", row(1, R.id.CombinedScore));
	}

	@Test
	public void seatsStayWhenEastWinsAndTheRoundWindMovesAfterFourDealers()
	{
		addRound(0);
		assertEquals("E S W N", winds());
		// After East wins, seat 0 keeps the mark, now with the plain round-wind background instead
		// of the lighter one from the start.
		assertEquals(R.drawable.bg_roundwind, background(cell(0, 0).findViewById(R.id.PlayerWind)));
		for(int i = 0; i < 4; i++)
		{
			// The column of the South seat is the index of 'S' in text like "E S W N", divided by
			// 2, so each round is won by the next dealer.
			addRound(winds().indexOf('S') / 2);
		}
		assertEquals("E S W N", winds());
		assertEquals(R.drawable.bg_roundwind_lighten, background(cell(rounds(), 1).findViewById(R.id.PlayerWind)));
		assertEquals(0, background(cell(rounds(), 0).findViewById(R.id.PlayerWind)));
	}

	@Test
	public void pairListIsTheWinnersAndBackAsksBeforeLeaving()
	{
		addRound(1);
		// The bonus button is only enabled for the winner, and P1 did not win.
		assertFalse(openCell(0, 0).findViewById(R.id.PointTypeBonus).isEnabled());

		EnterPoints enter = openCell(0, 1);
		enter.findViewById(R.id.PointTypeBonus).performClick();
		idle();
		String[] pairs = {"Pair of Dragon", "Pair of South", "Pair of East", "Concealed hand"};
		for(int i = 0; i < pairs.length; i++)
		{
			assertEquals(pairs[i], shadowOf(dialog()).getAdapter().getItem(i));
		}
		// 17 items here; the first pair the dragon with the winner's seat and round winds, and
		// item 16 is the limit hand.
		assertEquals(17, shadowOf(dialog()).getAdapter().getCount());
		shadowOf(dialog()).clickOnItem(16);
		idle();
		assertEquals("Limit hand: (Limit)", pointRow(enter, 0));

		// Back does not leave at once; after the negative answer EnterPoints finishes, and the
		// base score stays at the plain 20 for mahjong.
		enter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(enter.isFinishing());
		answer(DialogInterface.BUTTON_NEGATIVE);
		finish(enter);
		assertEquals("0 20 0 0", row(0, R.id.BaseScore));

		addRound(1);
		openCell(1, 1).findViewById(R.id.PointTypeBonus).performClick();
		idle();
		// One item fewer than the 17 of round 0.
		assertEquals(16, shadowOf(dialog()).getAdapter().getCount());
	}
}
