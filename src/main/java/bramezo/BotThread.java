package bramezo;

class BotThread extends Thread {
	// Every 20 seconds, while the room is running, asks it to insert a bot
	Room owner;

	BotThread(Room tO) {
		owner = tO;
	}

	/**
	 * Sleeping first delays the first bot by 20 seconds.
	 */
	public void run() {
		while (owner.running) {
			try {
				sleep(20000);
			} catch (InterruptedException g) {
			}
			owner.insertBot();
		}
	}
}
