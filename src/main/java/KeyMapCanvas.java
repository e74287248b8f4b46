/*
 * Lets the user rebind browser actions to phone keys and keeps the bindings in a stored string.
 * When built with a Display and host, the canvas shows one row per action with its current key. UP
 * and DOWN move the selection, and any other positive key code is assigned to the selected row; a
 * preceding '#' makes it a "#+" combination. Save writes the key column through SettingsStore and
 * gives the host a fresh table of codes, while the no-arg constructor builds that table straight
 * from the stored string. All methods rely on labels and keys sharing the same row order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class KeyMapCanvas extends Canvas implements CommandListener{

	 private Display display;
	 
	 private AppHost host;
	 /**
	  * Each row is {bound key text, action name}. Key text is a digit, "*", "#", a "#+"
	  * combination, a decimal key code, or empty.
	  */
	 private String[][] labels;
	 /**
	  * Selected row; UP and DOWN wrap it between 0 and labels.length-1.
	  */
	 private int cur = 0;

	 /**
	  * One row per action as {bound code, default code}; column 0 is rebuilt from the label texts
	  * by str2KeyValue.
	  */
	 public int[][] keys;
	 /**
	  * Scroll offset in pixels, subtracted from every row's y when painting.
	  */
	 private int shift = 0;
  
	 private int rowHeight = Font.getDefaultFont().getHeight() + 1;
	 /**
	  * True after a '#' press while the next key is awaited; sharpTime holds when that '#' came.
	  */
	 private boolean sharpPending;
	 private long sharpTime = 0;
  
	 public static String pref = "#+";
	 private int size = 0;
	 
	 public KeyMapCanvas()
	 {
		 this.init();
		 
		 // size must be set before readSetting, which stops once it has filled size rows. Here
		 // labels is null, so only keys is filled.
		 size = this.keys.length;  
		 
		 // Restore the user-defined numeric key that was previously saved
		 this.readSetting();
	 }
  
	 public KeyMapCanvas(Display display, AppHost host)
	 {
		 this.display = display;
		 this.host = host;
		 this.addCommand(new Command("Save ", Command.OK, 1));
		 this.addCommand(new Command("Restore default", Command.HELP, 1));
		 this.addCommand(new Command("Back", Command.OK, 2));
		 this.setCommandListener(this);
   
		 this.initLabels();
		 
		 // This instance has no keys table, so readSetting fills only the label column.
		 size = this.labels.length;

		 // Restore the user-defined numeric key that was previously saved
		 this.readSetting();
	 }

	 private void initLabels()
	 {
		 this.labels = new String[][]{
				 {"0", "Menu "},
				 {"1", "Pate Top / Bottom"},
				 {"2", "Move Up "},
				 {"3", "Window switch "},
				 {"4", "On page "},
				 {"5", "Confirmation "},
				 {"6", "Next "},
				 {"7", "Back "},
				 {"8", "Down "},
				 {"9", "Forward "},
				 
				 {"*", "Refresh "},
				 {"#+0", "Since the losers "},
				 {"#+1", "Recommended "},
				 {"#+2", "Bookmarks "},
				 {"#+3", "Background "},
				 {"#+4", "Rotate"},
				 {"#+5", "Search "},
				 {"#+6", "Collection "},
				 {"#+7", "System "},
				 {"#+8", "Picture "},
				 {"#+9", "Copy "},
				 {"#+*", "Open rolling news"},
				 {"#+#", "Cut the status bar"},
				 
				 {"", "On the slide"},
				 {"", "Down "},
				 
				 {"", "Page Info"},
				 
				 {"", "Clear Cache"},
				 
				 {"", "Download "},
				 
				 {"", "Home"}
		 };
	 }
  
	 private void init()
	 {  
		 this.keys = new int[][]{
				 {'0', '0'},
				 {'1', '1'},
				 {'2', '2'},
				 {'3', '3'},
				 {'4', '4'},
				 {'5', '5'},
				 {'6', '6'},
				 {'7', '7'},
				 {'8', '8'},
				 {'9', '9'},
				 {'*', '*'},
				 
				 // "#+" combinations use negative codes
				 {-1001, -1001},
				 {-1002, -1002},
				 {-1003, -1003},
				 {-1004, -1004},
				 {-1005, -1005},
				 {-1006, -1006},
				 {-1007, -1007},
				 {-1008, -1008},
				 {-1009, -1009},
				 {-1010, -1010},
				 
				 {-1011, -1011},
				 {-1012, -1012},
				 
				 {-1013, -1013},
				 {-1014, -1014},
				 
				 {-1015, -1015},
				 {-1017, -1017},
				 {-1016, -1016},
				 {-1018, -1018},
		 };
	 }
  
	 public final void paint(Graphics g)
	 {
		 g.setColor(0xffffff);
		 g.fillRect(0, 0, this.getWidth(), this.getHeight());

		 if(this.labels == null)
			 return;
		 
		 for(int i=0; i<this.labels.length; ++i)
		 {
			 int y = i*this.rowHeight;

			 // Rows below the viewport are skipped; rows above it are still drawn at negative y
			 // and fall outside the screen.
			 if(y-1 >= this.shift+this.getHeight())
				 continue;

			 if(i == this.cur)
			 {
				 g.setColor(0xff8064);
				 // The bar starts one pixel above the text and is rowHeight+1 tall.
				 g.fillRect(0, y-1-this.shift, this.getWidth(), this.rowHeight+1);
			 }
			 g.setColor(0xff);
			 String key = this.labels[i][0];
			 g.drawString(this.labels[i][1] + "=>" + key, 2, y-this.shift, Graphics.TOP | Graphics.LEFT);
		 }
     }

	 public final void keyPressed(int k)
	 {
		 // Records whether the previous press was '#' and decides if this key gets the "#+"
		 // prefix.
		 boolean isSharp = this.sharpPending;

		 // Elapsed milliseconds since the '#' press; beyond 500*100 = 50,000 ms the pending '#' is
		 // dropped and this key counts alone.
		 long secs = System.currentTimeMillis() - this.sharpTime;

		 if(secs>500*100)
			 this.sharpPending = isSharp = false;

		 // '#' pressed first starts a "#+" combination
		 if(!this.sharpPending && k == KEY_POUND)
		 {
			 this.sharpPending = true;
			 this.sharpTime = System.currentTimeMillis();
			 return;
		 }
		 else this.sharpPending = false;

		 int action = k;
		 // Non-positive codes are turned into game actions; for them only UP and DOWN do anything,
		 // since assignment below needs k > 0.
		 if(k <= 0)
			 action = this.getGameAction(k);
		 
		 if(action == Canvas.DOWN)
		 {
			 ++this.cur;
			 if(cur > this.labels.length-1)
				 this.cur = 0;
			 this.refresh();
			 this.repaint();
			 return;
		 }
		 else if(action == Canvas.UP)
		 {
			 --this.cur;
			 if(this.cur < 0)
				 this.cur = this.labels.length-1;
			 this.refresh();
			 this.repaint();
			 return;
		 }
		 
		 if(k > 0)
		 {
		    String key;
		    // Example: '#' then '5' (code 53) gives "#+5"; a plain key with code 65 gives "65".
		    key = isSharp? KeyMapCanvas.pref : "";
		    key += KeyMapCanvas.keyStr(k);

		    if(k == KEY_POUND)
		     key = (isSharp? KeyMapCanvas.pref : "") + "#";
		    if(k == KEY_STAR)
		     key = (isSharp? KeyMapCanvas.pref : "") + "*";
		 
		    // Row 21 is the "#+*" row, so neither that row nor the "#+*" key can be rebound.
		    if("#+*".equals(key) || this.cur == 21)
		    {
		    	Utils.showAlert(BrowserMenuController.display, "Shortcut keys can not be changed! ", this);
		    	return;
		    }
		    
		    // If another row already holds this key, it takes the selected row's old key, so the
		    // two rows swap and no key is bound twice.
		    int r = this.findLabelRow(key);

		    if(r >= 0)
		     this.labels[r][0] = this.labels[this.cur][0];

		    this.labels[this.cur][0] = key;
		    this.repaint();
		 }
	 }
 
	 public final static String keyStr(int keyValue)
	 {
		 // Codes of '0' to '9' map back to the digit; any other code stays as its decimal text,
		 // e.g. KEY_POUND (35) gives "35", which keyPressed then replaces with "#".
		 String newKey = keyValue+"";
  
		 if(keyValue == '0')
			 newKey = "0";
		 else if(keyValue == '1')
			 newKey = "1";
		 else if(keyValue == '2')
			 newKey = "2";
		 else if(keyValue == '3')
			 newKey = "3";
		 else if(keyValue == '4')
			 newKey = "4";
		 else if(keyValue == '5')
			 newKey = "5";
		 else if(keyValue == '6')
			 newKey = "6";
		 else if(keyValue == '7')
			 newKey = "7";
		 else if(keyValue == '8')
			 newKey = "8";
		 else if(keyValue == '9')
			 newKey = "9";
		 return newKey;
	 }
  
	 private int findLabelRow(String key)
	 {
		 // Scans every row and keeps the last match, or -1 when none matches.
		 int r = -1;
		 for(int i=0; i<this.labels.length; ++i)
		 {
			 String v = this.labels[i][0];
			 if(key.equals(v))
				 r = i;
		 }
		 return r;
	 }
  
	 private void refresh()
	 {
		 // If the selected row lies above the viewport, scroll up to it; if its bottom lies below,
		 // scroll so it sits at the top. Example: rowHeight 15, height 100, shift 0, cur 7: 105+15
		 // > 100, so shift becomes 105.
		 if(this.cur*this.rowHeight < this.shift)
			 this.shift = this.cur * this.rowHeight;
		 if(this.cur*this.rowHeight+this.rowHeight > this.getHeight()+this.shift)
			 this.shift = this.cur * this.rowHeight;
	 }

	 public final void commandAction(Command c, Displayable d)
	 {
		 if(c.getCommandType() == Command.OK)
		 {
			 // OK with priority 1 is Save; priority 2 is Back, which returns to the host without
			 // saving.
			 if(c.getPriority() == 1)
			 {
				 // Only column 0 is taken from the labels. init() first resets column 1 to the
				 // default codes. This loop relies on keys and labels having the same number of rows
				 // (29) in the same order.
				 this.save();
				 this.init();
				 for(int i=0; i<this.keys.length; ++i)
					 this.keys[i][0] = KeyMapCanvas.str2KeyValue(this.labels[i][0]);

				 // Rows with an empty label get -9999999, since str2KeyValue finds no match for
				 // them.
				 this.host.keys = this.keys;
				 Utils.showAlert(this.display, "Save it! ", this.host);
			 }
			 else this.display.setCurrent(this.host);
		 }
		 else if(c.getCommandType() == Command.HELP)
		 {
			 // Defaults are restored on screen only; the stored string stays as it was until Save.
			 this.initLabels();
			 this.repaint();
		 }
     }
   
     private void save()
     {
    	 StringBuffer sb = new StringBuffer();

    	 for(int i=0; i<this.labels.length; ++i)
    	 {
    		 String key = this.labels[i][0];
    		 // Every field is preceded by '|', e.g. "|0|1|2..."; empty labels give "||", so every
    		 // row keeps its position.
    		 sb.append("|").append(key);
    	 }

    	 String data = sb.toString();

    	 SettingsStore.write(data);
     }

     private void readSetting()
     {
    	 String data = SettingsStore.read();

    	 if(data == null || data.length() == 0)
    		 return;

    	 if(data.indexOf("|") == -1)
    		 return;

    	 int i = 0;

    	 while(true)
    	 {
    		 int start = data.indexOf("|");

    		 if(start == -1)
    			 return;

    		 // Drops everything through the first '|', so data now starts with the current field.
    		 data = data.substring(start+1); // Take text information

    		 start = 0;

    		 int end = data.indexOf("|");

    		 String key = null;

    		 // The last field has no '|' after it and runs to the end of the string.
    		 if(end > -1)
    			 key = data.substring(start, end);
    		 else key = data;

    		 // Only one of the two tables is non-null, depending on which constructor ran.
    		 if(this.labels != null)
    		 {
    			 this.labels[i][0] = key;
    		 }

    		 if(this.keys != null)
    		 {
    			 this.keys[i][0] = KeyMapCanvas.str2KeyValue(key);
    		 }

    		 ++i;
    		 // Fields beyond size are ignored; if the string has fewer, the loop returns early and
    		 // the remaining rows keep their defaults.
    		 if(i >= size)
    			 break;
    	 }
     }

     public final static int str2KeyValue(String key)
     {
    	 // Maps the texts keyPressed produces to codes: digits and '*' to the MIDP KEY_ constants,
    	 // and the twelve "#+" combinations to -1001 through -1012.
    	 String[][] temp = new String[][]{
    			 {"0", String.valueOf(KEY_NUM0)},
		         {"1", String.valueOf(KEY_NUM1)},
		         {"2", String.valueOf(KEY_NUM2)},
		         {"3", String.valueOf(KEY_NUM3)},
		         {"4", String.valueOf(KEY_NUM4)},
		         {"5", String.valueOf(KEY_NUM5)},
		         {"6", String.valueOf(KEY_NUM6)},
		         {"7", String.valueOf(KEY_NUM7)},
		         {"8", String.valueOf(KEY_NUM8)},
		         {"9", String.valueOf(KEY_NUM9)},
		         {"*", String.valueOf(KEY_STAR)},
			        
		         {"#+0", "-1001"},
		         {"#+1", "-1002"},
		         {"#+2", "-1003"},
		         {"#+3", "-1004"},
		         {"#+4", "-1005"},
		         {"#+5", "-1006"},
		         {"#+6", "-1007"},
		         {"#+7", "-1008"},
		         {"#+8", "-1009"},
		         {"#+9", "-1010"},
		         {"#+*", "-1011"},
		         {"#+#", "-1012"},
    	 };

    	 // Returned when key has no entry, e.g. "" or a decimal code such as "65".
    	 int r = -9999999;

    	 for(int i=0; i<temp.length; ++i)
    	 {
    		 String[] arr = temp[i];
    		 String v = arr[0];
    		 if(v.equals(key))
    		 {
    			 r = Integer.parseInt(arr[1]);
    			 break;
    		 }
    	 }

    	 return r;
     }
}
