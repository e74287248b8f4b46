/*
 * Shows the stored bookmarks as a folder tree on a full canvas, with a title bar, a bottom
 * soft-key strip and a pop-up menu, and turns keys, taps and commands into changes to that store.
 * Records come from SettingsStore.loadBookmarks into the bookmarks array, and rebuildTree turns
 * them into BookmarkNode entries of bookmarkList. Most edits write through SettingsStore or Utils
 * and then call reload, so the tree is always rebuilt from the store rather than patched in place.
 * Keys and taps enter through handleKey and pointerPressed, and menu choices through
 * handleMenuAction. Confirmation forms and the directory List report to commandAction, which tells
 * their commands apart by object identity. menuBar.state decides where input goes: 1 gives the
 * menu focus, and pointerPressed treats 2 as list mode.
 */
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

    /**
     * Host that supplies the font, screen size, theme and fullscreen flag, and that loads opened
     * bookmarks; the display switches back to it after a bookmark opens.
     */
    private AppHost app;
    private Display display;
    /**
     * Bottom strip and pop-up menu; its state field routes keys and taps to either the menu or the
     * list.
     */
    private MenuBar menuBar;
    /**
     * Menu entries; handleMenuAction matches them by reference, so their labels and numbers don't
     * affect dispatch.
     */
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
    /**
     * Yes and Cancel belong only to directoryList; the form commands declared further down are
     * separate objects with the same labels, so commandAction can tell which screen sent them.
     */
    private Command yesCommand;
    private Command cancelCommand;
    /**
     * Built on first use by buildDirectoryList and reused afterwards; its rows are refilled each
     * time it is shown.
     */
    private List directoryList;
    /**
     * Records as last loaded; null or empty when nothing is stored. isRootFolder,
     * buildDirectoryList and moveChildren read it between reloads.
     */
    private BookmarkRecord bookmarks[];
    /**
     * Node chosen by Goto; kept here because the target folder arrives later, through
     * commandAction, after the user picks it in directoryList.
     */
    private BookmarkNode pendingDirNode;
    private BookmarkList bookmarkList;
    /**
     * Shared icons set once by the static initializer; rebuildTree gives folderIcon to records
     * with an empty url and bookmarkIcon to the rest.
     */
    private static Image folderIcon;
    private static Image bookmarkIcon;
    /**
     * Y of the last press; pointerDragged compares each drag point against it, and it is not
     * updated while dragging.
     */
    private int lastPointerY;
    /**
     * Height of both the title bar and the bottom strip, the font height plus 3; for example a
     * 14-pixel font gives 17.
     */
    private int titleHeight;
    private int screenWidth;
    private int screenHeight;
	/**
	 * Order matters: initSize must run before titleHeight and menuBar are set, because the bar
	 * sits at screenHeight - titleHeight. With a 320-pixel screen and titleHeight 17, the bar
	 * starts at y 303 and the list spans y 17 to 303, 286 pixels high. reload runs last, once the
	 * list exists.
	 */
	public BookmarkScreen(AppHost host, Display display, String title)
    {
        openItem = new MenuItem("Open", Command.OK, 1, null, null);
        addItem = new MenuItem("Add", Command.OK, 2, null, null);
        bookmarksItem = new MenuItem("Bookmarks", Command.OK, 30, addItem, null);
        directoryItem = new MenuItem("Directory", Command.OK, 31, addItem, null);
        editItem = new MenuItem("Edit", Command.OK, 4, null, null);
        deleteItem = new MenuItem("Delete", Command.OK, 12, null, null);
        deleteAllItem = new MenuItem("Delete All", Command.OK, 13, null, null);
        moveUpItem = new MenuItem("Move Up", Command.OK, 7, null, null);
        moveDownItem = new MenuItem("Move Down", Command.OK, 8, null, null);
        gotoItem = new MenuItem("Goto", Command.OK, 10, null, null);
        syncItem = new MenuItem("Synchronize", Command.OK, 11, null, null);
        exportItem = new MenuItem("Export bookmarks", Command.OK, 15, null, null);
        importItem = new MenuItem("Import Bookmarks", Command.OK, 16, null, null);
        returnItem = new MenuItem("Return", Command.CANCEL, 21, null, null);
        topItem = new MenuItem("Top ", Command.OK, 22, null, null);
        menuItem = new MenuItem("Menu", Command.CANCEL, 20, null, null);
        yesCommand = new Command("Yes", Command.OK, 10);
        cancelCommand = new Command("Cancel", Command.CANCEL, 10);
        confirmDeleteAllCommand = new Command("Yes", Command.OK, 10);
        cancelFormCommand = new Command("Cancel", Command.CANCEL, 10);
        confirmDeleteCommand = new Command("Yes", Command.OK, 10);
        confirmImportCommand = new Command("Yes", Command.OK, 10);
        app = host;
        this.display = display;
        // parentScreen, theme, canvasWidth and canvasHeight are not declared here, so they are
        // fields of AppCanvas.
        parentScreen = host.parentScreen;
        theme = host.theme;
        setFullScreenMode(app.fullScreen);
        setCommandListener(this);
        initSize();
        titleHeight = app.font.getHeight() + 3;
        // The width argument is the width of "Menu" plus 7 pixels.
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
        // The list fills the gap between the title bar and the bottom strip, so it is two bar
        // heights shorter than the screen.
        bookmarkList = new BookmarkList(0, titleHeight, screenWidth, screenHeight - 2 * titleHeight);
        bookmarkList.font = host.font;
        reload();
    }

    /**
     * Copies the host's screen size; outside full-screen mode canvasWidth and canvasHeight keep
     * the values they already held.
     */
    private void initSize()
    {
        screenHeight = app.screenHeight;
        screenWidth = app.screenWidth;
        // The canvas size is taken from the host only in full-screen mode.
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

    /**
     * Rereads every record and rebuilds the tree; callers that must stay in the same folder follow
     * it with setPath, as swapNodes and deleteBookmark do.
     */
    public final void reload()
    {
        bookmarks = SettingsStore.loadBookmarks();
        rebuildTree();
    }

    // Root entries are added first so that child entries can find their parent node.
    private void rebuildTree()
    {
        bookmarkList.clear();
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
            // An empty url marks a folder, type "0"; any other url is a link, type "1", which
            // onNodeSelected opens. url is expected to be non-null here.
            String type = url.equals("") ? "0" : "1";
            Image image = url.equals("") ? folderIcon : bookmarkIcon;
            if(parentId == null || parentId.length() == 0)
            {
                // Roots pass their name as the second argument too. Records refer to a parent by
                // its folder name, as moveToDirectory and moveChildren show, so folders are keyed
                // by name.
                BookmarkNode node = new BookmarkNode(name, name, null, type, image, url, index, useWap);
                bookmarkList.addNode(node);
            }
        }

        // This second pass runs after every root exists, so the order of records in the store does
        // not matter for one level of nesting.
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
                // Child keys are the current time plus the loop index, turned into text: a time of
                // 1000 and j of 3 give "1003", because the numbers are added before the
                // concatenation.
                BookmarkNode node = new BookmarkNode(name, System.currentTimeMillis() + j + "", parent, type, image, url, index, useWap);
                bookmarkList.addNode(node);
            }
        }

        refresh();
    }

    /**
     * Stores the path on the list, lets applyPath rebuild the visible entries from it, then
     * repaints.
     */
    public final void setPath(String path)
    {
        bookmarkList.currentPath = path;
        bookmarkList.applyPath();
        refresh();
    }

    /**
     * True when any folder record, one with an empty url, has exactly this name; false when
     * nothing is loaded or the array is empty.
     */
    public final boolean isRootFolder(String name)
    {
        if(bookmarks == null)
        {
            return false;
        }
        for(int i = 0; i < bookmarks.length; i++)
        {
            if(bookmarks[i].url.equals("") && bookmarks[i].name.equals(name))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Links are opened. Any other node only calls updateMenu, which refreshes the view and sets
     * the right soft key to Top inside a folder or to Return at the top level.
     */
    private void onNodeSelected(BookmarkNode node)
    {
        if(node == null)
        {
            return;
        }
        if(node.type.equals("1"))
        {
            openBookmark(node);
        } else
        {
            updateMenu();
        }
    }

    /**
     * Utils.updateBookmark receives the node's flag as it was before the WAP switch below. The
     * switch changes only this node object, and reload builds new nodes from the stored values.
     */
    private void openBookmark(BookmarkNode node)
    {
        if(node.url == null || node.url.length() == 0)
        {
            return;
        }
        Utils.updateBookmark(node.index, node.name, node.url, node.useWap);
        if(!node.useWap && Utils.isWapUrl(node.url))
        {
            node.useWap = true;
        }
        app.openUrl(node.url, node.useWap);
        display.setCurrent(app);
    }

    /**
     * returnItem is removed before it is added again so repeated calls inside folders never list
     * it twice. Inside a folder, Return moves into the pop-up and Top takes the right soft key; at
     * the top level, Return is only the soft key.
     */
    private void updateMenu()
    {
        bookmarkList.updateView();
        String path = bookmarkList.currentPath;
        if(path != null && path.length() != 0)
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

    /**
     * "Root ", with its trailing space, is the first row buildDirectoryList adds; it maps to the
     * empty parent that rebuildTree places at the top level. The record is stored again under its
     * own index, with only the parent changed.
     */
    private void moveToDirectory(String directory)
    {
        if(directory.equals("Root "))
        {
            directory = "";
        }
        SettingsStore.storeBookmark(pendingDirNode.index, pendingDirNode.name, pendingDirNode.url, directory, pendingDirNode.useWap);
        reload();
        // Reapplies the folder that was shown before reload.
        setPath(bookmarkList.currentPath);
    }

    /**
     * Exchanges two neighbouring entries by writing each one's name, url, parent and WAP flag into
     * the other's record index. Entries named ".." are never swapped. Links are first removed from
     * the Utils records and then written back under the exchanged index; folders have no entry
     * there. For example, with the cursor on row 2 and a step of 1, the cursor ends on row 3.
     */
    private void swapNodes(BookmarkNode first, BookmarkNode second, int step)
    {
        if(second == null || first == null || "..".equals(first.name) || "..".equals(second.name))
        {
            return;
        }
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
        // Cursor and path are saved before reload rebuilds the list; setPath restores the folder,
        // and the cursor then moves by step.
        int cursor = bookmarkList.cursor;
        String path = bookmarkList.currentPath;
        reload();
        setPath(path);
        bookmarkList.cursor = cursor + step;
        refresh();
    }

    /**
     * Dispatches by reference against the menu fields; addItem, menuItem and any other item fall
     * through with no action, and displayable is not used.
     */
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
            showImportConfirm();
        } else if(item == topItem)
        {
            gotoTop();
        }
    }

    /**
     * Yes on the directory list moves pendingDirNode into the chosen folder. The form
     * confirmations call clearBookmarks, importBookmarks or deleteBookmark, and each of these
     * decides which screen comes next.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == yesCommand)
        {
            // The list always holds at least the "Root " row, because buildDirectoryList adds it
            // before any early return.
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
        if(command == confirmImportCommand)
        {
            importBookmarks();
            return;
        }
        if(command == confirmDeleteCommand)
        {
            deleteBookmark();
            return;
        }
        // List.SELECT_COMMAND is a SCREEN command. On the implicit directory list, picking an
        // entry is therefore treated like Yes. On this canvas, such a command acts like Open.
        if(command.getCommandType() == Command.SCREEN)
        {
            if(displayable == this)
            {
                handleMenuAction(openItem, this);
                return;
            }
            if(displayable == directoryList)
            {
                // Re-entering with yesCommand reuses the move-and-return path above.
                commandAction(yesCommand, directoryList);
            }
        }
    }

    /**
     * Wipes the store and the Utils record cache, then saves the empty cache so both agree.
     * Setting bookmarks to null makes rebuildTree take its empty branch.
     */
    public final void clearBookmarks()
    {
        SettingsStore.clearBookmarks();
        Utils.recordCache.removeAllElements();
        SettingsStore.saveAll(Utils.recordCache);
        bookmarks = null;
        rebuildTree();
        display.setCurrent(this);
    }

    /**
     * Fills the list with "Root " and then one row per folder record, in store order;
     * moveToDirectory relies on that exact "Root " label.
     */
    private void buildDirectoryList()
    {
        if(directoryList == null)
        {
            directoryList = new List("Select Directory ", List.IMPLICIT);
            directoryList.addCommand(yesCommand);
            directoryList.addCommand(cancelCommand);
            directoryList.setCommandListener(this);
        }
        Utils.clearList(directoryList);
        // One icon is loaded per rebuild and shared by every row.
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

    /**
     * Forwards to handleKey, the single path for key codes.
     */
    public final void handleKeyPress(int i)
    {
        handleKey(i);
    }

    public final void handleKey(int keyCode)
    {
        Utils.noteKey(keyCode);
        // The sentinel remains when getGameAction throws and matches none of the game action
        // constants, so only the digit and soft-key checks apply then.
        int action = -9993999;
        try
        {
            action = getGameAction(keyCode);
        }
        catch(Exception ignored) { }
        // '0' toggles the menu, '5' selects, '2'/'8' move up and down, '4'/'6' scroll, and '1'/'3'
        // page.
        if(keyCode == Utils.leftSoftKey || keyCode == KEY_NUM0)
        {
            // From menu mode (1) this returns to list mode (2); from any other state it opens the
            // menu.
            setMenuMode(menuBar.state != 1 ? 1 : 2);
        } else
        if(keyCode == Utils.rightSoftKey)
        {
            MenuItem item;
            if((item = menuBar.rightItem) != null)
            {
                handleMenuAction(item, this);
            }
        } else
        if(menuBar.state != 1)
        {
            if(action == FIRE || keyCode == KEY_NUM5)
            {
                onNodeSelected(bookmarkList.selectedNode());
            } else
            if(action == DOWN || keyCode == KEY_NUM8)
            {
                bookmarkList.selectNext();
            } else
            if(action == UP || keyCode == KEY_NUM2)
            {
                bookmarkList.selectPrevious();
            } else
            if(action == LEFT || keyCode == KEY_NUM4)
            {
                bookmarkList.scroll(false);
            } else
            if(action == RIGHT || keyCode == KEY_NUM6)
            {
                bookmarkList.scroll(true);
            } else
            if(keyCode == KEY_NUM3)
            {
                bookmarkList.pageDown();
            } else
            if(keyCode == KEY_NUM1)
            {
                bookmarkList.pageUp();
            }
        } else
        if(menuBar.state == 1)
        {
            handleMenuKey(keyCode);
        }
        refresh();
    }

    /**
     * FIRE or 5 runs the selected item and returns to list mode. When getSelectedItem gives null,
     * it opens the submenu instead.
     */
    public final void handleMenuKey(int key)
    {
        // Non-digit keys are turned into game actions. Game actions never overlap digit codes,
        // so one comparison handles both.
        if(key < KEY_NUM0 || key > KEY_NUM9)
        {
            key = getGameAction(key);
        }
        if(key == FIRE || key == KEY_NUM5)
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
        if(key == LEFT || key == KEY_NUM4)
        {
            menuBar.closeSubmenu();
        } else
        if(key == RIGHT || key == KEY_NUM6)
        {
            if(menuBar.getSelectedItem() == null)
            {
                menuBar.openSubmenu();
            }
        } else
        if(key == UP || key == KEY_NUM2)
        {
            // state is set to 1 again so the menu keeps focus while moving.
            menuBar.state = 1;
            menuBar.selectPrevious();
        } else
        if(key == DOWN || key == KEY_NUM8)
        {
            menuBar.state = 1;
            menuBar.selectNext();
        }
        refresh();
    }

    /**
     * Resets the selection to the first entry and closes any open submenu before switching, so
     * each switch starts at the top of the menu.
     */
    public final void setMenuMode(int mode)
    {
        menuBar.selectedIndex = 0;
        menuBar.setOpenItem(null);
        menuBar.state = mode;
        refresh();
    }

    /**
     * In list mode, a tap above the bottom strip either selects and opens the node, through a
     * press of '5', or scrolls relative to selectedY. A tap exactly on the line
     * y == screenHeight - titleHeight is ignored.
     */
    public final void pointerPressed(int x, int y)
    {
        lastPointerY = y;
        if(menuBar.state == 2)
        {
            if(y < screenHeight - titleHeight)
            {
                BookmarkNode node;
                if((node = bookmarkList.nodeAt(x, y)) != null)
                {
                    bookmarkList.selectNode(node);
                    keyPressed(KEY_NUM5);
					refresh();
                } else
                {
                    if(bookmarkList.selectedY > y)
                    {
                        bookmarkList.scroll(false);
                    } else
                    if(bookmarkList.selectedY < y)
                    {
                        bookmarkList.scroll(true);
                    }
                    refresh();
                }
                return;
            }
            // Only the ends of the strip react: the left soft-key area opens the menu, and the
            // right one acts like the right soft key. With screenWidth 240 and softKeyWidth 40,
            // that means x below 40 or above 200; the middle is ignored.
            if(y > screenHeight - titleHeight)
            {
                if(x < menuBar.softKeyWidth)
                {
                    setMenuMode(1);
                    return;
                }
                if(x > screenWidth - menuBar.softKeyWidth)
                {
                    handleKey(Utils.rightSoftKey);
                    return;
                }
            }
        } else
        {
            // In menu mode, a tap outside every item closes the menu by returning to list mode.
            MenuItem item;
            if((item = menuBar.itemAt(x, y)) != null)
            {
                // Items without children run and return focus to the list. Items with children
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

    /**
     * No distance is measured: each drag event below the press point scrolls forward once, and
     * each event above it scrolls back once.
     */
    public final void pointerDragged(int x, int y)
    {
        if(y > lastPointerY)
        {
            bookmarkList.scroll(true);
        } else
        if(y < lastPointerY)
        {
            bookmarkList.scroll(false);
        }
        refresh();
    }

    /**
     * Draws back to front: white background, the list, both bars over the list's edges, dotted
     * separators, the title, and the menu last so an open pop-up covers the rest.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        bookmarkList.paint(g);
        g.setStrokeStyle(Graphics.SOLID);
        g.setClip(0, 0, screenWidth, screenHeight);
        Utils.drawBar(BrowserMenuController.themeColors[0], g, null, 0, screenWidth, 0, titleHeight);
        Utils.drawBar(BrowserMenuController.themeColors[0], g, null, 0, screenWidth, screenHeight - titleHeight, titleHeight + 1);
        g.setColor(0x999999);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(0, titleHeight, screenWidth, titleHeight);
        g.drawLine(0, screenHeight - titleHeight, screenWidth, screenHeight - titleHeight);
        g.setColor(BrowserMenuController.themeColors[22]);
        g.drawString("Bookmarks", 2, 1, Graphics.TOP | Graphics.LEFT);
        menuBar.paint(g);
    }

    /**
     * Only nodes with a stored index of 0 or more can be edited. The form receives the parent's
     * name, or an empty string for a top-level entry, plus this screen and the index.
     */
    private void editBookmark()
    {
        BookmarkNode node;
        if((node = bookmarkList.selectedNode()) != null && node.index >= 0)
        {
            display.setCurrent(new BookmarkForm(display, "Modify a bookmark ", node.name, node.url, node.parent != null ? node.parent.name : "", node.useWap, this, null, node.index));
        }
    }

    /**
     * Folders can be created only at the top level: when the current directory node has a parent,
     * an alert is shown instead. -1 goes where editBookmark passes a stored index.
     */
    private void newDirectory()
    {
		BookmarkNode node;
        if((node = bookmarkList.currentDirectory()) != null && node.parent != null)
        {
            Utils.showAlert(display, "Only in the root directory to build a bookmark! ", this);
            return;
        }
        display.setCurrent(new BookmarkForm(display, "New Directory ", "", "", "", false, this, null, -1));
    }

    private void addBookmark()
    {
        BookmarkNode node = bookmarkList.currentDirectory();
        display.setCurrent(new BookmarkForm(display, "Add a bookmark ", "", "http://www.", node != null ? node.parent != null ? node.parent.name : "" : "", false, this, null, -1));
    }

    /**
     * Only link nodes with a stored index can be moved, and folders are ignored. The move finishes
     * in commandAction when Yes or a list selection arrives.
     */
    private void chooseDirectory()
    {
        pendingDirNode = bookmarkList.selectedNode();
        if(pendingDirNode == null || pendingDirNode.index < 0)
        {
            return;
        }
        if(pendingDirNode.type.equals("1"))
        {
            buildDirectoryList();
            display.setCurrent(directoryList);
        }
    }

    /**
     * The target row must exist: with 5 rows and the cursor on row 4, i is 5 and nothing moves.
     */
    private void moveDown()
    {
        BookmarkNode node = bookmarkList.selectedNode();
        int i;
        if((i = bookmarkList.cursor + 1) >= 0 && i < bookmarkList.count())
        {
            swapNodes(node, bookmarkList.getNode(i), 1);
        }
    }

    /**
     * From row 0, i is -1 and nothing moves.
     */
    private void moveUp()
    {
        BookmarkNode node = bookmarkList.selectedNode();
        int i;
        if((i = bookmarkList.cursor - 1) >= 0 && i < bookmarkList.count())
        {
            swapNodes(node, bookmarkList.getNode(i), -1);
        }
    }

    /**
     * Removes the selected node's record from both stores, then every child under the node's id
     * that has a stored index, and reloads. Nodes with a negative index, and folders whose id is
     * null, are left unchanged, but the screen is shown again in every case.
     */
    private void deleteBookmark()
    {
        BookmarkNode node;
        if((node = bookmarkList.selectedNode()) == null)
        {
            return;
        }
        if(node.id != null || node.type.equals("1"))
        {
            if(node.index >= 0)
            {
                // Children are collected from the current tree before any store change.
                Vector children = bookmarkList.childrenOf(node.id);
                SettingsStore.removeBookmark(node.index);
                Utils.deleteRecord(node.index);
                if(children != null)
                {
                    for(int i = 0; i < children.size(); i++)
                    {
                        BookmarkNode child;
                        if((child = (BookmarkNode)children.elementAt(i)).index < 0)
                        {
                            continue;
                        }
                        SettingsStore.removeBookmark(child.index);
                        Utils.deleteRecord(child.index);
                    }

                    children.removeAllElements();
                }
                reload();
                setPath(bookmarkList.currentPath);
            }
        }
        display.setCurrent(this);
    }

    
    /**
     * Yes and Cancel for the confirmation forms; cancelFormCommand serves all three forms.
     */
    private Command confirmDeleteAllCommand;
    private Command cancelFormCommand;
    private Command confirmDeleteCommand;
    private Command confirmImportCommand;

    /**
     * Sends the host a request with the single parameter command=getFavoInfo through navigate,
     * then shows the host screen.
     */
    private void fetchFavoInfo()
    {
        app.requestParams = new KeyValue[1];
        app.requestParams[0] = new KeyValue("command", "getFavoInfo");
        app.navigate(null, null, null, app.requestParams, null, false, false, false, false, false, null, false);
        display.setCurrent(app);
    }

    private void goBack()
    {
        // The start page is opened again only when it was the page shown.
        System.gc();
        display.setCurrent(app);
        if(app.startPageItem.isEnabled())
        {
            app.openStartPage(true);
        }
    }

    private void showImportConfirm()
    {
        Form form = new Form("Tips ");
        form.append("Export will clear the existing bookmarks, to confirm the operation? ");
        // commandAction routes this form's Yes, confirmImportCommand, to importBookmarks.
        form.addCommand(confirmImportCommand);
        form.addCommand(cancelFormCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    private void showDeleteAllConfirm()
    {
        Form form = new Form("Are u Sure to Delete?");
        form.append("Confirmation to delete all bookmarks? ");
        form.addCommand(confirmDeleteAllCommand);
        form.addCommand(cancelFormCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Returns without a form when nothing is selected.
     */
    private void showDeleteConfirm()
    {
        if(bookmarkList.selectedNode() == null)
        {
            return;
        }
        Form form = new Form("Are u Sure to Delete?");
        form.append("Are you Sure to delete all bookmark?");
        form.addCommand(confirmDeleteCommand);
        form.addCommand(cancelFormCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Moves the cursor to the first row and restores the top-level soft keys; currentPath is not
     * changed here.
     */
    private void gotoTop()
    {
        bookmarkList.cursor = 0;
        bookmarkList.updateView();
        menuBar.removeItem(returnItem);
        menuBar.setSoftKeys(menuItem, returnItem);
    }

    /**
     * Single repaint hook used after each state change; redraw is not declared here, so it comes
     * from AppCanvas.
     */
    private void refresh()
    {
        redraw();
    }

	/**
	 * Delegates to the host's menu controller, with next as the screen to continue with.
	 */
	public final void copyToClipboard(String text, Displayable next) {
		app.menuController.copyToClipboard(text, next);
	}

    // Moves the children of the directory with the given index under the new parent name.
    public final void moveChildren(int index, String parentName)
    {
        if(index != -1 && parentName != null && parentName.length() > 0)
        {
            // This assumes bookmarks is not null and that a record with this index exists.
            int count = bookmarks.length;
            int k;
            // Finds the record holding the index. The children are matched by that directory's
            // name as it still is in the in-memory array, then stored under parentName. For
            // example, children with parentId "News" are rewritten with parent "Daily".
            for(k = 0; k < count && bookmarks[k].index != index; k++) { }
            String dirName = bookmarks[k].name;
            for(int n = 0; n < count; n++)
            {
                if(dirName.equals(bookmarks[n].parentId))
                {
                    String name = bookmarks[n].name;
                    String url = bookmarks[n].url;
                    boolean useWap = bookmarks[n].useWap;
                    SettingsStore.storeBookmark(bookmarks[n].index, name, url, parentName, useWap);
                }
            }

        }
    }

    /**
     * FileView is created only for its effect; export passes mode 3 and import passes 4, along
     * with this screen and the host.
     */
    public final void exportBookmarks()
    {
    	new FileView(BrowserMenuController.display, this, app, (byte) 3);
    }

    public final void importBookmarks()
    {
    	new FileView(BrowserMenuController.display, this, app, (byte) 4);
    }

    
    /**
     * Runs once when the class loads, so the icons are whatever Utils holds at that moment; images
     * that Utils sets later are not picked up.
     */
    static 
    {
        folderIcon = Utils.folderImage;
        bookmarkIcon = Utils.bookmarkImage;
    }
}
