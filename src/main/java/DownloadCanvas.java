import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the saved downloads, one row per entry. Row i always stands for element i of downloads,
 * because reload builds both in the same order and updateEntry and the delete paths rely on that.
 */
public final class DownloadCanvas extends AppCanvas implements CommandListener
{
	private BookmarkList list;//下载列表

	private Image background;

	private MenuBar menuBar;//菜单

	private MenuItem menu = new MenuItem("Menu ", 4, 0, null, null);
	private MenuItem viewState = new MenuItem("View state ", 4, 0, null, null);
	private MenuItem deleteDownloaded = new MenuItem("Delete downloaded ", 4, 1, null, null);//删除下载条目
	private MenuItem deleteAll = new MenuItem("Delete all ", 4, 2, null, null);
	private MenuItem back = new MenuItem("Back ", 4, 2, null, null);

	private Command okCommand = new Command("OK", 4, 1);
	/**
	 * Has the same label as okCommand but is a separate object, so commandAction can tell which
	 * confirmation was answered.
	 */
	private Command confirmDeleteCommand = new Command("OK", 4, 1);
	private Command cancelCommand = new Command("Cancel ", 3, 2);

	private Display display;
	private Displayable previous;

	private Vector downloads = new Vector();//下载队列

	private AppHost state;

	private int headerHeight;
	private int lastY;
	private int width;
	private int height;

	//初始化
	public DownloadCanvas(Display d, Displayable p, AppHost r)
	{
		display = d;
		previous = p;

		state = r;

		background = Utils.loadImage("/4.png");

		fullScreen = state.fullScreen;
		theme = state.theme;
		this.setFullScreenMode(true);
		initLayout();

		// The header and the menu bar are each one font line plus 3 pixels. With a font height of
		// 16 that gives 19 each, and the list gets height - 38.
		headerHeight = state.font.getHeight() + 3;

		list = new BookmarkList(0, headerHeight, width, height - 2 * headerHeight);//下载列表
		list.font = state.font;

		int m = state.font.stringWidth("Menu ") + 7;
		menuBar = new MenuBar(this, 0, height - headerHeight, m, headerHeight);//底部菜单
		menuBar.addItem(deleteDownloaded);
		menuBar.addItem(viewState);
		menuBar.addItem(deleteAll);
		menuBar.setFont(state.font);
		menuBar.setSoftKeys(menu, back);

		reload();
	}

	//提示对话框
	private void showTip(Command o, String message)
	{
		Form form = new Form("Tips ");
		form.append(message);

		form.addCommand(o);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);

		display.setCurrent(form);
	}

	//初始化长宽
	private void initLayout()
	{
		height = state.screenHeight;
		width = state.screenWidth;

		if (!state.fullScreen)
		{
			return;
		}

		canvasHeight = height;
		canvasWidth = width;
	}

	//重新加载下载项
	public final void reload()
	{
		downloads = SettingsStore.loadEntries();

		list.clear();

		for (int i = 0; i < downloads.size(); ++i)
		{
			DownloadEntry e = (DownloadEntry) downloads.elementAt(i);
			// The label reads "index,url-received/total", for example "3,<url>-512/2048".
			String text = i + "," + e.url
			                + "-" + e.received + "/" + e.total;

			BookmarkNode v = new BookmarkNode(text, null, null, "1", background);
			list.addNode(v);
		}

		if (state.activeForm != null)
		{
			state.activeForm.canvas = this;
		}

		if (state.secondCanvas != null)
		{
			state.secondCanvas.canvas = this;
		}

		redraw();

		display.setCurrent(this);
	}

	//更新下载项
	public final void updateEntry(DownloadEntry entry)
	{
		// Entries are compared with matches and the first match wins. An entry with no match
		// changes nothing.
		for (int i = 0; i < list.count(); ++i)
		{
			DownloadEntry or = (DownloadEntry) downloads.elementAt(i);

			if (or.matches(entry))
			{
				// An update whose received count exceeds its total is dropped but still ends the
				// search. For example, 0/0 passes and 600/500 does not.
				if (entry.total >= entry.received)
				{
					or.received = entry.received;
					or.total = entry.total;

					String ortext = i + "," + entry.url + "-"
					                + entry.received + "/" + entry.total;

					BookmarkNode obj = list.getNode(i);
					if (obj != null)
					{
						obj.name = ortext;
					}

					this.redraw();
				}

				return;
			}
		}
	}

	//菜单处理
	//参数1：点击的选项
	//参数2：所处的页面
	public final void handleMenu(MenuItem item, Displayable d)
	{
		if (item == back)
		{
			display.setCurrent(previous);
		}
		if (item == viewState)
		{
			//获取选中索引
			int index = list.cursor;

			if (index == -1)
			{
				return;
			}
			
			DownloadEntry entry = (DownloadEntry) downloads.elementAt(index);
			DownForm form;

			// Reuses the form already showing this entry instead of starting another. A matching
			// secondCanvas is promoted to activeForm.
			if ((state.activeForm != null) && (state.activeForm.entry.matches(entry)))
			{
				if (state.activeForm != null)
				{
					state.activeForm.canvas = this;
				}

				display.setCurrent(state.activeForm);
			}
			else
			{
				if ((state.secondCanvas != null) && (state.secondCanvas.entry.matches(entry)))
				{
					state.secondCanvas.canvas = this;
					state.activeForm = null;
					state.activeForm = state.secondCanvas;
					display.setCurrent(state.activeForm);
				}
				else
				{
					form = new DownForm(display, entry, state);
					form.releaseForm(this);

					state.activeForm = null;
					state.activeForm = form;
					display.setCurrent(form);
				}
			}
			
			// Every branch above leaves activeForm non-null, so the owner is always set on the
			// form being shown.
			state.activeForm.owner = this;
			return;
		}
		else if (item == deleteDownloaded)
		{
			//获取选中索引
			int index = list.cursor;

			if ((index == -1) || (index >= downloads.size()))
			{
				return;
			}

			showTip(okCommand, "To confirm the deletion of the download? ");
		}
		else if (item == deleteAll)
		{
			int index = list.cursor;

			// Delete all is offered only while a row is selected.
			if ((index == -1) || (index >= downloads.size()))
			{
				return;
			}

			showTip(confirmDeleteCommand, "To confirm the deletion of all? ");
		}
	}

	//清空所有
	private void clearAll()
	{
		// Removes from the end so the remaining indexes stay valid. Each entry goes through
		// removeEntry, so its form is cancelled and its stored record deleted.
		while (downloads.size() != 0)
		{
			removeEntry(downloads.size() - 1);
		}
	}

	//移除下载项
	private void removeEntry(int index)
	{
		if ((index == -1) || (index >= downloads.size()))
		{
			return;
		}

		DownloadEntry entry = (DownloadEntry) downloads.elementAt(index);

		// Cancels any form bound to this entry before its stored record is deleted.
		if ((state.secondCanvas != null) && entry.matches(state.secondCanvas.entry))
		{
			releaseForm(state.secondCanvas);
		}

		if ((state.activeForm != null) && entry.matches(state.activeForm.entry))
		{
			releaseForm(state.activeForm);
		}

		SettingsStore.removeEntry(entry.path);

		downloads.removeElementAt(index);
	}

	//释放下载窗体并让出线程
	public final void releaseForm(DownForm f)
	{
		// A null form is ignored. After cancelling, other threads get a turn.
		if (f != null)
		{
			f.cancelCommand();
			Thread.yield();
		}
	}

	public final void keyPressed2(int v)
	{
		handleKey(v);
	}

	//按键处理
	public final void handleKey(int key)
	{
		// This sentinel matches no game action tested below. If the lookup throws, only the raw
		// key codes take effect.
		int gameAction = -9993999;
		try
		{
			gameAction = WebClient.minisoyoGameAction(key);
		}
		catch (Exception e)
		{
		}

		// Codes 48 to 57 are the digit keys '0' to '9'. '0' or the menu key toggles focus between
		// the menu (1) and the list (2).
		if ((key == Utils.leftSoftKey) || (key == 48))
		{
			setMode((menuBar.state == 1) ? 2 : 1);
		}
		else if (key == Utils.rightSoftKey)
		{
			MenuItem item = menuBar.rightItem;

			if (item != null)
			{
				handleMenu(item, this);
			}
		}
		else if (menuBar.state != 1)
		{
			// Game actions 8, 6, 1, 2 and 5 are fire, down, up, left and right. Each is paired
			// with the digit in the same keypad position.
			if ((gameAction == 8) || (key == 53))
			{
				handleMenu(viewState, this);
			}
			else if ((gameAction == 6) || (key == 56))
			{
				list.selectNext();
			}
			else if ((gameAction == 1) || (key == 50))
			{
				list.selectPrevious();
			}
			else if ((gameAction == 2) || (key == 52))
			{
				list.scroll(false);
			}
			else if ((gameAction == 5) || (key == 54))
			{
				list.scroll(true);
			}
			else if (key == 51)
			{
				list.pageDown();
			}
			else if (key == 49)
			{
				list.pageUp();
			}
		}
		else if (menuBar.state == 1)
		{
			handleNumKey(key);
		}
		this.redraw();
	}

	//菜单获得焦点时的按键处理
	public final void handleNumKey(int i)
	{
		// Digit keys keep their codes and other keys become game actions, so one switch handles
		// both.
		if ((i < 48) || (i > 57))
		{
			try
			{
				i = WebClient.minisoyoGameAction(i);
			}
			catch (Exception e)
			{
			}
		}

		switch (i)
		{
		case 8:
		case 53:
			MenuItem item = menuBar.getSelectedItem();

			if (item != null)
			{
				handleMenu(item, this);
				setMode(2);
			}
			else
			{
				// A null current item leaves the submenu to be opened instead.
				menuBar.openSubmenu();
			}

			break;
		case 2:
		case 52:
			menuBar.closeSubmenu();

			break;
		case 5:
		case 54:
			item = menuBar.getSelectedItem();

			if (item == null)
			{
				menuBar.openSubmenu();
			}

			break;
		case 1:
		case 50:
			menuBar.state = 1;
			menuBar.selectPrevious();

			break;
		case 6:
		case 56:
			menuBar.state = 1;
			menuBar.selectNext();
		}

		this.redraw();
	}

	/**
	 * Clears the menu offset and selection on every switch, so each focus change starts from the
	 * top.
	 */
	public final void setMode(int mode)
	{
		menuBar.selectedIndex = 0;
		menuBar.setOpenItem(null);
		menuBar.state = mode;
		redraw();
	}

	//触屏点击处理
	public final void pointerPressed(int x, int y)
	{
		lastY = y;

		// With list focus, tapping a row selects it and opens its state via key '5'. Tapping empty
		// list space scrolls toward the tap relative to scrollY.
		if (menuBar.state == 2)
		{
			if (y < height - headerHeight)
			{
				BookmarkNode v = list.nodeAt(x, y);

				if (v != null)
				{
					list.selectNode(v);
					keyPressed(53);
					this.redraw();
				}
				else
				{
					if (list.selectedY > y)
					{
						list.scroll(false);
					}
					else if (list.selectedY < y)
					{
						list.scroll(true);
					}
					this.redraw();
				}
				return;
			}

			// A tap exactly on the bar's top line does nothing. Only the left and right soft-key
			// areas react.
			if (y > height - headerHeight)
			{
				if (x < menuBar.softKeyWidth)
				{
					setMode(1);

					return;
				}
				if (x > width - menuBar.softKeyWidth)
				{
					handleKey(Utils.rightSoftKey);
					return;
				}
			}
		}
		else
		{
			// With menu focus, an item without a command keeps the menu open. Any other tap
			// returns focus to the list.
			MenuItem item = menuBar.itemAt(x, y);

			if (item != null)
			{
				if (!item.children.isEmpty())
				{
					menuBar.state = 1;
				}
				else
				{
					handleMenu(item, this);
					menuBar.state = 2;
				}
			}
			else
			{
				menuBar.state = 2;
			}
			redraw();
		}
	}

	/**
	 * lastY is set only on press, so every drag event past the press point scrolls one more step
	 * in the same direction.
	 */
	public final void pointerDragged(int x, int y)
	{
		if (y > lastY)
		{
			list.scroll(true);
		}
		else if (y < lastY)
		{
			list.scroll(false);
		}

		redraw();
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Both confirmations rebuild the list through reload, so rows and entries line up again.
		if (c == okCommand)
		{
			int index = list.cursor;
			this.removeEntry(index);
			reload();
		}
		else if (c == confirmDeleteCommand)
		{
			releaseForm(state.secondCanvas);

			releaseForm(state.activeForm);

			clearAll();

			reload();
		}

		display.setCurrent(this);
	}

	//绘制下载列表
	public final void paint(Graphics g)
	{
		g.setClip(0, 0, width, height);

		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

		list.paint(g);

		g.setStrokeStyle(Graphics.SOLID);
		// The full clip is set again after the list paints, so the header and footer span the
		// whole canvas.
		g.setClip(0, 0, width, height);
		Utils.drawBar(BrowserMenuController.themeColors[0], g, null, 0, width, 0, headerHeight);
		// The footer is one pixel taller than the header so it reaches the bottom edge.
		Utils.drawBar(BrowserMenuController.themeColors[0], g, null, 0, width, height - headerHeight, headerHeight + 1);

		g.setColor(0x999999);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(0, headerHeight, width, headerHeight);
		g.drawLine(0, height - headerHeight, width, height - headerHeight);

		g.setColor(BrowserMenuController.themeColors[22]);
		g.drawString("Download list ", 2, 1, Graphics.LEFT | Graphics.TOP);

		menuBar.paint(g);
	}
}
