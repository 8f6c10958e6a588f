/*
 * End-to-end tests that run the real MIDlet through Phone: each case presses MIDP key codes, waits
 * until CardGameScreen's screenState reaches a number, then checks what a paint drew or reads
 * fields by reflection. Digit keys send their character codes, 48 for 0 up to 57 for 9, so 53 is
 * the 5 key; arrows and soft keys use Phone's negative codes. Most cases first walk from the title
 * through the menu and seat select to the play.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;

/**
 * One test a job of ../shared/JOBS.md, then the screen branches those jobs rest on: the real MIDlet
 * started by MicroEmulator headless and played with the phone's key codes.
 */
public class JobsTest {
    /**
     * 0xFFFF00; the menu's highlight is found as the index of the first string drawn in this
     * colour.
     */
    private static final int YELLOW = 16776960;
    private static final long SEED = 7;

    /**
     * Each case starts an emulator and waits on screens that change once per tick of about 100 ms,
     * so the limit is long.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    private static int count(byte[] codes) {
        int n = 0;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != 0)
                n++;
        }
        return n;
    }

    @Test
    public void job1StartShowsTheSplashThenTheBlinkingTitle() throws Exception {
        Phone p = new Phone();
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 10000;
        int state;
        // Polls every 2 ms until the title, state 0, and records each non-negative state only when
        // it differs from the last one recorded, so the list reads 60, 61, 62 and then 0.
        while ((state = p.state()) != 0 && System.currentTimeMillis() < end) {
            if (state >= 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != state))
                seen.add(state);
            Thread.sleep(2);
        }
        seen.add(p.state());
        assertEquals(Arrays.asList(60, 61, 62, 0), seen);
        p.awaitText("按任意键开始");
        // The prompt is drawn and a later paint lacks it, which is the blink; the rule's timeout
        // bounds this loop.
        while (p.paint().texts.contains("按任意键开始")) {
            Thread.sleep(5);
        }
    }

    @Test
    public void job2MenuMovesItsHighlightClampedAtBothEnds() throws Exception {
        // Any key, here 55, leaves the title for the menu, state 1. Five DOWN presses stop at item
        // 3 and five UP presses at item 0.
        Phone p = new Phone().title().press(55).await(1);
        assertEquals(0, p.paint().highlighted(YELLOW));
        p.press(56);
        assertEquals(1, p.paint().highlighted(YELLOW));
        p.pressRepeated(Phone.DOWN, 5);
        assertEquals(3, p.paint().highlighted(YELLOW));
        p.press(50);
        assertEquals(2, p.paint().highlighted(YELLOW));
        p.pressRepeated(Phone.UP, 5);
        assertEquals(0, p.paint().highlighted(YELLOW));
    }

    @Test
    public void job3HelpPagesTurnClampedAndGoBack() throws Exception {
        HelpText help = new HelpText("/help.txtf");
        // Eight lines a page, rounded up: 20 lines give (20 + 7) / 8 = 3 pages.
        int pages = (help.lineCount + 7) / 8;
        assertTrue(pages > 1);
        Phone p = new Phone().title().press(53).await(1).press(56, 53).await(4);
        p.press(52);
        Phone.Shown shown = p.paint();
        assertTrue(shown.texts.contains("(1/" + pages + ")"));
        assertTrue(shown.texts.contains(help.getLine(7)));
        assertFalse(shown.texts.contains(help.getLine(8)));
        p.press(54);
        assertTrue(p.paint().texts.contains(help.getLine(8)));
        p.pressRepeated(Phone.RIGHT, pages + 2);
        shown = p.paint();
        assertTrue(shown.texts.contains("(" + pages + "/" + pages + ")"));
        assertTrue(shown.texts.contains(help.getLine(help.lineCount - 1)));
        p.press(Phone.LEFT);
        assertTrue(p.paint().texts.contains("(" + (pages - 1) + "/" + pages + ")"));
        p.press(Phone.RIGHT_SOFT).await(1);
    }

    @Test
    public void job4AboutShowsEightLinesAndGoesBack() throws Exception {
        Phone p = new Phone().title().press(53).await(1).press(56, 56, 53).await(3);
        List<String> texts = p.paint().texts;
        assertEquals(9, texts.size());
        assertEquals("返回", texts.get(8));
        p.press(Phone.RIGHT_SOFT).await(1);
    }

    @Test
    public void job5ExitEndsTheMidlet() throws Exception {
        Phone p = new Phone().title().press(53).await(1).press(56, 56, 56, 53);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == p.midlet && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertNotEquals(p.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void job6SeatSelectMovesTheCapAndTakesDistinctFigures() throws Exception {
        Phone p = new Phone().title().press(53).await(1).press(53).await(2);
        // The cap sits at (-1, -5) from a figure; figures start at (4, 27), 40 apart and 44 down.
        assertTrue(p.paint().images.contains("3,22"));
        // 83,66 is the figure at column 2, row 1, shifted by the cap's offset: 4 + 2 × 40 − 1 and
        // 27 + 44 − 5.
        p.press(52);
        assertTrue(p.paint().images.contains("83,66"));
        p.press(50);
        assertTrue(p.paint().images.contains("83,22"));
        p.press(Phone.RIGHT);
        List<String> images = p.paint().images;
        assertTrue(images.contains("3,66"));
        assertFalse(images.contains("83,22"));
        // Back to the menu, in again, then 6 and the left soft key; by the deal, state 12, seat 0
        // holds figure 1 and the other two seats hold distinct figures from 0 to 5.
        p.press(Phone.RIGHT_SOFT).await(1).press(53).await(2).press(54, Phone.LEFT_SOFT).await(12);
        byte[] seats = (byte[]) p.field("seatChoices");
        assertEquals(1, seats[0]);
        assertTrue(seats[1] != seats[0] && seats[2] != seats[0] && seats[1] != seats[2]);
        assertTrue(seats[1] >= 0 && seats[1] <= 5 && seats[2] >= 0 && seats[2] <= 5);
    }

    @Test
    public void job7DealingShowsOneMoreCardAKeyThenBidsStart() throws Exception {
        Phone p = new Phone().title().press(53).await(1).press(53).await(2).press(53).await(12);
        CardGamePlayer deck = p.deck();
        // The deal starts with no cards shown and all 17 waiting in prevCodes; each of the 20
        // presses shows at most one more, and afterwards the two arrays match.
        assertEquals(0, count(deck.handCodes));
        assertEquals(17, count(deck.prevCodes));
        int shown = 0;
        for (int key = 0; key < 20; key++) {
            p.press(53);
            int now = count(deck.handCodes);
            assertTrue(now == shown || now == shown + 1);
            shown = now;
        }
        assertArrayEquals(deck.prevCodes, deck.handCodes);
        p.press(53).await(22);
        p.press(53).await(13);
        for (int seat = 1; seat < 3; seat++) {
            assertTrue(deck.strengths[seat] >= 1 && deck.strengths[seat] <= 3);
        }
    }

    @Test
    public void job8LocalBidOfThreeLeadsAndTakesTheBottomCards() throws Exception {
        // Key 3 bids 3. The deck field then holds the three bottom cards, which end up in seat 0's
        // hand of 20 once it leads.
        Phone p = new Phone().toBidding(SEED).press(51).await(16);
        CardGamePlayer deck = p.deck();
        long bottom = deck.deck;
        assertEquals(3, deck.countCards(bottom));
        p.press(53).await(7);
        assertEquals(0, deck.leader);
        p.press(53).await(14);
        assertEquals(bottom, deck.hands[0] & bottom);
        assertEquals(20, deck.cardsLeft[0]);
        assertEquals(20, count(deck.handCodes));
        assertTrue(p.paint().images.contains("45,47"));
    }

    @Test
    public void job8OtherBidsShowThenTheHighestLeadsTiesToTheFirst() throws Exception {
        Phone p = new Phone().toBidding(SEED).press(50).await(15);
        CardGamePlayer deck = p.deck();
        p.awaitText("三家给分:2 " + deck.strengths[1] + " " + deck.strengths[2]);
        p.pressRepeated(53, 10);
        assertEquals(15, p.state());
        p.press(53).await(16).press(53).await(7);
        // Expected leader: the first seat with the highest bid, because > keeps the earlier seat
        // on a tie.
        int leader = 0;
        for (int seat = 1; seat < 3; seat++) {
            if (deck.strengths[seat] > deck.strengths[leader])
                leader = seat;
        }
        assertEquals(leader, deck.leader);
    }

    @Test
    public void job8ComputerBidOfThreeInLaterRoundsLeadsAtOnce() throws Exception {
        // Key 0 bids 0 and the local seat passes through round 0; after that, 22 presses deal
        // round 1 and reach its bidding.
        Phone p = new Phone().toBidding(2).press(48).playRoundPassing();
        p.press(53).await(12).pressRepeated(53, 22).await(13);
        CardGamePlayer deck = p.deck();
        assertEquals(1, deck.round);
        // With seed 2 the right seat bids 3 in round 1.
        assertEquals(3, deck.strengths[2]);
        p.awaitText("左方给" + deck.strengths[1] + "分");
        p.await(16);
        assertEquals("右方给3分", p.field("statusText"));
        assertEquals(2, deck.leader);
    }

    @Test
    public void job9LocalTurnMarksRefusesAndPlays() throws Exception {
        Phone p = new Phone().toLocalLead(SEED);
        CardGamePlayer deck = p.deck();
        p.awaitText("该你出牌了");
        // 5 with no card marked brings up the awaited message, and nothing is played.
        p.press(53);
        p.awaitText("现在不能pass");
        // Slot 0 holds the highest card and slot 19 the lowest: two ranks, no pattern.
        p.press(50, Phone.LEFT);
        p.paint();
        p.press(Phone.UP, 56, 50);
        // A negative code marks a chosen card. Slots 0 and 19 are marked, 5 is refused and the
        // hand stays whole; DOWN then unmarks slot 19.
        assertTrue(deck.handCodes[0] < 0 && deck.handCodes[19] < 0);
        p.press(53);
        p.awaitText("不能出此牌");
        assertEquals(20, deck.cardsLeft[0]);
        assertEquals(0L, deck.played[0]);
        p.press(Phone.DOWN);
        assertTrue(deck.handCodes[19] > 0);
        // The top set bit is seat 0's highest card; left marked alone, it is played as a single,
        // and the hand closes up to 19 slots.
        long highest = Long.highestOneBit(deck.hands[0]);
        p.press(53);
        assertEquals(highest, deck.played[0]);
        assertEquals(0L, deck.hands[0] & highest);
        assertEquals(19, deck.cardsLeft[0]);
        assertEquals(19, count(deck.handCodes));
        assertTrue(deck.handCodes[18] != 0);
    }

    @Test
    public void job9PassAsksFirstAndCanBeCancelled() throws Exception {
        Phone p = new Phone().toLocalLead(SEED);
        CardGamePlayer deck = p.deck();
        // The presses bring the turn back to seat 0. 5 then asks first, state 21, and either soft
        // key returns to state 14 with nothing played and no bubble pending; eleven more presses
        // move the turn to seat 1.
        p.press(50, 53).pressRepeated(53, 33);
        assertEquals(0, ((Byte) p.field("activeSeat")).intValue());
        p.press(53).await(21);
        assertTrue(p.paint().texts.contains("要PASS吗？"));
        p.press(Phone.RIGHT_SOFT).await(14).press(53).await(21).press(Phone.LEFT_SOFT).await(14);
        assertEquals(0L, deck.played[0]);
        assertEquals(0, p.field("pendingBubble"));
        p.pressRepeated(53, 11);
        assertEquals(1, ((Byte) p.field("activeSeat")).intValue());
    }

    @Test
    public void job10ComputerAnswersWithTheLowestHigherSingle() throws Exception {
        Phone p = new Phone().toLocalLead(SEED);
        CardGamePlayer deck = p.deck();
        p.press(Phone.LEFT);
        p.paint();
        p.press(50, 53);
        long led = deck.played[0];
        assertEquals(1, deck.countCards(led));
        p.pressRepeated(53, 11);
        long hand = deck.hands[1];
        int before = deck.cardsLeft[1];
        long answer = 0;
        // Expected answer: the first held bit from the group above the led card's group. Example:
        // a led bit 17 is group 4, so the scan starts at bit 20.
        for (int bit = (Long.numberOfTrailingZeros(led) / 4 + 1) * 4; bit < 54 && answer == 0; bit++) {
            answer = hand & (1L << bit);
        }
        p.press(53);
        assertEquals(answer, deck.played[1]);
        assertEquals(hand & ~answer, deck.hands[1]);
        assertEquals(before - deck.countCards(answer), deck.cardsLeft[1]);
    }

    @Test
    public void job11InGameMenuTogglesHelpsAndExits() throws Exception {
        Phone p = new Phone().toLocalLead(SEED);
        // The in-game menu, state 19, draws five labels. 8 then 5 turns sound off and 5 turns it
        // back on; the next item does the same for vibration, and its label changes each time.
        p.press(Phone.LEFT_SOFT).await(19);
        List<String> labels = p.paint().texts;
        assertEquals(5, labels.size());
        p.press(56, 53);
        assertEquals(0, SoundCue.soundSetting);
        assertNotEquals(labels.get(1), p.paint().texts.get(1));
        p.press(53);
        assertEquals(SoundCue.soundOn, SoundCue.soundSetting);
        p.press(56, 53);
        assertFalse(GameDisplay.vibrationOn);
        assertNotEquals(labels.get(2), p.paint().texts.get(2));
        p.press(53);
        assertTrue(GameDisplay.vibrationOn);
        assertEquals(labels, p.paint().texts);
        // Then help and back, the first item back to play, exit asked and declined with the right
        // soft key, then asked again and confirmed with the left, ending at the menu, state 1.
        p.press(56, 53).await(4).press(Phone.RIGHT_SOFT).await(14);
        p.press(Phone.LEFT_SOFT).await(19).press(53).await(14);
        p.press(Phone.LEFT_SOFT).await(19).pressRepeated(Phone.DOWN, 6).press(53).await(20);
        assertTrue(p.paint().texts.contains("要退出吗？"));
        p.press(Phone.RIGHT_SOFT).await(14);
        p.press(Phone.LEFT_SOFT).await(19).pressRepeated(56, 4).press(Phone.LEFT_SOFT).await(20);
        p.press(Phone.LEFT_SOFT).await(1);
    }

    @Test
    public void job12RoundEndScoresTheLeaderAndDealsTheNextRound() throws Exception {
        Phone p = new Phone().toBidding(SEED).press(48).playRoundPassing();
        assertEquals(9, p.state());
        CardGamePlayer deck = p.deck();
        int leader = deck.leader;
        // Worked delta: with bid 2, multiplier 1 and the leader's hand empty, the leader gets +4
        // and each other seat -2, counted from 100.
        int share = deck.strengths[leader] * deck.bombMultiplier;
        int won = deck.hands[leader] == 0 ? 1 : -1;
        for (int seat = 0; seat < 3; seat++) {
            int delta = seat == leader ? 2 * won * share : -won * share;
            assertEquals(delta, deck.deltas[seat]);
            assertEquals(100 + delta, deck.scores[seat]);
        }
        List<String> texts = p.paint().texts;
        assertTrue(texts.contains(won > 0 ? "地主赢了" : "地主输了"));
        assertTrue(texts.contains("本方 本轮" + deck.deltas[0] + "分,总" + deck.scores[0] + "分"));
        p.press(53).await(12);
        assertEquals(1, deck.round);
        assertEquals(-1, deck.leader);
    }

    @Test
    public void job13MatchEndsWhenAScoreReachesZero() throws Exception {
        Phone p = new Phone().toBidding(SEED).press(48);
        CardGamePlayer deck = p.deck();
        // With every score at 1, the round's stake can bring a score to zero, and then the round
        // ends at state 23 instead of 9; 5 returns to the menu with all scores back at 100.
        deck.scores[0] = deck.scores[1] = deck.scores[2] = 1;
        p.playRoundPassing();
        assertEquals(23, p.state());
        assertTrue(p.paint().texts.contains("地主被打倒"));
        p.press(53).await(1);
        assertArrayEquals(new int[] {100, 100, 100}, p.deck().scores);
    }
}
