/*
 * Implements a file system browser on a full-screen canvas using the JSR-75 FileConnection API. It
 * lists the file system roots or the contents of currentDir in a BookmarkList and draws that list
 * between a title bar and a MenuBar. Key presses, taps and menu choices become file operations.
 * Most operations run on a new Thread: they open a URL that toFileUrl builds from currentDir plus
 * an entry name, do their work, then call refresh, which rebuilds the list and brings this canvas
 * back. Fields such as mode, pendingPath, renameSource, copyName/copyUrl and nameField carry a
 * choice from a menu item to the Form whose Command later reaches commandAction. Depending on
 * openMode, it can also save a download or byte data, export or import bookmarks, or hand a chosen
 * path to a PathListener.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Acts both as the canvas that shows the list and as the CommandListener for every Form it opens,
 * so commandAction must tell those Forms' commands apart by object identity alone.
 */
public class FileView extends AppCanvas implements CommandListener{
    
    //this screen browses the file system
    
    private MenuItem openItem=new MenuItem("Open ",Command.OK,0,null,null);
    private MenuItem chooseItem=new MenuItem("Choose ",Command.OK,1,null,null);
    private MenuItem newItem=new MenuItem("New ",Command.OK,2,null,null);
    private MenuItem removeItem=new MenuItem("Remove ",Command.OK,3,null,null);
    private MenuItem propertiesItem=new MenuItem("Properties",Command.OK,4,null,null);
    private MenuItem saveItem=new MenuItem("Save ",Command.OK,5,null,null);
    private MenuItem cutItem=new MenuItem("Shear ",Command.OK,6,null,null);
    private MenuItem copyItem=new MenuItem("Copy ",Command.OK,7,null,null);
    private MenuItem pasteItem=new MenuItem("Paste ",Command.OK,8,null,null);
    private MenuItem renameItem=new MenuItem("Rename ",Command.OK,9,null,null);
    
    private MenuItem cancelItem=new MenuItem("Cancel",Command.OK,10,null,null);
    /**
     * These four items pass openItem as their fourth constructor argument, unlike the others; each
     * one sets mode before the selected entry is opened.
     */
    private MenuItem textItem=new MenuItem("Text ",Command.OK,100,openItem,null);
    private MenuItem pictureItem=new MenuItem("Picture ",Command.OK,101,openItem,null);
    private MenuItem musicItem=new MenuItem("Music",Command.OK,102,openItem,null);
    private MenuItem videoItem=new MenuItem("Video ",Command.OK,103,openItem,null);
    /**
     * Export and Import are added to the bar only when openMode is 3 or 4 respectively, in both
     * initialize and refresh.
     */
    private MenuItem exportItem=new MenuItem("Export ",Command.OK,0,null,null);
    private MenuItem importItem=new MenuItem("Import ",Command.OK,0,null,null);
    /**
     * Menu is the left soft key and Back the right one; at the root listing refresh removes Menu,
     * so the menu can no longer be opened there.
     */
    private MenuItem menuItem=new MenuItem("Menu ",Command.CANCEL,1,null,null);
    private MenuItem backItem=new MenuItem("Back",Command.CANCEL,2,null,null);
    /**
     * Shared by the New, Save, Rename and Properties forms; commandAction answers it with
     * refreshAsync, which re-lists the directory and shows this canvas again.
     */
    private Command cancelCommand=new Command("Cancel ",Command.BACK,2);

    // command bar component
    private MenuBar commandBar;
    // list of files and directories
    private BookmarkList fileList;
    /**
     * Set only in pointerPressed, so pointerDragged scrolls one step per drag event in the
     * direction of the finger relative to where the press began.
     */
    private int lastPointerY;
    
    /**
     * Height of the top and bottom bars; the list is laid out between them, so this must be set
     * before commandBar and fileList are built.
     */
    private int barHeight;
    private int screenWidth;
    private int screenHeight;
    private Command newCommand=new Command("New ",Command.OK,1);
    private Command renameCommand=new Command("Rename ",Command.OK,1);
    // saves the file
    private Command saveCommand=new Command("Save ",Command.OK,1);
    /**
     * The two OK commands below are separate objects with the same label, which is what lets
     * commandAction tell a delete confirmation from an overwrite confirmation.
     */
    private Command confirmDeleteCommand=new Command("OK",Command.OK,1);// deletes the file
    private Command cancelDeleteCommand=new Command("Cancel ",Command.CANCEL,1);// file canceling
    /**
     * Re-enters the Save branch of commandAction, which then deletes the existing file before
     * starting the download.
     */
    private Command confirmOverwriteCommand=new Command("OK",Command.OK,1);// confirm coverage files
    private Command cancelTipsCommand=new Command("Cancel ",Command.CANCEL,1);//cancel the prompt
    /**
     * Full file URL of the entry chosen for deletion; it is built when Remove is picked, so later
     * navigation cannot change which file the confirmation deletes.
     */
    private String pendingPath;
    /**
     * Bare entry name (not a URL) of the item being renamed; renameEntry turns it into a URL
     * against currentDir when the rename runs.
     */
    private String renameSource;
    private Form deleteForm=null;
    // name of the file
    private TextField nameField;

    // file type choice
    private ChoiceGroup typeChoice;

    // folder icon
    private Image folderIcon;
    // file icon
    private Image fileIcon;

    /**
     * "/" means the virtual root that lists file system roots. toFileUrl joins this value directly
     * to an entry name, so any other value must end with a slash, like the directory names that
     * FileConnection.list returns.
     */
    private String currentDir="/";
    private Display display;
    private Displayable parentScreen;
    /**
     * When set, activating a file passes its URL to this listener through selectPath instead of
     * opening it.
     */
    public PathListener pathTarget;
    
    /**
     * Data and suggested name used by Save when no download source is set.
     */
    private byte[] fileData;
    private String defaultName;
    
    private AppHost host;
    // interface title bar text or the title of the current directory
    private String title;
    /**
     * Chooses what openFile does: 0 does nothing, 1 shows text, 2 shows a picture, 3 plays audio
     * and 4 plays video.
     */
    private short mode=0;
    /**
     * Clipboard: copyName is the entry name pasted into the then-current directory, copyUrl is the
     * source URL fixed at copy time.
     */
    private String copyName=null;
    private String copyUrl=null;
    /**
     * 0 means copy and 1 means cut; on paste, cut deletes the source after a successful copy.
     */
    private short clipboardMode=0;
    /**
     * Download description used by the Save command; when sourceUrl is null, Save writes fileData
     * instead.
     */
    private String sourceUrl;
    private String sourceType;
    private String sourceMeta;
    private String defaultFileName;
    /**
     * True only when openMode is 1; it puts Save on the menu and restores the last save directory.
     */
    private boolean pickMode;
    /**
     * Mode the browser was opened in: 1 for saving, 3 for exporting bookmarks, 4 for importing
     * them; other values only browse.
     */
    private byte openMode;
    
    /**
     * Maps the boolean form onto openMode, with true becoming 1 (save mode) and false becoming 0.
     */
    public FileView(Display display,Displayable parentScreen,AppHost host,boolean pick){
        initialize(display, parentScreen,host,(byte)(pick?1:0));
    }

    /**
     * Takes the mode directly, which is how the export (3) and import (4) modes are reached.
     */
    public FileView(Display display, Displayable parentScreen, AppHost host, byte openMode) {
        initialize(display, parentScreen, host, openMode);
    }

    /**
     * initSize must run before the bars and list are built, because their positions come from
     * screenHeight. The listing is started last, on a background thread, so the constructor
     * returns before any file I/O.
     */
    private void initialize(Display display, Displayable parentScreen, AppHost host, byte openMode) {
        this.openMode = openMode;
        boolean pick = this.openMode == 1;
        this.display=display;
        this.parentScreen=parentScreen;
        this.host=host;
        this.pickMode=pick;
        title="File browser ";
        loadIcons();
        // Copies the host's display settings onto the inherited AppCanvas fields before
        // full-screen mode is applied.
        super.fullScreen=  host.fullScreen;
        super.theme=host.theme;
        setFullScreenMode(this.host.fullScreen);
        setCommandListener(this);
        initSize();
        // height of the top and bottom bars (one line of text)
        barHeight=this.host.font.getHeight()+3;
        // Positions the bottom bar at y = screenHeight - barHeight; for example, a 16-pixel font
        // gives a 19-pixel bar, which on a 320-pixel-high screen starts at y = 301.
        commandBar=new MenuBar(host, 0,screenHeight-barHeight,this.host.font.stringWidth("Menu ")+7,barHeight);
        commandBar.setFont(host.font);
        commandBar.setSoftKeys(menuItem, backItem);
        commandBar.clearItems();
        // The same sequence of items is rebuilt in refresh, so a change to the menu must be made
        // in both places.
        if(pick){
            saveItem.flags=0;
            commandBar.addItem(saveItem);
         	currentDir=SettingsStore.getString("dwpath");
            // With no remembered directory, or an empty one, saving starts from the list of roots.
            if(currentDir==null||currentDir.length()<1){
                currentDir="/";
            }
        }
        else
        if(openMode==3){
            exportItem.flags=0;
            commandBar.addItem(exportItem);
        }
        else
        if(openMode==4){
            importItem.flags=0;
            commandBar.addItem(importItem);
        }
        commandBar.addItem(openItem);
        commandBar.addItem(propertiesItem);
        commandBar.addItem(newItem);
        commandBar.addItem(removeItem);    
        commandBar.addItem(pictureItem);
        commandBar.addItem(textItem);
        commandBar.addItem(musicItem);
        commandBar.addItem(videoItem);
        commandBar.addItem(renameItem);
        commandBar.addItem(copyItem);
        commandBar.addItem(pasteItem);
        commandBar.addItem(cutItem);   
        commandBar.addItem(cancelItem);
        commandBar.layoutItems();
       
        //init the list that displays files and folders
        fileList = new BookmarkList(0,barHeight,screenWidth,screenHeight-2*barHeight);
        fileList.font=host.font;
        // The first listing runs on its own thread; refresh then makes this canvas current, unless
        // an Alert is showing.
        refreshAsync();
    }

	/**
	 * initializes screen size information
	 * */
	private void initSize(){
        // get screen height and width
        screenHeight = host.screenHeight;
        // The canvas takes its size from the host rather than measuring itself.
        screenWidth = host.screenWidth;
        // canvasWidth and canvasHeight are set only in full-screen mode.
        if(!host.fullScreen) return;
        canvasHeight= screenHeight;
        canvasWidth = screenWidth;
    }

    // sets the download to save when the user picks Save in this browser;
    // without a default name the name is taken from the source URL
    public final void setSource(String source,String sourceType,String sourceMeta,String defaultName){
    	// Stores the download to be saved; when defaultName is null, the suggested name comes from
    	// the last part of the source URL instead.
    	this.sourceUrl=source;
    	this.sourceType=sourceType;
        this.sourceMeta=sourceMeta;
        if(defaultName==null) {
            defaultFileName=Utils.fileNameFromUrl(source);
            return;
        }
        this.defaultFileName=defaultName;
    }
    
    // sets the download to save, the default file name is taken from the source URL
    public final void setSourceUrl(String source,String sourceType){
    	// Same as setSource without metadata; the suggested name always comes from the URL here.
    	this.sourceUrl=source;
    	this.sourceType=sourceType;
        this.defaultFileName=Utils.fileNameFromUrl(source);
    }    
    
    /**
     * loads the icon file or directory
     */
    private void loadIcons() {
        // A missing icon resource leaves the icon null; the list nodes and the New form's
        // ChoiceGroup are then built with a null image.
        try{
            folderIcon = Image.createImage("/3.png");
        }
        catch(IOException err){
            folderIcon = null;
        }
        try {
            fileIcon = Image.createImage("/4.png");
        }catch(IOException err){
                fileIcon=null;
        }
    }
        

    
    /**
     * switch the current directory to use this method when the user clicks on a directory
     */
    public final void changeDirectory(String s) {
        // Called with a name ending in "/" or with ".."; it updates currentDir and then calls
        // refresh on the calling thread, not on a new one.
        int i;

        // At the root, ".." is ignored and a root name replaces currentDir outright; for example,
        // "/root1/" becomes "root1/".
        if("/".equals(currentDir)){
            if (s.equals("..")) return;
	    if(s.startsWith("/")){
                s=s.substring(1);
            }
            this.currentDir = s;
        }
        else if ("..".equals(s)) {
            // Starting the search one character before the trailing slash finds the parent's
            // slash. For "root1/docs/", the slash at index 5 gives "root1/"; for "root1/", no
            // slash is found and the path goes back to "/".
            i = currentDir.lastIndexOf('/', currentDir.length() - 2);
            if (i != -1)
                currentDir = currentDir.substring(0, i + 1);
            else
                currentDir = "/";
        }
        else if(s.startsWith("/")&&currentDir.endsWith("/")){
            currentDir =currentDir+s.substring(1);
        }
        else
            currentDir =currentDir+s;
        refresh();
    }
    
    /* load and refresh the current directory of the file lists all files in the directory*/
    public final void refresh() {
        // The list is cleared first, so if listing fails midway the screen shows only what was
        // added before the failure.
        fileList.clear();    
        // find file in directory
        try {
            FileConnection fc=null;
            Enumeration e = null;
      
            String[] fileNameList=null;
            Vector vec=new Vector();
            // The root level needs no connection; its entries come from
            // FileSystemRegistry.listRoots.
            if ("/".equals(currentDir)) {
                e = FileSystemRegistry.listRoots();
                //lists the file system roots
                while (e.hasMoreElements()) {
                    vec.addElement(e.nextElement());
                }
                fileNameList=new String[vec.size()];
                for(int j=0;j<vec.size();j++){
                    fileNameList[j]=(String)vec.elementAt(j);
                }
            }
            else {
                String curFolderName=toFileUrl("");
                title=curFolderName;
                // The retry at the root cannot fail here again, because the root branch opens no
                // connection, so the recursion stops after one step.
                try{
                    fc=(FileConnection)Connector.open(curFolderName,Connector.READ);
                }
                catch(Exception ee){
                    // If the directory cannot be opened, both the remembered save path and
                    // currentDir go back to the root, and the list of roots is shown.
                    SettingsStore.putString("dwpath", "/");
                    currentDir="/";
                    refresh();
                    return;
                }

                // adds the ".." entry for the parent directory
                BookmarkNode bn=new BookmarkNode("..",curFolderName, null, "0", folderIcon);
                // The ".." node is always first in a non-root listing, and openEntryAsync treats
                // its name as a move up one level.
                fileList.addNode(bn);
                e=fc.list();
                while (e.hasMoreElements()) {
                    vec.addElement(e.nextElement());
                }
                fileNameList=new String[vec.size()];
                for(int j=0;j<vec.size();j++){
                    fileNameList[j]=(String)vec.elementAt(j);
                }
            }
            // adds an entry for each file and directory
            for (int j = 0; j < fileNameList.length; j++) {
                String name;
                // FileConnection.list marks directories with a trailing slash, which decides the
                // folder icon, the "0" type and whether activating the entry navigates.
                if ((name =baseName(fileNameList[j])).endsWith("/")) {
                    BookmarkNode bn=new BookmarkNode(name,"", null, "0", folderIcon);
                    fileList.addNode(bn);
                } else {
                    BookmarkNode bn=new BookmarkNode(name,"", null, "1", fileIcon);
                    fileList.addNode(bn);  
                }
            }
            // Only non-root directories get the full menu; at the root the left soft key is
            // removed, so no file operation can be started on a root entry.
            if(!"/".equals(currentDir)){
                commandBar.setSoftKeys(menuItem, backItem);
                commandBar.clearItems();
                if(pickMode){
                    saveItem.flags=0;
                    commandBar.addItem(saveItem);
                }
                else if(openMode==3){
                    exportItem.flags=0;
                    commandBar.addItem(exportItem);
                }
                else if(openMode==4){
                    importItem.flags=0;
                    commandBar.addItem(importItem);
                }    
                // the following commands
                commandBar.addItem(openItem);
                commandBar.addItem(propertiesItem);
                commandBar.addItem(newItem);
                commandBar.addItem(removeItem);    
                commandBar.addItem(pictureItem);
                commandBar.addItem(textItem);
                commandBar.addItem(musicItem);
                commandBar.addItem(videoItem);
                commandBar.addItem(renameItem);
                commandBar.addItem(copyItem);
                commandBar.addItem(pasteItem);
                commandBar.addItem(cutItem);   
                commandBar.addItem(cancelItem);
                commandBar.layoutItems();
            }
            else{
                // The items added earlier stay in commandBar, but with no left item the menu
                // cannot be opened at the root.
                commandBar.setSoftKeys(null, backItem);
            }
            if(fc!=null)
                fc.close();
            // Keeps an Alert raised during the operation, such as a rename result, on screen
            // instead of replacing it with the list.
            if(!(display.getCurrent() instanceof Alert))
                display.setCurrent(this);
            refreshView();
        } catch (IOException e) {
            // IOException messages include the exception detail, SecurityException messages do
            // not, and any other exception is ignored, leaving the partly built list.
            showMessage("You do not have permission to access files, you may need to sign the application or to choose an effective authority "+e.getMessage());
        }
        catch(SecurityException e){
            showMessage("You do not have permission to access files, you may need to sign the application or to choose an effective authority ");
        }
        catch(Exception e){
            
        }
        
    }

    /**
     * Returns the part after the last slash unless that slash is the final character. For example,
     * "a/b/" becomes "b/", "a/b/c" becomes "c", and "x.txt" is unchanged. The trailing slash of a
     * directory is therefore kept.
     */
    public final String baseName(String name){
        int p=0;
        while((p=name.indexOf("/"))>=0){
            if(p==name.length()-1) break;
    	    name=name.substring(p+1);
    	}
    	return name;
    }
    
    /**
     * Runs refresh on a new thread so the file I/O does not hold up the caller, typically a UI
     * event.
     */
    public final void refreshAsync(){
	    new Thread(new Runnable(){ 
	        public final void run() { 
	            refresh();
	        }
    	}).start();
    }
    
    /**
     * opens the file or switch to the corresponding directory handler is used
     */
    public final void openEntryAsync(final String name) {
        // Every activation runs on its own thread, so the event handler returns before navigation,
        // selection or file loading finishes.
        new Thread(new Runnable() {
            public final void run() {
                // Directories and ".." always navigate, whatever the mode; only plain files reach
                // selectPath or openFile.
                if (name.endsWith("/")||name.equals("..")) {
                    changeDirectory(name);
                }
                else if(pathTarget!=null){
                    selectPath(name);
                }
                else{
                    openFile(name);
                }
                    
            }
        }).start();
    }
    
    /**
     * opens the file to read the file using a FileConnection input stream
     * 
     * @param name File name to adjust the file url
     */
    public final void openFile(String name) {
        // Mode 0 (Choose) opens nothing; a file only gets through when pathTarget is set and
        // openEntryAsync sends it to selectPath instead.
        if (mode==0) return;
        // The file URL is built from the current currentDir, so this must run before any further
        // navigation.
        String str=toFileUrl(name);
        host.reserveMemory(12000L);
        FileConnection fc =null;
        // The host screen is shown and its page reset before the image loads, so the user sees the
        // page fill in.
        if(mode==2){//displays an image file
            display.setCurrent(host);
            host.resetView();
            host.setMenuState(1);
            host.page.content=new PageContent();
            host.page.url="";
            host.page.title=name;
            host.clearPage();
            LoadingScreen ls=new LoadingScreen();
            ls.attach(host, host.page);
            Image img=loadImage(str);
            if(img==null)
                ls.appendText("Picture format does not support images or too large"+name, null, null);
            else{
                String id=str;
                int w=img.getWidth();
                int h=img.getHeight();
                String key=id+"#"+w+","+h;
                ContentNode cn=new ContentNode(null,"img:",false,true);
                ls.addImage(id, w,h,false,cn,"");
                ls.addNode(cn);
                host.page.putImage(key,img);	
                host.setPageSize(img.getWidth(),img.getHeight());
            }
            host.refreshScreen();
            return;
        }        
        else if(mode==1){//open the text document
            // Unlike the picture branch, this one switches the display to the host only after the
            // whole text has been read.
            host.resetView();
            host.setMenuState(1);
            host.page.content=new PageContent();
            host.page.url="";
            host.page.title=name;
            host.clearPage();
            LoadingScreen ls=new LoadingScreen();
            ls.attach(host, host.page);
            InputStream is=null;
            InputStreamReader isr=null;
            try{
                fc = (FileConnection)Connector.open(str,Connector.READ);
                if(!fc.exists()){
                    ls.appendText("File does not exist "+name, null, null);
                }
                else{
                    // size is passed to host.reserveMemory before the stream is opened.
                    long size=fc.fileSize();
                    host.reserveMemory(size);
                    is=fc.openInputStream();

                    // reads the text in chunks of 512 characters
                    isr=new InputStreamReader(is);
                    char[] buf=new char[512];
                    int count;
                    // Text is decoded with the platform default encoding and appended 512
                    // characters at a time, with a screen refresh after each chunk, so long files
                    // appear step by step.
                    while((count=isr.read(buf))!=-1){
                            ls.appendText(new String(buf,0,count), null, null);
                            host.refreshScreen();
                    }
                    isr.close();
                    is.close();
                    fc.close();
                }
            }
            catch(Exception e){
                ls.appendText("Can not open the file "+name, null, null);
            }
            finally{
                // These closes repeat the ones in the normal path; a close that fails here is
                // ignored.
                if(isr!=null)
                    try{isr.close();}catch(IOException e){}
                if(is!=null)
                    try{is.close();}catch(IOException e){}
                if(fc!=null)
                    try{fc.close();}catch(IOException e){}
            }
            host.refreshScreen();
            display.setCurrent(host);
            return;
        }
        //audio
        else if(mode==3){
            // Audio and video share playMedia; only the isVideo flag differs.
            playMedia(str,false);
        }
        //video
        else if(mode==4){
            playMedia(str,true);
        }     
    }
    
    /**
     * plays the audio and video files
     * @param url URL of the file
     * @param isVideo whether to play the video
     */
    private void playMedia(String url,boolean isVideo){
        // Uses the display held by BrowserMenuController rather than this object's display field,
        // and passes this browser to the player.
        MediaPlayer player=new MediaPlayer(BrowserMenuController.display,this);
        // When play returns false, the player is closed and the user stays on the browser with an
        // alert.
        if(!player.play(url,isVideo)){
            player.close();
            showMessage("Can not open the player ");
        }
    }
    
    
    /*** load pictures*/
    private Image loadImage(String url){    
        // Returns null when the file is missing, is 1024000 bytes or larger, does not fit in free
        // memory plus 10240 bytes, or cannot be read or decoded.
        FileConnection fc =null;
        InputStream is=null;
        Image img=null;
        try{
            fc=(FileConnection)Connector.open(url,Connector.READ);   	
            if(!fc.exists()) return null;
            long size=fc.fileSize();
            // Files of 1024000 bytes or more are refused before any memory is reserved.
            if(size>=1024000){
                img=null;
                return null;
            }
            // For example, with 300000 bytes free, any file of 310240 bytes or more is skipped and
            // the method returns null.
            long fm=Runtime.getRuntime().freeMemory()+1024*10;
    	
            if(size>=fm){
                img=null;
            }
            else{
                host.reserveMemory(size+1024*10);
                is=fc.openInputStream();
                byte[] buffer=new byte[(int)size];
                int idx=0;
                // The whole file is read into one array in steps of at most 4096 bytes; a
                // 10000-byte file takes reads of 4096, 4096 and 1808 bytes.
                while(idx<size){
                    int len;
                    if(size-idx<1024*4)
                        len=is.read(buffer,idx,(int)(size-idx));
                    else
                        len=is.read(buffer,idx,1024*4);
                    host.reserveMemory(1024*10);
                    if(len==-1)
                        break;
                    idx+=len;
                }             	    	
                // Decoding happens only after the loop ends, either at the full size or at end of
                // stream.
                img=Image.createImage(buffer,0,buffer.length);
                is.close();
                fc.close();
            }
        }
        catch(Exception e){
        }
        finally{
            try{
            if(is!=null)
                is.close();
            if(fc!=null)
                fc.close();
            }
            catch(IOException e){}
        }
        return img;   	
    }

    /**
     * The argument must be null or a FileConnection, because the cast runs outside the try block;
     * close errors are ignored.
     */
    public static final void closeQuietly(final Object o){
        if(o==null) return;
        FileConnection fc=(FileConnection)o;
    	try{
            if(fc!=null)
                fc.close();
    	}
    	catch(Exception e){}
    }
    
    /**
     * Returns {InputStream, Integer file size, FileConnection}; the caller owns both the stream
     * and the connection and must close them.
     */
    public static final Object[] openStreamAndSize(String url){
    	FileConnection fc=null;
    	InputStream is=null;
        Object[] r=new Object[3];
    	try{
    		fc=(FileConnection)Connector.open(url,Connector.READ);   	
    		// A missing file gives null; after an exception, the array is still returned with the
    		// unset slots left null.
    		if(!fc.exists()){ fc.close(); return null; }
    		is=fc.openInputStream();
                r[0]=is;
                r[1]=new Integer((int)fc.fileSize());
                r[2]=fc;
    	}
    	catch(IOException e){
                // On an IOException, whatever was opened is closed here.
                if(is!=null)
                    try{is.close();}catch(IOException e1){}
                if(fc!=null)
                    try{fc.close();}catch(Exception e1){}	
    	}
    	catch(Exception e){
    	}
        return r;
    }

    /**
     * The listener is notified first, then the path is also stored on it; this cast requires
     * pathTarget to be a PathSelection.
     */
    public final void selectPath(final String name) { 		
        String str=toFileUrl(name);
        pathTarget.pathSelected(str);
        ((PathSelection)pathTarget).path=str;
        display.setCurrent(parentScreen);	    	
    }
    
    /**
     * creates a new file
     */
    public final void createEntryAsync(final String name, final boolean dir) {
        // Creates the entry and then re-lists on the same thread, so the new entry appears once
        // creation has finished or failed.
        new Thread(new Runnable() {
            public final void run() {
                createEntry(name, dir);
                refresh();
            }
        }).start();
    }

    /**
     * create a file
     */
    public final void createEntry(String fileName, boolean makeDirectory) {
        // fileName is replaced by its URL before anything can fail, so an error message shows the
        // full URL.
        FileConnection fc = null;
        try {
            fileName=toFileUrl(fileName);
            if (makeDirectory)
                fileName=fileName+"/"; 
            fc=(FileConnection)Connector.open(fileName,Connector.READ_WRITE);
            if(makeDirectory)
                fc.mkdir();
            else
                fc.create();   
            
        }
	
        catch (Exception e) {
            // Failures such as an existing name or a missing write permission end up in this
            // alert, and the list is refreshed afterwards.
            showMessage("Can not create files "+fileName);
        }
        finally{
            if(fc!=null)
                try{fc.close();}catch(IOException e){}
        }

    }

    /**
     * Runs the deletion and the following re-list on a new thread.
     */
    public final void deleteEntryAsync(final String path){ 
        new Thread(new Runnable() {
            public final void run() {
                deleteEntry(path);
            }
        }).start();
    }
    
    /**
     * Takes a full file URL, as stored in pendingPath or copyUrl; a path ending in ".." is refused
     * before any connection is opened.
     */
    public final void deleteEntry(String path) {
        if(path.endsWith("..")){
            showMessage("Can not be deleted (..) directory, the directory is not true.");
            return;
        }
        // A trailing slash marks a directory, which is deleted only when it is empty.
        if(path.endsWith("/"))
            deleteDirectory(path);
        else
            deleteFile(path);
        // Re-lists on every path after the ".." check, including after a failed delete.
        refresh();
    }

    
    /**
     * delete the folder
     */
    public final void deleteDirectory(String fileName) {
        // Opened read-write because FileConnection.delete requires write access.
        FileConnection fc=null;
        try {
            fc=(FileConnection)Connector.open(fileName,Connector.READ_WRITE);
            // Passing true also counts hidden entries, so a folder that holds only hidden files is
            // still treated as not empty.
            Enumeration e=fc.list("*",true);
            if(!e.hasMoreElements())
                fc.delete();
            else
                showMessage("Can not delete the directory is not empty ");
        }
        catch (Exception e) {
            showMessage("To delete the directory "+fileName+e.getMessage());
        }
        finally{
            if(fc!=null)
                try{fc.close();}catch(IOException e){}
        }
    }

    /**
     * deletes the file
     */
    public final void deleteFile(String fileName) {
        // Deletes a single file at the given URL and reports any failure with the exception
        // message.
        FileConnection fc=null;
        try {
            fc=(FileConnection)Connector.open(fileName,Connector.READ_WRITE);
            fc.delete();
        }
        catch (Exception e) {
            showMessage("Can not delete files "+fileName+e.getMessage());
        }
        finally{
            if(fc!=null)
                try{fc.close();}catch(IOException e){}
        }
    }
    
    /**
     * save the data to a local file
     * */
    public final void saveFileAsync(final String name,final byte[] data){
        // Writes on a new thread; the caller calls refreshAsync separately, so the listing can run
        // before the write ends.
        new Thread(new Runnable() {
            public final void run() {
                writeFile(name,data);
            }
        }).start();
    }
    
    /**
     * Takes a bare name, which is resolved against currentDir.
     */
    public final void writeFile(String name,byte[] data){
        FileConnection fc=null;
        OutputStream os=null;
        try{ 
            String fileUrl = toFileUrl(name);
            fc=(FileConnection)Connector.open(fileUrl,Connector.READ_WRITE);
            // An existing file is cut to zero length before writing, so a shorter new content
            // leaves no old bytes behind; a null data array makes write throw, which is caught and
            // reported.
            if(!fc.exists())
                fc.create();
            else
                fc.truncate(0);
            os=fc.openOutputStream();
            os.write(data);
            os.flush();
            os.close();
        }
        catch(Exception e){
            showMessage("Save the file error "+e.getMessage());   
        }
        finally{
            if(os!=null)
                try{os.close();}catch(IOException e){}
            if(fc!=null)
                try{fc.close();}catch(IOException e){}
        }
    }
    /**
     *  displays file properties 
     */
    public final void showPropertiesAsync(final String fileName) {
        // Reads the properties on a new thread, then shows them as a Form.
        new Thread(new Runnable() {
            public final void run() {
                showProperties(fileName);
            }
        }).start();
    }

    /**
     * displays file property information
     */
    public final void showProperties(String fileName){ 
        // ".." has no properties to show, so nothing happens.
        if(fileName.equals("..")) return;
		
        FileConnection fc=null;
        try {
            // Opened read-write, so an entry without write access falls into the catch and shows
            // the access message.
            fc=(FileConnection)Connector.open(toFileUrl(fileName),Connector.READ_WRITE);
            Form f=new Form("Properties:"+fileName);
            // resource location
            f.append("Location: "+currentDir);
            // resource type
            f.append("Type: "+( (fc.isDirectory()) ? "Contents ":"File "));
            // file size
            f.append("Size: "+(fc.isDirectory() ? fc.directorySize(false) : fc.fileSize()));
            // allows access
            ChoiceGroup c=new ChoiceGroup("Permissions: ",ChoiceGroup.MULTIPLE,new String[]{"Readable ","Writable ","Hide "},null);
            // The check boxes show the current flags only; nothing reads them back.
            c.setSelectedFlags(new boolean[] {fc.canRead(),fc.canWrite(),fc.isHidden()});
            f.append(c);
            // the last update time
            f.append("Updated: "+formatDate(fc.lastModified()));
            // adds the cancel button
            f.addCommand(cancelCommand);
            f.setCommandListener(this);
            // Closing before the Form is shown releases the connection; the second close in
            // finally then fails silently.
            fc.close();
            display.setCurrent(f);
        } catch (Exception e) {
            showMessage("Do not have access to documents "+fileName);
        }
        finally{
            if(fc!=null)
                try{fc.close();}catch(IOException e){}
        }
    }

    /**
     * file renaming operation
     */
    public final void renameAsync(final String name, final String path) {
        // Re-lists before showing the result, so the Alert appears over the updated list and
        // refresh does not replace it.
        new Thread(new Runnable() {
            public final void run() {
                boolean result = renameEntry(name, path);
                // result picks one of two fixed messages.
                refresh();
                if(result){
                    showMessage("重命名成功!");
                }
                else{
                    showMessage("重命名失败!");
                }
            }
        }).start();
    }
    
    /**
     * renames the file
     */
    public final boolean renameEntry(String name, String path) {
        // name must be a bare new name with no directory part, as FileConnection.rename requires;
        // path is the old entry name in currentDir.
        FileConnection fc=null;
        boolean result = true;
        try {
            String realPath = toFileUrl(path);
            fc=(FileConnection)Connector.open(realPath,Connector.READ_WRITE);
            // Any failure, such as a taken name or a read-only file, makes the method return
            // false.
            fc.rename(name);
            result = true;
        }
        catch (Exception e) {
            result = false;
        }
        finally{
            if(fc!=null)
                try{fc.close();}catch(IOException e){}
        }
        return result;
    }

    /**
     * pastes the copied or cut file into the current directory
     * param move false to copy operation, true to move operation
     * */
    private void pasteAsync(final boolean move) { 	
        // Runs the paste on a new thread; the copy, the optional delete of the source and the
        // re-list happen in order on that thread.
        new Thread(new Runnable() {
            public final void run() {
                String target = toFileUrl(copyName);
                boolean copied = copyFile(copyUrl, target);
                // For a cut, the source is deleted only after a successful copy; deleteEntry also
                // re-lists.
                if(move && copied){
                    deleteEntry(copyUrl);
                }
                refresh();
                // The clipboard is cleared after every paste; a second paste then resolves a null
                // name to "", which copyFile rejects and returns false.
                copyName=null;
                copyUrl=null;
            }
        }).start();    	
    }
    
    /**
     * copies a file; false when it is not copied whole
     */
    private boolean copyFile(String source,String target){ 
        // Null or empty URLs return false before any connection is opened.
        if(source==null||source.length()==0) return false;
        if(target==null||target.length()==0) return false;
        FileConnection fc = null;
        FileConnection fcTarget = null;
        OutputStream os = null;
        InputStream is = null;

        try {
            fc = (FileConnection)Connector.open(source, Connector.READ);
            if(!fc.exists()){
                return false;//not exist
            }
            is = fc.openInputStream();
				
            fcTarget = (FileConnection)Connector.open(target, Connector.READ_WRITE);
            // An existing target is deleted and created again, so its old content never remains.
            if(!fcTarget.exists()){//create a file if the file does not exist
                fcTarget.create();
            }else{
                fcTarget.delete();
                fcTarget.create();
            }
            os = fcTarget.openOutputStream();
            // Copies in 1024-byte chunks, flushing after each write; true is returned only after
            // all streams have closed normally.
            byte[] buffer=new byte[1024];
            int count;
            while((count=is.read(buffer))!= -1){
                os.write(buffer,0,count);
                os.flush();
            }
            os.close();
            is.close();
            fcTarget.close();
            fc.close();    
            return true;
        }catch (Exception e) {
            return false;
        }finally{
            if(os!= null){
                try{
                    os.close();
                }catch(Exception e){
				
                }
            }
            if(fcTarget != null){
                try{
                    fcTarget.close();
                }catch(Exception e){
				
                }
            }
            if(is != null){
                try{
                    is.close();
                }catch(Exception e){
				
                }
            }
            if(fc != null){
                try{
                    fc.close();
                }catch(Exception e){
				
                }
            }
        }
    }
    
    /**
     * Commands from every Form this object listens to arrive here and are told apart by identity;
     * Forms that share an OK label use different Command objects.
     */
    public final void commandAction(Command c, Displayable d) {
        // Cancelling an overwrite prompt returns to the list without saving.
        if(cancelTipsCommand==c){
            display.setCurrent(this);
            return;
        }
        else if(c==newCommand){
            // create a new file or folder
            String name=nameField.getString();
            if(name==null||name.length()==0) {
                showMessage("File name can not be empty ");
                return;
            }
            // Choice index 0 is "File "; any other selection creates a directory.
            createEntryAsync(name,typeChoice.getSelectedIndex()!=0);
            // Runs right after the creation thread starts; the commands are taken off the New form
            // before refresh makes the list current.
            display.getCurrent().removeCommand(newCommand);
            display.getCurrent().removeCommand(cancelCommand);       
        }
        else if(c==cancelCommand){
            // cancels the operation
            refreshAsync();
        }
        else if(c==confirmDeleteCommand){
            // confirms the deletion
            deleteEntryAsync(pendingPath);
            // Only the Form reference is cleared; the delete itself and the re-list run on the new
            // thread.
            deleteForm=null;
        }
        else if(c==cancelDeleteCommand){
            // enter cancel the deletion
            display.setCurrent(this);
            deleteForm=null;
            pendingPath=null;
        }
        else if(c==saveCommand||c==confirmOverwriteCommand){//preservation files
            // A set sourceUrl means a download is saved; otherwise the in-memory fileData is
            // written.
            if(sourceUrl!=null){//handles the file download
                String name=nameField.getString();
                if(name==null||name.length()==0) {
                    showMessage("File name can not be empty ");
                    return;
                }
                // cuts off invalid parts of the file name
                name=sanitizeFileName(name);
                // The URL uses the name after it has been cut at ? or # and shortened.
                String url=toFileUrl(name);
                // Remembers this directory so the next save opens here.
                SettingsStore.putString("dwpath", currentDir);
                // A new download entry is made with the numeric fields set to 0L, 0L and -1.
                DownloadEntry entry=new DownloadEntry(sourceUrl, sourceType, sourceMeta, name, url, 0L, 0L, -1);
                Vector downloads;
                // looks for a matching download that already exists
                if ((downloads = SettingsStore.loadEntries()) != null) {
                    for (int j = 0; j < downloads.size(); j++) {
                        DownloadEntry existing = (DownloadEntry) downloads.elementAt(j);
                        if (entry.matches(existing)) {
                            showMessage("Download the file already exists, please download from the Download Manager, ");
                            return;
                        }
                    }
                }
                // determine whether a file already exists, saving it covers cover action
                if(fileExists(url)&&c!=confirmOverwriteCommand){
                    showConfirm("To cover the local papers do? ", confirmOverwriteCommand);
                    return;   
                }
                else if(c==confirmOverwriteCommand){
                    // The confirmed overwrite deletes the old file first; deleteEntry also
                    // re-lists, but an Alert or Form showing stays current.
                    deleteEntry(url);
                }
                // if another download is running, queues this one and shows the download list
                if(host.activeForm!=null&&!host.activeForm.finished){
                    // The entry is stored even when another download is running, and an Alert then
                    // returns to this browser.
                    SettingsStore.addDownload(entry);
                    new DownloadCanvas(display,host,host);
                    Utils.showAlert(display,"There are download files, download the file to join the queue. ",this);
                }
                else{
                    //displays the form of the download status, and the operation of the download
                    SettingsStore.addDownload(entry);
                    // The download form leads to a DownloadCanvas both on cancel and when done,
                    // and it starts at once.
                    DownForm form=new DownForm(display,entry,host);
                    form.setOwner(this);
                    DownloadCanvas dc=new DownloadCanvas(display,host,host);
                    form.cancelScreen=dc;
                    form.nextScreen=dc;
                    host.activeForm=form;
                    display.setCurrent(form);
                    form.start();
                }
            }
            else{
                //saves the file data to a local directory
                String name=nameField.getString();
                if(name==null||name.length()==0) {
                    showMessage("File name can not be empty ");
                    return;
                }
                // This path writes the name as typed, without sanitizeFileName, so ? and # are
                // kept.
                saveFileAsync(name,fileData);
                display.getCurrent().removeCommand(newCommand);
                display.getCurrent().removeCommand(cancelCommand); 
                refreshAsync();
            } 
        }
        else if(c==renameCommand){
            // performs rename files
            String name=nameField.getString();
            if(name==null||name.length()==0) {
                showMessage("File name can not be empty ");
                return;
            }
            // renameSource still holds the name chosen when the Rename form opened.
            renameAsync(name,renameSource);
            display.getCurrent().removeCommand(renameCommand);
            display.getCurrent().removeCommand(cancelCommand); 
        }
    }
    
    /** find a file name of the invalid characters
     * @param name
     * @return
     */
    private String sanitizeFileName(String name){
        // cuts the name at ? or #
        int p =-1;
        // Cuts the name at the first ? and then at the first #; for example, "song.mp3?x=1#a"
        // becomes "song.mp3".
        if((p = name.indexOf("?")) != -1){
            name = name.substring(0,p);
        }
        if((p = name.indexOf("#")) != -1){
            name = name.substring(0,p);
        }
        // limits the file name can not exceed a certain length
       if(name.length() > 32){
            // A 40-character name keeps its first 32 characters, which can drop the extension.
            name = name.substring(0,32);
        }
       return name;
    }
    
    /**
     * Sets the shared state for the chosen item, then either opens a Form whose command returns to
     * commandAction or starts the work on a thread.
     */
    public final void handleMenuAction(MenuItem item,Displayable d){
        // Mode 0 lets a file reach selectPath only when pathTarget is set; directories still
        // navigate.
        if(item==chooseItem){
            mode=0;
            openEntryAsync(selectedEntryName(d));
        }
        else if(item==propertiesItem){
            // The selected name is read now, on the UI thread, before the work starts on the new
            // thread.
            showPropertiesAsync(selectedEntryName(d));
        }
        else if(item==newItem){
            // A fresh nameField and typeChoice are made for every New form; commandAction reads
            // them when the form's command is chosen.
            Form f=new Form("New Document");
            nameField = new TextField("Input file name ", null, 256, TextField.ANY);
            // The order of the choices matters: index 0 is a file, index 1 a directory.
            typeChoice = new ChoiceGroup("File Types ", ChoiceGroup.EXCLUSIVE,new String[] { "File ", "Contents "},new Image[]{fileIcon,folderIcon});
            f.append(nameField);
            f.append(typeChoice);
            f.addCommand(newCommand);
            f.addCommand(cancelCommand);
            f.setCommandListener(this);
            display.setCurrent(f);
        }
        else if(item==removeItem){
            // With no selection, "/" is returned, which toFileUrl turns into the current
            // directory's own URL.
            pendingPath=selectedEntryName(d);
            pendingPath=toFileUrl(pendingPath);
            deleteForm=new Form("Delete Files ");
            deleteForm.append("Delete Files "+pendingPath+"Sure?");
            deleteForm.addCommand(confirmDeleteCommand);
            deleteForm.addCommand(cancelDeleteCommand);
            deleteForm.setCommandListener(this);
            display.setCurrent(deleteForm);
        }
        else if(item==saveItem){
            // saves the file
            if(currentDir!=null&&currentDir.equals("/")){
                // The root level lists only file system roots, so saving there is refused.
                Utils.showAlert(display,"Can not be preserved in the root directory ",this);
                return;
            }
            Form f=new Form("Save the file ");
            f.append("Note: 1- part of the phone when asked to preserve documents were not jar, jad or rms as a suffix, or else there will be .2- error, save the file name can not contain /, \\ ,?,#,:,$,* special Characters, or will go wrong.");
            // A download suggests defaultFileName, while saving data suggests defaultName.
            if(sourceUrl!=null)// for a download
                nameField = new TextField("Input file name ", defaultFileName, 256, TextField.ANY);
            else
                nameField = new TextField("Input file name ", defaultName, 256, TextField.ANY);
            f.append(nameField);
            f.addCommand(saveCommand);
            f.addCommand(cancelCommand);
            f.setCommandListener(this);
            display.setCurrent(f);
        }
        else if(item==exportItem){
            // Export writes a fixed-name file into the current directory; the Alert then returns
            // to parentScreen, not to the browser.
            new Thread(){
                public final void run(){
                    boolean success=saveFavorites();
                    refresh();
                    if(success)
                        Utils.showAlert(display,"导出成功",parentScreen);
                    else
                        Utils.showAlert(display,"导出失败",parentScreen);
                }
            }.start();   
        }
        else if(item==importItem){
            // Import reads the selected file, then reloads parentScreen; parentScreen must be a
            // BookmarkScreen for these casts to work.
            new Thread(){
                public final void run(){
                    // The reload runs whether the import worked or not, since bookmarks may
                    // already have been cleared and partly stored.
                    boolean success=loadFavorites();
                    ((BookmarkScreen)parentScreen).reload();
                    ((BookmarkScreen)parentScreen).setPath("");
                    refresh();
                    if(success)
                        Utils.showAlert(display,"导出成功",parentScreen);
                    else
                        Utils.showAlert(display,"导出失败",parentScreen);
                }
            }.start();
        }
        else if(item==pictureItem){
            // The four open items differ only in the mode they set before opening the selected
            // entry.
            mode=2;
            openEntryAsync(selectedEntryName(d));    	
        }
        else if(item==textItem){
            mode=1;
            openEntryAsync(selectedEntryName(d));
    	   
        }
        else if(item==musicItem){
            mode=3;
            openEntryAsync(selectedEntryName(d));	
        }
        else if(item==videoItem){
            mode=4;
            openEntryAsync(selectedEntryName(d));
        }
        else if(item==renameItem){
            // renames the file
            Form f=new Form("Rename ");
            // The selection is stored now, because the list may change before the Rename command
            // arrives.
            renameSource=selectedEntryName(d);
            // ".." is the parent link, not a real entry, so renaming it is refused.
            if("..".equals(renameSource)){
                Utils.showAlert(display,"Selected item is not true directory or file, the operation is invalid! ",this);
                return;
            }
            nameField = new TextField("Input file name ",renameSource, 256, TextField.ANY);
            f.append(nameField);
            f.addCommand(renameCommand);
            f.addCommand(cancelCommand);
            f.setCommandListener(this);
            display.setCurrent(f);
            
        }
        else if(item==copyItem){
            // The URL is fixed at copy time, so the user can change directory before pasting.
            clipboardMode=0;
            copyName=selectedEntryName(d);
            copyUrl=toFileUrl(copyName);
            showMessage("Select the target folder after the paste ");	
        }
        else if(item==cutItem){
            // Same as Copy, but mode 1 makes paste delete the source after a successful copy.
            clipboardMode= 1;
            copyName=selectedEntryName(d);
            copyUrl=toFileUrl(copyName);	    	
            showMessage("Select the target folder after the paste ");
        }
        else if(item==pasteItem){
            // Pastes into whatever directory is shown at the time Paste is chosen.
            if(clipboardMode==0)
                pasteAsync(false);
            else
                pasteAsync(true);
        }
        else if(item==backItem){
            // At the root there is no parent to go to, so Back leaves the browser.
            if("/".equals(currentDir)){
                display.setCurrent(parentScreen);
            }
            else{
            	changeDirectory("..");
            }
        }
        else if(item==cancelItem){
            // Leaves the browser without any file operation.
            display.setCurrent(parentScreen);
        }
    }
    
    /**
     * builds the file url of a name in the current directory
     */
    public final String toFileUrl(String name) {
        if(name==null) return "";
        if(name.startsWith("/")){
            name=name.substring(1);
        }
        // When currentDir already starts with a slash, only two slashes are used, so the URL
        // always has exactly three.
        String url="file:///";
        if(currentDir.startsWith("/")) url="file://";	
        String str=url+currentDir+name;
        return str;
    }
    
    /**
     * gets the name of the selected entry that is the file or folder name
     */
    public final String selectedEntryName(Displayable d) {
        // Returns "/" when the list is empty or nothing is selected, which callers then resolve to
        // the current directory itself.
        int count=fileList.count();	
        if(count>0){
            BookmarkNode bn=fileList.selectedNode();
            if(bn!=null)
                return bn.name;	
            else
                return "/";
        }
        else return "/";
    }
    
    
    /**
     * Every message returns to this browser once the Alert is dismissed.
     */
    public final void showMessage(String msg){
        Utils.showAlert(display,msg,this);
    }
    
    /**
     * Builds "year/month/day hour:minute:second" in the default time zone, without zero padding;
     * for example, a time of five past nine and three seconds prints as 9:5:3.
     */
    public final String formatDate(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        StringBuffer result = new StringBuffer();

        result.append(cal.get(Calendar.YEAR)).append('/');
        // Calendar months start at 0, hence the +1.
        result.append(cal.get(Calendar.MONTH)+1).append('/');
        result.append(cal.get(Calendar.DAY_OF_MONTH));
        result.append(' ');
        result.append(cal.get(Calendar.HOUR_OF_DAY)).append(':');
        result.append(cal.get(Calendar.MINUTE)).append(':');
        result.append(cal.get(Calendar.SECOND));
        return result.toString();
    }
    
    public final void paint(Graphics g){
        // The whole screen is cleared to white before the list is drawn, so rows from an earlier
        // frame do not show through.
        g.setClip(0,0,screenWidth,screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0,0,screenWidth,screenHeight);
        // draws list
        fileList.paint(g);
		
        // draws the background of the Bar
        g.setStrokeStyle(Graphics.SOLID);
		
        // top toolbar
        g.setClip(0,0,screenWidth,screenHeight);
        // The bars are drawn after the list, so they cover any rows that reach into the bar areas.
        Utils.drawBar(BrowserMenuController.themeColors[0],g,null,0,screenWidth,0,barHeight);
		
        // lower toolbar
        Utils.drawBar(BrowserMenuController.themeColors[0],g,null,0,screenWidth,screenHeight-barHeight,barHeight+1);
        g.setColor(0x999999);
		
        g.setStrokeStyle(Graphics.DOTTED);
        // draws the horizontal line
        g.drawLine(0,barHeight,screenWidth,barHeight);
        g.drawLine(0,screenHeight-barHeight,screenWidth,screenHeight-barHeight);
        
        // The title shows the current directory URL after a listing; before that it shows the
        // fixed initial text.
        g.setColor(BrowserMenuController.themeColors[22]);
        g.drawString(title,2,1,Graphics.TOP|Graphics.LEFT);
        
        // The menu is drawn last, so an open menu sits above the list and both bars.
        commandBar.paint(g);
    
    }
    
    /**
     * Every visible change goes through here; it asks the inherited canvas to redraw.
     */
    private void refreshView() {
        redraw();
    }
    
    /**
     * Key presses are passed on unchanged.
     */
    public final void handleKeyPressed(int virtualKey){
        handleKey(virtualKey);
    }
    
    /**
     * State 1 of commandBar means the menu is open and keys go to handleMenuKey; in any other
     * state, keys move through the list.
     */
    public final void handleKey(int virtualKey){
        Utils.noteKey(virtualKey);
        // The sentinel equals no game action, so if getGameAction throws for an unmapped key, only
        // the number-key checks can match.
        int gameAction = -9993999;

        try{
            gameAction = getGameAction(virtualKey);
        }catch(Exception e){}

        // The left soft key and the 0 key toggle the menu between state 1 (open) and state 2
        // (closed).
        if (virtualKey == Utils.leftSoftKey || virtualKey == KEY_NUM0) {
            if (null != this.commandBar.leftItem) {
                setMenuState(this.commandBar.state == 1
                        ? 2
                        : 1);
                refreshView();
                return;
            }
        } else if ((virtualKey == Utils.rightSoftKey) && null != this.commandBar.rightItem) {

            // The right soft key runs its item directly, whether the menu is open or not.
            MenuItem item = null;
            if (null != (this.commandBar.rightItem)) {
                item = this.commandBar.rightItem;
            }
            if (null != item) {
                handleMenuAction(item,this);
            }
            refreshView();
            return;
        }
        // FIRE or 5 activates the selection, 2 and 8 move it, 4 and 6 scroll, and 1 and 3 page.
        if (this.commandBar.state != 1) {
            if (gameAction == FIRE || virtualKey == KEY_NUM5) {
                // activates the selected cell;
                BookmarkNode node=fileList.selectedNode();
                openEntryAsync(node.name);
            } else if (gameAction == UP  || virtualKey == KEY_NUM2) {
                fileList.selectPrevious();
            } else if (gameAction == DOWN  || virtualKey == KEY_NUM8) {
                fileList.selectNext();
            } else if (gameAction == RIGHT  || virtualKey == KEY_NUM6) {
                fileList.scroll(true);
            } else if (gameAction == LEFT  || virtualKey == KEY_NUM4) {
                fileList.scroll(false);
            } else if (virtualKey == KEY_NUM3) {
                fileList.pageDown();
            } else if (virtualKey == KEY_NUM1) {
                fileList.pageUp();
            }
        } else if (this.commandBar.state == 1) {
            handleMenuKey(virtualKey);
        }
        refreshView();
        return;
    }    

    /**
     * While the menu is open, keys move through it, open or close submenus, and run items.
     */
    public final void handleMenuKey(int virtualKey){
        
        // Number keys keep their codes and other keys become game actions, so both kinds can be
        // compared in the same variable.
        if(virtualKey<KEY_NUM0||virtualKey>KEY_NUM9) 
             virtualKey=getGameAction(virtualKey);
        // Running an item closes the menu through setMenuState(2); with no item selected, a
        // submenu is opened instead.
        if (virtualKey == FIRE || virtualKey == KEY_NUM5) {
            MenuItem item = commandBar.getSelectedItem();
            if (null != item) {
                handleMenuAction(item,this);
                setMenuState(2);
            } else {
                commandBar.openSubmenu();
            }
        } else if (virtualKey == RIGHT  || virtualKey == KEY_NUM6) {
            if (null == commandBar.getSelectedItem()) {
                commandBar.openSubmenu();
            }
        } else if (virtualKey == LEFT  || virtualKey == KEY_NUM4) {
            commandBar.closeSubmenu();
        } else if (virtualKey == UP  || virtualKey == KEY_NUM2) {
            // selects the previous menu item
            commandBar.state = 1;
            // Moving the selection keeps the menu open.
            commandBar.selectPrevious();
        } else if (virtualKey == DOWN  || virtualKey == KEY_NUM8) {
            commandBar.state = 1;
            commandBar.selectNext();
        }
        refreshView();
        return;
    }
    
    /**
     * Every change of state also moves the menu selection back to the first item and closes any
     * open submenu.
     */
    public final void setMenuState(int menuState) {
        commandBar.selectedIndex = 0;
        commandBar.setOpenItem(null);
        commandBar.state = menuState;

        refreshView();

    }
    
    /**
     * State 2 (menu closed) sends taps to the list and the bottom bar; in any other state, taps go
     * to the menu.
     */
    public final void pointerPressed(int x, int y){
        lastPointerY=y;
        // Only the press point is stored; later drags are compared against it.
        if(commandBar.state == 2) {
        
            // activates the Toolbar 
            if(y<screenHeight-barHeight){
            	    // A tap on a row selects it and acts as a 5 key press, so one tap both selects
            	    // and opens.
            	    BookmarkNode it = fileList.nodeAt(x,y);
            	    if(it!=null){
                        fileList.selectNode(it);
                        keyPressed(KEY_NUM5);
                        refreshView();
            	    }
            	    else{
                        // A tap below the last row scrolls one step toward the tap, measured from
                        // the selected row's y position.
                        if(fileList.selectedY > y) {
                            fileList.scroll(false);
                        } else if(fileList.selectedY < y) {
                            fileList.scroll(true);
                        }
                        refreshView();
            	    }
            	    return;
            }
            else if(y>screenHeight-barHeight){
                // The left soft key area opens the menu, and the right soft key area acts like the
                // right soft key.
                if(x<commandBar.softKeyWidth&&commandBar.leftItem!=null){
                    setMenuState(1);
                    return;
                }
                else if(x>screenWidth-commandBar.softKeyWidth&&commandBar.rightItem!=null) {
                    handleKey(Utils.rightSoftKey);
                    return;
                }
            }
        }    
        else{
            MenuItem it;
            // With the menu open, tapping an item with a submenu keeps the menu open so its
            // submenu can show. Tapping any other item runs it and closes the menu, and tapping
            // anywhere else also closes it.
            if((it=commandBar.itemAt(x,y))!=null){
                if (!it.children.isEmpty()) {
                    commandBar.state = 1;
                } else {
                    handleMenuAction(it,this);
                    commandBar.state = 2;
                }   
            }
            else{
                commandBar.state = 2;
            }
            refreshView();
        }
    }

    /**
     * Each drag event scrolls one step; the direction comes from the current y compared with where
     * the press began.
     */
    public final void pointerDragged(int x,int y){
        if(y>lastPointerY) {
            fileList.scroll(true);
        } else if(y<lastPointerY) {
            fileList.scroll(false);
        }
        refreshView();
    }

    /**
     * determines if the file exists
     * @param filePath
     * @return
     */
    public final boolean fileExists(String filePath) {
        // Any failure, such as a bad URL or a security error, counts as the file not existing.
        boolean result = false;
        FileConnection fc = null;
        try {
            // Read access is enough to check that the file exists.
            fc = (FileConnection) Connector.open(filePath, Connector.READ);
            result = fc.exists();
            fc.close();
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * confirmed operation prompts
     * @param message
     * @param continueCommand
     */
    public final void showConfirm(String message,Command continueCommand){
        // A null message is replaced by a general question.
        if(message==null){
            message="Do you want to continue to operate? ";
        }
        Form f=new Form("Tips ");
        f.append(message);
        // The continue command comes from the caller, while cancelling always returns to this
        // browser.
        f.addCommand(continueCommand);
        f.addCommand(cancelTipsCommand);
        f.setCommandListener(this);
        display.setCurrent(f);    
    }

    /**
     * export bookmarks to a file in the current directory
     * @return
     */
    public final boolean saveFavorites(){
        // Returns true only after every record and the end marker have been written and flushed.
        boolean result=false;
        // The export always goes to this fixed name in the current directory, replacing any
        // earlier export there.
        String fn="browser_java_fav.dat";
        String url=toFileUrl(fn);
        FileConnection fc=null;
        DataOutputStream out=null;
        try{
            fc=(FileConnection)Connector.open(url,Connector.READ_WRITE);
            // replaces an existing file
            if(fc.exists()){
                // Delete and create give an empty file, so no bytes from a longer earlier export
                // remain.
                fc.delete();
                fc.create();
            }
            else{
                fc.create();
            }
            // The bookmark list is loaded only after the target file is ready.
            BookmarkRecord[] records= SettingsStore.loadBookmarks();
            out=new DataOutputStream(fc.openOutputStream());
            // Layout: the bytes 'u' and 'c', a short version value, a record count, then for each
            // record an int, three UTF strings and a boolean, and finally the byte 0xff.
            out.writeByte('u');
            out.writeByte('c');
            out.writeShort(0x0510);
            out.writeInt(records.length);
            // records in sequence
            for(int i=0;i<records.length;i++){
                out.writeInt(records[i].index);
                out.writeUTF(records[i].url);
                out.writeUTF(records[i].parentId);
                out.writeUTF(records[i].name);
                out.writeBoolean(records[i].useWap);
            }
            // The end byte lets loadFavorites tell a complete file from a cut-off one.
            out.writeByte(0xff);
            out.flush();
            result=true;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            try{
                if(out!=null)
                    out.close();
                if(fc!=null)
                    fc.close();
            }
            catch(Exception e){}
        }
        return result;
    }

    /**
     * import bookmark
     * */
    public final boolean loadFavorites(){
        // Reads the file selected in the list, not the fixed export name, so any entry chosen by
        // the user is tried.
        boolean result=false;
        // With nothing selected the name is "/", which resolves to the current directory and fails
        // to open as a stream.
        String fn=selectedEntryName(this);
        String url=toFileUrl(fn);
        FileConnection fc=null;
        DataInputStream in=null;
        try{
            // A missing file returns false before any bookmarks are touched.
            fc=(FileConnection)Connector.open(url,Connector.READ_WRITE);
            if(!fc.exists()){
                return false;
            }
            in=new DataInputStream(fc.openInputStream());
            byte start=in.readByte();
            byte start2=in.readByte();
            short ver=in.readShort();
            // 117 and 99 are the byte values of 'u' and 'c', and the version must equal the
            // exported value exactly; otherwise nothing is changed and the result is false.
            if(start==117&&start2==99&&ver==0x0510){
                ((BookmarkScreen)parentScreen).clearBookmarks();
                // Existing bookmarks were cleared just before this, so a read error partway leaves
                // only the records stored before it, and the result is false.
                int count=in.readInt();
                for(int i=0;i<count;i++){
                    // The stored int is read and dropped; each bookmark is stored with -1 instead.
                    in.readInt();
                    String bookmarkUrl=in.readUTF();
                    String parentId=in.readUTF();
                    String name=in.readUTF();
                    boolean useWap=in.readBoolean();
                    // Each record is stored as soon as it is read, in file order.
                    SettingsStore.storeBookmark(-1, name, bookmarkUrl, parentId, useWap);
                }
                // 0xff read as a signed byte is -1, so only a complete file sets the result to
                // true.
                byte end=in.readByte();
                if(end==-1){
                    result=true;
                }
            }
        }
	catch(Exception e){
            e.printStackTrace();
        }
	finally{
            try{
                if(in!=null)
                    in.close();
                if(fc!=null)
                    fc.close();
            }
            catch(Exception e){}
        }
        return result;	
    }
}
