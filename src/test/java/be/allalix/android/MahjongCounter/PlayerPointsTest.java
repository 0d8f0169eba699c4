/*
 * Checks PlayerPoints' scoring without Android. Each test builds hands from pairs of point type
 * and tile, then compares getScore results and each MJPoint's texts. The cases show getScore's two
 * numbers acting as a limit and the mahjong score, and its flag deciding whether doubles apply.
 * Hands use a West seat in a South round, which decides which winds and specials double.
 */
package be.allalix.android.MahjongCounter;

import static be.allalix.android.MahjongCounter.PlayerPoints.PointType.*;
import static be.allalix.android.MahjongCounter.PlayerPoints.TileType.*;
import static org.junit.Assert.assertEquals;

import be.allalix.android.MahjongCounter.PlayerPoints.MJPoint;
import be.allalix.android.MahjongCounter.PlayerPoints.Wind;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The scoring rules: PlayerPoints.getScore and MJPoint's value, doubles and texts. */
public class PlayerPointsTest
{
	/** A West player in a South round; points are pairs of point type and tile. */
	private static PlayerPoints hand(boolean mahjong, Object... points)
	{
		PlayerPoints pp = new PlayerPoints(Wind.SOUTH, Wind.WEST);
		pp.setMahjong(mahjong);
		for(int i = 0; i < points.length; i += 2)
		{
			// Each type is followed by its tile, so an odd number of arguments throws
			// ArrayIndexOutOfBoundsException.
			pp.addPoint(pp.new MJPoint((PlayerPoints.PointType)points[i], (PlayerPoints.TileType)points[i + 1]));
		}
		return pp;
	}

	@Test
	public void scoreCountsEveryPointWithMahjongAndOnlySetsWithout()
	{
		// the example in getScore's comment
		PlayerPoints winner = hand(true, CLOSEDPUNG, TTDRAGON, ONESUITONLY, TTUNKNOWN);
		// 20 for mahjong plus 8 for the closed dragon pung is 28, with one double from the dragon
		// and three from one suit only: 28 * 16 = 448. With the flag false the doubles are left
		// out: 28.
		assertEquals(448, winner.getScore(true, 1000, 20));
		assertEquals(28, winner.getScore(false, 1000, 20));

		// the pair and the hand neither count nor double without mahjong
		PlayerPoints pp = hand(false, PUNG, TTDRAGON, KONG, TTLOWVALUE, SPECIAL, TTSPECIAL3, PAIR, TTDRAGON,
				CONCEALEDHAND, TTUNKNOWN);
		// Without mahjong only the sets count: dragon pung 4 + simples kong 8 + special 4 = 16,
		// doubled by the dragon and by special 3 for West: 64.
		assertEquals(16 * 4, pp.getScore(true, 1000, 20));
		pp.setMahjong(true);
		// Mahjong adds 20, the pair's 2, concealed hand's 10 and its double: 48 * 8.
		assertEquals((20 + 16 + 2 + 10) * 8, pp.getScore(true, 1000, 20));

		// Mahjong with a limit hand gives the limit; without mahjong the limit hand is ignored and
		// only the simples pung's 2 counts.
		assertEquals(500, hand(true, PUNG, TTDRAGON, LIMITHAND, TTUNKNOWN).getScore(true, 500, 20));
		assertEquals(2, hand(false, LIMITHAND, TTUNKNOWN, PUNG, TTLOWVALUE).getScore(true, 500, 20));
	}

	@Test
	public void pointValuesDoublesAndTexts()
	{
		PlayerPoints pp = hand(false, PUNG, TTLOWVALUE, PUNG, TTHIGHVALUE, CLOSEDPUNG, TTDRAGON, KONG, TTWEST,
				CLOSEDKONG, TTSOUTH, PUNG, TTEAST, SPECIAL, TTSPECIAL3, SPECIAL, TTSPECIAL1, PAIR, TTDRAGON,
				CONCEALEDHAND, TTUNKNOWN, ONESUITONLY, TTUNKNOWN, SELFDRAWNLASTTILE, TTUNKNOWN, LIMITHAND, TTUNKNOWN);
		List<String> shared = Arrays.asList("Pung of 2-8 (simples): 2", "Pung of 1,9 (terminals): 4",
				"closed Pung of Dragon: 8 (x2)", "Kong of West: 16 (x2)", "closed Kong of South: 32 (x2)",
				"Pung of East: 4", "Chrys/Autumn (3/W): 4 (x2)", "Plum/Spring (1/E): 4");
		List<String> loser = new ArrayList<String>(shared);
		// Without mahjong the pair, concealed hand, self drawn last tile and limit hand show no
		// value.
		loser.addAll(Arrays.asList("Pair of Dragon: ", "Concealed hand:  (x2)", "One suit only:  (x2) (x2) (x2)",
				"Self drawn last tile: ", "Limit hand: "));
		assertEquals(loser, texts(pp));

		pp.setMahjong(true);
		List<String> winner = new ArrayList<String>(shared);
		winner.addAll(Arrays.asList("Pair of Dragon: 2", "Concealed hand: 10 (x2)", "One suit only:  (x2) (x2) (x2)",
				"Self drawn last tile: 2", "Limit hand: (Limit)"));
		assertEquals(winner, texts(pp));

		// a pung of the wind that is both the seat's and the round's doubles once
		PlayerPoints south = new PlayerPoints(Wind.SOUTH, Wind.SOUTH);
		// The double is counted once, not once for the seat and once for the round.
		assertEquals(1, south.new MJPoint(PUNG, TTSOUTH).nrDoubles());
	}

	private static List<String> texts(PlayerPoints pp)
	{
		List<String> texts = new ArrayList<String>();
		for(int i = 0; i < pp.nrOfPoints(); i++)
		{
			MJPoint p = pp.getPoint(i);
			texts.add(p + ": " + p.toPointString());
		}
		return texts;
	}
}
