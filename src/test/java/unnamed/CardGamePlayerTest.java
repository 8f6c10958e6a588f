/*
 * Checks CardGamePlayer without the screen: patterns and the beating rule through canBeat, the
 * computer's move through playTurn, the deal, the choice of leader and scoring. of and run build
 * card masks; beats puts the move to beat in played[1] and the new move in played[0]; answer makes
 * seat 1 reply to player 0's move. Each case sets fields on a fresh player, except the bomb test,
 * which keeps one player to watch bombMultiplier grow.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The rules the play jobs rest on. Cards are bits: 1L << (group * 4 + suit), group 0 the 3 and
 * group 12 the 2; bits 52 and 53 the jokers.
 */
public class CardGamePlayerTest {
    private static final long JOKERS = 3L << 52;

    /**
     * Fails any case that runs past ten seconds, so a search in playTurn that never ends shows up
     * as a failure and not a hang.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    /** count cards of group, suits 0 up. */
    private static long of(int group, int count) {
        // count must be 0 to 4. Example: of(5, 2) is 3 << 20, bits 20 and 21, suits 0 and 1 of
        // group 5; of(3, 4) is 15 << 12, the whole group.
        return ((1L << count) - 1) << (group * 4);
    }

    /** count cards of each group from first to last. */
    private static long run(int first, int last, int count) {
        long cards = 0;
        for (int group = first; group <= last; group++) {
            cards |= of(group, count);
        }
        return cards;
    }

    private static boolean lead(long cards) {
        return beats(cards, 0L);
    }

    private static boolean beats(long cards, long last) {
        CardGamePlayer game = new CardGamePlayer();
        game.played[1] = last;
        game.played[0] = cards;
        return game.canBeat();
    }

    /** Seat 1, holding hand, answers player 0's move; player 0 leads the round. */
    private static CardGamePlayer answer(long hand, long move) {
        CardGamePlayer game = new CardGamePlayer();
        // With leader 0, player 0's move is the leader's and seat 1 tries to beat it; the last
        // case of the leading test shows seat 1 passing on a move that is not the leader's.
        game.leader = 0;
        game.hands[1] = hand;
        game.played[0] = move;
        game.playTurn((byte) 1);
        return game;
    }

    @Test
    public void eachPatternIsRecognisedAndRefusedAtItsEdges() {
        assertTrue(lead(of(0, 1)));
        assertTrue(lead(of(5, 2)));
        assertFalse(lead(of(5, 1) | of(6, 1)));
        assertTrue(lead(of(5, 3)));
        assertTrue(lead(of(5, 3) | of(0, 1)));
        // Two pairs are refused; a trio takes one single or one pair, but not two singles.
        assertFalse(lead(of(5, 2) | of(0, 2)));
        assertTrue(lead(of(5, 3) | of(0, 2)));
        assertFalse(lead(of(5, 3) | of(0, 1) | of(9, 1)));
        // Single runs of five to twelve groups count; four groups are too few, and a run that
        // reaches group 12, the 2, is refused.
        assertTrue(lead(run(0, 4, 1)));
        assertTrue(lead(run(0, 11, 1)));
        assertFalse(lead(run(0, 3, 1)));
        assertFalse(lead(run(8, 12, 1)));
        // Pair runs need three groups, two trios already make a run, and a trio run with the wrong
        // number of kickers is refused.
        assertTrue(lead(run(0, 2, 2)));
        assertFalse(lead(run(0, 1, 2)));
        assertTrue(lead(run(0, 1, 3)));
        assertFalse(lead(run(0, 1, 3) | of(5, 1)));
        // Trio runs carry as many singles, or as many pairs, as they have trios.
        assertTrue(lead(run(0, 1, 3) | of(2, 1) | of(4, 1)));
        assertTrue(lead(run(0, 2, 3) | of(4, 1) | of(6, 1) | of(8, 1)));
        assertTrue(lead(run(0, 1, 3) | of(2, 2) | of(4, 2)));
        assertTrue(lead(run(0, 2, 3) | of(4, 2) | of(6, 2) | of(8, 2)));
        assertFalse(lead(run(0, 1, 3) | of(2, 2) | of(4, 1) | of(6, 1)));
        assertTrue(lead(of(3, 4) | of(0, 1) | of(8, 1)));
        assertTrue(lead(of(3, 4) | of(0, 2) | of(8, 2)));
        assertTrue(lead(of(3, 4)));
        assertTrue(lead(JOKERS));
        assertFalse(lead(JOKERS | of(0, 1)));
    }

    @Test
    public void onlyTheSameTypeAndLengthHigherBeatsExceptBombsAndJokers() {
        assertTrue(beats(of(5, 1), of(4, 1)));
        // of(4, 1) << 1 is suit 1 of group 4: the same rank in another suit does not beat it, so
        // suits carry no rank.
        assertFalse(beats(of(4, 1) << 1, of(4, 1)));
        assertFalse(beats(of(3, 1), of(4, 1)));
        // A trio with a single is compared by its trio alone: 1s beat 0s even though the single,
        // group 0, is lower than 11.
        assertTrue(beats(of(1, 3) | of(0, 1), of(0, 3) | of(11, 1)));
        assertTrue(beats(run(1, 5, 1), run(0, 4, 1)));
        assertFalse(beats(run(1, 5, 1), run(0, 5, 1)));
        assertFalse(beats(of(9, 2), of(8, 1)));
    }

    @Test
    public void bombsAndTheJokerPairBeatAndDoubleTheStake() {
        // One player through three checks: the multiplier starts at 1 and doubles on each accepted
        // bomb or joker pair, 1 to 2 to 4, and the refused four of 2s leaves it at 4.
        CardGamePlayer game = new CardGamePlayer();
        game.played[1] = run(0, 4, 1);
        game.played[0] = of(2, 4);
        assertTrue(game.canBeat());
        assertEquals(2, game.bombMultiplier);
        game.played[1] = of(2, 4);
        game.played[0] = JOKERS;
        assertTrue(game.canBeat());
        assertEquals(4, game.bombMultiplier);
        game.played[1] = JOKERS;
        game.played[0] = of(12, 4);
        assertFalse(game.canBeat());
        assertEquals(4, game.bombMultiplier);
        assertFalse(beats(of(2, 4), of(3, 4)));
        assertTrue(beats(of(4, 4), of(3, 4)));
        game = new CardGamePlayer();
        game.played[0] = of(2, 4);
        assertTrue(game.canBeat());
        assertEquals(2, game.bombMultiplier);
    }

    @Test
    public void computerAnswersWithTheSameTypeAndLengthAtTheLowestHigherRank() {
        // Against a single of group 4 it plays 5, not 9, and takes it out of the hand, leaving 16,
        // one under the 17 of a fresh player.
        long hand = of(2, 1) | of(5, 1) | of(9, 1);
        CardGamePlayer game = answer(hand, of(4, 1));
        assertEquals(of(5, 1), game.played[1]);
        assertEquals(hand & ~of(5, 1), game.hands[1]);
        assertEquals(16, game.cardsLeft[1]);
        assertEquals(1, game.moveSizes[1]);
        game = answer(run(5, 8, 2), run(0, 2, 2));
        assertEquals(run(5, 7, 2), game.played[1]);
        game = answer(run(5, 6, 3) | of(9, 1) | of(10, 1) | of(11, 1), run(0, 1, 3) | of(2, 1) | of(4, 1));
        assertEquals(run(5, 6, 3) | of(9, 1) | of(10, 1), game.played[1]);
        game = answer(JOKERS | of(0, 1), 1L << 52);
        assertEquals(1L << 53, game.played[1]);
    }

    @Test
    public void computerPassesWhenNothingOfTheTypeBeatsAndKeepsBombsForBombs() {
        long hand = of(9, 4) | of(0, 1);
        // Only the bomb beats group 10, and it is kept back: the move is 0L and the hand and count
        // do not change.
        CardGamePlayer game = answer(hand, of(10, 1));
        assertEquals(0L, game.played[1]);
        assertEquals(hand, game.hands[1]);
        assertEquals(17, game.cardsLeft[1]);
        game = answer(hand, of(3, 4));
        assertEquals(of(9, 4), game.played[1]);
        assertEquals(2, game.bombMultiplier);
        game = answer(run(0, 5, 1), of(12, 1));
        assertEquals(0L, game.played[1]);
    }

    @Test
    public void runAnswersSkipRejectedRunsUpTheRanks() {
        CardGamePlayer game = answer(run(8, 10, 2) | of(0, 1), run(9, 11, 2));
        assertEquals(0L, game.played[1]);
        // Against pairs 7 to 9, the run of the same groups is not higher, so 8 to 10 is played;
        // trios 9 to 10 answer 8 to 9 the same way.
        game = answer(run(7, 10, 2), run(7, 9, 2));
        assertEquals(run(8, 10, 2), game.played[1]);
        game = answer(run(8, 10, 3), run(8, 9, 3));
        assertEquals(run(9, 10, 3), game.played[1]);
    }

    @Test
    public void pairKickersAreFoundInAnySuits() {
        // Shifting by 2 moves a pair to suits 2 and 3: of(5, 2) << 2 is bits 22 and 23. The four
        // of 2s with both such pairs is played whole.
        long hand = of(2, 4) | (of(5, 2) << 2) | (of(7, 2) << 2);
        CardGamePlayer game = answer(hand, of(1, 4) | of(3, 2) | of(4, 2));
        assertEquals(hand, game.played[1]);
        game = answer(run(5, 6, 3) | (of(8, 2) << 2) | (of(10, 2) << 2), run(0, 1, 3) | of(2, 2) | of(3, 2));
        assertEquals(run(5, 6, 3) | (of(8, 2) << 2) | (of(10, 2) << 2), game.played[1]);
    }

    @Test
    public void computerLeadsItsLargerPatternFirstAndStandsAsideForItsPartner() {
        CardGamePlayer game = new CardGamePlayer();
        game.hands[1] = of(5, 3) | of(0, 1) | of(9, 1);
        game.playTurn((byte) 1);
        assertEquals(of(5, 3) | of(0, 1), game.played[1]);
        // Four with two singles is no bomb, and a four whose kickers are missing is not led.
        game = new CardGamePlayer();
        game.hands[1] = of(3, 4) | of(0, 1) | of(9, 1);
        game.playTurn((byte) 1);
        assertEquals(of(3, 4) | of(0, 1) | of(9, 1), game.played[1]);
        assertEquals(1, game.bombMultiplier);
        game = new CardGamePlayer();
        game.hands[1] = of(3, 4) | of(0, 1);
        game.playTurn((byte) 1);
        assertEquals(of(3, 3) | of(0, 1), game.played[1]);
        assertEquals(1, game.bombMultiplier);
        game = new CardGamePlayer();
        // Seat 2's single 3 is the last move and player 0 leads the round; seat 1 passes though
        // its 10 is higher, and keeps the card.
        game.leader = 0;
        game.hands[1] = of(10, 1);
        game.played[2] = of(3, 1);
        game.playTurn((byte) 1);
        assertEquals(0L, game.played[1]);
        assertEquals(of(10, 1), game.hands[1]);
    }

    @Test
    public void dealingGivesSeventeenEachAndLeavesThreeNoCardTwice() {
        CardGameScreen.random = new Random(3);
        CardGamePlayer game = new CardGamePlayer();
        game.dealCards();
        long all = game.deck;
        assertEquals(3, game.countCards(game.deck));
        // Each hand holds 17 cards and shares no bit with the bottom three or with an earlier
        // hand; together they fill all 54 bits, (1L << 54) - 1.
        for (int seat = 0; seat < 3; seat++) {
            assertEquals(17, game.countCards(game.hands[seat]));
            assertEquals(0L, all & game.hands[seat]);
            all |= game.hands[seat];
        }
        assertEquals((1L << 54) - 1, all);
    }

    @Test
    public void highestBidLeadsWithTiesToTheFirstFromTheRoundsStart() {
        // Seats 0 and 1 bid 2 and seat 2 bids 1. The tie goes to seat 0 in round 0 and to seat 1
        // in round 1, counting from that round's start; a bid of 3 wins outright, and with every
        // bid 0 the leader is -1.
        CardGamePlayer game = new CardGamePlayer();
        game.round = 0;
        game.strengths[0] = game.strengths[1] = 2;
        game.strengths[2] = 1;
        game.chooseLeader();
        assertEquals(0, game.leader);
        game.round = 1;
        game.chooseLeader();
        assertEquals(1, game.leader);
        game.strengths[2] = 3;
        game.chooseLeader();
        assertEquals(2, game.leader);
        game = new CardGamePlayer();
        game.chooseLeader();
        assertEquals(-1, game.leader);
    }

    @Test
    public void leaderWinsOrLosesTwiceTheStakeAndTheOthersTheOppositeShare() {
        // Worked stake: bid 3 times multiplier 4 is 12. A win for leader 1 gives it +24 and each
        // other seat -12, so 100 becomes 124 and 88; a loss then takes 24 back and returns 12 to
        // each, all to 100.
        CardGamePlayer game = new CardGamePlayer();
        game.leader = 1;
        game.strengths[1] = 3;
        game.bombMultiplier = 4;
        game.updateScores((byte) 1);
        assertEquals(124, game.scores[1]);
        assertEquals(88, game.scores[0]);
        assertEquals(88, game.scores[2]);
        assertEquals(-12, game.deltas[2]);
        game.updateScores((byte) 0);
        assertEquals(100, game.scores[1]);
        assertEquals(100, game.scores[0]);
        assertEquals(-24, game.deltas[1]);
        game = new CardGamePlayer();
        game.updateScores((byte) 0);
        assertEquals(100, game.scores[0]);
    }
}
