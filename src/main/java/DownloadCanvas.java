/*
 * Draws a full-screen list of saved download entries from SettingsStore, with a title bar at the
 * top and a MenuBar at the bottom. Each row shows the entry's index, URL and received/total
 * counts, and updateEntry patches a row's counts in place. Keys and taps are routed according to
 * menuBar.state: 1 gives the menu focus and 2 gives the list focus. Menu actions run through
 * handleMenu. Deletions first show a confirmation Form whose commands return to commandAction. The
 * canvas shares the host's activeForm and secondForm download forms, pointing them at itself and
 * cancelling any form whose entry is deleted.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DownloadCanvas extends AppCanvas implements CommandListener
{
	private BookmarkList list;//下载列表

	private Image background;

	private MenuBar menuBar;//菜单

	/**
	 * Left soft-key item that opens the menu. The other items are added to the bar in the
	 * constructor.
	 */
	private MenuItem menu = new MenuItem("Menu ", Command.OK, 0, null, null);
	private MenuItem viewState = new MenuItem("View state ", Command.OK, 0, null, null);
	private MenuItem deleteDownloaded = new MenuItem("Delete downloaded ", Command.OK, 1, null, null);//删除下载条目
	private MenuItem deleteAll = new MenuItem("Delete all ", Command.OK, 2, null, null);
	private MenuItem back = new MenuItem("Back ", Command.OK, 2, null, null);

	/**
	 * Two separate OK commands with the same label let commandAction tell a single delete from a
	 * delete-all.
	 */
	private Command okCommand = new Command("OK", Command.OK, 1);
	private Command confirmDeleteCommand = new Command("OK", Command.OK, 1);
	private Command cancelCommand = new Command("Cancel ", Command.CANCEL, 2);

	private Display display;
	private Displayable previous;

	private Vector downloads = new Vector();//下载队列

	private AppHost host;

	/**
	 * Height of both the top title bar and the bottom menu bar.
	 */
	private int headerHeight;
	/**
	 * Last pointer-press y, compared in pointerDragged to pick the scroll direction.
	 */
	private int lastY;
	private int width;
	private int height;

	//初始化
	public DownloadCanvas(Display display, Displayable previous, AppHost host)
	{
		this.display = display;
		this.previous = previous;

		this.host = host;

		background = Utils.loadImage("/4.png");

		fullScreen = host.fullScreen;
		theme = host.theme;
		this.setFullScreenMode(true);
		initLayout();

		// For example, a 14-pixel font gives a 17-pixel bar, and the list fills the space between
		// y 17 and height minus 17.
		headerHeight = host.font.getHeight() + 3;

		list = new BookmarkList(0, headerHeight, width, height - 2 * headerHeight);//下载列表
		list.font = host.font;

		// The soft-key width is the width of the "Menu " label plus 7 pixels.
		int m = host.font.stringWidth("Menu ") + 7;
		menuBar = new MenuBar(this, 0, height - headerHeight, m, headerHeight);//底部菜单
		menuBar.addItem(deleteDownloaded);
		menuBar.addItem(viewState);
		menuBar.addItem(deleteAll);
		menuBar.setFont(host.font);
		menuBar.setSoftKeys(menu, back);

		reload();
	}

	//提示对话框
	private void showTip(Command command, String message)
	{
		Form form = new Form("Tips ");
		form.append(message);

		form.addCommand(command);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);

		display.setCurrent(form);
	}

	//初始化长宽
	private void initLayout()
	{
		height = host.screenHeight;
		width = host.screenWidth;

		// canvasWidth and canvasHeight are set only in full-screen mode.
		if (!host.fullScreen)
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
			// For example, entry 2 with 500 of 1000 received reads "2,<url>-500/1000".
			String text = i + "," + e.url
			                + "-" + e.received + "/" + e.total;

			BookmarkNode node = new BookmarkNode(text, null, null, "1", background);
			list.addNode(node);
		}

		// Points any open download forms at this canvas so their progress reports come here.
		if (host.activeForm != null)
		{
			host.activeForm.canvas = this;
		}

		if (host.secondForm != null)
		{
			host.secondForm.canvas = this;
		}

		redraw();

		display.setCurrent(this);
	}

	//更新下载项
	public final void updateEntry(DownloadEntry entry)
	{
		// The loop runs over list rows but indexes downloads, so it relies on reload having built
		// both with the same length.
		for (int i = 0; i < list.count(); ++i)
		{
			DownloadEntry stored = (DownloadEntry) downloads.elementAt(i);

			if (stored.matches(entry))
			{
				// Only updates where received does not exceed total are applied. The method
				// returns after the first matching entry either way.
				if (entry.total >= entry.received)
				{
					stored.received = entry.received;
					stored.total = entry.total;

					String text = i + "," + entry.url + "-"
					                + entry.received + "/" + entry.total;

					BookmarkNode node = list.getNode(i);
					if (node != null)
					{
						node.name = text;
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
		// There is no else here, so the checks below still run but match nothing for the back
		// item.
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
			// secondForm is promoted to activeForm.
			if ((host.activeForm != null) && (host.activeForm.entry.matches(entry)))
			{
				if (host.activeForm != null)
				{
					host.activeForm.canvas = this;
				}

				display.setCurrent(host.activeForm);
			}
			else
			{
				if ((host.secondForm != null) && (host.secondForm.entry.matches(entry)))
				{
					host.secondForm.canvas = this;
					host.activeForm = host.secondForm;
					display.setCurrent(host.activeForm);
				}
				else
				{
					form = new DownForm(display, entry, host);
					form.releaseForm(this);

					host.activeForm = form;
					display.setCurrent(form);
				}
			}
			
			// Whichever form ends up showing gets this canvas as its owner.
			host.activeForm.owner = this;
			return;
		}
		else if (item == deleteDownloaded)
		{
			//获取选中索引
			int index = list.cursor;

			// Only opens the confirmation when the cursor is on an existing entry.
			if ((index == -1) || (index >= downloads.size()))
			{
				return;
			}

			showTip(okCommand, "To confirm the deletion of the download? ");
		}
		else if (item == deleteAll)
		{
			// Delete-all also needs a valid cursor, so nothing happens while the list is empty.
			int index = list.cursor;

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
		// Removing from the last index keeps the indexes of the remaining entries unchanged.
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

		// Forms showing this entry are cancelled before its stored record is removed.
		if ((host.secondForm != null) && entry.matches(host.secondForm.entry))
		{
			releaseForm(host.secondForm);
		}

		if ((host.activeForm != null) && entry.matches(host.activeForm.entry))
		{
			releaseForm(host.activeForm);
		}

		// Stored entries are removed by their path.
		SettingsStore.removeEntry(entry.path);

		downloads.removeElementAt(index);
	}

	//释放下载窗体并让出线程
	public final void releaseForm(DownForm f)
	{
		if (f != null)
		{
			// Cancels the form's work, then yields so other threads can react to the cancel.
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
		// Used as the game action when the mapping throws, so only the digit checks below can
		// match.
		int gameAction = -9993999;
		try
		{
			gameAction = WebClient.minisoyoGameAction(key);
		}
		catch (Exception e)
		{
		}

		// '0' or the menu key toggles focus between the menu (1) and the list (2).
		if ((key == Utils.leftSoftKey) || (key == KEY_NUM0))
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
			// Each game action is paired with the digit in the same keypad position.
			if ((gameAction == FIRE) || (key == KEY_NUM5))
			{
				handleMenu(viewState, this);
			}
			else if ((gameAction == DOWN) || (key == KEY_NUM8))
			{
				list.selectNext();
			}
			else if ((gameAction == UP) || (key == KEY_NUM2))
			{
				list.selectPrevious();
			}
			else if ((gameAction == LEFT) || (key == KEY_NUM4))
			{
				list.scroll(false);
			}
			else if ((gameAction == RIGHT) || (key == KEY_NUM6))
			{
				list.scroll(true);
			}
			else if (key == KEY_NUM3)
			{
				list.pageDown();
			}
			else if (key == KEY_NUM1)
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
	public final void handleNumKey(int key)
	{
		// Digit keys are kept as they are. Other keys are mapped to game actions so that one
		// switch handles both.
		if ((key < KEY_NUM0) || (key > KEY_NUM9))
		{
			try
			{
				key = WebClient.minisoyoGameAction(key);
			}
			catch (Exception e)
			{
			}
		}

		switch (key)
		{
		case FIRE:
		case KEY_NUM5:
			MenuItem item = menuBar.getSelectedItem();

			if (item != null)
			{
				handleMenu(item, this);
				// After running a menu item, focus returns to the list.
				setMode(2);
			}
			else
			{
				menuBar.openSubmenu();
			}

			break;
		case LEFT:
		case KEY_NUM4:
			menuBar.closeSubmenu();

			break;
		case RIGHT:
		case KEY_NUM6:
			item = menuBar.getSelectedItem();

			if (item == null)
			{
				menuBar.openSubmenu();
			}

			break;
		case UP:
		case KEY_NUM2:
			// Up and down keep the menu focused while moving its selection.
			menuBar.state = 1;
			menuBar.selectPrevious();

			break;
		case DOWN:
		case KEY_NUM8:
			menuBar.state = 1;
			menuBar.selectNext();
		}

		this.redraw();
	}

	public final void setMode(int mode)
	{
		// Switching focus resets the menu selection to the first item and closes any open submenu.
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
		// list space scrolls toward the tap relative to selectedY.
		if (menuBar.state == 2)
		{
			// Taps above the bottom bar belong to the list.
			if (y < height - headerHeight)
			{
				BookmarkNode node = list.nodeAt(x, y);

				if (node != null)
				{
					list.selectNode(node);
					keyPressed(KEY_NUM5);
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

			// A tap in the left soft-key zone of the bottom bar gives the menu focus. A tap in the
			// right zone acts as the right soft key, which runs that key's item. A tap exactly on
			// the bar's top edge does nothing.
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
			// With menu focus, an item with a submenu keeps the menu open. Any other tap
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

	public final void pointerDragged(int x, int y)
	{
		// Dragging down scrolls forward and dragging up scrolls back, one step per event.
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
		// Deletes the entry under the cursor and rebuilds the list.
		if (c == okCommand)
		{
			int index = list.cursor;
			this.removeEntry(index);
			reload();
		}
		else if (c == confirmDeleteCommand)
		{
			// Both shared forms are cancelled before every entry is removed.
			releaseForm(host.secondForm);

			releaseForm(host.activeForm);

			clearAll();

			reload();
		}

		// Cancel and both confirmations return to this canvas.
		display.setCurrent(this);
	}

	//绘制下载列表
	public final void paint(Graphics g)
	{
		// The list is painted first, then the bars, lines and title over its top and bottom edges,
		// and the menu last so it covers everything else.
		g.setClip(0, 0, width, height);

		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

		list.paint(g);

		g.setStrokeStyle(Graphics.SOLID);
		g.setClip(0, 0, width, height);
		// The bottom bar is one pixel taller than the header so it reaches the screen edge.
		Utils.drawBar(BrowserMenuController.themeColors[0], g, null, 0, width, 0, headerHeight);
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
