import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class BookmarkScreen extends AppCanvas implements CommandListener
{

    private AppHost app;
    private Display display;
    private MenuBar menuBar;
    private MenuItem openItem;
    private MenuItem addItem;
    private MenuItem bookmarksItem;
    private MenuItem directoryItem;
    private MenuItem editItem;
    private MenuItem deleteItem;
    private MenuItem deleteAllItem;
    private MenuItem moveUpItem;
    private MenuItem moveDownItem;
    private MenuItem gotoItem;
    private MenuItem syncItem;
    private MenuItem exportItem;
    private MenuItem importItem;
    private MenuItem returnItem;
    private MenuItem topItem;
    private MenuItem menuItem;
    private Command yesCommand;
    private Command cancelCommand;
    private List directoryList;
    private BookmarkRecord bookmarks[];
    private BookmarkNode pendingDirNode;
    private BookmarkList bookmarkList;
    private static Image folderIcon;
    private static Image bookmarkIcon;
    private int lastPointerY;
    private int titleHeight;
    private int screenWidth;
    private int screenHeight;
	public BookmarkScreen(AppHost host, Display display, String s)
    {
        openItem = new MenuItem("Open", 4, 1, null, null);
        addItem = new MenuItem("Add", 4, 2, null, null);
        bookmarksItem = new MenuItem("Bookmarks", 4, 30, addItem, null);
        directoryItem = new MenuItem("Directory", 4, 31, addItem, null);
        editItem = new MenuItem("Edit", 4, 4, null, null);
        deleteItem = new MenuItem("Delete", 4, 12, null, null);
        deleteAllItem = new MenuItem("Delete All", 4, 13, null, null);
        moveUpItem = new MenuItem("Move Up", 4, 7, null, null);
        moveDownItem = new MenuItem("Move Down", 4, 8, null, null);
        gotoItem = new MenuItem("Goto", 4, 10, null, null);
        syncItem = new MenuItem("Synchronize", 4, 11, null, null);
        exportItem = new MenuItem("Export bookmarks", 4, 15, null, null);
        importItem = new MenuItem("Import Bookmarks", 4, 16, null, null);
        returnItem = new MenuItem("Return", 3, 21, null, null);
        topItem = new MenuItem("Top ", 4, 22, null, null);
        menuItem = new MenuItem("Menu", 3, 20, null, null);
        // Every confirm button needs its own Command instance, because commandAction tells them
        // apart only by identity. A shared "Yes" would make the handlers indistinguishable.
        yesCommand = new Command("Yes", 4, 10);
        cancelCommand = new Command("Cancel", 3, 10);
        confirmDeleteAllCommand = new Command("Yes", 4, 10);
        cancelFormCommand = new Command("Cancel", 3, 10);
        confirmDeleteCommand = new Command("Yes", 4, 10);
        confirmExportCommand = new Command("Yes", 4, 10);
        app = host;
        this.display = display;
        ((AppCanvas)this).parentScreen = host.parentScreen;
        theme = host.theme;
        setFullScreenMode(app.fullScreen);
        setCommandListener(this);
        // Sizes must be known before titleHeight-based layout, because the menu bar's position and
        // the list height come from screenHeight.
        initSize();
        titleHeight = app.font.getHeight() + 3;
        menuBar = new MenuBar(host, 0, screenHeight - titleHeight, host.font.stringWidth("Menu") + 7, titleHeight);
        menuBar.setFont(host.font);
        menuBar.setSoftKeys(menuItem, returnItem);
        addMenuItem(openItem);
        addMenuItem(addItem);
        addMenuItem(editItem);
        addMenuItem(deleteItem);
        addMenuItem(deleteAllItem);
        addMenuItem(moveUpItem);
        addMenuItem(moveDownItem);
        addMenuItem(gotoItem);
        addMenuItem(syncItem);
        addMenuItem(bookmarksItem);
        addMenuItem(directoryItem);
        addMenuItem(importItem);
        addMenuItem(exportItem);
        menuBar.layoutItems();
        // The list fills the gap between the title and menu strips. With screenHeight 320 and
        // titleHeight 16, it starts at y 16 and is 288 high.
        bookmarkList = new BookmarkList(0, titleHeight, screenWidth, screenHeight - 2 * titleHeight);
        bookmarkList.font = host.font;
        // Runs last because rebuildTree fills bookmarkList.
        reload();
    }

    private void initSize()
    {
        screenHeight = app.screenHeight;
        screenWidth = app.screenWidth;
        // The canvas size is taken from the host only when customSize is set.
        if(app.fullScreen)
        {
            canvasHeight = screenHeight;
            canvasWidth = screenWidth;
        }
    }

    private void addMenuItem(MenuItem item)
    {
        menuBar.addItem(item);
    }

    public final void reload()
    {
        bookmarks = SettingsStore.loadBookmarks();
        rebuildTree();
    }

    // Root entries are added first so that child entries can find their parent node.
    private void rebuildTree()
    {
        bookmarkList.clear();
        // An empty store still repaints, so a cleared list is shown.
        if(bookmarks == null || bookmarks.length == 0)
        {
            refresh();
            return;
        }
        for(int i = 0; i < bookmarks.length; i++)
        {
            BookmarkRecord record = bookmarks[i];
            String parentId = record.parentId;
            String name = record.name;
            String url = record.url;
            int index = record.index;
            boolean useWap = record.useWap;
            // An empty url marks a directory ("0") and any other url a bookmark ("1"). The url
            // must not be null, or equals throws.
            String type = url.equals("") ? "0" : "1";
            Image image = url.equals("") ? folderIcon : bookmarkIcon;
            if(parentId == null || parentId.length() == 0)
            {
                // Root nodes use their name as id. Children store their parent's name in parentId,
                // so findNode(parentId) can resolve them.
                BookmarkNode node = new BookmarkNode(name, name, null, type, image, url, index, useWap);
                bookmarkList.addNode(node);
            }
        }

        for(int j = 0; j < bookmarks.length; j++)
        {
            BookmarkRecord record = bookmarks[j];
            String parentId = record.parentId;
            String name = record.name;
            String url = record.url;
            int index = record.index;
            boolean useWap = record.useWap;
            String type = url.equals("") ? "0" : "1";
            Image image = url.equals("") ? folderIcon : bookmarkIcon;
            if(parentId != null && parentId.length() > 0)
            {
                BookmarkNode parent = bookmarkList.findNode(parentId);
                // Child ids are the current time plus the loop index, so children built in the
                // same millisecond still differ: at time 1000 the child at j = 3 gets id "1003".
                BookmarkNode node = new BookmarkNode(name, System.currentTimeMillis() + j + "", parent, type, image, url, index, useWap);
                bookmarkList.addNode(node);
            }
        }

        refresh();
    }

    public final void setPath(String path)
    {
        bookmarkList.currentPath = path;
        bookmarkList.applyPath();
        refresh();
    }

    /**
     * True when any directory (empty url) has exactly this name. False when nothing is loaded.
     */
    public final boolean isRootFolder(String s)
    {
        if(bookmarks == null)
        {
            return false;
        }
        for(int i = 0; i < bookmarks.length; i++)
        {
            if(bookmarks[i].url.equals("") && bookmarks[i].name.equals(s))
            {
                return true;
            }
        }

        return false;
    }

    private void onNodeSelected(BookmarkNode node)
    {
        if(node == null)
        {
            return;
        }
        // Bookmarks open. Any other node only refreshes the view and soft keys.
        if(node.type.equals("1"))
        {
            openBookmark(node);
        } else
        {
            updateMenu();
        }
    }

    private void openBookmark(BookmarkNode node)
    {
        if(node.url == null || node.url.length() == 0)
        {
            return;
        }
        Utils.updateBookmark(node.index, node.name, node.url, node.useWap);
        // A url that Utils.isWapUrl recognises forces WAP mode. Only the in-memory node changes,
        // after the stored flag was already written above.
        if(!node.useWap && Utils.isWapUrl(node.url))
        {
            node.useWap = true;
        }
        app.openUrl(node.url, node.useWap);
        display.setCurrent(app);
    }

    /**
     * Inside a folder, Return joins the menu list and the right soft key becomes Top. At root,
     * Return is the right soft key. Removing before adding keeps Return from appearing twice.
     */
    private void updateMenu()
    {
        bookmarkList.updateView();
        String s = bookmarkList.currentPath;
        if(s != null && s.length() != 0)
        {
            menuBar.removeItem(returnItem);
            menuBar.addItem(returnItem);
            menuBar.setSoftKeys(menuItem, topItem);
        } else
        {
            menuBar.removeItem(returnItem);
            menuBar.setSoftKeys(menuItem, returnItem);
        }
    }

    private void moveToDirectory(String s)
    {
        // The label must match the "Root " entry in buildDirectoryList, trailing space included.
        // It stands for an empty parent name.
        if(s.equals("Root "))
        {
            s = "";
        }
        SettingsStore.storeBookmark(pendingDirNode.index, pendingDirNode.name, pendingDirNode.url, s, pendingDirNode.useWap);
        reload();
        setPath(bookmarkList.currentPath);
    }

    /**
     * Swaps two entries by writing each one's name, url, parent and WAP flag into the other's
     * index slot, so the indices stay and the visible order changes. Entries named ".." are never
     * moved.
     */
    private void swapNodes(BookmarkNode first, BookmarkNode second, int step)
    {
        if(second == null || first == null || "..".equals(first.name) || "..".equals(second.name))
        {
            return;
        }
        // Utils records exist only for entries with a url. They are deleted here and written again
        // under the exchanged index below.
        if(second.url != null && second.url.length() > 0)
        {
            Utils.deleteRecord(second.index);
        }
        if(first.url != null && first.url.length() > 0)
        {
            Utils.deleteRecord(first.index);
        }
        SettingsStore.storeBookmark(first.index, second.name, second.url, second.parent != null ? second.parent.name : "", second.useWap);
        SettingsStore.storeBookmark(second.index, first.name, first.url, first.parent != null ? first.parent.name : "", first.useWap);
        if(second.url != null && second.url.length() > 0)
        {
            Utils.updateBookmark(first.index, second.name, second.url, second.useWap);
        }
        if(first.url != null && first.url.length() > 0)
        {
            Utils.updateBookmark(second.index, first.name, first.url, first.useWap);
        }
        // Cursor and path are saved first because reload rebuilds the list. The cursor then moves
        // by step so it stays on the moved entry.
        int cursor = bookmarkList.cursor;
        String s = bookmarkList.currentPath;
        reload();
        setPath(s);
        bookmarkList.cursor = cursor + step;
        refresh();
    }

    public final void handleMenuAction(MenuItem item, Displayable displayable)
    {
        if(item == openItem)
        {
            onNodeSelected(bookmarkList.selectedNode());
        } else if(item == bookmarksItem)
        {
            addBookmark();
        } else if(item == returnItem)
        {
            goBack();
        } else if(item == directoryItem)
        {
            newDirectory();
        } else if(item == deleteItem)
        {
            showDeleteConfirm();
        } else if(item == deleteAllItem)
        {
            showDeleteAllConfirm();
        } else if(item == editItem)
        {
            editBookmark();
        } else if(item == moveUpItem)
        {
            moveUp();
        } else if(item == moveDownItem)
        {
            moveDown();
        } else if(item == gotoItem)
        {
            chooseDirectory();
        } else if(item == syncItem)
        {
            fetchFavoInfo();
        } else if(item == exportItem)
        {
            exportBookmarks();
        } else if(item == importItem)
        {
            showExportConfirm();
        } else if(item == topItem)
        {
            gotoTop();
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == yesCommand)
        {
            moveToDirectory(directoryList.getString(directoryList.getSelectedIndex()));
            display.setCurrent(this);
            return;
        }
        if(command == cancelCommand)
        {
            display.setCurrent(this);
            return;
        }
        if(command == cancelFormCommand)
        {
            display.setCurrent(this);
            return;
        }
        if(command == confirmDeleteAllCommand)
        {
            clearBookmarks();
            return;
        }
        if(command == confirmExportCommand)
        {
            importBookmarks();
            return;
        }
        if(command == confirmDeleteCommand)
        {
            deleteBookmark();
            return;
        }
        // Type 1 is Command.SCREEN, the type of List.SELECT_COMMAND. On the implicit directory
        // list, picking an entry is therefore treated like Yes. On this canvas, such a command
        // acts like Open.
        if(command.getCommandType() == 1)
        {
            if(displayable == this)
            {
                handleMenuAction(openItem, this);
                return;
            }
            if(displayable == directoryList)
            {
                commandAction(yesCommand, directoryList);
            }
        }
    }

    public final void clearBookmarks()
    {
        SettingsStore.clearBookmarks();
        Utils.recordCache.removeAllElements();
        // The cache is emptied and saved so the stored cache matches the cleared bookmarks.
        // Setting bookmarks to null makes rebuildTree take its empty path.
        SettingsStore.saveAll(Utils.recordCache);
        bookmarks = null;
        rebuildTree();
        display.setCurrent(this);
    }

    private void buildDirectoryList()
    {
        // The list is created once and reused. Its contents are rebuilt each time, "Root " first,
        // then only directories.
        if(directoryList == null)
        {
            directoryList = new List("Select Directory ", 3);
            directoryList.addCommand(yesCommand);
            directoryList.addCommand(cancelCommand);
            directoryList.setCommandListener(this);
        }
        Utils.clearList(directoryList);
        Image image = Utils.loadImage("/1.png");
        directoryList.append("Root ", image);
        if(bookmarks == null)
        {
            return;
        }
        for(int j = 0; j < bookmarks.length; j++)
        {
            if(bookmarks[j].url.equals(""))
            {
                directoryList.append(bookmarks[j].name, image);
            }
        }

    }

    public final void handleKeyPress(int i)
    {
        handleKey(i);
    }

    public final void handleKey(int i)
    {
        Utils.noteKey(i);
        // This is a sentinel that matches no game action. It covers keys for which getGameAction
        // throws, such as negative soft-key codes.
        int action = -9993999;
        try
        {
            action = getGameAction(i);
        }
        catch(Exception _ex) { }
        // Codes 48 to 57 are the digit keys '0' to '9'. '0' toggles the menu, '5' selects, '2'/'8'
        // move up and down, '4'/'6' scroll, and '1'/'3' page.
        if(i == Utils.leftSoftKey || i == 48)
        {
            // Mode 1 means the menu bar has focus and mode 2 means the list has focus. This line
            // toggles between them.
            setMenuMode(menuBar.state != 1 ? 1 : 2);
        } else
        if(i == Utils.rightSoftKey)
        {
            MenuItem item;
            if((item = menuBar.rightItem) != null)
            {
                handleMenuAction(item, this);
            }
        } else
        if(menuBar.state != 1)
        {
            if(action == 8 || i == 53)
            {
                onNodeSelected(bookmarkList.selectedNode());
            } else
            if(action == 6 || i == 56)
            {
                bookmarkList.selectNext();
            } else
            if(action == 1 || i == 50)
            {
                bookmarkList.selectPrevious();
            } else
            if(action == 2 || i == 52)
            {
                bookmarkList.scroll(false);
            } else
            if(action == 5 || i == 54)
            {
                bookmarkList.scroll(true);
            } else
            if(i == 51)
            {
                bookmarkList.pageDown();
            } else
            if(i == 49)
            {
                bookmarkList.pageUp();
            }
        } else
        if(menuBar.state == 1)
        {
            handleMenuKey(i);
        }
        refresh();
    }

    public final void handleMenuKey(int i)
    {
        // Non-digit keys are turned into game actions. Game actions (1 to 8) never overlap digit
        // codes (48 to 57), so one comparison handles both.
        if(i < 48 || i > 57)
        {
            i = getGameAction(i);
        }
        if(i == 8 || i == 53)
        {
            MenuItem item;
            if((item = menuBar.getSelectedItem()) != null)
            {
                handleMenuAction(item, this);
                setMenuMode(2);
            } else
            {
                menuBar.openSubmenu();
            }
        } else
        if(i == 2 || i == 52)
        {
            menuBar.closeSubmenu();
        } else
        if(i == 5 || i == 54)
        {
            MenuItem activeItem;
            if((activeItem = menuBar.getSelectedItem()) == null)
            {
                menuBar.openSubmenu();
            }
        } else
        if(i == 1 || i == 50)
        {
            menuBar.state = 1;
            menuBar.selectPrevious();
        } else
        if(i == 6 || i == 56)
        {
            menuBar.state = 1;
            menuBar.selectNext();
        }
        refresh();
    }

    public final void setMenuMode(int i)
    {
        menuBar.selectedIndex = 0;
        menuBar.setOpenItem(null);
        menuBar.state = i;
        refresh();
    }

    /**
     * In list mode, a tap above the bottom strip either selects and opens the node, with
     * keyPressed(53) standing in for '5', or scrolls relative to dragAnchor. A tap exactly on the
     * line y == screenHeight - titleHeight is ignored.
     */
    public final void pointerPressed(int i, int j)
    {
        lastPointerY = j;
        if(menuBar.state == 2)
        {
            if(j < screenHeight - titleHeight)
            {
                BookmarkNode node;
                if((node = bookmarkList.nodeAt(i, j)) != null)
                {
                    bookmarkList.selectNode(node);
                    keyPressed(53);
					refresh();
                } else
                {
                    if(bookmarkList.selectedY > j)
                    {
                        bookmarkList.scroll(false);
                    } else
                    if(bookmarkList.selectedY < j)
                    {
                        bookmarkList.scroll(true);
                    }
                    refresh();
                }
                return;
            }
            if(j > screenHeight - titleHeight)
            {
                // Left end of the bottom strip opens the menu. Right end acts as the right soft
                // key.
                if(i < menuBar.softKeyWidth)
                {
                    setMenuMode(1);
                    return;
                }
                if(i > screenWidth - menuBar.softKeyWidth)
                {
                    handleKey(Utils.rightSoftKey);
                    return;
                }
            }
        } else
        {
            MenuItem item;
            if((item = menuBar.itemAt(i, j)) != null)
            {
                // Items without subItems run and return focus to the list. Items with subItems
                // only keep the menu open, with their submenu shown.
                if(item.children.isEmpty())
                {
                    handleMenuAction(item, this);
                    menuBar.state = 2;
                } else
                {
                    menuBar.state = 1;
                }
            } else
            {
                menuBar.state = 2;
            }
            refresh();
        }
    }

    public final void pointerDragged(int i, int j)
    {
        // Direction is judged against the press position, which a drag never updates. Once past
        // that point, every drag event keeps scrolling the same way.
        if(j > lastPointerY)
        {
            bookmarkList.scroll(true);
        } else
        if(j < lastPointerY)
        {
            bookmarkList.scroll(false);
        }
        refresh();
    }

    /**
     * Bars are painted after the list so items scrolled under them stay hidden. The clip is reset
     * because the list may change it.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        bookmarkList.paint(g);
        g.setStrokeStyle(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        Utils.drawBar(BrowserMenuController.themeColors[0], g, null, 0, screenWidth, 0, titleHeight);
        Utils.drawBar(BrowserMenuController.themeColors[0], g, null, 0, screenWidth, screenHeight - titleHeight, titleHeight + 1);
        g.setColor(0x999999);
        g.setStrokeStyle(1);
        g.drawLine(0, titleHeight, screenWidth, titleHeight);
        g.drawLine(0, screenHeight - titleHeight, screenWidth, screenHeight - titleHeight);
        g.setColor(BrowserMenuController.themeColors[22]);
        // Anchor 20 is Graphics.TOP | LEFT (16 | 4).
        g.drawString("Bookmarks", 2, 1, 20);
        menuBar.paint(g);
    }

    private void editBookmark()
    {
        BookmarkNode node;
        // Only nodes with a non-negative index are backed by a stored record, so others cannot be
        // edited.
        if((node = bookmarkList.selectedNode()) != null && node.index >= 0)
        {
            display.setCurrent(new BookmarkForm(display, "Modify a bookmark ", node.name, node.url, node.parent != null ? node.parent.name : "", node.useWap, this, null, node.index));
        }
    }

    /**
     * Refused when the current directory has a parent. Allowed at root or when there is no current
     * directory.
     */
    private void newDirectory()
    {
		BookmarkNode node;
        if((node = bookmarkList.currentDirectory()) != null && (node == null || node.parent != null))
        {
            Utils.showAlert(display, "Only in the root directory to build a bookmark! ", this);
            return;
        }
        // Index -1 tells the form that this is a new record.
        display.setCurrent(new BookmarkForm(display, "New Directory ", "", "", "", false, this, null, -1));
    }

    private void addBookmark()
    {
        BookmarkNode node = bookmarkList.currentDirectory();
        display.setCurrent(new BookmarkForm(display, "Add a bookmark ", "", "http://www.", node != null ? node.parent != null ? node.parent.name : "" : "", false, this, null, -1));
    }

    private void chooseDirectory()
    {
        pendingDirNode = bookmarkList.selectedNode();
        if(pendingDirNode == null || pendingDirNode.index < 0)
        {
            return;
        }
        // Only bookmarks can be moved into a directory. pendingDirNode stays set until Yes reaches
        // moveToDirectory.
        if(pendingDirNode.type.equals("1"))
        {
            buildDirectoryList();
            display.setCurrent(directoryList);
        }
    }

    private void moveDown()
    {
        BookmarkNode node = bookmarkList.selectedNode();
        int i;
        if((i = bookmarkList.cursor + 1) >= 0 && i < bookmarkList.count())
        {
            swapNodes(node, bookmarkList.getNode(i), 1);
        }
    }

    private void moveUp()
    {
        BookmarkNode node = bookmarkList.selectedNode();
        int i;
        if((i = bookmarkList.cursor - 1) >= 0 && i < bookmarkList.count())
        {
            swapNodes(node, bookmarkList.getNode(i), -1);
        }
    }

    private void deleteBookmark()
    {
        BookmarkNode node;
        if((node = bookmarkList.selectedNode()) == null)
        {
            return;
        }
        // The children are collected before their parent record is removed. Only children with a
        // non-negative index have stored records to delete.
        if(node.id != null || node.type.equals("1"))
        {
            if(node.index >= 0)
            {
                Vector vector = bookmarkList.childrenOf(node.id);
                SettingsStore.removeBookmark(node.index);
                Utils.deleteRecord(node.index);
                if(vector != null)
                {
                    for(int i = 0; i < vector.size(); i++)
                    {
                        BookmarkNode child;
                        if((child = (BookmarkNode)vector.elementAt(i)).index < 0)
                        {
                            continue;
                        }
                        SettingsStore.removeBookmark(child.index);
                        Utils.deleteRecord(child.index);
                    }

                    vector.removeAllElements();
                }
                reload();
                setPath(bookmarkList.currentPath);
            }
        }
        // Returns to this screen even when nothing was deleted.
        display.setCurrent(this);
    }

    
    private Command confirmDeleteAllCommand;
    private Command cancelFormCommand;
    private Command confirmDeleteCommand;
    private Command confirmExportCommand;

    private void fetchFavoInfo()
    {
        app.requestParams = new KeyValue[1];
        app.requestParams[0] = new KeyValue("command", "getFavoInfo");
        app.navigate(null, null, null, app.requestParams, null, false, false, false, false, false, null, false);
        display.setCurrent(app);
    }

    private void goBack()
    {
        // The host's home page is shown again only when its settings are enabled.
        System.gc();
        display.setCurrent(app);
        if(app.settings.isEnabled())
        {
            app.openStartPage(true);
        }
    }

    private void showExportConfirm()
    {
        Form form;
        (form = new Form("Tips ")).append("Export will clear the existing bookmarks, to confirm the operation? ");
        // commandAction routes this form's Yes, confirmExportCommand, to importBookmarks.
        form.addCommand(confirmExportCommand);
        form.addCommand(cancelFormCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    private void showDeleteAllConfirm()
    {
        Form form;
        (form = new Form("Are u Sure to Delete?")).append("Confirmation to delete all bookmarks? ");
        form.addCommand(confirmDeleteAllCommand);
        form.addCommand(cancelFormCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    private void showDeleteConfirm()
    {
        BookmarkNode node;
        if((node = bookmarkList.selectedNode()) == null)
        {
            // deleteBookmark reads the selection again when Yes arrives.
            return;
        } else
        {
            Form form = new Form("Are u Sure to Delete?");
            form.append("Are you Sure to delete all bookmark?");
            form.addCommand(confirmDeleteCommand);
            form.addCommand(cancelFormCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            return;
        }
    }

    private void gotoTop()
    {
        bookmarkList.cursor = 0;
        bookmarkList.updateView();
        menuBar.removeItem(returnItem);
        menuBar.setSoftKeys(menuItem, returnItem);
    }

    private void refresh()
    {
        redraw();
    }

	public final void showMessage(String s, Displayable disp) {
		app.menuController.copyToClipboard(s, disp);
	}

    // Moves the children of the directory with the given index under the new parent name.
    public final void updateTitle(int i, String s)
    {
        if(i != -1 && s != null && s.length() > 0)
        {
            // This assumes bookmarks is not null and that a record with index i exists.
            int count = bookmarks.length;
            int k;
            // Finds the record holding index i. The children are matched by that directory's name
            // as it still is in the in-memory array, then stored under the new name s. For
            // example, children with parentId "News" are rewritten with parent "Daily".
            for(k = 0; k < count && bookmarks[k].index != i; k++) { }
            String dirName = bookmarks[k].name;
            for(int n = 0; n < count; n++)
            {
                if(dirName.equals(bookmarks[n].parentId))
                {
                    String name = bookmarks[n].name;
                    String url = bookmarks[n].url;
                    String parentName = s;
                    boolean useWap = bookmarks[n].useWap;
                    SettingsStore.storeBookmark(bookmarks[n].index, name, url, parentName, useWap);
                }
            }

        }
    }

    public final void exportBookmarks()
    {
    	// The FileView is only constructed here; no reference is kept.
    	new FileView(BrowserMenuController.display, this, app, (byte) 3);
		Object o = null;
    }

    public final void importBookmarks()
    {
    	new FileView(BrowserMenuController.display, this, app, (byte) 4);
		Object o = null;
    }

    
    static 
    {
        // These are read once at class initialisation and shared by all instances.
        folderIcon = Utils.folderImage;
        bookmarkIcon = Utils.bookmarkImage;
    }
}
