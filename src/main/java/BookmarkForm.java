/*
 * Shows a form for adding or editing one bookmark or bookmark folder: a name field, plus a website
 * field unless the URL is a local address. The constructor decides folder mode, fills the fields
 * and registers the form as listener for the form commands and for per-field copy and paste. Save
 * checks the fields, stores them through SettingsStore.storeBookmark, then updates the bookmark or
 * moves the folder's children. It then returns to the browser host if one was given, or to the
 * bookmark screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class BookmarkForm extends Form
    implements CommandListener, ItemCommandListener
{

    /**
     * text is the title and also picks the mode: only the exact titles "Add a bookmark " and
     * "Modify a bookmark ", trailing space included, add the website field. folderPath is
     * dereferenced, so it must not be null. browser may be null, which makes the bookmark screen
     * the return target.
     */
    public BookmarkForm(Display display, String text, String bookmarkName, String bookmarkUrl, String folderPath, 
            boolean isWAP, BookmarkScreen bookmarkScreen, AppHost browser, int index)
    {
        super(text);
        website = new TextField("Website", "", 512, TextField.URL);
        backCMD = new Command("Back", Command.CANCEL, 2);
        saveCMD = new Command("Save ", Command.OK, 1);
        copyCMD = new Command("Copy ", Command.OK, 4);
        pasteCMD = new Command("Paste ", Command.OK, 3);
        isFolder = false;
        this.display = display;
        this.browser = browser;
        this.index = index;
        if(bookmarkUrl == null)
            bookmarkUrl = "";
        url = bookmarkUrl;
        // Raises the limit for URLs longer than 512 so setString can hold the whole URL; a
        // 600-character URL gives a limit of 600.
        website.setMaxSize(Math.max(512, bookmarkUrl.length()));
        rootPath = folderPath;
        bWAP = isWAP;
        this.bookmarkScreen = bookmarkScreen;
        if(bookmarkName == null)
            bookmarkName = "";
        // A 25-character name keeps its first 19 characters, while a 20-character name is kept
        // whole.
        if(bookmarkName.length() > 20)
            bookmarkName = bookmarkName.substring(0, 19);
        name = bookmarkName;
        String nameTitle = "Name ";
        // An empty folder path together with an empty URL means a folder. saveBookmark then checks
        // the name against root folders and does not require a website.
        if(folderPath.equals("") && bookmarkUrl.equals(""))
        {
            nameTitle = "Directory name ";
            isFolder = true;
        } else
        {
            isFolder = false;
        }
        nameField = new TextField(nameTitle, "", 22, TextField.ANY);
        append(nameField);
        nameField.setString(bookmarkName);
        // Local addresses keep the website field hidden
        int offset = bookmarkUrl.indexOf("http://192.168.");
        if(offset < 0)
            offset = bookmarkUrl.indexOf("//sh:");
        if(text.equals("Add a bookmark "))
        {
            if(offset == -1)
            {
                append(website);
                website.addCommand(copyCMD);
                website.addCommand(pasteCMD);
                website.setItemCommandListener(this);
            }
            // The URL is set even when the field stays hidden, so saveBookmark still reads it and
            // stores a local address unchanged.
            website.setString(bookmarkUrl);
        }
        if(text.equals("Modify a bookmark ") && !bookmarkUrl.equals(""))
        {
            if(offset == -1)
            {
                append(website);
                website.addCommand(copyCMD);
                website.addCommand(pasteCMD);
                website.setItemCommandListener(this);
            }
            website.setString(bookmarkUrl);
        }
        addCommand(saveCMD);
        addCommand(backCMD);
        // The name field gets copy and paste in every mode; the website field gets them only when
        // it is shown.
        nameField.addCommand(copyCMD);
        nameField.addCommand(pasteCMD);
        nameField.setItemCommandListener(this);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if(c == backCMD)
        {
            goBack();
            return;
        }
        if(c == saveCMD)
            saveBookmark();
    }

    private void goBack()
    {
        if(browser != null)
            display.setCurrent(browser);
        else
            display.setCurrent(bookmarkScreen);
    }

    /**
     * Both fields are re-read and trimmed first, so a name made of spaces counts as empty. Each
     * failed check shows an alert over this form and stores nothing.
     */
    private void saveBookmark()
    {
        name = nameField.getString().trim();
        url = website.getString().trim();
        if(isFolder)
        {
            if(name.equals(""))
            {
                Utils.showAlert(display, "Directory is empty ", this);
                return;
            }
            if(bookmarkScreen.isRootFolder(name))
            {
                Utils.showAlert(display, "Already have same file name", this);
                return;
            }
        } else
        {
            if(name.equals(""))
            {
                Utils.showAlert(display, "Name is empty", this);
                return;
            }
            if(url.equals(""))
            {
                Utils.showAlert(display, "Website is empty ", this);
                return;
            }
        }
        // For a bookmark the result is handed to Utils.updateBookmark. For a folder, its
        // children are moved under the new name.
        int result = SettingsStore.storeBookmark(index, name, url, rootPath, bWAP);
        if(!isFolder)
            Utils.updateBookmark(result, name, url, bWAP);
        else
            bookmarkScreen.moveChildren(index, name);
        // Without a browser host the bookmark screen is reloaded and set to rootPath before the
        // alert, so dismissing the alert shows the updated list.
        if(browser == null)
        {
            bookmarkScreen.reload();
            bookmarkScreen.setPath(rootPath);
        }
        Utils.showAlert(display, "Save success", browser == null ? bookmarkScreen : browser);
    }

    /**
     * The item commands are told apart by priority: 3 is paste and 4 is copy. Only the two text
     * fields carry them, so the cast holds. Copy trims the text and sends it to the host's menu
     * controller, or to the bookmark screen when there is no host.
     */
    public final void commandAction(Command c, Item item)
    {
        TextField field = (TextField)item;
        if(c.getPriority() == 3)
        {
            ClipboardList cl = new ClipboardList(display, this, field);
            display.setCurrent(cl);
            return;
        }
        if(c.getPriority() == 4)
        {
            String text = field.getString().trim();
            if(browser != null)
                browser.menuController.copyToClipboard(text, this);
            else
                bookmarkScreen.copyToClipboard(text, this);
        }
    }

    private Command backCMD;
    private Command saveCMD;
    private Command copyCMD;
    private Command pasteCMD;
    private TextField nameField;
    private TextField website;
    private String name;
    private String url;
    private String rootPath;
    private BookmarkScreen bookmarkScreen;
    private boolean isFolder;
    /**
     * Position passed to storeBookmark and, for folders, to moveChildren.
     */
    private int index;
    private AppHost browser;
    private boolean bWAP;
    private Display display;
}
