/*
 * Keeps one character's position, level, animation frame (look) and state, and advances them by
 * one frame on each takeStep call. State 1 walks toward newX and then idles, state 2 plays the win
 * jump, state 3 falls, state 4 bounces without end, and state 5 plays the blow-up frames. States
 * 2, 3 and 5 finish by sending a message to the owning Lobby. Avatars form a doubly linked list
 * through before and after, and each constructor links the new avatar after bRef.
 */
package bramezo;

// Java Jungle Warfare
// Moves Avatars (Characters): updates the look used for 2D animation
// and calculates falling in the Trees

class Avatar {
	int gameID;
	int pID;
	int x, y;
	int level, look, state;
	int newX;
	int lookOffset = 0;
	int cloud = 0;
	int arrowCount, winCount;
	Avatar before, after;
	boolean toTheLeft, movingUp, removed;
	Player ownPlayer;
	/**
	 * Indexed by owner.counter & 3, so a walk cycles through four frames, for example 4, 5, 6, 5
	 * going left.
	 */
	static final int[] leftSteps = { 4, 5, 6, 5 };
	static final int[] rightSteps = { 0, 1, 2, 1 };
	/**
	 * Indexed by look - 7: lose sets look to 7 and takeStep stops it at 12, so the fall adds 0, 1,
	 * 1, 7, 10 and then 7 pixels on every later step.
	 */
	static final int[] fallSpeed = { 0, 1, 1, 7, 10, 7 };
	/**
	 * Parallel to winJump; state 2 reads indices 0 to 15 before it leaves the state.
	 */
	static final int[] winLook = { 13, 3, 13, 3, 13, 3, 18, 19, 20, 20, 20,
		21, 22, 23, 18, 18, 18 };
	static final int[] winJump = { -4, 4, -4, 4, -4, 4, 0, 0, -9, -6, -4, -3,
		-6, -7, 0, 0, 0 };
	Lobby owner;

	public Avatar(int gID, Player oP, int tL, int tX, Avatar bRef) {// window avatar
		gameID = gID;
		ownPlayer = oP;
		if (ownPlayer == null)
			pID = gameID;
		else
			pID = ownPlayer.ID;
		level = tL;
		x = tX;
		before = bRef;
		if (before != null)
			before.after = this;
	}

	public Avatar(Lobby c, int gID, int tL, int tX, boolean own,
			Avatar bRef, boolean withCloud) {// normal Avatar
		owner = c;
		gameID = gID;
		level = tL;
		// Higher levels sit higher on screen: level 0 gives y 284, and level 6 gives 74.
		y = 284 - 35 * level;
		x = tX;
		newX = tX;
		if (own)
			lookOffset = 29;
		look = 3;
		state = 0;
		if (withCloud)
			cloud = 24;
		before = bRef;
		if (before != null)
			before.after = this;
	}

	public void prepareDuel(int tnewX, boolean rev) {
		newX = tnewX;
		toTheLeft = rev;
		state = 1;
		winCount = 0;
	}

	public void takeStep() {
		if (state == 1) {
			// Steps are 3 pixels, so within 2 pixels the avatar snaps to newX; for example x 10
			// and newX 14 step to 13, then snap to 14.
			if (newX < x - 2) {
				x -= 3;
				look = leftSteps[owner.counter & 3];
			} else if (newX > x + 2) {
				x += 3;
				look = rightSteps[owner.counter & 3];
			} else {
				x = newX;
				if (winCount > 0) {
					look = 13;
					--winCount;
				} else if (toTheLeft)
					look = 14 + ((owner.counter & 2) >> 1);
				else
					look = 17 - ((owner.counter & 2) >> 1);
			}
		} else if (state == 2) {
			look = winLook[winCount];
			y += winJump[winCount];
			winCount++;
			if (winCount > 15)
				if (level == 6) {
					state = 4;
					winCount = 0;
				} else {
					state = 0;
					owner.addAvatarMessage(5, gameID, 0, 0);
				}
		} else if (state == 3) {
			y += fallSpeed[look - 7];
			if (look < 12)
				look++;
			// State 99 matches no branch, so message 4 is sent only once.
			if (y > 359) {
				state = 99;
				owner.addAvatarMessage(4, gameID, 0, 0);
			}
		} else if (state == 4) {
			winCount++;
			if ((winCount & 1) == 0) {
				look = 3;
				y += 4;
			} else {
				look = 13;
				y -= 4;
			}
		} else if (state == 5) {
			look++;
			if (look == 28) {
				state = 99;
				owner.addAvatarMessage(4, gameID, 0, 0);
			}
		}
	}

	public void blowUp() {
		state = 5;
		look = 23;
	}

	public void lose(int tY) {
		y = tY;
		state = 3;
		look = 7;
	}

	public void smallVictory() {
		// While standing at newX in state 1, look 13 is shown for the next 4 steps.
		winCount = 4;
	}

	public void win() {
		state = 2;
		look = 13;
		winCount = 0;
	}

	public void setArrow() {
		arrowCount = 15;
	}

	public void prepareForDuel(int tX, boolean lR) {
		x = tX;
		toTheLeft = lR;
		state = 1;
	}

	public void retire() {
		owner = null;
		state = 99;
	}
}
