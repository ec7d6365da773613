/*
 * Shows one player's duel dialog in its own window, drawing everything into a 224×208 offscreen
 * image that update copies onto the frame. The Lobby drives it through askDuelQuestion,
 * askCashOutQuestion and reportChoices. The mouse handlers track five buttons: three for the round
 * choices and two for the follow-up question. A press sends the button index and the current
 * checksum through owner.sendDuelChoice. A private thread wakes every 220 ms and, while a dialog
 * is open, redraws the shrinking time bar.
 */
package bramezo;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class DuelWindow extends Frame implements Runnable, MouseListener,
		MouseMotionListener, WindowListener {
	// Shows the duel dialog for one player: avatars, choices, buttons and
	// the remaining time bar
	Lobby owner;

	Image[] pieces;

	Image background;

	Graphics bg;

	/**
	 * baseX and baseY hold the drawing area's offset inside the frame; mX and mY are the last
	 * mouse position relative to that area.
	 */
	int baseX, baseY, mX, mY;

	int duelID, checksum;

	String name1, name2;

	/**
	 * The own side gets 1, which selects the alternate avatar image in drawAvatars.
	 */
	int[] offsets = { 0, 0 };

	int[] wins = new int[2];

	/**
	 * Indexed by the image index from drawAvatars, 1 to 12.
	 */
	static final int[] avX = { 0, 17, 17, 154, 154, 15, 15, 152, 152, 17, 17,
		154, 154 };

	static final int[] avY = { 0, 38, 38, 38, 38, 35, 35, 35, 35, 43, 43, 43,
		43 };

	static final int[] butX = { 23, 87, 151, 20, 118 };

	static final int[] butY = { 144, 144, 144, 160, 160 };

	static final int[] butW = { 53, 53, 53, 90, 90 };

	static final int[] butH = { 41, 41, 41, 28, 28 };

	/**
	 * Base image per button; the button state 0, 1 or 2 is added, so choice button 1 in hover
	 * state draws pieces[20].
	 */
	static final int[] butIm = { 19, 19, 19, 22, 22, 22 };

	static final int[] butDeco = { 25, 26, 27, 31, 32 };

	static final int[] butDecX = { 32, 96, 160, 28, 126 };

	static final int[] butDecY = { 148, 148, 148, 167, 167 };

	/**
	 * -1 means hidden, 0 normal, 1 under the mouse, 2 pressed.
	 */
	int[] butS = { -1, -1, -1, -1, -1 };

	/**
	 * The inner index is the round result r (0, 1 or 2 for a tie) from reportChoices.
	 */
	static final int[][] cX = { { 84, 85, 80 }, { 106, 106, 110 } }; // choice positions for left and right, by round result
	static final int[][] cY = { { 29, 56, 42 }, { 56, 29, 42 } };

	static Color[] barC = { new Color(192, 0, 0), new Color(255, 64, 0),
		new Color(255, 128, 0), new Color(255, 192, 0), // fading time bar color
		new Color(255, 255, 0), new Color(255, 255, 64), new Color(255, 255, 128) };

	static Color empty = new Color(99, 99, 99);

	static final String congrats = "CONGRATULATIONS!";

	long endTime;

	Thread runner;

	boolean running = true, dialog = false, chosen, reversed;

	DuelWindow(Lobby tO, int tID, String tn1, String tn2, int lev,
			boolean ownOnLeft, boolean rev) {
		super("Level " + lev);
		owner = tO;
		duelID = tID;
		name1 = tn1;
		name2 = tn2;
		if (ownOnLeft)
			offsets[0] = 1;
		else
			offsets[1] = 1;
		reversed = rev;
		pieces = owner.duelPieces;
	}

	public void start() {
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}

	public void stop() {
		runner = null;
	}

	public void run() {
		background = owner.createImage(224, 208);
		bg = background.getGraphics();
		rightSize();
		show();
		bg.drawImage(pieces[0], 0, 0, this);
		// names of players
		bg.setFont(owner.f);
		bg.setColor(Color.black);
		int stringPos = owner.fm.stringWidth(name1) >> 1;
		bg.drawString(name1, 43 - stringPos, 14);
		stringPos = owner.fm.stringWidth(name2) >> 1;
		bg.drawString(name2, 181 - stringPos, 14);
		// initial avatars
		drawAvatars(0, 0);
		// prepare running
		addWindowListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		// running
		while (running) {
			try {
				Thread.sleep(220);
			} catch (InterruptedException e) {
			}
			if (dialog) { // mostly no work required
				long curTime = System.currentTimeMillis();
				int currentTime;
				if (endTime > curTime)
					currentTime = (int) (endTime - curTime) / 51; // 0 to 195 pixels
				else
					currentTime = 0;
				// bar color depends on the remaining time
				bg.setColor(barC[currentTime >> 5]);
				bg.fillRect(15, 192, currentTime, 5);
				bg.setColor(empty);
				// The grey part fills the rest of the 195-pixel track.
				bg.fillRect(15 + currentTime, 192, 195 - currentTime, 5);
				repaint();
			}
		}
		runner = null;
	}

	public void closeDown() {
		running = false;
		hide();
	}

	public void askDuelQuestion(int cS) {
		checksum = cS;
		butS[0] = 0;
		butS[1] = 0;
		butS[2] = 0;
		owner.audio(3); // audible sign that dialog was initiated: get ready
		updateButtons();
		if (wins[0] < 3 && wins[1] < 3) // reset Avatars while the duel is undecided
			drawAvatars(0, 0);
		dialog = true;
		endTime = System.currentTimeMillis() + 9945;
		chosen = false;
		// Re-checks hover at the last mouse position, so a button already under the cursor lights
		// up without a mouse move.
		takeCareOfButtons(mX, mY);
	}

	public void askCashOutQuestion(int cS) {
		checksum = cS;
		// Clipping to the button strip erases the choice buttons before the text is drawn there.
		bg.setClip(10, 139, 202, 49);
		bg.drawImage(pieces[0], 0, 0, this);
		bg.setClip(0, 0, 224, 208);
		bg.setColor(Color.black);
		bg.drawString(congrats, 112 - owner.fm.stringWidth(congrats) / 2, 154);
		butS[0] = -1;
		butS[1] = -1;
		butS[2] = -1;
		butS[3] = 0;
		butS[4] = 0; // only cash out or retry at higher level
		updateButtons();
		dialog = true;
		endTime = System.currentTimeMillis() + 9945;
		chosen = false;
		takeCareOfButtons(mX, mY);
	}

	public void reportChoices(int pC, int oC, int result) {
		int r = result;
		dialog = false;
		endTime = 0;
		int ownChoice, otherChoice;
		// The server reports from player 0's side; reversed swaps the choices and flips the
		// winner, so result 0 becomes r 1.
		if (reversed) {
			ownChoice = oC;
			otherChoice = pC;
			if (result != 2)
				r = 1 - result;
		} else {
			ownChoice = pC;
			otherChoice = oC;
		}
		if (r != 2) {
			wins[r]++;
			if (offsets[r] > 0)
				owner.audio(6);
			else
				owner.audio(7);
			// r 0 draws the left avatar in pose 1 and the right avatar in pose 2; r 1 does the
			// reverse.
			drawAvatars(1 + r, 2 - r);
			int offset0 = 13;
			int offsetR = 14;
			if (wins[0] == 3 || wins[1] == 3) { // final victory
				// On the final win, r 0 switches to pieces 15 and 18 for the markers, and r 1
				// switches to 17 and 16.
				offset0 += 2 + 2 * r;
				offsetR += 4 - 2 * r;
			}
			for (int vI = 0; vI < wins[0]; vI++)
				bg.drawImage(pieces[offset0], 3 + vI * 28, 106, this);
			for (int vI = 0; vI < wins[1]; vI++)
				bg.drawImage(pieces[offsetR], 192 - vI * 28, 106, this);
		} else
			owner.audio(8); // round tied: grr
		// Choice images are pieces 28 to 30; a tie uses the middle positions in column 2.
		bg.drawImage(pieces[28 + ownChoice], cX[0][r], cY[0][r], this);
		bg.drawImage(pieces[28 + otherChoice], cX[1][r], cY[1][r], this);
		repaint();
	}

	public void rightSize() {
		int extension = 0;
		setResizable(true);
		Component virtualFrame = new Canvas(); // probe canvas to measure the frame insets
		setLayout(new BorderLayout());
		// Packs repeatedly until the probe canvas is at least 150 pixels wide, then keeps its
		// origin as the frame insets.
		while (extension < 150) {
			virtualFrame.setSize(new Dimension(224, 208));
			add("Center", virtualFrame);
			pack();
			Rectangle r = virtualFrame.getBounds();
			baseX = r.x;
			baseY = r.y;
			extension = r.width;
			removeAll();
		}
		setResizable(false);
	}

	public void updateButtons() {
		for (int b = 0; b < 5; b++)
			if (butS[b] >= 0) {
				bg.setClip(butX[b], butY[b], butW[b], butH[b]);
				bg.drawImage(pieces[0], 0, 0, this);
				bg.drawImage(pieces[butIm[b] + butS[b]], butX[b], butY[b], this);
				bg.drawImage(pieces[butDeco[b]], butDecX[b], butDecY[b], this);
			}
		bg.setClip(0, 0, 224, 208);
	}

	public void drawAvatars(int tA0, int tAR) {
		bg.setClip(0, 25, 224, 67);
		bg.drawImage(pieces[0], 0, 0, this); // clear
		bg.setClip(0, 0, 224, 208);
		// Pose tA0 0 gives image 1 or 2 depending on the offset; pose 1 gives 5 or 6.
		int imageIndex = 1 + 4 * tA0 + offsets[0];
		bg.drawImage(pieces[imageIndex], avX[imageIndex], avY[imageIndex], this);
		imageIndex = 3 + 4 * tAR + offsets[1];
		bg.drawImage(pieces[imageIndex], avX[imageIndex], avY[imageIndex], this);
	}

	public void mouseEntered(MouseEvent evt) {
	}

	public void mouseExited(MouseEvent evt) {
	}

	public void mouseReleased(MouseEvent evt) {
	}

	public void mouseClicked(MouseEvent evt) {
	}

	public void mousePressed(MouseEvent evt) {
		// Only a button already in hover state can be pressed, and only once per question before
		// the time runs out; setting b to 5 ends the loop after the first one.
		if (dialog && !chosen && System.currentTimeMillis() < endTime)
			for (int b = 0; b < 5; b++)
				if (butS[b] == 1) {
					owner.audio(4);
					chosen = true;
					butS[b] = 2; // pushed down
					updateButtons();
					repaint();
					owner.sendDuelChoice(duelID, b, checksum);
					b = 5; // stop
				}
	}

	public void mouseDragged(MouseEvent evt) {
	}

	public void mouseMoved(MouseEvent mE) {
		mX = mE.getX() - baseX;
		mY = mE.getY() - baseY;
		if (dialog)
			takeCareOfButtons(mX, mY);
	}

	public void takeCareOfButtons(int mX, int mY) {
		boolean trigger = false;
		for (int b = 0; b < 5; b++)
			if (butS[b] >= 0) {
				// The hit area leaves out the 3 right and bottom pixels of each button.
				if (mX >= butX[b] && mX < butX[b] + butW[b] - 3
						&& mY >= butY[b] && mY < butY[b] + butH[b] - 3) {
					if (butS[b] == 0 && !chosen) {
						butS[b] = 1;
						trigger = true;
					}
				} else if (butS[b] == 1) {
					butS[b] = 0;
					trigger = true;
				}
				// Once a choice is made, a lit button goes back to normal, while the pressed one
				// stays at 2.
				if (butS[b] == 1 && chosen) {
					butS[b] = 0;
					trigger = true;
				}
			}
		if (trigger) {
			updateButtons();
			repaint();
		}
	}

	public void windowActivated(WindowEvent wE) {
	}

	public void windowClosed(WindowEvent wE) {
	}

	public void windowClosing(WindowEvent wE) {
	}

	public void windowDeactivated(WindowEvent wE) {
	}

	public void windowDeiconified(WindowEvent wE) {
	}

	public void windowIconified(WindowEvent wE) {
	}

	public void windowOpened(WindowEvent wE) {
	}

	/**
	 * Copies only the finished image without clearing first; paint delegates here.
	 */
	public void update(Graphics g) { // doing only minimum work for updating the window
		if (background != null)
			g.drawImage(background, baseX, baseY, null);
	}

	public void paint(Graphics g) {
		update(g);
	}
}
