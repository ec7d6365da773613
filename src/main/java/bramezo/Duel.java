/*
 * Runs one duel on its own thread, pitting two avatars against each other until one wins three
 * rounds. The duel registers itself with each human player in a free slot of that player's
 * myDuels. In each round it sends a question to both players through private messages and waits
 * for receiveChoice, which another thread calls, to store each answer. A bot, or a player who has
 * disconnected or timed out, gets a random answer. After the final round it records the result
 * through sqlTier and removes the loser. It then waits for the winner's next choice and either
 * moves the winner up a level to find a new challenger or cashes the winner out.
 */
package bramezo;

class Duel extends Thread {
	// Moderates a Duel: sends encoded questions and results to the players
	// via Private Messages and announces the outcome to the room
	public boolean running = true;

	Room myRoom;

	/**
	 * A null entry means that side is a bot.
	 */
	Player[] ps = new Player[2];

	int[] pIDs = new int[2];

	/**
	 * checksum changes before every question, so receiveChoice rejects answers to an older
	 * question.
	 */
	int duelID, checksum, winner, amount;

	int[] wins = new int[2];

	/**
	 * -1 means the answer is still awaited.
	 */
	int[] choices = new int[2];

	String[] names = new String[2];

	String[] towns = new String[2];

	Avatar[] avs = new Avatar[2];

	long[] responseTimes = new long[2];

	Duel(Room cO, Avatar aP1, Avatar aP2, int tA) {
		myRoom = cO;
		amount = tA;
		ps[0] = aP1.ownPlayer;
		ps[1] = aP2.ownPlayer;
		for (int p = 0; p < 2; p++) // register duel with players
			if (ps[p] != null) {
				names[p] = ps[p].nickname;
				towns[p] = ps[p].hometown;
				pIDs[p] = ps[p].ID;
				int mD = 0;
				// Takes the first of 4 free slots; if all four are taken, the duel is not
				// registered with that player.
				while (mD < 4 && ps[p].myDuels[mD] != null)
					mD++;
				if (mD < 4)
					ps[p].myDuels[mD] = this;
			} else
				names[p] = "bot";
		avs[0] = aP1;
		avs[1] = aP2;
	}

	/**
	 * An answer counts only from one of the two players and only with the current checksum;
	 * anything else is ignored.
	 */
	public void receiveChoice(Player p, int choice, int tCS) {
		if (ps[0] == p && tCS == checksum)
			choices[0] = choice;
		else if (ps[1] == p && tCS == checksum)
			choices[1] = choice;
	}

	public void run() {
		char[] manyChars = new char[5];
		// Code, then two five-char fields: encodeInt writes at offsets 1 and 6, filling 11 chars.
		char[] oneBuffer = new char[11];
		StringBuffer outMessage = new StringBuffer(60);
		duelID = myRoom.sqlTier.getNewDuelID(pIDs[0], pIDs[1], avs[0].level);
		try {
			sleep(1000);
		} catch (InterruptedException g) {
		}
		outMessage.append((char) 11);
		myRoom.encodeInt(avs[0].gameID, manyChars, 0);
		outMessage.append(manyChars);
		myRoom.encodeInt(avs[1].gameID, manyChars, 0);
		outMessage.append(manyChars);
		myRoom.addMessage(outMessage.toString());
		// announce the duel to the whole room
		try {
			sleep(2000);
		} catch (InterruptedException g) {
		}
		outMessage.setLength(0);
		outMessage.append((char) 12);
		myRoom.encodeInt(duelID, manyChars, 0);
		outMessage.append(manyChars);
		myRoom.encodeInt(avs[0].gameID, manyChars, 0);
		outMessage.append(manyChars);
		// Each name is prefixed by one char that holds its length.
		outMessage.append((char) names[0].length());
		outMessage.append(names[0]);
		outMessage.append((char) names[1].length());
		outMessage.append(names[1]);
		if (ps[0] != null)
			ps[0].insertPrivateMessage(outMessage.toString()); // trigger Windows
		if (ps[1] != null)
			ps[1].insertPrivateMessage(outMessage.toString());
		try {
			sleep(1000);
		} catch (InterruptedException g) {
		}
		// The mask keeps the start value non-negative and within 24 bits.
		checksum = myRoom.fastRnd.nextInt() & 0xFFFFFF;
		while (wins[0] < 3 && wins[1] < 3) {
			checksum++;
			oneBuffer[0] = 50;
			myRoom.encodeInt(duelID, oneBuffer, 1);
			myRoom.encodeInt(checksum, oneBuffer, 6);
			for (int p = 0; p < 2; p++) {
				choices[p] = -1;
				if (ps[p] != null)
					ps[p].insertPrivateMessage(new String(oneBuffer));
				// Bots and disconnected players answer after 1000 + x % 3000 ms, that is between 1
				// and 4 seconds; humans get 10.5 seconds before a random answer is used.
				if (ps[p] == null || ps[p].disconnected)
					responseTimes[p] = System.currentTimeMillis() + 1000
							+ (myRoom.fastRnd.nextInt() & 0xFFFFFF) % 3000;
				else
					responseTimes[p] = System.currentTimeMillis() + 10500;
			}
			// Polls every 100 ms until receiveChoice or the timeout has filled both answers.
			while (choices[0] == -1 || choices[1] == -1) {
				for (int p = 0; p < 2; p++)
					if (choices[p] < 0)
						if (System.currentTimeMillis() > responseTimes[p])
							choices[p] = (myRoom.fastRnd.nextInt() & 0xFFFFFF) % 3;
				try {
					sleep(100);
				} catch (InterruptedException g) {
				}
			}
			// The choices form a cycle: 0 against 1 gives (0+1)%3 == 1, so player 0 wins; 2
			// against 0 also goes to player 0; 1 against 0 goes to player 1; equal choices give 2,
			// a tie.
			if (choices[0] == choices[1])
				winner = 2;
			else if ((choices[0] + 1) % 3 == choices[1])
				winner = 0;
			else
				winner = 1;
			oneBuffer[0] = 51;
			myRoom.encodeInt(duelID, oneBuffer, 1);
			// The raw choices and the winner go out as single chars, so the message is 9 chars
			// long.
			oneBuffer[6] = (char) choices[0];
			oneBuffer[7] = (char) choices[1];
			oneBuffer[8] = (char) winner;
			if (ps[0] != null)
				ps[0].insertPrivateMessage(new String(oneBuffer, 0, 9));
			if (ps[1] != null)
				ps[1].insertPrivateMessage(new String(oneBuffer, 0, 9));
			if (winner < 2) {
				wins[winner]++;
				if (wins[winner] == 3) { // final victory
					oneBuffer[0] = 15;
					myRoom.encodeInt(avs[winner].gameID, oneBuffer, 1);
					myRoom.encodeInt(avs[1 - winner].gameID, oneBuffer, 6);
					myRoom.addMessage(new String(oneBuffer));
					avs[winner].movingUp = true;
					// State 2 makes Avatar.takeStep play the win jump.
					avs[winner].state = 2; // win
					avs[1 - winner].removed = true; // loser allows display only
				} else { // small victory
					oneBuffer[0] = 17;
					myRoom.encodeInt(avs[winner].gameID, oneBuffer, 1);
					myRoom.addMessage(new String(oneBuffer, 0, 6));
				}
			}
			try {
				sleep(2000);
			} catch (InterruptedException g) {
			}
		}
		try {
			sleep(1000);
		} catch (InterruptedException g) {
		}
		// A new checksum marks the follow-up question, so answers left over from the rounds are
		// rejected.
		checksum++;
		for (int p = 0; p < 2; p++) {
			if (wins[p] == 3) {
				if (ps[p] != null)
					if (avs[p].level < 6) { // top level: victory only
						oneBuffer[0] = 52;
						myRoom.encodeInt(duelID, oneBuffer, 1);
						myRoom.encodeInt(checksum, oneBuffer, 6);
						ps[p].insertPrivateMessage(new String(oneBuffer));
					}
				// Remembers the winning side for the rest of run; each human loser gets message
				// 53.
				winner = p;
			} else if (ps[p] != null) {
				oneBuffer[0] = 53;
				myRoom.encodeInt(duelID, oneBuffer, 1);
				ps[p].insertPrivateMessage(new String(oneBuffer, 0, 6));
			}
		}
		myRoom.sqlTier.duelFinished(duelID, winner, avs[winner].gameID,
				avs[1 - winner].gameID, avs[winner].level, amount);
		myRoom.removeAvatar(avs[1 - winner]);
		if (ps[1 - winner] != null) {
			for (int p = 0; p < 4; p++)
				if (ps[1 - winner].entrants[p] == avs[1 - winner])
					ps[1 - winner].entrants[p] = null;
			avs[1 - winner].owner = null;
		}
		choices[winner] = -1;
		// A disconnected winner or a level 6 winner exits at once. A bot answers 3 after 1 to 4
		// seconds, and a human who does not answer within 10.5 seconds gets 4.
		if (ps[winner] != null && ps[winner].disconnected
				|| avs[winner].level == 6)
			choices[winner] = 4; // immediate logout
		else if (ps[winner] == null)
			responseTimes[winner] = System.currentTimeMillis() + 1000
					+ (myRoom.fastRnd.nextInt() & 0xFFFFFF) % 3000;
		else
			responseTimes[winner] = System.currentTimeMillis() + 10500;
		while (choices[winner] < 0) {
			if (choices[winner] < 0) // add automatic logout choice
				if (System.currentTimeMillis() > responseTimes[winner])
					if (ps[winner] == null)
						choices[winner] = 3;
					else
						choices[winner] = 4; // logout time
			try {
				sleep(100);
			} catch (InterruptedException g) {
			}
		}
		// The avatar is removed before its level changes and is then appended under the new level.
		myRoom.removeAvatar(avs[winner]);
		avs[winner].level += 1;
		myRoom.appendAvatar(avs[winner], avs[winner].level);
		avs[winner].movingUp = false;
		if (ps[winner] != null) {
			oneBuffer[0] = 53; // close dialogs regardless of choice
			myRoom.encodeInt(duelID, oneBuffer, 1);
			ps[winner].insertPrivateMessage(new String(oneBuffer, 0, 6));
		}
		for (int p = 0; p < 2; p++)
			if (ps[p] != null) {
				ps[p].playedDuels++;
				for (int mD = 0; mD < 4; mD++)
					if (ps[p].myDuels[mD] == this)
						ps[p].myDuels[mD] = null;
			}
		// Only choice 3 keeps the winner in play; any other answer cashes it out and removes it
		// from the room.
		if (choices[winner] == 3) { // regular challenger continues
			avs[winner].state = 0;
			myRoom.findChallenger(avs[winner]);
		} else { // real players exit the lobby
			myRoom.sqlTier.cashOut(avs[winner], ps[winner]);
			oneBuffer[0] = 16;
			myRoom.encodeInt(avs[winner].gameID, oneBuffer, 1);
			myRoom.addMessage(new String(oneBuffer, 0, 6));
			avs[winner].removed = true;
			myRoom.removeAvatar(avs[winner]);
		}
		// Drops references so the finished duel holds no players, avatars or room.
		for (int p = 0; p < 2; p++) {
			avs[p] = null; // remove reference
			ps[p] = null;
		}
		myRoom = null;
	}
}
