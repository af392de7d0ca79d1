/*
 * MIDlet entry point that builds one MahjongCanvas when constructed and connects it to the
 * platform lifecycle: the first start shows the canvas and starts its thread, and a pause calls
 * its hideNotify.
 */
package mahjong;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.MahjongCanvas;

public class MyMIDlet extends MIDlet {

	public MahjongCanvas game;

	public MyMIDlet() {
		game = new MahjongCanvas(this);
	}

	public final void startApp() {
		Displayable displayable;
		// An empty display marks the first start, so startThread runs only then and later resumes
		// do not repeat it.
		if ((displayable = Display.getDisplay(this).getCurrent()) == null) {
			Display.getDisplay(this).setCurrent(game);
			game.startThread();
		} else if (displayable == game) {
			// A resume: the canvas goes on from where pauseApp stopped it.
			game.showNotify();
		}
	}

	public final void pauseApp() {
		game.hideNotify();
	}

	public final void destroyApp(boolean unconditional) {
	}

}
