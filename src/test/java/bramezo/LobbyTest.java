/*
 * Drives a Lobby applet hosted in an AppletViewer frame with synthetic mouse events, then polls
 * its fields with waitFor because results arrive on other threads. assertDraws routes the lobby's
 * bg graphics through a logging DebugGraphics so drawn text can be matched. enter, duelWith and
 * play chain a player's path: buy an avatar, get it paired by inserting bots, then click one
 * choice per round.
 */
package bramezo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.DebugGraphics;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import appletviewer.AppletViewer;

class LobbyTest {
	Lobby lobby;

	AppletViewer viewer;

	/**
	 * The condition is tested first and then every 20 ms. fail throws once millis have passed, and
	 * an interrupt is ignored.
	 */
	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("waited " + millis + " ms in vain");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Bots then answer 0 after one second. */
	static Random zeroes() {
		// Only nextInt() is overridden, so nextInt(int) and the like still vary.
		return new Random() {
			public int nextInt() {
				return 0;
			}
		};
	}

	static void mouse(Component c, int id, int x, int y) {
		// dispatchEvent delivers the event on the test thread, not through the AWT event queue.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false,
				MouseEvent.BUTTON1));
	}

	static void click(Component c, int x, int y) {
		mouse(c, MouseEvent.MOUSE_MOVED, x, y);
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y);
		mouse(c, MouseEvent.MOUSE_RELEASED, x, y);
	}

	static void clickButton(DuelWindow w, int b) {
		// butX and butY are offsets from the window's baseX and baseY.
		click(w, w.baseX + DuelWindow.butX[b] + 5, w.baseY + DuelWindow.butY[b] + 5);
	}

	/** Runs the action and waits until the lobby has drawn each text. */
	void assertDraws(Runnable action, String... texts) {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The DebugGraphics log stream is static and flushes on each write, so each logged call
		// reaches the buffer at once.
		DebugGraphics.setLogStream(new PrintStream(log, true));
		Graphics plain = lobby.bg;
		DebugGraphics logging = new DebugGraphics(plain);
		logging.setDebugOptions(DebugGraphics.LOG_OPTION);
		lobby.bg = logging;
		try {
			action.run();
			// The log quotes drawn strings, and matching with the quotes keeps "$1" from matching
			// "$1,234.56".
			for (String text : texts)
				waitFor(() -> log.toString().contains("\"" + text + "\""), 5000);
		} finally {
			// Restored even when a wait fails.
			lobby.bg = plain;
		}
	}

	@BeforeEach
	void startLobby() {
		lobby = new Lobby();
		viewer = new AppletViewer(lobby,
				Lobby.class.getProtectionDomain().getCodeSource().getLocation());
		waitFor(() -> lobby.gameMode == 1, 20000);
	}

	@AfterEach
	void stopLobby() {
		lobby.stop();
	}

	/** Clicks button b (0 top: level 2, 1: level 1, 2 bottom: level 0) as a player would. */
	Avatar enter(int b) {
		// The new avatar sits at the index equal to enterCount before the click, e.g. entrants[0]
		// for a first entry.
		Player p = lobby.myRoom.allPlayers[0];
		int before = lobby.enterCount;
		click(lobby, lobby.butX[b] + 10, lobby.butY[b] + 10);
		waitFor(() -> lobby.enterCount > before, 5000);
		return p.entrants[before];
	}

	DuelWindow duelWith(Avatar mine) {
		// Up to ten bots are inserted, stopping once mine leaves state 0.
		for (int i = 0; i < 10 && mine.state == 0; i++)
			lobby.myRoom.insertBot();
		assertEquals(1, mine.state);
		waitFor(() -> lobby.myWindows[0] != null && lobby.myWindows[0].dialog, 10000);
		return lobby.myWindows[0];
	}

	/** Clicks the choice in each round until done. */
	static void play(DuelWindow w, int choice, BooleanSupplier done) {
		waitFor(() -> {
			// Clicks only while the dialog is open and nothing is chosen, so there is one click
			// per round.
			if (w.dialog && !w.chosen)
				clickButton(w, choice);
			return done.getAsBoolean();
		}, 30000);
	}

	@Test
	void logsInAndShowsTheRoom() {
		assertTrue(lobby.loggedIn);
		assertEquals(25000, lobby.cash);
		// Every avatar on levels 0 to 6 that is not marked removed must be in avTable.
		for (int level = 0; level < 7; level++)
			for (Avatar a = lobby.myRoom.avStart[level]; a != null; a = a.after)
				if (!a.removed)
					assertTrue(lobby.avTable.containsKey(a.gameID), "avatar " + a.gameID);
		assertTrue(lobby.counter > 0);
	}

	@Test
	void greetingWithAnotherVersionShowsTheExpiredScreen() {
		assertDraws(() -> lobby.myEventer.mesBuf.addElement("\1\2\0\0\0\0\7"),
				"This game copy has expired.");
	}

	@Test
	void enteringAnAvatarChargesAndShowsIt() {
		Avatar mine = enter(2);
		assertEquals(0, mine.level);
		// Level 0 costs 500: 25000 - 500 = 24500.
		waitFor(() -> lobby.cash == 24500, 5000);
		Avatar shown = (Avatar) lobby.avTable.get(mine.gameID);
		assertEquals(29, shown.lookOffset);
		assertEquals(1, lobby.enterCount);
	}

	@Test
	void buttonsAreDisabledWithoutCashOrWithFourEntrants() {
		// 999 covers level 0's 500 but not level 1's 1000, so the upper two buttons get 3 and the
		// bottom one gets 0.
		lobby.cash = 999;
		lobby.takeCareOfButtons(0, 0);
		assertArrayEquals(new int[] { 3, 3, 0 }, lobby.butDef);
		click(lobby, lobby.butX[1] + 10, lobby.butY[1] + 10);
		assertEquals(3, lobby.butS[1]);
		assertEquals(null, lobby.myRoom.allPlayers[0].entrants[0]);
		lobby.cash = 25000;
		// Four entrants disable all buttons despite full cash.
		lobby.enterCount = 4;
		lobby.takeCareOfButtons(0, 0);
		assertArrayEquals(new int[] { 3, 3, 3 }, lobby.butDef);
	}

	@Test
	void duelWithABotEndsAfterThreeWinsAndClosesTheLosersWindow() {
		lobby.myRoom.fastRnd = zeroes();
		Avatar mine = enter(2);
		DuelWindow w = duelWith(mine);
		assertTrue(w.name1.equals("TestPlayer") && w.name2.equals("bot")
				|| w.name1.equals("bot") && w.name2.equals("TestPlayer"));
		// The side with a positive offset is the player's.
		int own = w.offsets[0] > 0 ? 0 : 1;
		play(w, 1, () -> lobby.myWindows[0] != w); // 1 loses to the bot's 0
		assertFalse(w.running);
		assertEquals(0, w.wins[own]);
		assertEquals(3, w.wins[1 - own]);
		waitFor(() -> lobby.enterCount == 0, 5000);
	}

	@Test
	void winnerCashesOutAtTheNextLevelsCostLessTheRake() {
		lobby.myRoom.fastRnd = zeroes();
		Avatar mine = enter(2);
		DuelWindow w = duelWith(mine);
		int own = w.offsets[0] > 0 ? 0 : 1;
		play(w, 2, () -> w.butS[4] >= 0); // 2 beats the bot's 0
		assertEquals(3, w.wins[own]);
		waitFor(() -> w.dialog, 5000);
		clickButton(w, 4);
		// 25000 - 500 entry + 1000 (level 1's cost) - 20 rake = 25480, where 20 is 2% of 1000.
		waitFor(() -> lobby.cash == 25000 - 500 + 1000 - 20, 5000);
		waitFor(() -> !w.running && lobby.enterCount == 0, 5000);
		assertFalse(lobby.avTable.containsKey(mine.gameID));
	}

	@Test
	void clickingABotShowsItsProfile() {
		int level = 0;
		while (lobby.avStart[level] == null)
			level++;
		Avatar bot = lobby.avStart[level];
		// Presses at the bot's sprite center: its position plus the per-look adjustment plus half
		// the per-look size, with x shifted by 48.
		assertDraws(() -> mouse(lobby, MouseEvent.MOUSE_PRESSED,
				48 + bot.x + lobby.adjX[bot.look] + lobby.widths[bot.look] / 2,
				bot.y + lobby.adjY[bot.look] + lobby.heights[bot.look] / 2), "Bot");
		assertTrue(bot.arrowCount > 0);
	}

	@Test
	void playerProfileShowsNicknameAndHometown() {
		Avatar mine = enter(2);
		mine.ownPlayer.hometown = "Springfield";
		// Profile request: type 18, the avatar's level, then its 5-char gameID from index 2.
		char[] ask = new char[7];
		ask[0] = 18;
		ask[1] = (char) mine.level;
		lobby.encodeInt(mine.gameID, ask, 2);
		assertDraws(() -> lobby.sendToRoom(new String(ask)), "TestPlayer", "Springfield");
	}

	@Test
	void cashIsShownInDollarsAndNegativeNumbersRoundTrip() {
		// 123456 cents show as $1,234.56, 5 as $0.05, and 100 as $1 without cents.
		int[] cents = { 123456, 5, 100 };
		String[] shown = { "$1,234.56", "$0.05", "$1" };
		for (int i = 0; i < 3; i++) {
			lobby.cash = cents[i];
			assertDraws(lobby::updateCash, shown[i]);
		}
		char[] encoded = new char[5];
		// Encodings are crossed between lobby and room in both directions, using negative values.
		lobby.encodeInt(-123456, encoded, 0);
		assertEquals(-123456, lobby.myRoom.decodeInt(new String(encoded), 0));
		lobby.myRoom.encodeInt(-7, encoded, 0);
		assertEquals(-7, lobby.decodeInt(new String(encoded), 0));
	}

	@Test
	void closingTheWindowStopsTheLobbyAndTheRoom() throws InterruptedException {
		Thread animation = lobby.game;
		// The viewer's listener stops the applet and disposes the frame.
		viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING));
		animation.join(2000);
		assertFalse(animation.isAlive());
		assertFalse(lobby.myRoom.running);
		// 21 s is longer than the twenty-second bot interval that RoomTest checks.
		lobby.myRoom.myBotThread.join(21000);
		assertFalse(lobby.myRoom.myBotThread.isAlive());
	}
}
