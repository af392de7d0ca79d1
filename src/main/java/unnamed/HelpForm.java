/*
 * Builds a text screen that shows either the help text or the about text, and returns to the
 * canvas when its back command is chosen. Both texts are read in order as two modified-UTF strings
 * from the /help.bin resource, and any failure while reading leaves both empty. The help text then
 * gets fixed key-control instructions appended.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import mahjong.MyMIDlet;

public final class HelpForm extends Form implements CommandListener {

	public MahjongCanvas game;
	public MyMIDlet midlet;

	public Command backCommand = null;
	private String helpText;
	private String aboutText;

	public HelpForm(MahjongCanvas game, boolean isHelp) {
		super(isHelp ? "帮助" : "关于");

		this.game = game;
		this.midlet = game.midlet;

		try {
			InputStream is = this.getClass().getResourceAsStream("/help.bin");
			DataInputStream dis = new DataInputStream(is);

			this.helpText = dis.readUTF();
			this.aboutText = dis.readUTF();

			dis.close();
		} catch (Exception e) {
			this.aboutText = "";
			this.helpText = "";
		}

		this.helpText = this.helpText +
				"[3] 操作说明：\n导航键上/数字键2： 光标向上移动\n导航键下/数字键8： 光标向下移动\n导航键左/数字键4： 光标向左移动\n导航键右/数字键6： 光标向右移动\n导航键中/数字键5： 确定键\n左软键：弹出系统菜单/确认选择\n右软键：弹出游戏功能菜单/取消系统和游戏功能菜单/取消选择";

		this.append(isHelp ? this.helpText : this.aboutText);
		// Command type 2 is Command.BACK, with priority 0; its label is entry 105 of the canvas
		// string table.
		this.backCommand = new Command(this.game.getString(105), 2, 0);

		this.setCommandListener(this);
		this.addCommand(this.backCommand);
	}

	public final void commandAction(Command command, Displayable card) {
		// Other commands are ignored; the canvas flags are reset before it becomes the current
		// screen again.
		if (command == this.backCommand) {
			this.game.hidden = false;
			this.game.needsRedraw = true;
			Display.getDisplay(this.midlet).setCurrent(this.game);
		}
	}
}
