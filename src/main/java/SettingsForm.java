import java.util.Calendar;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Main settings screen plus a second "Advanced Settings" form. Advanced edits are only held in
 * fields here and reach Config when Save is pressed on this form.
 */
public final class SettingsForm extends Form
    implements CommandListener
{

    /**
     * MIDP constants used below: command type 4 is SCREEN and 3 is BACK, ChoiceGroup 1 is
     * EXCLUSIVE and 2 is MULTIPLE, TextField 2 is NUMERIC and 65536 is PASSWORD.
     */
    public SettingsForm(Display display1, AppHost br, boolean flag)
    {
        super("System Settings");
        mainCMD = new Command("Save", 4, 1);
        exitCMD = new Command("Return", 3, 1);
        defragmentCMD = new Command("Defragmenter", 4, 5);
        resumeCMD = new Command("To restore the default", 4, 6);
        backCMD = new Command("Menu", 4, 1);
        cancelCMD = new Command("Cancel", 3, 1);
        AdvancedCMD = new Command("Advanced Settings", 4, 4);
        MenuCMD2 = new Command("Save", 4, 1);
        CancelCMD2 = new Command("Cancel", 3, 1);
        itemCacheSize = new TextField("Cache settings ", null, 5, 2);
        itemNetworking = new ChoiceGroup("Cookie settings ", 2);
        itemConfiguration = new ChoiceGroup("Networking Configruation", 1);
        itemJavaScript = new ChoiceGroup("JavaScript settings ", 2);
        itemAlpha = new ChoiceGroup("Image Configruation", 1);
        itemDisplay = new ChoiceGroup("Font Configruation", 1);
        itemPreReading = new ChoiceGroup("Data", 1);
        AdvancedForm = new Form("Advanced Settings");
        itemScrollBar = new TextField("Scroll Bar", null, 2, 2);
        itemSmoothScrolling = new ChoiceGroup("Smooth Scrolling", 2);
        itemDownloadLimit = new TextField("Gateway to download the largest amount (K)", null, 3, 2);
        downloadLimit = 300;
        itemTime = new ChoiceGroup("Time Configruation", 1);
        hourOffset = 0;
        itemRotate = new ChoiceGroup("Rotate", 1);
        rotateScreen = 0;
        itemPassword = new ChoiceGroup("Security Configruation", 2);
        passwordField = new TextField("Password:", "", 10, 65536);
        itemTheme = new ChoiceGroup("Theme Configruation", 1);
        themeStyle = 0;
        itemHideTaskbar = new ChoiceGroup("Hide Taskbar", 2);
        itemFullScreen = new ChoiceGroup("Full-screen", 2);
        itemSavePassword = new ChoiceGroup("Save password", 2);
        itemAutoLogin = new ChoiceGroup("Log in automatically", 2);
        itemDirectWap = new ChoiceGroup("Direct use of  WAP", 2);
        directWap = true;
        itemBrowser = new ChoiceGroup("Browser Configruation", 1);
        itemWebBrowser = new ChoiceGroup("UA Type", 1);
        itemWebConnection = new ChoiceGroup("Network Connection  Conf.", 2);
        itemSlowConnection = new ChoiceGroup("Small-screen optimized", 2);
        itemAdvPage = new ChoiceGroup("Background Configruation", 1);
        itemDefaultBG = new TextField("Custom background color (this Department to fill in, that attitude is)", null, 8, 2);
        itemMemory = new TextField("", null, 8, 2);
        itemScrollSize = new TextField("Display Configruation", null, 1, 2);
        reserveRatio = 8000L;
        sysBgColor = 0xffffff;
        browserIndex = 0;
        uaIndex = 1;
        scrollBarPixel = 0;
        timeSelect = 0;
        itemPreReadingConf = new ChoiceGroup("Pre-Reading Configruation", 1);
        itemCompress = new ChoiceGroup("Compression", 2);
        itemDownloadConfiguration = new ChoiceGroup("Download Configruation", 1);
        display = display1;
        owner = br;
        addCommand(mainCMD);
        addCommand(exitCMD);
        setCommandListener(this);
        // Config must be loaded before buildMenu, which reads Config values into the items.
        SettingsStore.load();
        buildMenu();
    }

    /**
     * Copies Config into the staging fields and main-form items. initialHideTaskbar and
     * bakFullScreen keep the loaded values so notifySettingsChanged can tell whether either one
     * changed.
     */
    private void loadItemsValues()
    {
        sysPassword = SettingsStore.password;
        sysUsePassword = SettingsStore.usePassword;
        rotateScreen = SettingsStore.rotation;
        hourOffset = SettingsStore.hourOffset;
        themeStyle = SettingsStore.themeIndex;
        reserveRatio = SettingsStore.reservedMemory;
        scrollBarPixel = SettingsStore.scrollBarWidth;
        sysBgColor = SettingsStore.themeColor;
        browserIndex = SettingsStore.browserMode;
        uaIndex = SettingsStore.uaType;
        scrollSize = SettingsStore.displaySize;
        directWap = SettingsStore.directWap;
        bakFullScreen = SettingsStore.fullScreen;
        initialHideTaskbar = SettingsStore.hideTaskbar;
        downloadLimit = SettingsStore.downloadLimit;
        bakHideTaskbar = SettingsStore.hideTaskbar;
        itemCacheSize.setString(String.valueOf(SettingsStore.cacheSize));
        if(SettingsStore.useMonternet)
            itemConfiguration.setSelectedIndex(0, true);
        else
            itemConfiguration.setSelectedIndex(1, true);
        // Each MULTIPLE group holds a single checkbox, so index 0 is that checkbox's state.
        itemWebConnection.setSelectedIndex(0, SettingsStore.secondLink);
        itemDisplay.setSelectedIndex(SettingsStore.fontSize, true);
        itemAlpha.setSelectedIndex(SettingsStore.imageQuality, true);
        // The stored size in K is turned into a list position, e.g. 25 gives index 3.
        itemPreReading.setSelectedIndex(cacheSizeIndex(), true);
        itemNetworking.setSelectedIndex(0, SettingsStore.cookies);
        itemJavaScript.setSelectedIndex(0, SettingsStore.javaScript);
        itemSlowConnection.setSelectedIndex(0, SettingsStore.smallScreen);
        itemSmoothScrolling.setSelectedIndex(0, SettingsStore.smoothScrolling);
        itemFullScreen.setSelectedIndex(0, SettingsStore.fullScreen);
        itemPreReadingConf.setSelectedIndex(SettingsStore.preReadMode, true);
        itemSavePassword.setSelectedIndex(0, SettingsStore.savePassword);
        itemAutoLogin.setSelectedIndex(0, SettingsStore.autoLogin);
    }

    /**
     * Items must be appended before any setSelectedIndex call, so loading values comes last.
     * Selecting an index that does not exist yet throws.
     */
    private void buildMenu()
    {
        setCommandListener(this);
        addCommand(mainCMD);
        addCommand(resumeCMD);
        addCommand(defragmentCMD);
        addCommand(AdvancedCMD);
        append(itemCacheSize);
        itemConfiguration.append("Monternet way", null);
        itemConfiguration.append("Direct Connect Internet", null);
        append(itemConfiguration);
        append(itemWebConnection);
        itemWebConnection.append("Second link", null);
        itemDisplay.append("Small Font", null);
        itemDisplay.append("Avarage Font ", null);
        itemDisplay.append("Big Font", null);
        append(itemDisplay);
        itemAlpha.append("No Image", null);
        itemAlpha.append("Thumbnell", null);
        itemAlpha.append("Low Quality", null);
        itemAlpha.append("Standard", null);
        itemAlpha.append("Supper Quality", null);
        append(itemAlpha);
        // List positions match cacheSizeList one to one, and saveSettings relies on that. The 0
        // entry is shown as "Don't Use".
        for(int i = 0; i < cacheSizeList.length; i++)
        {
            if(cacheSizeList[i] == 0)
                itemPreReading.append("Don't Use", null);
            else
                itemPreReading.append((new StringBuffer()).append(cacheSizeList[i]).append("K").toString(), null);
        }

        append(itemPreReading);
        itemNetworking.append("Use Cookie", null);
        append(itemNetworking);
        itemJavaScript.append("JavaScript support", null);
        append(itemJavaScript);
        itemSlowConnection.append("Small-screen optimized", null);
        append(itemSlowConnection);
        itemSmoothScrolling.append("Smooth Scrolling", null);
        append(itemSmoothScrolling);
        itemFullScreen.append("Full-screen", null);
        append(itemFullScreen);
        itemSavePassword.append("Save password", null);
        append(itemSavePassword);
        itemAutoLogin.append("Log in automatically", null);
        append(itemAutoLogin);
        itemPreReadingConf.append("No Pre-Reading", null);
        itemPreReadingConf.append("Text", null);
        itemPreReadingConf.append("Text & Image", null);
        append(itemPreReadingConf);
        // Runs after every main-form item is filled. buildMenu2 then reads the staging fields set
        // here.
        loadItemsValues();
        buildMenu2();
    }

    /**
     * Fills the advanced form from the staging fields and resets values that cannot be shown to
     * defaults.
     */
    private void loadItemsValues2()
    {
        itemHideTaskbar.setSelectedIndex(0, bakHideTaskbar);
        itemBrowser.setSelectedIndex(browserIndex, true);
        // An unknown UA index falls back to 1, "Standard type".
        if(uaIndex >= itemWebBrowser.size() || uaIndex < 0)
            uaIndex = 1;
        itemWebBrowser.setSelectedIndex(uaIndex, true);
        itemDirectWap.setSelectedIndex(0, directWap);
        itemTheme.setSelectedIndex(themeStyle, true);
        itemRotate.setSelectedIndex(rotateScreen, true);
        itemScrollSize.setString((new StringBuffer()).append(scrollSize).append("").toString());
        // The preset colours map to itemAdvPage positions. This table must match the one in
        // commandAction. White and any custom colour both select position 0.
        if(sysBgColor == 0xe6e6e6)
            itemAdvPage.setSelectedIndex(1, true);
        else
        if(sysBgColor == 0xdfffff)
            itemAdvPage.setSelectedIndex(2, true);
        else
        if(sysBgColor == 0xf8bcfe)
            itemAdvPage.setSelectedIndex(3, true);
        else
        if(sysBgColor == 0)
            itemAdvPage.setSelectedIndex(4, true);
        else
        if(sysBgColor == 0xffffff)
            itemAdvPage.setSelectedIndex(0, true);
        else
        if(sysBgColor == 0xd4d4d4)
        {
            itemAdvPage.setSelectedIndex(5, true);
        } else
        {
            itemAdvPage.setSelectedIndex(0, true);
            // A custom colour is shown in decimal, e.g. 0x123456 appears as 1193046. The largest
            // value, 16777215, fits the 8-character field.
            itemDefaultBG.setString((new StringBuffer()).append(sysBgColor).append("").toString());
        }
        // Fields 11 and 12 are Calendar.HOUR_OF_DAY and MINUTE. The hour list is 0 to 23, each
        // paired with the current minute, not zero-padded.
        Calendar ca = Calendar.getInstance();
        timeSelect = ca.get(11);
        // Only offsets from -23 to 23 shift the preselected hour.
        if(hourOffset > -24 && hourOffset < 24)
            timeSelect += hourOffset;
        int currentMinute = ca.get(12);
        itemTime.deleteAll();
        for(int i = 0; i < 24; i++)
            itemTime.append((new StringBuffer()).append(i).append(":").append(currentMinute).toString(), null);

        // A sum past 23 falls back to the current hour, e.g. 22 + 5 = 27 shows 22.
        if(timeSelect < 0 || timeSelect >= 24)
            timeSelect = ca.get(11);
        itemTime.setSelectedIndex(timeSelect, true);
        // The field holds 2 characters, so values beyond ±99 are replaced by 2.
        if(scrollBarPixel > 99 || scrollBarPixel < -99)
            scrollBarPixel = 2;
        itemScrollBar.setString(String.valueOf(scrollBarPixel));
        // The field holds 3 characters, so values beyond ±999 are replaced by 300.
        if(downloadLimit > 999 || downloadLimit < -999)
            downloadLimit = 300;
        itemDownloadLimit.setString(Utils.concat("", String.valueOf(downloadLimit), "", "", ""));
        systemMemory = Runtime.getRuntime().totalMemory();
        // The label shows the range in K. With 2,048,000 bytes total it reads "1000-1992".
        itemMemory.setLabel(Utils.concat("The largest use of memory ( ", String.valueOf(systemMemory / 2048L), "-", String.valueOf((systemMemory - 8000L) / 1024L), "K)"));
        // The field shows total memory minus the reserve, in K.
        itemMemory.setString(String.valueOf((systemMemory - reserveRatio) / 1024L));
        itemPassword.setSelectedIndex(0, sysUsePassword);
        passwordField.setString(sysPassword);
        itemCompress.setSelectedIndex(0, SettingsStore.compression);
        itemDownloadConfiguration.setSelectedIndex(SettingsStore.downloadMode, true);
    }

    private void buildMenu2()
    {
        AdvancedForm.addCommand(CancelCMD2);
        AdvancedForm.addCommand(MenuCMD2);
        AdvancedForm.setCommandListener(this);
        itemHideTaskbar.append("Hide Taskbar", null);
        AdvancedForm.append(itemHideTaskbar);
        itemBrowser.append("Web", null);
        itemBrowser.append("Wap", null);
        AdvancedForm.append(itemBrowser);
        itemDownloadConfiguration.append("Example Browser", null);
        itemDownloadConfiguration.append("Phone Browser", null);
        AdvancedForm.append(itemDownloadConfiguration);
        itemWebBrowser.append("Don't send UA", null);
        itemWebBrowser.append("Standard type", null);
        itemWebBrowser.append("Special type 1", null);
        itemWebBrowser.append("Special type 2", null);
        AdvancedForm.append(itemWebBrowser);
        itemDirectWap.append("Direct use of  WAP", null);
        AdvancedForm.append(itemDirectWap);
        itemTheme.append("Standard", null);
        itemTheme.append("Pallens Theme", null);
        itemTheme.append("Lavender Theme", null);
        itemTheme.append("Back", null);
        itemTheme.append("Orange Theme", null);
        itemTheme.append("Blue", null);
        AdvancedForm.append(itemTheme);
        itemRotate.append("Left", null);
        itemRotate.append("Right", null);
        AdvancedForm.append(itemRotate);
        AdvancedForm.append(itemScrollSize);
        itemAdvPage.append("Nothing", null);
        itemAdvPage.append("Standard", null);
        itemAdvPage.append("Green", null);
        itemAdvPage.append("Qianzi", null);
        itemAdvPage.append("Back", null);
        itemAdvPage.append("Gray", null);
        AdvancedForm.append(itemAdvPage);
        AdvancedForm.append(itemDefaultBG);
        AdvancedForm.append(itemTime);
        AdvancedForm.append(itemScrollBar);
        AdvancedForm.append(itemDownloadLimit);
        AdvancedForm.append(itemMemory);
        itemPassword.append("Password protection program", null);
        AdvancedForm.append(itemPassword);
        AdvancedForm.append(passwordField);
        itemCompress.append("Compression", null);
        AdvancedForm.append(itemCompress);
        loadItemsValues2();
    }

    /**
     * One listener serves the main form, the advanced form and the message form, and commands are
     * told apart by identity.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if(c == exitCMD)
        {
            // Start pages are refreshed before the browser is shown again.
            if(owner.page.url != null && owner.page.url.startsWith("http://command/command=startpage"))
                owner.openStartPage(true);
            display.setCurrent(owner);
            return;
        }
        if(c == defragmentCMD)
        {
            showMessage("To confirm the beginning of", "Defragmenter");
            return;
        }
        if(c == cancelCMD)
        {
            display.setCurrent(this);
            return;
        }
        if(c == resumeCMD)
        {
            showMessage("To restore the initial state?", "Set to Resume");
            return;
        }
        if(c == mainCMD)
        {
            try
            {
                // False means saveSettings has already shown its own alert. An exception keeps the
                // user on this form with the exception's message.
                boolean bool = saveSettings();
                if(bool)
                {
                    notifySettingsChanged();
                    Utils.showAlert(display, "Save successfull", owner);
                }
                return;
            }
            catch(Exception e)
            {
                Utils.showAlert(display, (new StringBuffer()).append("Failure to preserve:").append(e.getMessage()).toString(), this);
                return;
            }
        }
        // backCMD exists only on messageForm, so messageForm is set here. Its title picks restore
        // or defragment.
        if(c == backCMD)
        {
            if(messageForm.getTitle().equals("Set to Resume"))
            {
                restoreDefaults();
                return;
            }
            runCollation();
            return;
        }
        if(c == AdvancedCMD)
        {
            display.setCurrent(AdvancedForm);
            return;
        }
        if(c == CancelCMD2)
        {
            display.setCurrent(this);
            return;
        }
        // Advanced OK only updates the staging fields. Nothing is persisted until Save on the main
        // form. A failing check leaves the staging fields unchanged.
        if(c == MenuCMD2)
        {
            int temp = Utils.parseInt(itemScrollBar.getString().trim());
            if(temp > owner.screenWidth)
            {
                Utils.showAlert(display, "Scroll bar can not be greater than the width of the screen", AdvancedForm);
                return;
            }
            long lMemory = Utils.parseInt(itemMemory.getString().trim());
            // Accepted range is half of total memory up to total minus 8000 bytes, the range
            // the label shows.
            if(lMemory * 1024L > systemMemory - 8000L || lMemory * 1024L < systemMemory / 2L)
            {
                Utils.showAlert(display, "Memory out of range", AdvancedForm);
                return;
            }
            boolean bPost = itemPassword.isSelected(0);
            if(bPost)
            {
                String temp2 = passwordField.getString().trim();
                if(temp2.length() == 0)
                {
                    Utils.showAlert(display, "Air password", AdvancedForm);
                    return;
                }
                sysPassword = temp2;
            } else
            {
                sysPassword = "";
            }
            sysUsePassword = bPost;
            Calendar ca = Calendar.getInstance();
            timeSelect = ca.get(11);
            // The offset is the chosen hour minus the current hour, e.g. 3 chosen at 22 stores
            // -19. With no selection the offset is 0.
            if(itemTime.getSelectedIndex() >= 0)
                hourOffset = itemTime.getSelectedIndex() - timeSelect;
            else
                hourOffset = 0;
            downloadLimit = Utils.parseInt(itemDownloadLimit.getString());
            rotateScreen = itemRotate.getSelectedIndex();
            themeStyle = itemTheme.getSelectedIndex();
            // The reserve is held in bytes, e.g. 2,048,000 - 1500 * 1024 = 512,000.
            reserveRatio = systemMemory - lMemory * 1024L;
            int n = Utils.parseInt(itemScrollSize.getString());
            scrollSize = n;
            scrollBarPixel = temp;
            browserIndex = itemBrowser.getSelectedIndex();
            uaIndex = itemWebBrowser.getSelectedIndex();
            directWap = itemDirectWap.isSelected(0);
            bakHideTaskbar = itemHideTaskbar.isSelected(0);
            // Must mirror the colour table in loadItemsValues2.
            if(itemAdvPage.getSelectedIndex() == 1)
                sysBgColor = 0xe6e6e6;
            else
            if(itemAdvPage.getSelectedIndex() == 2)
                sysBgColor = 0xdfffff;
            else
            if(itemAdvPage.getSelectedIndex() == 3)
                sysBgColor = 0xf8bcfe;
            else
            if(itemAdvPage.getSelectedIndex() == 4)
                sysBgColor = 0;
            else
            if(itemAdvPage.getSelectedIndex() == 5)
                sysBgColor = 0xd4d4d4;
            else
                sysBgColor = 0xffffff;
            // A valid custom colour overrides the preset
            String bg = itemDefaultBG.getString().trim();
            if(bg != null && bg.length() > 0)
            {
                int test1 = Utils.parseInt(bg);
                // Only 24-bit RGB values are taken; anything else keeps the preset.
                if(test1 >= 0 && test1 <= 0xffffff)
                    sysBgColor = test1;
            }
            display.setCurrent(this);
            return;
        }
    }

    /**
     * Returns false, with an alert, if the cache size is outside 0 to 9. Otherwise it writes the
     * live items and the staging fields to Config and saves.
     */
    private boolean saveSettings()
    {
        int cSize = Utils.parseInt(itemCacheSize.getString().trim());
        if(cSize > 9 || cSize < 0)
        {
            Utils.showAlert(display, "Cache in the range of 0-9 ", this);
            return false;
        }
        SettingsStore.cacheSize = cSize;
        SettingsStore.useMonternet = itemConfiguration.isSelected(0);
        SettingsStore.fontSize = itemDisplay.getSelectedIndex();
        SettingsStore.imageQuality = itemAlpha.getSelectedIndex();
        SettingsStore.themeColor = sysBgColor;
        SettingsStore.reservedMemory = reserveRatio;
        SettingsStore.usePassword = sysUsePassword;
        SettingsStore.rotation = rotateScreen;
        SettingsStore.hourOffset = hourOffset;
        SettingsStore.password = sysPassword;
        SettingsStore.downloadLimit = downloadLimit;
        SettingsStore.smoothScrolling = itemSmoothScrolling.isSelected(0);
        SettingsStore.themeIndex = themeStyle;
        SettingsStore.displaySize = scrollSize;
        SettingsStore.browserMode = browserIndex;
        SettingsStore.uaType = uaIndex;
        SettingsStore.scrollBarWidth = scrollBarPixel;
        SettingsStore.smallScreen = itemSlowConnection.isSelected(0);
        SettingsStore.secondLink = itemWebConnection.isSelected(0);
        SettingsStore.cookies = itemNetworking.isSelected(0);
        SettingsStore.savePassword = itemSavePassword.isSelected(0);
        SettingsStore.autoLogin = itemAutoLogin.isSelected(0);
        SettingsStore.hideTaskbar = bakHideTaskbar;
        SettingsStore.fullScreen = itemFullScreen.isSelected(0);
        SettingsStore.directWap = directWap;
        // Relies on itemPreReading positions matching cacheSizeList. An exclusive group always has
        // a selection once it has items.
        SettingsStore.dataCacheSize = cacheSizeList[itemPreReading.getSelectedIndex()];
        SettingsStore.javaScript = itemJavaScript.isSelected(0);
        SettingsStore.preReadMode = itemPreReadingConf.getSelectedIndex();
        SettingsStore.compression = itemCompress.isSelected(0);
        SettingsStore.downloadMode = (short)itemDownloadConfiguration.getSelectedIndex();
        SettingsStore.saveSettings();
        return true;
    }

    /**
     * Builds a new confirmation form each time. Its title is read later by the backCMD handler to
     * choose the action.
     */
    private void showMessage(String m, String tt)
    {
        messageItem = new StringItem("", m);
        messageForm = null;
        messageForm = new Form(tt);
        messageForm.setCommandListener(this);
        messageForm.append(messageItem);
        messageForm.addCommand(cancelCMD);
        messageForm.addCommand(backCMD);
        display.setCurrent(messageForm);
    }

    /**
     * Commands are removed so the reset cannot be started twice, and only Cancel is restored.
     */
    private void restoreDefaults()
    {
        messageForm.removeCommand(cancelCMD);
        messageForm.removeCommand(backCMD);
        SettingsStore.resetDefaults();
        messageForm.addCommand(cancelCMD);
        SettingsStore.applyDefaults();
        SettingsStore.saveSettings();
        bakHideTaskbar = SettingsStore.hideTaskbar;
        // Runs before loadItemsValues, so the taskbar and full-screen flags are compared against
        // the previously loaded values.
        notifySettingsChanged();
        loadItemsValues();
        // Must follow loadItemsValues, whose staging fields it reads.
        loadItemsValues2();
        messageItem.setText("Back");
    }

    /**
     * Commands are removed while defragmenting, and Cancel comes back whether it succeeds or
     * fails.
     */
    private void runCollation()
    {
        messageForm.removeCommand(cancelCMD);
        messageForm.removeCommand(backCMD);
        messageItem.setLabel("In the process of collating, do not quit!");
        try
        {
            messageItem.setLabel("In the process of collating");
            SettingsStore.defragment();
            SettingsStore.reloadStores();
            messageItem.setText("Achieve");
            messageForm.addCommand(cancelCMD);
        }
        catch(Exception ex)
        {
            messageItem.setLabel(null);
            messageItem.setText(ex.toString());
            messageForm.addCommand(cancelCMD);
        }
    }

    // Passes true when neither hide-taskbar nor full-screen was changed
    public final void notifySettingsChanged()
    {
        owner.menuController.switchWindow(bakHideTaskbar == initialHideTaskbar && bakFullScreen == itemFullScreen.isSelected(0));
    }

    /**
     * A size not found in the list falls back to 0, "Don't Use".
     */
    private int cacheSizeIndex()
    {
        for(int i = 0; i < cacheSizeList.length; i++)
            if(SettingsStore.dataCacheSize == cacheSizeList[i])
                return i;

        return 0;
    }

    private Command mainCMD;
    private Command exitCMD;
    private Command defragmentCMD;
    private Command resumeCMD;
    private Command backCMD;
    private Command cancelCMD;
    private Command AdvancedCMD;
    private Command MenuCMD2;
    private Command CancelCMD2;
    private Display display;
    private TextField itemCacheSize;
    private ChoiceGroup itemNetworking;
    private ChoiceGroup itemConfiguration;
    private ChoiceGroup itemJavaScript;
    private ChoiceGroup itemAlpha;
    private ChoiceGroup itemDisplay;
    private ChoiceGroup itemPreReading;
    private Form AdvancedForm;
    private TextField itemScrollBar;
    private ChoiceGroup itemSmoothScrolling;
    private TextField itemDownloadLimit;
    private int downloadLimit;
    private ChoiceGroup itemTime;
    private int hourOffset;
    private ChoiceGroup itemRotate;
    private int rotateScreen;
    private ChoiceGroup itemPassword;
    private TextField passwordField;
    private String sysPassword;
    private boolean sysUsePassword;
    private ChoiceGroup itemTheme;
    private int themeStyle;
    private boolean bakHideTaskbar;
    private ChoiceGroup itemHideTaskbar;
    private ChoiceGroup itemFullScreen;
    private ChoiceGroup itemSavePassword;
    private ChoiceGroup itemAutoLogin;
    private ChoiceGroup itemDirectWap;
    private boolean directWap;
    private boolean initialHideTaskbar;
    private boolean bakFullScreen;
    private ChoiceGroup itemBrowser;
    private ChoiceGroup itemWebBrowser;
    private ChoiceGroup itemWebConnection;
    private ChoiceGroup itemSlowConnection;
    private ChoiceGroup itemAdvPage;
    private TextField itemDefaultBG;
    private TextField itemMemory;
    private TextField itemScrollSize;
    private int scrollSize;
    private long reserveRatio;
    private long systemMemory;
    private int sysBgColor;
    private int browserIndex;
    private int uaIndex;
    private int scrollBarPixel;
    private int timeSelect;
    private StringItem messageItem;
    private Form messageForm;
    public AppHost owner;
    /**
     * Order must match the itemPreReading entries.
     */
    private int cacheSizeList[] = {
        0, 8, 15, 25, 50, 100, 200
    };
    private ChoiceGroup itemPreReadingConf;
    private ChoiceGroup itemCompress;
    private ChoiceGroup itemDownloadConfiguration;

}
