/*
 * Runs a Room without any window against an EventHandler and inspects the messages collected in
 * its mesBuf. The first char of each message is its type, and in duel messages the 5 chars at
 * offset 1 are the duel ID. A Lobby serves only as the client half of login and duel answers. own
 * and bot append avatars at a level's tail, so a test can place rivals and call findChallenger
 * itself.
 */
package bramezo;

import static bramezo.LobbyTest.waitFor;
import static bramezo.LobbyTest.zeroes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RoomTest {
	EventHandler handler;

	Room room;

	Player player;

	/** The lobby's side of login and duel choices, without a screen. */
	Lobby client;

	@BeforeEach
	void openRoom() {
		handler = new EventHandler(null);
		room = new Room(handler);
		room.insertPlayer();
		player = room.allPlayers[0];
	}

	@AfterEach
	void closeRoom() {
		room.shutDown();
	}

	void logIn() {
		client = new Lobby();
		client.myEventer = handler;
		client.myRoom = room;
		client.beginLogin(await(1, null, 0));
		handler.replaceEncryptionKey(await(20, null, 0));
		assertTrue(player.loggedIn);
	}

	List<String> messages(int type, Duel duel) {
		List<String> found = new ArrayList<>();
		// mesBuf is a Vector that may grow while it is scanned, and holding its lock blocks
		// appends during the iteration.
		synchronized (handler.mesBuf) {
			for (Object o : handler.mesBuf) {
				String s = (String) o;
				if (s.charAt(0) == type && (duel == null || room.decodeInt(s, 1) == duel.duelID))
					found.add(s);
			}
		}
		return found;
	}

	/**
	 * n counts from 0, so n = 1 waits for the second match.
	 */
	String await(int type, Duel duel, int n) {
		waitFor(() -> messages(type, duel).size() > n, 20000);
		return messages(type, duel).get(n);
	}

	String code(int value) {
		char[] chars = new char[5];
		room.encodeInt(value, chars, 0);
		return new String(chars);
	}

	Avatar own(int gameID, int level, int x) {
		// The Avatar takes the level's current tail before appendAvatar links it in.
		Avatar a = new Avatar(gameID, player, level, x, room.avEnd[level]);
		room.appendAvatar(a, level);
		return a;
	}

	Avatar bot(int level, int x) {
		Avatar a = room.sqlTier.newBot(room.ENTER_COST[level], level, x, room.avEnd[level]);
		room.appendAvatar(a, level);
		return a;
	}

	@Test
	void loginEncryptedWithAnotherKeyIsRefused() {
		handler.buildEncryptionKey("AnotherPassword");
		char[] login = new char[14];
		login[0] = 1;
		// Layout: type 1, a 5-char number at 1, and 8 chars encrypted from 6 under the other key.
		room.encodeInt(1000, login, 1);
		handler.encrypt(player.sessionID, 1000, login, 6);
		room.processInput(new String(login));
		assertEquals("\2", handler.mesBuf.lastElement());
		assertFalse(player.loggedIn);
	}

	@Test
	void enteringChargesAndListsAndIsRefusedPastTheLimits() {
		logIn();
		// Octal escapes: \12 is type 10, entering at level 0.
		room.processInput("\12\0");
		Avatar mine = player.entrants[0];
		assertEquals(mine, room.avEnd[0]);
		assertEquals(24500, player.cash);
		assertEquals("\12\0", entryOf(mine).substring(0, 2));
		// Entry layout: type and level, a char at 2, the 5-char 1000 at 3, and the gameID at 8.
		assertEquals(code(1000) + code(mine.gameID), entryOf(mine).substring(3));
		assertEquals("\11" + code(24500), await(9, null, 0));

		// Three refusals follow: cash 400 is below 500, level 1 is full, and every entrant slot is
		// taken. The single cash message and the unchanged sqlTier cash show that none was
		// charged.
		player.cash = 400;
		room.processInput("\12\0");
		player.cash = 24500;
		room.enterCount[1] = room.MAX_ENTRANTS[1];
		room.processInput("\12\1");
		Arrays.fill(player.entrants, mine);
		room.processInput("\12\0");
		assertEquals(1, messages(9, null).size());
		assertEquals(24500, room.sqlTier.cash);
	}

	String entryOf(Avatar a) {
		for (String s : messages(10, null))
			if (room.decodeInt(s, 8) == a.gameID)
				return s;
		return null;
	}

	@Test
	void profileAnswersForABotAndAPlayer() {
		logIn();
		room.processInput("\12\0");
		Avatar mine = player.entrants[0];
		Avatar bot = null;
		for (int level = 0; level < 7 && bot == null; level++)
			for (Avatar a = room.avStart[level]; a != null && bot == null; a = a.after)
				if (a.ownPlayer == null)
					bot = a;
		room.processInput("\22" + (char) bot.level + code(bot.gameID));
		// Names come length-first: 3 for Bot and 10 for TestPlayer, then a zero count.
		assertEquals("\22" + code(bot.gameID) + "\3Bot\0", await(18, null, 0));
		room.processInput("\22\0" + code(mine.gameID));
		assertEquals("\22" + code(mine.gameID) + "\12TestPlayer\0", await(18, null, 1));
	}

	@Test
	void choiceBeatsTheNextOneAndStaleChecksumsDoNotCount() {
		logIn();
		Player other = new Player(new EventHandler(null));
		other.ID = 2000;
		other.nickname = "Other";
		Avatar mine = own(100, 3, 100);
		Avatar theirs = new Avatar(101, other, 3, 140, room.avEnd[3]);
		room.appendAvatar(theirs, 3);
		room.findChallenger(mine);
		Duel duel = player.myDuels[0];
		// Winner 0 is this player, 1 is the other and 2 is a tie. Each choice beats the next one
		// modulo 3, e.g. 0 against 1 gives winner 0.
		int[][] choices = { { 0, 0 }, { 0, 1 }, { 2, 0 }, { 1, 0 } };
		int[] winners = { 2, 0, 0, 1 };
		for (int round = 0; round < 4; round++) {
			int checksum = room.decodeInt(await(50, duel, round), 6);
			duel.receiveChoice(player, choices[round][0], checksum);
			// A second choice with a stale checksum must be ignored, or char 6 would show (c+1)%3.
			duel.receiveChoice(player, (choices[round][0] + 1) % 3, checksum - 1);
			duel.receiveChoice(other, choices[round][1], checksum);
			String result = await(51, duel, round);
			assertEquals(choices[round][0], result.charAt(6));
			assertEquals(choices[round][1], result.charAt(7));
			assertEquals(winners[round], result.charAt(8));
		}
	}

	@Test
	void missedDeadlineGetsAChoice() {
		logIn();
		Avatar mine = own(100, 4, 100);
		bot(4, 140);
		room.findChallenger(mine);
		String result = await(51, player.myDuels[0], 0);
		// No choice was sent, yet the result holds one from 0 to 2.
		assertTrue(result.charAt(6) < 3);
	}

	@Test
	void winnerGoesOnToANewChallengerOrIsCashedOutAtTheTop() {
		logIn();
		// Bots answer 0 and insertBot uses level 0, so low meets a bot there, while the level-1
		// bot waits for the winner.
		room.fastRnd = zeroes();
		bot(1, 200);
		room.processInput("\12\0");
		Avatar low = player.entrants[0];
		for (int i = 0; i < 10 && low.state == 0; i++)
			room.insertBot();
		Avatar top = own(room.sqlTier.gameCounter++, 6, 150);
		// Slot 1 makes top's duel land in myDuels[1].
		player.entrants[1] = top;
		bot(6, 180);
		room.findChallenger(top);
		Duel topDuel = player.myDuels[1];

		List<String> answered = new ArrayList<>();
		waitFor(() -> {
			// Each new type 50 gets choice 2 with its checksum, and each type 52 gets 3 to go on.
			// answered limits every message to one reply.
			for (String q : messages(50, null))
				if (!answered.contains(q) && answered.add(q))
					client.sendDuelChoice(room.decodeInt(q, 1), 2, room.decodeInt(q, 6)); // 2 beats 0
			for (String q : messages(52, null))
				if (!answered.contains(q) && answered.add(q))
					client.sendDuelChoice(room.decodeInt(q, 1), 3, room.decodeInt(q, 6)); // go on
			return low.level == 1 && low.state == 1 && top.removed;
		}, 40000);
		assertEquals(1, low.level);
		assertEquals(1, low.state);
		assertTrue(top.removed);
		// At level 6 no go-on offer is made.
		assertTrue(messages(52, topDuel).isEmpty());
		assertEquals(1, messages(16, null).size());
		// 25000 - 500 + 64000 - 1280 = 87220, where 1280 is 2% of 64000.
		assertEquals(25000 - 500 + 64000 - 1280, player.cash);
		assertNull(player.entrants[1]);
	}

	@Test
	void ownAvatarsAreNeverPairedButAnInsertedBotIs() {
		logIn();
		Avatar first = own(100, 5, 100);
		Avatar second = own(101, 5, 140);
		room.findChallenger(second);
		assertEquals(0, first.state);
		assertEquals(0, second.state);

		room.fastRnd = zeroes(); // level 0
		own(102, 0, 100);
		room.insertBot();
		Avatar bot = room.avEnd[0];
		assertNull(bot.ownPlayer);
		assertEquals(1, bot.state);
		// Bot entries carry \20 at 2 and 0 where a player's entry carries 1000.
		assertEquals("\12\0\20" + code(0) + code(bot.gameID), entryOf(bot));
	}

	@Test
	void botsDuelClimbAndArriveEveryTwentySeconds() {
		Map<Integer, Integer> levels = new HashMap<>();
		for (int level = 0; level < 8; level++)
			for (Avatar a = room.avStart[level]; a != null; a = a.after) {
				assertNull(a.ownPlayer);
				assertTrue(level < 3);
				levels.put(a.gameID, level);
			}
		assertEquals(4, levels.size());
		// Counts up so that successive bot answers differ. With zeroes(), two bots would both send
		// 0, which the choice test scores as a tie.
		room.fastRnd = new Random() {
			int next;

			public int nextInt() {
				return next++;
			}
		};
		waitFor(() -> {
			// Succeeds once any starting bot sits above its starting level.
			for (int level = 1; level < 8; level++)
				for (Avatar a = room.avStart[level]; a != null; a = a.after)
					if (levels.containsKey(a.gameID) && level > levels.get(a.gameID))
						return true;
			return false;
		}, 25000);
		waitFor(() -> room.sqlTier.gameCounter == 6, 25000);
	}
}
