/*
 * Runs the cards for a three-seat game with a 54-card pack held as 54-bit masks: bit group * 4 +
 * suit for 13 rank groups, and bits 52 and 53 for the jokers. A round needs cleared hands
 * (constructor or startNewRound) before dealCards, because dealing ORs into them, and chooseLeader
 * must set a leader before giveDeckToLeader indexes hands with it; updateScores settles the round.
 * Seats 1 and 2 move through playTurn, which either leads via chooseLead or classifies the last
 * non-pass move into a pattern code (type, rank, length) and asks a picker for the same pattern at
 * a higher rank. Seat 0's hand is also kept as byte codes in handCodes, where a set bit 7 marks a
 * chosen card; decodeHandToPlayed turns marked cards into played[0], and canBeat judges that move.
 * Pickers and the classifier work on compressRanks output, where each group holds its card count
 * as low bits, so findSequence can match a rank or a run with one mask test.
 */
package unnamed;

public class CardGamePlayer {
	/**
	 * One card mask per seat: bit group * 4 + suit for groups 0 to 12 (bits 0 to 51), bit 52 and
	 * bit 53 for the two jokers; a higher group outranks a lower one and the jokers outrank all
	 * groups.
	 */
	public long[] hands = new long[3];
	/**
	 * Each seat's latest move as a card mask; 0 means the seat passed or has not moved since the
	 * last clear.
	 */
	public long[] played = new long[3];
	/**
	 * Cards not yet dealt; after dealCards it holds the 3 cards that giveDeckToLeader adds to the
	 * leader's hand.
	 */
	public long deck;
	/**
	 * Twenty slots is the largest hand: 17 dealt plus the 3 cards the leader takes in
	 * giveDeckToLeader.
	 */
	public byte[] handCodes = new byte[20];
	/**
	 * Copy of handCodes taken by buildIndexMap just before it empties handCodes.
	 */
	public byte[] prevCodes = new byte[20];
	/**
	 * Permutation of the slot indexes 0 to 19 built by buildIndexMap.
	 */
	public byte[] indexMap = new byte[20];
	/**
	 * Per-seat strength; chooseLeader picks the highest, and updateScores uses the leader's value
	 * as the base stake.
	 */
	public byte[] strengths = new byte[3];
	/**
	 * Signed score change each seat got from the last updateScores call.
	 */
	public int[] deltas = new int[3];
	/**
	 * Seat 0 to 2 of the leader, or -1 until chooseLeader finds a nonzero strength.
	 */
	public byte leader;
	public int[] scores = new int[3];
	/**
	 * Card count of each seat's latest move, set to 0 when answerPattern records a pass.
	 */
	public byte[] moveSizes = new byte[3];
	/**
	 * Cards still held per seat: 17 after the deal, 20 for the leader after giveDeckToLeader;
	 * playTurn lowers it by each move's size.
	 */
	public byte[] cardsLeft = new byte[3];
	/**
	 * Cycles 0, 1, 2 through startNewRound and sets the seat that chooseLeader checks first.
	 */
	public byte round;
	/**
	 * Doubled by each bomb or joker pair that a picker returns or canBeat accepts, and by a joker
	 * pair found in pickPair; updateScores multiplies the stake by it.
	 */
	public byte bombMultiplier;
	
	
	
	public CardGamePlayer() {
		scores[2] = scores[1] = scores[0] = 100;
		moveSizes[2] = moveSizes[1] = moveSizes[0] = 0;
		// From 2, the next startNewRound gives (2 + 1) % 3 = 0.
		round = 2;
		bombMultiplier = 1;
		for (byte i = 0; i < 3; i++) {
			cardsLeft[i] = 17;
		}
		leader = -1;
		clearHands();
		clearPlayed();
		clearHandCodes();
		clearPrevCodes();
		clearStrengths();
	}
	
	/**
	 * Resets all per-round state, keeps scores and moves round on by one, modulo 3.
	 */
	public void startNewRound() {
		clearHands();
		clearPlayed();
		clearHandCodes();
		clearPrevCodes();
		clearStrengths();
		leader = -1;
		moveSizes[2] = moveSizes[1] = moveSizes[0] = 0;
		cardsLeft[2] = cardsLeft[1] = cardsLeft[0] = 17;
		round++;
		round %= 3;
		bombMultiplier = 1;
	}

	public void clearHands() {
		for (byte i = 0; i < 3; i++) {
			hands[i] = 0L;
		}
	}

	public void clearStrengths() {
		for (byte i = 0; i < 3; i++) {
			strengths[i] = 0;
			deltas[i] = 0;
		}
	}

	public void clearPlayed() {
		for (byte i = 0; i < 3; i++) {
			played[i] = 0L;
		}
		
	}
	
	
	
	
	/**
	 * Deals 17 cards each to players 0, 1, 2 in turn, in bit order, wherever a fresh random mask
	 * and the undealt deck both have a bit. The 3 cards left in deck go to the leader in
	 * giveDeckToLeader.
	 */
	public void dealCards() {
		int player = 0;
		int totalCards = 0;
		// Bits 0 to 53 set: all 52 ranked cards plus both jokers.
		deck = 0x003FFFFFFFFFFFFFL;
		while (totalCards < 17) {
			// Each pass draws a fresh 64-bit mask; bits above 53 never match deck, and cards this
			// mask misses wait for a later pass.
			long cardsToDeal = nextRandomMask();
			for (int i = 0; i < 54; i++) {
				if (((cardsToDeal >> i) & 1) > 0 && ((deck >> i) & 1) > 0) {
					deck &= ~(1L << i);
					hands[player] |= 1L << i;
					// Seats take cards in rotation, so each full rotation adds one card to every
					// hand and totalCards counts rotations.
					player++;
					if (player == 3) {
						player = 0;
						totalCards++;
						// After the 17th rotation (51 cards) the inner loop stops, and the outer
						// loop exits because totalCards is then 17.
						if (totalCards > 16)
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds handCodes from seat 0's mask, highest bit first, so slot 0 holds the highest card
	 * and unused slots stay 0.
	 */
	public void encodeHand() {
		clearHandCodes();
		
		int j = 0;
		for (int i = 54; i >= 0; i--) {
			if ((hands[0] >> i & 1) > 0) {
				if (i == 52) {
					// Small joker: rank field (bits 3 to 6) 14, suit field 4.
					handCodes[j] |= 0x74;
					j++;
				} else if (i == 53) {
					// Big joker: rank field 15, suit field 5.
					handCodes[j] |= 0x7D;
					j++;
				} else {
					// Ranked card: suit in bits 0 to 1 and group + 1 (1 to 13) in bits 3 to 6, so
					// no card code is 0; bit 13, for example, is group 3 suit 1 and encodes as (4
					// << 3) | 1 = 33.
					handCodes[j] |= i & 3;
					handCodes[j] |= ((i / 4) + 1) << 3;
					j++;
				}
			}
		}
	}
	
	/**
	 * Reverses encodeHand for marked codes only, rebuilding played[0] from every handCode with bit
	 * 7 set.
	 */
	public void decodeHandToPlayed() {
		played[0] = 0L;
		for (int i = 0; i < 20; i++) {
			// A set bit 7 makes the byte negative, and that sign is how a marked card is
			// recognised.
			if (handCodes[i] < 0) {
				if ((handCodes[i] & 7) == 4) {
					played[0] |= 1L << 52;
				} else if ((handCodes[i] & 7) == 5) {
					played[0] |= 1L << 53;
				} else {
					// Shift binds looser than +, so this is 1L << ((rank - 1) * 4 + suit); sign
					// extension of the byte does no harm because & 15 keeps only bits 3 to 6.
					played[0] |= 1L << ((((handCodes[i] >> 3) & 15) - 1) * 4) + (handCodes[i] & 3);
				}
			}
		}
	}
	
	/**
	 * Moves an AI seat: it leads when both other seats' played slots are 0, otherwise it answers
	 * the latest non-pass move, then lowers cardsLeft by the cards played.
	 */
	public void playTurn(byte turn) {
		if (played[(turn + 2) % 3] == 0 && played[(turn + 1) % 3] == 0) {
			// A new trick: every played slot is cleared, this seat's old move included, before the
			// lead is chosen.
			clearPlayed();
			chooseLead(turn);
		} else {
			// (turn + 2) % 3 is the seat that moved just before; if it passed, the move to answer
			// comes from (turn + 1) % 3, two seats back.
			long otherMove = played[(turn + 2) % 3];
			if (otherMove == 0) {
				otherMove = played[(turn + 1) % 3];
			}
			
			// A non-leader seat passes without searching when the leader has passed and the other
			// non-leader holds the current move.
			switch (turn) {
			case 1:
				switch (leader) {
				case 0:
					if (played[leader] == 0 && played[2] != 0) {
						played[turn] = 0;
						return;
					}
					break;
				case 2:
					if (played[leader] == 0 && played[0] != 0) {
						played[turn] = 0;
						return;
					}
				}
				break;
			case 2:
				switch (leader) {
				case 0:
					if (played[leader] == 0 && played[1] != 0) {
						played[turn] = 0;
						return;
					}
					break;
				case 1:
					if (played[leader] == 0 && played[0] != 0) {
						played[turn] = 0;
						return;
					}
				}
				break;
			}
			
			// Replies use the same pattern only: the code of otherMove supplies type, rank and
			// length to answerPattern.
			int moveType = classifyCards(otherMove);
			answerPattern(turn, moveType);
		}
		// After a pass played[turn] is 0, so nothing is counted off.
		for (byte i = 0; i < 54; i++) {
			if (((played[turn] >> i) & 1) > 0) {
				cardsLeft[turn]--;
			}
		}
	}
	
	/**
	 * Decodes moveType as type (bits 0 to 3), rank code (bits 4 to 7) and run length (bits 8 to
	 * 11), asks the matching picker for a stronger move, and records that move or a pass.
	 */
	private void answerPattern(byte turn, int moveType) {
		long move = 0;
		switch (moveType & 0x0F) {
		case 1:
			// Pickers take rank code + 2 as targetRank: a beaten single in group 4 has rank code
			// 5, so targetRank is 7 and pickSingle starts at bit (7 - 2) * 4 = 20, the first card
			// of group 5.
			move = pickSingle(turn, ((moveType >> 4) & 0x0F) + 2);
			break;
		case 2:
			move = pickPair(turn, ((moveType >> 4) & 0x0F) + 2);
			break;
		case 3:
			move = pickTriple(turn, ((moveType >> 4) & 0x0F) + 2);
			break;
		case 4:
			move = pickTripleAndSingle(turn, ((moveType >> 4) & 0x0F) + 2);
			break;
		case 5:
			move = pickTripleAndPair(turn, ((moveType >> 4) & 0x0F) + 2);
			break;
		case 6:
			move = pickStraight(turn, ((moveType >> 4) & 0x0F) + 2, (moveType >> 8) & 0x0F);
			break;
		case 7:
			move = pickPairStraight(turn, ((moveType >> 4) & 0x0F) + 2, (moveType >> 8) & 0x0F);
			break;
		case 8:
			move = pickTripleStraight(turn, ((moveType >> 4) & 0x0F) + 2, (moveType >> 8) & 0x0F);
			break;
		case 9:
			move = pickTripleStraightWithSingles(turn, ((moveType >> 4) & 0x0F) + 2, (moveType >> 8) & 0x0F);
			break;
		case 10:
			move = pickTripleStraightWithPairs(turn, ((moveType >> 4) & 0x0F) + 2, (moveType >> 8) & 0x0F);
			break;
		case 11:
			move = pickQuadWithTwoSingles(turn, ((moveType >> 4) & 0x0F) + 2);
			break;
		case 12:
			move = pickQuadWithTwoPairs(turn, ((moveType >> 4) & 0x0F) + 2);
			break;
		case 13:
			move = pickBomb(turn, ((moveType >> 4) & 0x0F) + 2);
			// Only a bomb actually returned as a reply doubles the multiplier here.
			if (move != -1) {
				bombMultiplier *= 2;
			}
			break;
		case 14:
			move = pickJokerPair(turn);
			break;
		}
		// A type matching no case leaves move at 0, and the else branch then records it the same
		// way as a pass.
		if (move == -1) {
			moveSizes[turn] = 0;
			played[turn] = 0;
		} else {
			byte totalCardNum = 0;
			for (byte i = 0; i < 54; i++) {
				if (((move >> i) & 1) > 0) {
					totalCardNum++;
				}
			}
			moveSizes[turn] = totalCardNum;
			played[turn] = move;
			// Subtraction removes exactly move's bits because every picker builds move from cards
			// in hands[turn].
			hands[turn] -= move;
		}
	}
	
	/**
	 * Leads with the first pattern found, trying types 11 down to 1 at the lowest target, so four
	 * with two singles comes first and a single comes last; types 12 to 14 are never led.
	 */
	private void chooseLead(byte turn) {
		long move = 0;
		byte[] moveTypes = new byte[] {
			1,
			2,
			3,
			4,
			5,
			6,
			7,
			8,
			9,
			10,
			11
		};
		for (int i = moveTypes.length - 1; i >= 0; i--) {
			// With base target 2 any rank qualifies: the masks stay 0 and pickSingle starts at bit
			// 0.
			move = pickCards(turn, moveTypes[i]);
			if (move != -1) {
				break;
			}
		}
		hands[turn] -= move;
		played[turn] = move;
		byte totalCardNum = 0;
		for (int i = 0; i < 54; i++) {
			if (((move >> i) & 1) > 0) {
				totalCardNum++;
			}
		}
		moveSizes[turn] = totalCardNum;
	}
	
	/**
	 * Opening counterpart of answerPattern: each picker gets targetRank 2 and the shortest run of
	 * its type (5 singles, 3 pairs, 2 triples).
	 */
	private long pickCards(byte turn, int moveType) {
		long move = 0;
		switch (moveType) {
		case 1:
			move = pickSingle(turn, 2);
			break;
		case 2:
			move = pickPair(turn, 2);
			break;
		case 3:
			move = pickTriple(turn, 2);
			break;
		case 4:
			move = pickTripleAndSingle(turn, 2);
			break;
		case 5:
			move = pickTripleAndPair(turn, 2);
			break;
		case 6:
			move = pickStraight(turn, 2, 5);
			break;
		case 7:
			move = pickPairStraight(turn, 2, 3);
			break;
		case 8:
			move = pickTripleStraight(turn, 2, 2);
			break;
		case 9:
			move = pickTripleStraightWithSingles(turn, 2, 2);
			break;
		case 10:
			move = pickTripleStraightWithPairs(turn, 2, 2);
			break;
		case 11:
			move = pickQuadWithTwoSingles(turn, 2);
			break;
		case 12:
			move = pickQuadWithTwoPairs(turn, 2);
			break;
		case 13:
			move = pickBomb(turn, 2);
			if (move != -1) {
				bombMultiplier *= 2;
			}
			break;
		case 14:
			move = pickJokerPair(turn);
			break;
		}
		return move;
	}
	
	/**
	 * Lowest card at or above group targetRank - 2, jokers included, or -1. The jokers take one
	 * bit a rank code, so a lone small joker (targetRank 16) is beaten only from bit 53.
	 */
	private long pickSingle(byte turn, int targetRank) {
		for (int i = targetRank > 15 ? targetRank + 37 : (targetRank - 2) * 4; i < 54; i++) {
			if (((hands[turn] >> i) & 1) > 0) {
				return 1L << i;
			}
		}
		return -1;
	}
	
	/**
	 * Finds the lowest group above the beaten pair that holds two or more cards and returns two of
	 * them, lowest suits first, or -1.
	 */
	private long pickPair(byte turn, int targetRank) {
		long move = 0;
		// compressRanks turns each group's nibble into its card count as low bits, so a group with
		// k cards matches a k-bit pattern in findSequence.
		long groupedRanks = compressRanks(hands[turn]);
		long mask = 0;
		if (targetRank > 2) {
			// The beaten pair's group pattern: a candidate in the same group is equal to it and
			// one in a higher group is greater, so move > mask keeps only higher pairs.
			mask = 3L << (targetRank - 3) * 4;
		}
		move = findSequence(2, 1, groupedRanks);
		while (move > -1) {
			if (move > mask) {
				for (int i = 0; i < 54; i += 4) {
					if (((move >> i) & 1) > 0) {
						int pairNum = 0;
						long pair = 0;
						for (int j = i; j < i + 4; j++) {
							if (((hands[turn] >> j) & 1) > 0) {
								pairNum++;
								pair |= 1L << j;
								if (pairNum == 2) {
									// Group 13 is bits 52 and 53, so findSequence's last position
									// finds both jokers as a pair, and returning them doubles
									// bombMultiplier.
									if (i == 52) {
										bombMultiplier *= 2;
									}
									return pair;
								}
							}
						}
						break;
					}
				}
			}
			// Removing the found pattern leaves the group its remaining count, e.g. four cards
			// 1111 - 0011 = 1100, compressed to 0011, so the search moves upward until no group
			// has two cards left.
			groupedRanks = compressRanks(groupedRanks - move);
			move = findSequence(2, 1, groupedRanks);
		}
		return -1;
	}
	
	/**
	 * Same search as pickPair with three-card patterns; the group loop stops below bit 52, so the
	 * jokers never form a triple.
	 */
	private long pickTriple(byte turn, int targetRank) {
		long move = 0;
		long groupedRanks = compressRanks(hands[turn]);
		long mask = 0;
		if (targetRank > 2) {
			mask = 7L << (targetRank - 3) * 4;
		}
		move = findSequence(3, 1, groupedRanks);
		while (move > -1) {
			if (move > mask) {
				for (int i = 0; i < 52; i += 4) {
					if (((move >> i) & 1) > 0) {
						byte tripleNum = 0;
						long triple = 0;
						for (int j = i; j < i + 4; j++) {
							if (((hands[turn] >> j) & 1) > 0) {
								tripleNum++;
								triple |= 1L << j;
								if (tripleNum == 3) {
									return triple;
								}
							}
						}
						break;
					}
				}
			}
			groupedRanks = compressRanks(groupedRanks - move);
			move = findSequence(3, 1, groupedRanks);
		}
		return -1;
	}
	
	/**
	 * The kicker is the lowest card left outside the triple; with a four of a kind it can be the
	 * fourth card of the same rank.
	 */
	private long pickTripleAndSingle(byte turn, int tripleRank) {
		long mainPart = pickTriple(turn, tripleRank);
		if (mainPart == -1) {
			return -1;
		}
		long secondaryPart = hands[turn] - mainPart;
		for (int i = 0; i < 54; i++) {
			if (((secondaryPart >> i) & 1) > 0) {
				return mainPart | (1L << i);
			}
		}
		return -1;
	}
	
	private long pickTripleAndPair(byte turn, int tripleRank) {
		long mainPart = pickTriple(turn, tripleRank);
		if (mainPart == -1) {
			return -1;
		}
		long secondaryPart = hands[turn] - mainPart;
		// The pair comes from the lowest group with two cards left after the triple, of any rank,
		// jokers included.
		long pairPart = findSequence(2, 1, compressRanks(secondaryPart));
		if (mainPart != -1) {
			for (int i = 0; i < 54; i += 4) {
				if (((pairPart >> i) & 1) > 0) {
					byte pairNum = 0;
					for (int j = i; j < i + 4; j++) {
						if (((secondaryPart >> j) & 1) > 0) {
							pairNum++;
							mainPart |= 1L << j;
							if (pairNum == 2) {
								return mainPart;
							}
						}
					}
				}
			}
			return -1;
		} else {
			return -1;
		}
	}
	
	/**
	 * Runs of singles: length consecutive groups with at least one card each, searched from the
	 * lowest start upward.
	 */
	private long pickStraight(byte turn, int targetRank, int length) {
		long groupedRanks = compressRanks(hands[turn]);
		long mask = 0;
		if (targetRank > 2) {
			for (int i = 0; i < length; i++) {
				// One bit per beaten group, from the beaten run's lowest group upward; for a 5-run
				// from group 2, bits 8, 12, 16, 20 and 24, while a run from group 3 reaches bit 28
				// and is greater.
				mask |= 1L << (targetRank - 3 + i) * 4;
			}
		}
		// findSequence tries starts 0 to 12 - length only, so a run never reaches group 12 or the
		// jokers.
		long run = findSequence(1, length, groupedRanks);
		while (run > -1) {
			if (run > mask) {
				byte looseCardNum = 0;
				long move = 0;
				// Takes the lowest suit in each run group; the 4 * 12 bound covers every group a
				// run can reach.
				for (int i = 0; i < 4 * 12; i += 4) {
					if (((run >> i) & 1) > 0) {
						for (int j = i; j < i + 4; j++) {
							if (((hands[turn] >> j) & 1) > 0) {
								move |= 1L << j;
								break;
							}
						}
						looseCardNum++;
						if (looseCardNum == length) {
							return move;
						}
					}
				}
			}
			// Whether or not the run was high enough, its lowest group is cleared, so the next
			// search starts at least one group higher.
			for (int i = 0; i < 54; i++) {
				if (((run >> i) & 1) > 0) {
					groupedRanks &= ~(15L << i);
					break;
				}
			}
			groupedRanks = compressRanks(groupedRanks);
			run = findSequence(1, length, groupedRanks);
		}
		return -1;
	}
	
	/**
	 * Same walk as pickStraight, taking two cards in each of length groups.
	 */
	private long pickPairStraight(byte turn, int targetRank, int length) {
		long groupedRanks = compressRanks(hands[turn]);
		long mask = 0;
		if (targetRank > 2) {
			for (int i = 0; i < length; i++) {
				mask |= 3L << (targetRank - 3 + i) * 4;
			}
		}
		long run = findSequence(2, length, groupedRanks);
		while (run > -1) {
			if (run > mask) {
				byte looseCardNum = 0;
				long move = 0;
				for (int i = 0; i < 4 * 12; i += 4) {
					if (((run >> i) & 1) > 0) {
						byte pairNum = 0;
						for (int j = i; j < i + 4; j++) {
							if (((hands[turn] >> j) & 1) > 0) {
								pairNum++;
								move |= 1L << j;
								if (pairNum == 2) {
									break;
								}
							}
						}
						looseCardNum++;
						if (looseCardNum == length) {
							return move;
						}
					}
				}
			}
			for (int i = 0; i < 54; i++) {
				if (((run >> i) & 1) > 0) {
					groupedRanks &= ~(15L << i);
					break;
				}
			}
			groupedRanks = compressRanks(groupedRanks);
			run = findSequence(2, length, groupedRanks);
		}
		return -1;
	}
	
	/**
	 * Same walk as pickStraight, taking three cards in each of length groups.
	 */
	private long pickTripleStraight(byte turn, int targetRank, int length) {
		long groupedRanks = compressRanks(hands[turn]);
		long mask = 0;
		if (targetRank > 2) {
			for (int i = 0; i < length; i++) {
				mask |= 7L << (targetRank - 3 + i) * 4;
			}
		}
		long run = findSequence(3, length, groupedRanks);
		while (run > -1) {
			if (run > mask) {
				byte looseCardNum = 0;
				long move = 0;
				for (int i = 0; i < 4 * 12; i += 4) {
					if (((run >> i) & 1) > 0) {
						byte tripleNum = 0;
						for (int j = i; j < i + 4; j++) {
							if (((hands[turn] >> j) & 1) > 0) {
								tripleNum++;
								move |= 1L << j;
								if (tripleNum == 3) {
									break;
								}
							}
						}
						looseCardNum++;
						if (looseCardNum == length) {
							return move;
						}
					}
				}
			}
			for (int i = 0; i < 54; i++) {
				if (((run >> i) & 1) > 0) {
					groupedRanks &= ~(15L << i);
					break;
				}
			}
			groupedRanks = compressRanks(groupedRanks);
			run = findSequence(3, length, groupedRanks);
		}
		return -1;
	}
	
	/**
	 * tripleNum is the run length, and that many of the lowest cards outside the run are added as
	 * kickers, of any rank.
	 */
	private long pickTripleStraightWithSingles(byte turn, int tripleRank, int tripleNum) {
		long move = pickTripleStraight(turn, tripleRank, tripleNum);
		if (move == -1) {
			return -1;
		}
		long secondaryPart = hands[turn] - move;
		byte looseCardNum = 0;
		for (int i = 0; i < 54; i++) {
			if (((secondaryPart >> i) & 1) > 0) {
				looseCardNum++;
				move |= 1L << i;
				if (looseCardNum == tripleNum) {
					return move;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Adds tripleNum pairs, lowest groups first, from cards outside the run; secondaryPart is
	 * recomputed after each pair so the same cards are not taken twice.
	 */
	private long pickTripleStraightWithPairs(byte turn, int tripleRank, int tripleNum) {
		long move = pickTripleStraight(turn, tripleRank, tripleNum);
		if (move == -1) {
			return -1;
		}
		long secondaryPart = hands[turn] - move;
		long pair = findSequence(2, 1, compressRanks(secondaryPart));
		byte pairNum = 0;
		while (pair > -1) {
			for (int i = 0; i < 54; i += 4) {
				if (((pair >> i) & 1) > 0) {
					byte looseCardNum = 0;
					for (int j = i; j < i + 4; j++) {
						if (((secondaryPart >> j) & 1) > 0) {
							move |= 1L << j;
							looseCardNum++;
							if (looseCardNum == 2) {
								pairNum++;
								if (pairNum == tripleNum) {
									return move;
								}
								break;
							}
						}
					}
					break;
				}
			}
			secondaryPart = hands[turn] - move;
			pair = findSequence(2, 1, compressRanks(secondaryPart));
		}
		return -1;
	}
	
	/**
	 * A higher four plus the two lowest other cards, of any rank.
	 */
	private long pickQuadWithTwoSingles(byte turn, int quadRank) {
		long move = pickBomb(turn, quadRank);
		if (move == -1) {
			return -1;
		}
		long secondaryPart = hands[turn] - move;
		byte looseCardNum = 0;
		for (int i = 0; i < 54; i++) {
			if (((secondaryPart >> i) & 1) > 0) {
				looseCardNum++;
				move |= 1L << i;
				if (looseCardNum == 2) {
					return move;
				}
			}
		}
		return -1;
	}
	
	/**
	 * A higher four plus the two lowest remaining pairs; a second four of a kind in the hand can
	 * supply both pairs.
	 */
	private long pickQuadWithTwoPairs(byte turn, int quadRank) {
		long move = pickBomb(turn, quadRank);
		if (move == -1) {
			return -1;
		}
		long secondaryPart = hands[turn] - move;
		long pair = findSequence(2, 1, compressRanks(secondaryPart));
		byte pairNum = 0;
		while (pair > -1) {
			for (int i = 0; i < 54; i += 4) {
				if (((pair >> i) & 1) > 0) {
					byte looseCardNum = 0;
					for (int j = i; j < i + 4; j++) {
						if (((secondaryPart >> j) & 1) > 0) {
							move |= 1L << j;
							looseCardNum++;
							if (looseCardNum == 2) {
								pairNum++;
								if (pairNum == 2) {
									return move;
								}
								break;
							}
						}
					}
					break;
				}
			}
			secondaryPart = hands[turn] - move;
			pair = findSequence(2, 1, compressRanks(secondaryPart));
		}
		return -1;
	}
	
	/**
	 * mask is the beaten four of a kind. Any higher one is taken; the caller doubles
	 * bombMultiplier only when it is played as a bomb, not under kickers.
	 */
	private long pickBomb(byte turn, int targetRank) {
		long move = 0;
		long groupedRanks = compressRanks(hands[turn]);
		long mask = 0;
		if (targetRank > 2) {
			mask = 15L << (targetRank - 3) * 4;
		}
		move = findSequence(4, 1, groupedRanks);
		while (move > -1) {
			if (move > mask) {
				for (int i = 0; i < 54; i += 4) {
					if (((move >> i) & 1) > 0) {
						// All four suits of the group, since a 1111 pattern means the hand holds
						// every one of them.
						return 15L << i;
					}
				}
			}
			groupedRanks = compressRanks(groupedRanks - move);
			move = findSequence(4, 1, groupedRanks);
		}
		return -1;
	}
	
	/**
	 * Both joker bits must be set; returning them doubles the multiplier on a lead or a reply.
	 */
	private long pickJokerPair(byte turn) {
		if (((hands[turn] >> 52) & 3) == 3) {
			bombMultiplier *= 2;
			return (1L << 52) | (1L << 53);
		} else {
			return -1;
		}
	}

	// Compacts hand codes to the beginning of handCodes[]
	public void compactHandCodes() {
		// Only the first cardsLeft[0] slots are scanned; each empty slot takes the next nonzero
		// code after it, keeping the order, and the scan ends once everything after an empty slot
		// is empty.
		for (int i = 0; i < cardsLeft[0]; i++) {
			if (handCodes[i] == 0) {
				for (int j = i + 1; j < cardsLeft[0]; j++) {
					if (handCodes[j] != 0) {
						handCodes[i] = handCodes[j];
						handCodes[j] = 0;
						break;
					} else if (j == cardsLeft[0] - 1) {
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Judges seat 0's played[0] against the current trick and doubles bombMultiplier when the
	 * accepted move is a bomb or a joker pair.
	 */
	public boolean canBeat() {
		// Both other seats passed, so seat 0 leads and any recognised pattern (a code above 0) is
		// allowed.
		if (played[2] == 0 && played[1] == 0) {
			int patternToBeat = classifyCards(played[0]);
			if (patternToBeat > 0) {
				if (patternToBeat == 14 || (patternToBeat & 15) == 13) {
					bombMultiplier *= 2;
				}
				return true;
			} else {
				return false;
			}
		} else {
			// Chooses the move to answer the same way playTurn does for seat 0: played[2] first,
			// otherwise played[1].
			long otherMove = played[2];
			if (otherMove == 0) {
				otherMove = played[1];
			}
			int patternToBeat = classifyCards(otherMove);
			int usedMove = classifyCards(played[0]);
			// A joker pair (type 14) beats anything, and nothing beats one.
			if ((usedMove & 15) == 14) {
				bombMultiplier *= 2;
				return true;
			} else if ((patternToBeat & 15) == 14) {
				return false;
			}
			// A bomb beats any lower type code; against another bomb the higher rank code wins.
			if ((usedMove & 15) == 13) {
				if ((patternToBeat & 15) < 13) {
					bombMultiplier *= 2;
					return true;
				} else {
					if ((usedMove >> 4 & 15) > (patternToBeat >> 4 & 15)) {
						bombMultiplier *= 2;
						return true;
					} else {
						return false;
					}
				}
			}
			// Otherwise type and run length must both match and the rank code must be strictly
			// higher: pair code 0x52 beats 0x32 but not another 0x52.
			if ((patternToBeat & 15) == (usedMove & 15) && (usedMove >> 8 & 15) == (patternToBeat >> 8 & 15)) {
				if ((usedMove >> 4 & 15) > (patternToBeat >> 4 & 15))
					return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Turns a card mask into a pattern code: type in bits 0 to 3, rank code (lowest group of the
	 * main part + 1, or 14 and 15 for the jokers) in bits 4 to 7, and run length in bits 8 to 11;
	 * -1 if no pattern fits.
	 */
	private int classifyCards(long moveToClassify) {
		long groupedRanks = 0;
		long selectedMove = 0;
		byte[] moveTypes = new byte[8];
		for (byte i = 0; i < 8; i++) {
			moveTypes[i] = 0;
		}
		groupedRanks = compressRanks(moveToClassify);
		// compressRanks keeps every group's card count, so this equals the count of the original
		// mask.
		byte totalCardNum = countCards(groupedRanks);
		switch (totalCardNum) {
		case 1:
			return encodePattern(groupedRanks, 1);
		case 2:
			// Jokers at bits 52 and 53 give the bare code 14, with no rank field.
			if (((groupedRanks >> 52) & 3) == 3) {
				return 14;
			}
			selectedMove = findSequence(2, 1, groupedRanks);
			if (selectedMove == -1) {
				return -1;
			}
			return encodePattern(selectedMove, 2);
		case 3:
			selectedMove = findSequence(3, 1, groupedRanks);
			if (selectedMove == -1) {
				return -1;
			}
			return encodePattern(selectedMove, 3);
		case 4:
			selectedMove = findSequence(3, 1, groupedRanks);
			if (selectedMove == -1) {
				return -1;
			}
			// Four of one rank is a bomb (13); otherwise a triple with one other card is type 4.
			long bombCheck = findSequence(4, 1, groupedRanks);
			if (bombCheck != -1) {
				return encodePattern(bombCheck, 13);
			} else {
				return encodePattern(selectedMove, 4);
			}
		case 5:
			// Counts of 5 and up list the types whose size can match, tried in order by
			// tryClassify; counts with no list (0, 13, 17, 19, above 20) end as -1.
			moveTypes[0] = 5;
			moveTypes[1] = 6;
			break;
		case 6:
			moveTypes[0] = 6;
			moveTypes[1] = 7;
			moveTypes[2] = 8;
			moveTypes[3] = 11;
			break;
		case 7:
			moveTypes[0] = 6;
			break;
		case 8:
			moveTypes[0] = 6;
			moveTypes[1] = 7;
			moveTypes[2] = 9;
			moveTypes[3] = 12;
			break;
		case 9:
			moveTypes[0] = 6;
			moveTypes[1] = 8;
			break;
		case 10:
			moveTypes[0] = 6;
			moveTypes[1] = 7;
			moveTypes[2] = 10;
			break;
		case 11:
			moveTypes[0] = 6;
			break;
		case 12:
			moveTypes[0] = 6;
			moveTypes[1] = 7;
			moveTypes[2] = 8;
			moveTypes[3] = 9;
			break;
		case 14:
			moveTypes[0] = 7;
			break;
		case 15:
			moveTypes[0] = 8;
			moveTypes[1] = 10;
			break;
		case 16:
			moveTypes[0] = 7;
			moveTypes[1] = 9;
			break;
		case 18:
			moveTypes[0] = 7;
			moveTypes[1] = 8;
			break;
		case 20:
			moveTypes[0] = 7;
			moveTypes[1] = 9;
			moveTypes[2] = 10;
			break;
		}
		int result;
				
		for (byte i = 0; i < 8; i++) {
			if (moveTypes[i] == 0) {
				break;
			}
			result = tryClassify(groupedRanks, moveTypes[i]);
			if (result != -1) {
				return result;
			}
		}
		return -1;
	}
	
	/**
	 * Tests one multi-card type against the whole compressed move and returns its code only if no
	 * card is left over; otherwise -1.
	 */
	private int tryClassify(long groupedRanks, int type) {
		int selectedPattern = -1;
		long selectedMove = 0;
		long leftOverCards = 0;
		int offset = 0;
		int len = 0;
		long run = 0;
		
		switch (type) {
		case 5:
			selectedMove = findSequence(3, 1, groupedRanks);
			if (selectedMove == -1) {
				return -1;
			}
			// Triple plus pair: the triple is taken first, the rest is recompressed, and exactly
			// one pair must remain.
			leftOverCards = compressRanks(groupedRanks - selectedMove);
			long tempMove = findSequence(2, 1, leftOverCards);
			if (tempMove == -1) {
				return -1;
			}
			leftOverCards -= tempMove;
			if (leftOverCards == 0) {
				offset = 0;
				while (((selectedMove >> offset) & 1) == 0) {
					offset++;
				}
				selectedPattern = offset / 4 + 1;
				selectedPattern <<= 4;
				selectedPattern |= 5;
			} else {
				return -1;
			}
			break;
		case 6:
			// Longest run first; if none of lengths 12 down to 5 exists, len ends at 4 and run
			// stays -1.
			for (len = 12; len >= 5; len--) {
				run = findSequence(1, len, groupedRanks);
				if (run != -1) {
					selectedMove = run;
					break;
				}
			}
			if (run == -1) {
				return -1;
			}
			// Each run group holds one bit in compressed form, so the difference is 0 only when
			// the move is exactly the run; five singles from group 2 give (5 << 8) | (3 << 4) | 6
			// = 0x536.
			leftOverCards = groupedRanks - selectedMove;
			if (leftOverCards == 0) {
				offset = 0;
				while (((selectedMove >> offset) & 1) == 0) {
					offset++;
				}
				selectedPattern = (len << 8) | ((offset / 4 + 1) << 4) | 6;
			} else {
				return -1;
			}
			break;
		case 7:
			for (len = 10; len >= 3; len--) {
				run = findSequence(2, len, groupedRanks);
				if (run != -1) {
					selectedMove = run;
					break;
				}
			}
			if (run == -1) {
				return -1;
			}
			leftOverCards = groupedRanks - selectedMove;
			// A group holding three cards leaves 0100 here and fails.
			if (leftOverCards == 0) {
				offset = 0;
				while (((selectedMove >> offset) & 1) == 0) {
					offset++;
				}
				selectedPattern = (len << 8) | ((offset / 4 + 1) << 4) | 7;
			} else {
				return -1;
			}
			break;
		case 8:
			for (len = 6; len >= 2; len--) {
				run = findSequence(3, len, groupedRanks);
				if (run != -1) {
					selectedMove = run;
					break;
				}
			}
			if (run == -1) {
				return -1;
			}
			leftOverCards = groupedRanks - selectedMove;
			if (leftOverCards == 0) {
				offset = 0;
				while (((selectedMove >> offset) & 1) == 0) {
					offset++;
				}
				selectedPattern = (len << 8) | ((offset / 4 + 1) << 4) | 8;
			} else {
				return -1;
			}
			break;
		case 9:
			for (len = 6; len >= 2; len--) {
				run = findSequence(3, len, groupedRanks);
				if (run != -1) {
					selectedMove = run;
					break;
				}
			}
			if (run == -1) {
				return -1;
			}
			leftOverCards = groupedRanks - selectedMove;
			if (leftOverCards != 0) {
				// Bits are counted without recompressing; the fourth card of a four leaves one
				// bit, 1000, and counts as one single.
				int singleNum = countCards(leftOverCards);
				if (singleNum == len) {
					offset = 0;
					while (((selectedMove >> offset) & 1) == 0) {
						offset++;
					}
					selectedPattern = (len << 8) | ((offset / 4 + 1) << 4) | 9;
				} else {
					return -1;
				}
			} else {
				return -1;
			}
			break;
		case 10:
			for (len = 6; len >= 2; len--) {
				run = findSequence(3, len, groupedRanks);
				if (run != -1) {
					selectedMove = run;
					break;
				}
			}
			if (run == -1) {
				return -1;
			}
			leftOverCards = groupedRanks - selectedMove;
			if (leftOverCards != 0) {
				tempMove = 0;
				// One pair per pass from the lowest group, after subtracting the previous pair and
				// recompressing; with pairs in groups 1 and 4, the first pass finds group 1, the
				// second finds group 4, and the check below then leaves 0.
				for (int i = len; i >= 1; i--) {
					leftOverCards = compressRanks(leftOverCards - tempMove);
					tempMove = findSequence(2, 1, leftOverCards);
					if (tempMove == -1) {
						return -1;
					}
				}
				if (leftOverCards - tempMove == 0) {
					offset = 0;
					while (((selectedMove >> offset) & 1) == 0) {
						offset++;
					}
					selectedPattern = (len << 8) | ((offset / 4 + 1) << 4) | 10;
				} else {
					return -1;
				}
			} else {
				return -1;
			}
			break;
		case 11:
			selectedMove = findSequence(4, 1, groupedRanks);
			if (selectedMove == -1) {
				return -1;
			}
			leftOverCards = groupedRanks - selectedMove;
			if (leftOverCards != 0) {
				int singleNum = countCards(leftOverCards);
				// Any two cards qualify, including a pair of one rank.
				if (singleNum == 2) {
					offset = 0;
					while (((selectedMove >> offset) & 1) == 0) {
						offset++;
					}
					selectedPattern = ((offset / 4 + 1) << 4) | 11;
				} else {
					return -1;
				}
			} else {
				return -1;
			}
			break;
		case 12:
			selectedMove = findSequence(4, 1, groupedRanks);
			if (selectedMove == -1) {
				return -1;
			}
			leftOverCards = groupedRanks - selectedMove;
			if (leftOverCards != 0) {
				tempMove = 0;
				for (int i = 0; i < 2; i++) {
					leftOverCards = compressRanks(leftOverCards - tempMove);
					tempMove = findSequence(2, 1, leftOverCards);
					if (tempMove == -1) {
						return -1;
					}
				}
				if (leftOverCards - tempMove == 0) {
					offset = 0;
					while (((selectedMove >> offset) & 1) == 0) {
						offset++;
					}
					selectedPattern = ((offset / 4 + 1) << 4) | 12;
				} else {
					return -1;
				}
			} else {
				return -1;
			}
			break;
		default:
			return 1;
		}
		return selectedPattern;
	}
	
	/**
	 * Rank code from the lowest set bit: group + 1 below bit 52, 14 for bit 52 and 15 for bit 53;
	 * a pattern at bit 20 with type 2 gives (6 << 4) | 2 = 0x62.
	 */
	private int encodePattern(long selectedMove, int type) {
		int selectedPattern;
		for (byte i = 0; i < 52; i++) {
			if (((selectedMove >> i) & 1) > 0) {
				selectedPattern = i / 4 + 1;
				selectedPattern <<= 4;
				return selectedPattern | type;
			}
		}
		if (((selectedMove >> 52) & 1) > 0) {
			return (0x0E << 4) | type;
		} else if (((selectedMove >> 53) & 1) > 0) {
			return (0x0F << 4) | type;
		} else {
			return -1;
		}
	}
	
	// ********************************************************
	// Algorithm to find a continuous array of bits set to 1!
	// ********************************************************
	private long findSequence(int len, int groupNum, long arrayToScan) {
		// Builds len low bits per group, repeated groupNum times at 4-bit spacing (len 2, groupNum
		// 3 gives 0x333), then slides it up one group at a time and returns the first position
		// fully set in arrayToScan, or -1; the result is the pattern, not the actual cards.
		long findMe = 0;
		byte groupBits = 0;
		for (byte i = 0; i < len; i++) {
			groupBits <<= 1;
			groupBits |= 1;
		}
		for (byte i = 0; i < groupNum; i++) {
			findMe <<= 4;
			findMe |= groupBits;
		}
		// A single group may sit at any of 14 positions, group 13 being the jokers; a run of
		// groupNum groups tries 13 - groupNum starts, so its top group is at most 11.
		int range = 14;
		if (groupNum != 1) {
			range = 13 - groupNum;
		}
		for (byte i = 0; i < range; i++) {
			if ((findMe & arrayToScan) == findMe) {
				return findMe;
			}
			findMe <<= 4;
		}
		return -1;
	}
	
	/**
	 * Counts set bits 0 to 53, the whole card range.
	 */
	public byte countCards(long finalMove) {
		byte totalCardNum = 0;
		for (byte j = 0; j < 54; j++) {
			if (((finalMove >> j) & 1) > 0) {
				totalCardNum++;
			}
		}
		return totalCardNum;
	}
	
	/**
	 * Replaces each of the 13 rank nibbles with its popcount as low bits (1010 becomes 0011, 1101
	 * becomes 0111); joker bits 52 and 53 stay as they are, and an already compressed mask comes
	 * back unchanged.
	 */
	private long compressRanks(long move) {
		long compressedRanks = move;
		byte[] cardNumbers = new byte[13];
		byte temp = 0;
		int offset = 0;
		for (byte i = 0; i < cardNumbers.length; i++) {
			cardNumbers[i] = (byte) ((move >> i * 4) & 15);
		}
		for (byte i = 0; i < cardNumbers.length; i++) {
			offset = 4 * i;
			temp = 0;
			switch (cardNumbers[i]) {
			case 1:
			case 2:
			case 4:
			case 8:
				temp = 1;
				break;
			case 3:
			case 5:
			case 6:
			case 9:
			case 10:
			case 12:
				temp = 3;
				break;
			case 7:
			case 11:
			case 13:
			case 14:
				temp |= 7;
				break;
			case 15:
				temp |= 15;
				break;
			}
			compressedRanks &= ~(15L << (i * 4));
			compressedRanks |= (long) temp << offset;
		}
		return compressedRanks;
	}

	/**
	 * Removes the mark bit 7; the compound assignment narrows the int result back to byte.
	 */
	public byte clearHighBit(byte toClear) {
		toClear &= ~0x80;
		return toClear;
	}
	
	/**
	 * Sets bit 7, making the code negative, which decodeHandToPlayed and hasMarkedCard read as a
	 * marked card.
	 */
	public byte setHighBit(byte toSet) {
		toSet |= 0x80;
		return toSet;
	}
	
	/**
	 * Saves handCodes in prevCodes, empties handCodes and fills indexMap with a random permutation
	 * of 0 to 19.
	 */
	public void buildIndexMap() {
		for (byte i = 0; i < 20; i++) {
			prevCodes[i] = handCodes[i];
			handCodes[i] = 0;
		}
		int randomBits = CardGameScreen.nextRandom();
		int tempIndex = 0;
		// Indexes whose bit is set in the random int come first, in ascending order, and the rest
		// follow; each index falls in exactly one of the two passes, so all 20 slots are filled.
		for (byte i = 0; i < 20; i++) {
			if (((randomBits >> i) & 1) > 0) {
				indexMap[tempIndex] = i;
				tempIndex++;
			}
		}
		randomBits = ~randomBits;
		for (byte i = 0; i < 20; i++) {
			if (((randomBits >> i) & 1) > 0) {
				indexMap[tempIndex] = i;
				tempIndex++;
			}
		}
	}

	private void clearHandCodes() {
		for (int i = 0; i < 20; i++) {
			handCodes[i] = 0;
		}
	}
	
	/**
	 * indexMap is cleared together with prevCodes.
	 */
	private void clearPrevCodes() {
		for (int i = 0; i < 20; i++) {
			prevCodes[i] = 0;
			indexMap[i] = 0;
		}
	}
	
	/**
	 * Needs dealCards and a leader from 0 to 2; += adds the three deck bits because no hand holds
	 * them.
	 */
	public void giveDeckToLeader() {
		hands[leader] += deck;
		if (leader == 0) {
			clearHandCodes();
			// Seat 0 gets new handCodes that include the three extra cards.
			encodeHand();
			cardsLeft[0] = 20;
		} else {
			cardsLeft[leader] = 20;
		}
	}

	public boolean hasMarkedCard() {
		// True if any code carries the mark bit 7.
		for (int i = 19; i >= 0; i--) {
			if (handCodes[i] < 0) {
				return true;
			}
		}
		return false;
	}
	
	private long nextRandomMask() {
		// Two 32-bit draws; masking the low one stops its sign from filling the high 32 bits.
		return ((long) CardGameScreen.nextRandom() << 32) | (CardGameScreen.nextRandom() & 0xFFFFFFFFL);
	}
	
	public int getSuitBits(byte encodedCard) {
		// 0 to 3 for suits, 4 and 5 for the jokers.
		return encodedCard & 7;
	}
	
	public int getRank(byte encodedCard) {
		// 1 to 13 for ranked cards, 14 and 15 for the jokers.
		return (encodedCard >> 3) & 15;
	}

	/**
	 * Checks seats from round onward and keeps the first with a strictly higher strength, so ties
	 * go to the seat checked earlier, and an all-zero field leaves leader unchanged; with round 1
	 * and strengths {2, 3, 3}, seat 1 becomes leader because seat 2's 3 is not higher.
	 */
	public void chooseLeader() {
		byte maxStrength = 0;
		for (byte i = 0; i < 3; i++) {
			if (maxStrength < strengths[(round + i) % 3]) {
				maxStrength = strengths[(round + i) % 3];
				leader = (byte) ((round + i) % 3);
			}
		}
		
	}

	public void randomizeStrengths() {
		// Only seats 1 and 2 are set; seat 0's strength is left as it is.
		for (byte i = 1; i < 3; i++) {
			strengths[i] = (byte) CardGameScreen.randomRange(1, 3);
		}
	}

	/**
	 * Zero-sum settlement: with s = strengths[leader] * bombMultiplier, the leader gains or loses
	 * 2s and each other seat gets the opposite s; strength 2 with multiplier 4 gives s = 8, so a
	 * winning leader gets +16 and the others -8 each.
	 */
	public void updateScores(byte winner) {
		// With no leader nothing is settled, and deltas keep their old values.
		if (leader == -1) {
			return;
		}
		if (winner == leader) {
			for (byte i = 0; i < 3; i++) {
				if (i == leader) {
					scores[i] += 2 * strengths[leader] * bombMultiplier;
					deltas[i] = (2 * strengths[leader] * bombMultiplier);
				} else {
					scores[i] -= strengths[leader] * bombMultiplier;
					deltas[i] = (0 - (strengths[leader] * bombMultiplier));
				}
			}
		} else {
			for (byte i = 0; i < 3; i++) {
				if (i == leader) {
					scores[i] -= 2 * strengths[leader] * bombMultiplier;
					deltas[i] = ((0) - (2 * strengths[leader] * bombMultiplier));
				} else {
					scores[i] += strengths[leader] * bombMultiplier;
					deltas[i] = (strengths[leader] * bombMultiplier);
				}
			}
		}
	}
}
