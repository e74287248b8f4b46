/*
 * Lets the user view and change the stored browser settings on two forms and writes them back to
 * SettingsStore. The constructor loads the store. buildMenu fills the main form and
 * loadItemsValues copies the stored values into it; buildMenu2 and loadItemsValues2 do the same
 * for the advanced form. Advanced OK checks the advanced items and copies them into private
 * staging fields. Main Save merges those fields with the main-form items in saveSettings, then
 * calls notifySettingsChanged. Restore and defragment each open a confirmation form whose title
 * decides which one runs.
 */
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
 * fields here and reach SettingsStore when Save is pressed on this form.
 */
public final class SettingsForm extends Form
    implements CommandListener
{

    /**
     * Every numeric value assigned below is replaced by loadItemsValues or loadItemsValues2 before
     * the form can be shown.
     */
    public SettingsForm(Display display, AppHost owner, boolean flag)
    {
        super("System Settings");
        saveCMD = new Command("Save", Command.OK, 1);
        exitCMD = new Command("Return", Command.CANCEL, 1);
        defragmentCMD = new Command("Defragmenter", Command.OK, 5);
        restoreCMD = new Command("To restore the default", Command.OK, 6);
        confirmCMD = new Command("Menu", Command.OK, 1);
        cancelCMD = new Command("Cancel", Command.CANCEL, 1);
        advancedCMD = new Command("Advanced Settings", Command.OK, 4);
        advancedSaveCMD = new Command("Save", Command.OK, 1);
        advancedCancelCMD = new Command("Cancel", Command.CANCEL, 1);
        itemCacheSize = new TextField("Cache settings ", null, 5, TextField.NUMERIC);
        itemCookies = new ChoiceGroup("Cookie settings ", ChoiceGroup.MULTIPLE);
        itemConfiguration = new ChoiceGroup("Networking Configruation", ChoiceGroup.EXCLUSIVE);
        itemJavaScript = new ChoiceGroup("JavaScript settings ", ChoiceGroup.MULTIPLE);
        itemImage = new ChoiceGroup("Image Configruation", ChoiceGroup.EXCLUSIVE);
        itemFont = new ChoiceGroup("Font Configruation", ChoiceGroup.EXCLUSIVE);
        itemDataCache = new ChoiceGroup("Data", ChoiceGroup.EXCLUSIVE);
        advancedForm = new Form("Advanced Settings");
        itemScrollBar = new TextField("Scroll Bar", null, 2, TextField.NUMERIC);
        itemSmoothScrolling = new ChoiceGroup("Smooth Scrolling", ChoiceGroup.MULTIPLE);
        itemDownloadLimit = new TextField("Gateway to download the largest amount (K)", null, 3, TextField.NUMERIC);
        downloadLimit = 300;
        itemTime = new ChoiceGroup("Time Configruation", ChoiceGroup.EXCLUSIVE);
        hourOffset = 0;
        itemRotate = new ChoiceGroup("Rotate", ChoiceGroup.EXCLUSIVE);
        rotateScreen = 0;
        itemPassword = new ChoiceGroup("Security Configruation", ChoiceGroup.MULTIPLE);
        passwordField = new TextField("Password:", "", 10, TextField.PASSWORD);
        itemTheme = new ChoiceGroup("Theme Configruation", ChoiceGroup.EXCLUSIVE);
        themeStyle = 0;
        itemHideTaskbar = new ChoiceGroup("Hide Taskbar", ChoiceGroup.MULTIPLE);
        itemFullScreen = new ChoiceGroup("Full-screen", ChoiceGroup.MULTIPLE);
        itemSavePassword = new ChoiceGroup("Save password", ChoiceGroup.MULTIPLE);
        itemAutoLogin = new ChoiceGroup("Log in automatically", ChoiceGroup.MULTIPLE);
        itemDirectWap = new ChoiceGroup("Direct use of  WAP", ChoiceGroup.MULTIPLE);
        directWap = true;
        itemBrowser = new ChoiceGroup("Browser Configruation", ChoiceGroup.EXCLUSIVE);
        itemUaType = new ChoiceGroup("UA Type", ChoiceGroup.EXCLUSIVE);
        itemWebConnection = new ChoiceGroup("Network Connection  Conf.", ChoiceGroup.MULTIPLE);
        itemSmallScreen = new ChoiceGroup("Small-screen optimized", ChoiceGroup.MULTIPLE);
        itemBackground = new ChoiceGroup("Background Configruation", ChoiceGroup.EXCLUSIVE);
        // NUMERIC input means the colour is typed in decimal; eight digits are enough for
        // 0xffffff, which is 16777215.
        itemCustomBackground = new TextField("Custom background color (this Department to fill in, that attitude is)", null, 8, TextField.NUMERIC);
        // The label and value are filled in by loadItemsValues2 once total memory is known.
        itemMemory = new TextField("", null, 8, TextField.NUMERIC);
        itemDisplaySize = new TextField("Display Configruation", null, 1, TextField.NUMERIC);
        reservedMemory = 8000L;
        sysBgColor = 0xffffff;
        browserIndex = 0;
        uaIndex = 1;
        scrollBarPixel = 0;
        timeSelect = 0;
        itemPreReadingConf = new ChoiceGroup("Pre-Reading Configruation", ChoiceGroup.EXCLUSIVE);
        itemCompress = new ChoiceGroup("Compression", ChoiceGroup.MULTIPLE);
        itemDownloadConfiguration = new ChoiceGroup("Download Configruation", ChoiceGroup.EXCLUSIVE);
        this.display = display;
        this.owner = owner;
        addCommand(saveCMD);
        addCommand(exitCMD);
        setCommandListener(this);
        // SettingsStore must be loaded before buildMenu, which reads its values into the items.
        SettingsStore.load();
        buildMenu();
    }

    /**
     * Copies SettingsStore into the staging fields and main-form items. initialHideTaskbar and
     * initialFullScreen keep the loaded values so notifySettingsChanged can tell whether either one
     * changed.
     */
    private void loadItemsValues()
    {
        sysPassword = SettingsStore.password;
        sysUsePassword = SettingsStore.usePassword;
        rotateScreen = SettingsStore.rotation;
        hourOffset = SettingsStore.hourOffset;
        themeStyle = SettingsStore.themeIndex;
        reservedMemory = SettingsStore.reservedMemory;
        scrollBarPixel = SettingsStore.scrollBarWidth;
        sysBgColor = SettingsStore.themeColor;
        browserIndex = SettingsStore.browserMode;
        uaIndex = SettingsStore.uaType;
        displaySize = SettingsStore.displaySize;
        directWap = SettingsStore.directWap;
        initialFullScreen = SettingsStore.fullScreen;
        initialHideTaskbar = SettingsStore.hideTaskbar;
        downloadLimit = SettingsStore.downloadLimit;
        hideTaskbar = SettingsStore.hideTaskbar;
        // Selections here need the choices already appended, which is why buildMenu calls this
        // only after its appends; an index past a group's size would throw.
        itemCacheSize.setString(String.valueOf(SettingsStore.cacheSize));
        if(SettingsStore.useMonternet)
            itemConfiguration.setSelectedIndex(0, true);
        else
            itemConfiguration.setSelectedIndex(1, true);
        itemWebConnection.setSelectedIndex(0, SettingsStore.secondLink);
        // Stored font size, image quality and pre-read mode are used directly as positions, so
        // they must stay within 0-2, 0-4 and 0-2.
        itemFont.setSelectedIndex(SettingsStore.fontSize, true);
        itemImage.setSelectedIndex(SettingsStore.imageQuality, true);
        itemDataCache.setSelectedIndex(cacheSizeIndex(), true);
        itemCookies.setSelectedIndex(0, SettingsStore.cookies);
        itemJavaScript.setSelectedIndex(0, SettingsStore.javaScript);
        itemSmallScreen.setSelectedIndex(0, SettingsStore.smallScreen);
        itemSmoothScrolling.setSelectedIndex(0, SettingsStore.smoothScrolling);
        itemFullScreen.setSelectedIndex(0, SettingsStore.fullScreen);
        itemPreReadingConf.setSelectedIndex(SettingsStore.preReadMode, true);
        itemSavePassword.setSelectedIndex(0, SettingsStore.savePassword);
        itemAutoLogin.setSelectedIndex(0, SettingsStore.autoLogin);
    }

    /**
     * Runs once, from the constructor; a second call would append every choice again.
     */
    private void buildMenu()
    {
        setCommandListener(this);
        addCommand(saveCMD);
        addCommand(restoreCMD);
        addCommand(defragmentCMD);
        addCommand(advancedCMD);
        append(itemCacheSize);
        itemConfiguration.append("Monternet way", null);
        itemConfiguration.append("Direct Connect Internet", null);
        append(itemConfiguration);
        append(itemWebConnection);
        itemWebConnection.append("Second link", null);
        itemFont.append("Small Font", null);
        itemFont.append("Avarage Font ", null);
        itemFont.append("Big Font", null);
        append(itemFont);
        itemImage.append("No Image", null);
        itemImage.append("Thumbnell", null);
        itemImage.append("Low Quality", null);
        itemImage.append("Standard", null);
        itemImage.append("Supper Quality", null);
        append(itemImage);
        // One entry per cacheSizeList value, so positions match the array: 0 becomes "Don't Use"
        // and 50 becomes "50K".
        for(int i = 0; i < cacheSizeList.length; i++)
        {
            if(cacheSizeList[i] == 0)
                itemDataCache.append("Don't Use", null);
            else
                itemDataCache.append((new StringBuffer()).append(cacheSizeList[i]).append("K").toString(), null);
        }

        append(itemDataCache);
        itemCookies.append("Use Cookie", null);
        append(itemCookies);
        itemJavaScript.append("JavaScript support", null);
        append(itemJavaScript);
        itemSmallScreen.append("Small-screen optimized", null);
        append(itemSmallScreen);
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
        loadItemsValues();
        buildMenu2();
    }

    /**
     * Writes the staging fields into the advanced items, replacing values that would not select a
     * valid entry. browserIndex, themeStyle and rotateScreen are used directly as positions, so
     * they must stay within 0-1, 0-5 and 0-1. Runs after buildMenu2 and again after a restore.
     */
    private void loadItemsValues2()
    {
        itemHideTaskbar.setSelectedIndex(0, hideTaskbar);
        itemBrowser.setSelectedIndex(browserIndex, true);
        // An index outside the four UA choices, for example -1 or 7, falls back to 1, "Standard
        // type".
        if(uaIndex >= itemUaType.size() || uaIndex < 0)
            uaIndex = 1;
        itemUaType.setSelectedIndex(uaIndex, true);
        itemDirectWap.setSelectedIndex(0, directWap);
        itemTheme.setSelectedIndex(themeStyle, true);
        itemRotate.setSelectedIndex(rotateScreen, true);
        itemDisplaySize.setString((new StringBuffer()).append(displaySize).append("").toString());
        // The preset colours map to itemBackground positions. This table must match the one in
        // commandAction. White and any custom colour both select position 0.
        if(sysBgColor == 0xe6e6e6)
            itemBackground.setSelectedIndex(1, true);
        else
        if(sysBgColor == 0xdfffff)
            itemBackground.setSelectedIndex(2, true);
        else
        if(sysBgColor == 0xf8bcfe)
            itemBackground.setSelectedIndex(3, true);
        else
        if(sysBgColor == 0)
            itemBackground.setSelectedIndex(4, true);
        else
        if(sysBgColor == 0xffffff)
            itemBackground.setSelectedIndex(0, true);
        else
        if(sysBgColor == 0xd4d4d4)
        {
            itemBackground.setSelectedIndex(5, true);
        } else
        {
            itemBackground.setSelectedIndex(0, true);
            itemCustomBackground.setString((new StringBuffer()).append(sysBgColor).append("").toString());
        }
        // The hour list is 0 to 23, each paired with the current minute, not zero-padded.
        Calendar ca = Calendar.getInstance();
        timeSelect = ca.get(Calendar.HOUR_OF_DAY);
        // Only offsets from -23 to 23 shift the preselected hour.
        if(hourOffset > -24 && hourOffset < 24)
            timeSelect += hourOffset;
        int currentMinute = ca.get(Calendar.MINUTE);
        // deleteAll lets this rerun after a restore without duplicating entries, and refreshes the
        // minute shown in each entry.
        itemTime.deleteAll();
        for(int i = 0; i < 24; i++)
            itemTime.append((new StringBuffer()).append(i).append(":").append(currentMinute).toString(), null);

        // At 22:00 with an offset of 5 the sum is 27, so the current hour 22 is preselected
        // instead.
        if(timeSelect < 0 || timeSelect >= 24)
            timeSelect = ca.get(Calendar.HOUR_OF_DAY);
        itemTime.setSelectedIndex(timeSelect, true);
        // A stored width of 150 is shown as 2; a stored download limit of 1200 is shown as 300.
        if(scrollBarPixel > 99 || scrollBarPixel < -99)
            scrollBarPixel = 2;
        itemScrollBar.setString(String.valueOf(scrollBarPixel));
        if(downloadLimit > 999 || downloadLimit < -999)
            downloadLimit = 300;
        itemDownloadLimit.setString(Utils.concat("", String.valueOf(downloadLimit), "", "", ""));
        // Total heap is kept in systemMemory for the range check on advanced OK. With 2,048,000
        // bytes the label reads 1000-1992K, and a reserve of 8000 bytes shows 1992.
        systemMemory = Runtime.getRuntime().totalMemory();
        itemMemory.setLabel(Utils.concat("The largest use of memory ( ", String.valueOf(systemMemory / 2048L), "-", String.valueOf((systemMemory - 8000L) / 1024L), "K)"));
        itemMemory.setString(String.valueOf((systemMemory - reservedMemory) / 1024L));
        itemPassword.setSelectedIndex(0, sysUsePassword);
        passwordField.setString(sysPassword);
        // Compression and download mode are read straight from the store, not staged; saveSettings
        // takes them back from the items.
        itemCompress.setSelectedIndex(0, SettingsStore.compression);
        itemDownloadConfiguration.setSelectedIndex(SettingsStore.downloadMode, true);
    }

    /**
     * Append order fixes the positions the handlers rely on: itemBackground positions 0-5 match
     * the colour tables in loadItemsValues2 and commandAction, and itemUaType's four entries bound
     * the UA check.
     */
    private void buildMenu2()
    {
        advancedForm.addCommand(advancedCancelCMD);
        advancedForm.addCommand(advancedSaveCMD);
        advancedForm.setCommandListener(this);
        itemHideTaskbar.append("Hide Taskbar", null);
        advancedForm.append(itemHideTaskbar);
        itemBrowser.append("Web", null);
        itemBrowser.append("Wap", null);
        advancedForm.append(itemBrowser);
        itemDownloadConfiguration.append("Example Browser", null);
        itemDownloadConfiguration.append("Phone Browser", null);
        advancedForm.append(itemDownloadConfiguration);
        itemUaType.append("Don't send UA", null);
        itemUaType.append("Standard type", null);
        itemUaType.append("Special type 1", null);
        itemUaType.append("Special type 2", null);
        advancedForm.append(itemUaType);
        itemDirectWap.append("Direct use of  WAP", null);
        advancedForm.append(itemDirectWap);
        itemTheme.append("Standard", null);
        itemTheme.append("Pallens Theme", null);
        itemTheme.append("Lavender Theme", null);
        itemTheme.append("Back", null);
        itemTheme.append("Orange Theme", null);
        itemTheme.append("Blue", null);
        advancedForm.append(itemTheme);
        itemRotate.append("Left", null);
        itemRotate.append("Right", null);
        advancedForm.append(itemRotate);
        advancedForm.append(itemDisplaySize);
        itemBackground.append("Nothing", null);
        itemBackground.append("Standard", null);
        itemBackground.append("Green", null);
        itemBackground.append("Qianzi", null);
        itemBackground.append("Back", null);
        itemBackground.append("Gray", null);
        advancedForm.append(itemBackground);
        advancedForm.append(itemCustomBackground);
        advancedForm.append(itemTime);
        advancedForm.append(itemScrollBar);
        advancedForm.append(itemDownloadLimit);
        advancedForm.append(itemMemory);
        itemPassword.append("Password protection program", null);
        advancedForm.append(itemPassword);
        advancedForm.append(passwordField);
        itemCompress.append("Compression", null);
        advancedForm.append(itemCompress);
        loadItemsValues2();
    }

    /**
     * Serves the main form, advancedForm and messageForm; each command is a distinct object, so
     * comparing references identifies it whatever its source.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if(c == exitCMD)
        {
            // When the host is on the start page, that page is reopened with true before the host
            // is shown. page.url may be null.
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
        if(c == restoreCMD)
        {
            showMessage("To restore the initial state?", "Set to Resume");
            return;
        }
        // saveSettings shows its own alert on a bad cache size. An exception is reported over this
        // form with its message, and no notification or success alert follows.
        if(c == saveCMD)
        {
            try
            {
                if(saveSettings())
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
        // confirmCMD exists only on messageForm, so messageForm is set here. Its title picks restore
        // or defragment.
        if(c == confirmCMD)
        {
            if(messageForm.getTitle().equals("Set to Resume"))
            {
                restoreDefaults();
                return;
            }
            runCollation();
            return;
        }
        if(c == advancedCMD)
        {
            display.setCurrent(advancedForm);
            return;
        }
        // Leaves the staging fields unchanged. Values typed into advanced items stay on screen,
        // but only advanced OK copies them into the fields.
        if(c == advancedCancelCMD)
        {
            display.setCurrent(this);
            return;
        }
        // Advanced OK only updates the staging fields. Nothing is persisted until Save on the main
        // form. A failing check leaves the staging fields unchanged.
        if(c == advancedSaveCMD)
        {
            int scrollBar = Utils.parseInt(itemScrollBar.getString().trim());
            // Only widths above the host's screen width are refused here.
            if(scrollBar > owner.screenWidth)
            {
                Utils.showAlert(display, "Scroll bar can not be greater than the width of the screen", advancedForm);
                return;
            }
            // With 2,048,000 bytes in total, 1000 gives 1,024,000 and is the smallest accepted
            // value. 1993 gives 2,040,832, which is above 2,040,000 and is refused.
            long lMemory = Utils.parseInt(itemMemory.getString().trim());
            // Accepted range is half of total memory up to total minus 8000 bytes, the range
            // the label shows.
            if(lMemory * 1024L > systemMemory - 8000L || lMemory * 1024L < systemMemory / 2L)
            {
                Utils.showAlert(display, "Memory out of range", advancedForm);
                return;
            }
            // With protection on, an empty trimmed password is refused; with it off, the staged
            // password is cleared.
            boolean usePassword = itemPassword.isSelected(0);
            if(usePassword)
            {
                String password = passwordField.getString().trim();
                if(password.length() == 0)
                {
                    Utils.showAlert(display, "Air password", advancedForm);
                    return;
                }
                sysPassword = password;
            } else
            {
                sysPassword = "";
            }
            sysUsePassword = usePassword;
            // The stored offset is the chosen hour minus the current hour: choosing 13 at 10
            // o'clock stores 3, and choosing 2 stores -8. loadItemsValues2 adds the offset back to
            // reselect the chosen hour.
            Calendar ca = Calendar.getInstance();
            timeSelect = ca.get(Calendar.HOUR_OF_DAY);
            if(itemTime.getSelectedIndex() >= 0)
                hourOffset = itemTime.getSelectedIndex() - timeSelect;
            else
                hourOffset = 0;
            downloadLimit = Utils.parseInt(itemDownloadLimit.getString());
            rotateScreen = itemRotate.getSelectedIndex();
            themeStyle = itemTheme.getSelectedIndex();
            // The form shows usable memory in K, but the store keeps the reserved rest in bytes:
            // 1500 K of 2,048,000 bytes reserves 512,000.
            reservedMemory = systemMemory - lMemory * 1024L;
            displaySize = Utils.parseInt(itemDisplaySize.getString());
            scrollBarPixel = scrollBar;
            browserIndex = itemBrowser.getSelectedIndex();
            uaIndex = itemUaType.getSelectedIndex();
            directWap = itemDirectWap.isSelected(0);
            hideTaskbar = itemHideTaskbar.isSelected(0);
            // The colour table from loadItemsValues2 in reverse; position 0 gives white.
            if(itemBackground.getSelectedIndex() == 1)
                sysBgColor = 0xe6e6e6;
            else
            if(itemBackground.getSelectedIndex() == 2)
                sysBgColor = 0xdfffff;
            else
            if(itemBackground.getSelectedIndex() == 3)
                sysBgColor = 0xf8bcfe;
            else
            if(itemBackground.getSelectedIndex() == 4)
                sysBgColor = 0;
            else
            if(itemBackground.getSelectedIndex() == 5)
                sysBgColor = 0xd4d4d4;
            else
                sysBgColor = 0xffffff;
            // A valid custom colour overrides the preset
            String bg = itemCustomBackground.getString().trim();
            // A custom value left in the field overrides the preset on every advanced OK. Negative
            // values and values above 16777215 are ignored, and the preset stays.
            if(bg != null && bg.length() > 0)
            {
                int color = Utils.parseInt(bg);
                if(color >= 0 && color <= 0xffffff)
                    sysBgColor = color;
            }
            display.setCurrent(this);
            return;
        }
    }

    /**
     * Returns false, with an alert, if the cache size is outside 0 to 9. Otherwise it writes the
     * live items and the staging fields to SettingsStore and saves.
     */
    private boolean saveSettings()
    {
        int cacheSize = Utils.parseInt(itemCacheSize.getString().trim());
        if(cacheSize > 9 || cacheSize < 0)
        {
            Utils.showAlert(display, "Cache in the range of 0-9 ", this);
            return false;
        }
        // Main-form values come from the items and advanced values from the staging fields, so
        // advanced edits not confirmed with advanced OK are not saved.
        SettingsStore.cacheSize = cacheSize;
        SettingsStore.useMonternet = itemConfiguration.isSelected(0);
        SettingsStore.fontSize = itemFont.getSelectedIndex();
        SettingsStore.imageQuality = itemImage.getSelectedIndex();
        SettingsStore.themeColor = sysBgColor;
        SettingsStore.reservedMemory = reservedMemory;
        SettingsStore.usePassword = sysUsePassword;
        SettingsStore.rotation = rotateScreen;
        SettingsStore.hourOffset = hourOffset;
        SettingsStore.password = sysPassword;
        SettingsStore.downloadLimit = downloadLimit;
        SettingsStore.smoothScrolling = itemSmoothScrolling.isSelected(0);
        SettingsStore.themeIndex = themeStyle;
        SettingsStore.displaySize = displaySize;
        SettingsStore.browserMode = browserIndex;
        SettingsStore.uaType = uaIndex;
        SettingsStore.scrollBarWidth = scrollBarPixel;
        SettingsStore.smallScreen = itemSmallScreen.isSelected(0);
        SettingsStore.secondLink = itemWebConnection.isSelected(0);
        SettingsStore.cookies = itemCookies.isSelected(0);
        SettingsStore.savePassword = itemSavePassword.isSelected(0);
        SettingsStore.autoLogin = itemAutoLogin.isSelected(0);
        SettingsStore.hideTaskbar = hideTaskbar;
        SettingsStore.fullScreen = itemFullScreen.isSelected(0);
        SettingsStore.directWap = directWap;
        // Relies on itemDataCache positions matching cacheSizeList. An exclusive group always has
        // a selection once it has items.
        SettingsStore.dataCacheSize = cacheSizeList[itemDataCache.getSelectedIndex()];
        SettingsStore.javaScript = itemJavaScript.isSelected(0);
        SettingsStore.preReadMode = itemPreReadingConf.getSelectedIndex();
        SettingsStore.compression = itemCompress.isSelected(0);
        // The store keeps download mode as a short; the index is 0 or 1.
        SettingsStore.downloadMode = (short)itemDownloadConfiguration.getSelectedIndex();
        SettingsStore.saveSettings();
        return true;
    }

    /**
     * Builds a new confirmation form each time. Its title is read later by the confirmCMD handler to
     * choose the action.
     */
    private void showMessage(String message, String title)
    {
        // Both messageItem and messageForm are replaced on each call, and restoreDefaults and
        // runCollation work on the latest pair.
        messageItem = new StringItem("", message);
        messageForm = new Form(title);
        messageForm.setCommandListener(this);
        messageForm.append(messageItem);
        messageForm.addCommand(cancelCMD);
        messageForm.addCommand(confirmCMD);
        display.setCurrent(messageForm);
    }

    /**
     * Both commands are removed while the defaults are written, and only cancel comes back, so a
     * finished restore cannot be confirmed again; cancel returns to the main form.
     * notifySettingsChanged runs before the items are reloaded, so initialHideTaskbar still holds
     * the earlier value and a changed taskbar default is detected.
     */
    private void restoreDefaults()
    {
        messageForm.removeCommand(cancelCMD);
        messageForm.removeCommand(confirmCMD);
        SettingsStore.resetDefaults();
        messageForm.addCommand(cancelCMD);
        SettingsStore.applyDefaults();
        SettingsStore.saveSettings();
        hideTaskbar = SettingsStore.hideTaskbar;
        notifySettingsChanged();
        loadItemsValues();
        loadItemsValues2();
        messageItem.setText("Back");
    }

    /**
     * As in restoreDefaults, both commands are removed and only cancel is re-added, whether
     * defragment and reload succeed or throw. On failure the exception text replaces the message
     * and the label is cleared.
     */
    private void runCollation()
    {
        messageForm.removeCommand(cancelCMD);
        messageForm.removeCommand(confirmCMD);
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
        // The initial flags are set only in loadItemsValues, at construction and after a restore,
        // so later saves keep comparing against those values.
        owner.menuController.switchWindow(hideTaskbar == initialHideTaskbar && initialFullScreen == itemFullScreen.isSelected(0));
    }

    /**
     * Linear search of cacheSizeList: a stored 50 gives 4, and a size not in the list gives 0,
     * "Don't Use".
     */
    private int cacheSizeIndex()
    {
        for(int i = 0; i < cacheSizeList.length; i++)
            if(SettingsStore.dataCacheSize == cacheSizeList[i])
                return i;

        return 0;
    }

    private Command saveCMD;
    private Command exitCMD;
    private Command defragmentCMD;
    private Command restoreCMD;
    private Command confirmCMD;
    private Command cancelCMD;
    private Command advancedCMD;
    private Command advancedSaveCMD;
    private Command advancedCancelCMD;
    private Display display;
    private TextField itemCacheSize;
    private ChoiceGroup itemCookies;
    private ChoiceGroup itemConfiguration;
    private ChoiceGroup itemJavaScript;
    private ChoiceGroup itemImage;
    private ChoiceGroup itemFont;
    private ChoiceGroup itemDataCache;
    private Form advancedForm;
    private TextField itemScrollBar;
    private ChoiceGroup itemSmoothScrolling;
    private TextField itemDownloadLimit;
    /**
     * Advanced values wait in this and the other plain fields between advanced OK and main Save.
     */
    private int downloadLimit;
    private ChoiceGroup itemTime;
    /**
     * Added to the current hour to pick the time entry; loadItemsValues2 applies it only for -23
     * to 23.
     */
    private int hourOffset;
    private ChoiceGroup itemRotate;
    private int rotateScreen;
    private ChoiceGroup itemPassword;
    private TextField passwordField;
    private String sysPassword;
    private boolean sysUsePassword;
    private ChoiceGroup itemTheme;
    private int themeStyle;
    private boolean hideTaskbar;
    private ChoiceGroup itemHideTaskbar;
    private ChoiceGroup itemFullScreen;
    private ChoiceGroup itemSavePassword;
    private ChoiceGroup itemAutoLogin;
    private ChoiceGroup itemDirectWap;
    private boolean directWap;
    private boolean initialHideTaskbar;
    private boolean initialFullScreen;
    private ChoiceGroup itemBrowser;
    private ChoiceGroup itemUaType;
    private ChoiceGroup itemWebConnection;
    private ChoiceGroup itemSmallScreen;
    private ChoiceGroup itemBackground;
    private TextField itemCustomBackground;
    private TextField itemMemory;
    private TextField itemDisplaySize;
    private int displaySize;
    /**
     * Bytes of total memory held back; the advanced form shows total minus this, in K.
     */
    private long reservedMemory;
    /**
     * Set by loadItemsValues2, which runs in the constructor before advanced OK can compare
     * against it.
     */
    private long systemMemory;
    /**
     * Colour as 0xRRGGBB within 0 to 0xffffff.
     */
    private int sysBgColor;
    private int browserIndex;
    private int uaIndex;
    private int scrollBarPixel;
    private int timeSelect;
    private StringItem messageItem;
    /**
     * Null until showMessage runs; confirmCMD is added only there, so its handler always finds a
     * form.
     */
    private Form messageForm;
    /**
     * Host screen that supplies page, screenWidth, menuController and openStartPage.
     */
    public AppHost owner;
    /**
     * Order must match the itemDataCache entries.
     */
    private int cacheSizeList[] = {
        0, 8, 15, 25, 50, 100, 200
    };
    private ChoiceGroup itemPreReadingConf;
    private ChoiceGroup itemCompress;
    private ChoiceGroup itemDownloadConfiguration;

}
