/*
 * Wraps the Tetris game in a subscription front end and launches the game only when the licensing
 * flow allows it. startApp reads application properties and the single persisted record, then
 * shows the Main canvas, which drives a state machine through fetching a customer id, downloading
 * images and resources, checking the subscription, offering payment options, and finally starting
 * the game through the superclass's initApp/startApp. States numbered 100 and above are network or
 * timed steps: changeState starts a thread for them, and Main.run posts a binary request, stores
 * the parsed reply in fields of the outer MIDlet, and feeds the outcome back into changeState.
 * Tries left, images, URLs, the silent flag and a resource blob with its hash are persisted in one
 * record and rewritten after server replies. The resource blob overrides UI texts, colors and the
 * menu image.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ALW extends Tetris {
	/**
	 * Pixel height of the header strip at the top of mainImage. The area below it is cut into
	 * NUM_MENU_IMAGES rows of equal height. Set together with mainImage from the resource blob.
	 */
	private int topImageHeight = 0; 

	/**
	 * Colors are 0xRRGGBB ints. Any of them can be replaced by a same-named entry in the color
	 * section of the resource blob.
	 */
	private int bgColor = 0xD5D6DE;
	
	private int textColor = 0x2A263D;
	private int shadeColor = 0xF40000;
	private int selectBgColor	= 0x6C6F8C;
	private int selectTextColor = 0xffffff;
	private int scrollBgColor = 0xffffff;
	private int scrollColor = 0xffffff;

	/**
	 * UI texts. Each can be replaced by a same-named key in the string section of the resource
	 * blob, which parseResources reads.
	 */
	private String myAccountStr = "My Account";
	private String errorStr = "Internal error.";
	private String cancelStr = "Cancel";
	private String loadingStr = "Loading...";
	private String subscribeStr = "Subscribe";
	private String yesStr = "Yes";
	private String noStr = "No";
	private String exitStr = "Are you sure that you want to exit?";
	private String okStr = "Ok";
	private String chooseStr = "Choose";
	private String noCoverageStr = "You are currently in a no coverage area. Please try again later.";
	private String serviceDisabledStr = "Service disabled.";
	private String softExitStr = "Exit";
	private String moreGamesStr = "Want to try another game? Press \"Yes\" to go to 100% mobile or \"No\" to close the application.";
	private String startStr = "We're about to check your license. All connections made by this game are free in the UK. Choose \"O2 WAP\" or \"O2 Prepay WAP\" if you are asked to select access point.";
	/**
	 * When termsStr is set, it is appended as an extra last entry in the payment option list, and
	 * picking that entry shows termsMsgStr.
	 */
	private String termsStr = null;
	private String termsMsgStr = null;
	/**
	 * When non-null, the disabled-service dialog gets a second button, and its first button opens
	 * this URL instead of just exiting.
	 */
	private String serviceDisabledUrl = null;
	
	private Image mainImage = null;
	private Image loadingImage = null;
	
	/**
	 * Hash of the cached resource blob. It is sent in the resource request, and the server sends a
	 * new blob only when its own hash differs.
	 */
	private String resourcesMD5 = "";
	private byte[] resources = null;
	private int resourcesSize = 0;

	/**
	 * Canvas that runs the licensing state machine. trialEnd shows it again after a trial.
	 */
	Main mainCanvas;

	/**
	 * Customer id. It comes from the "CID" property or is fetched from cidUrl in STATE_GET_CID,
	 * and it is written into every API request.
	 */
	private String myCID = null;

	/**
	 * Channel id, which the "cid" property can override. It is appended to cidUrl and sent in
	 * every API request header.
	 */
	private int channelId = 931;
	private String apiUrl = "http://api.licensing.example/asc/j2me";
	private String cidUrl = "http://api.licensing.example/asc/j2me?cid=931&plid=o2plx&op=o2ukplayerx";
	/**
	 * Written as a UTF string into the header of every API request.
	 */
	private static final String myAuthKey = "YOUR_AUTH_KEY";
	/**
	 * Name of the record store. Only record 1 is ever read or written.
	 */
	private static final String RS_NAME = "ALW-931";
	/**
	 * Protocol version, written as a short at the start of every API request.
	 */
	private int protoVersion = 6;
	/**
	 * Screen the game was showing when trialEnd took over. It stays null until then, and
	 * startRealApp uses it to choose between a first launch and a resume.
	 */
	private Displayable gameDisplay = null;
	/**
	 * Set by the launcher thread only after the superclass initApp and startApp return without
	 * throwing. It gates forwarding of startApp and destroyApp, and the result of
	 * getCurrentDisplay.
	 */
	private static boolean realAppStarted = false;
	/**
	 * initDone makes setup run once, because the platform may call startApp again after a pause.
	 * While silent is true, menu images, banner and exit button are not drawn and successful
	 * checks go straight to the game. The subscription check reply sets silent.
	 */
	private boolean initDone = false, silent = true;

	/**
	 * Seconds of play granted when the subscription check is not valid. Zero means no trial, and
	 * the user goes to the payment flow instead.
	 */
	private int trialSeconds = 0;
	
	private Image gameImage = null;
	private byte[] gameImageData = null;
	private int gameImageSize = 0;
	
	/**
	 * Banner image with its raw bytes, click-through URL and extra frame and delay values. These
	 * are loaded from the record or the server and persisted only while bannerImage is non-null.
	 */
	private Image bannerImage = null;
	private byte[] bannerData = null;
	private String bannerUrl = null;
	private int bannerSize = 0;
	private int bannerFrames = 0, bannerDelay = 0;
	
	/**
	 * Link for the "more" menu entry and the more-games dialog. Null hides the entry, and an empty
	 * string from storage or the server is turned into null.
	 */
	private String moreUrl = null;
	
	/**
	 * Key codes treated as left and right soft keys. The defaults are -6 and -7, and the
	 * LeftSoftButton and RightSoftButton properties can override them.
	 */
	private int leftSoftButton = -6, rightSoftButton = -7;
	
	/**
	 * triesLeft is persisted, decremented on every launch and reset by server replies. When a
	 * network step fails and it is zero or below, the user gets the no-coverage dialog and must
	 * exit.
	 */
	private int triesLeft = 0, maxAutoTries = 20, maxManualTries = 5;
	
	/**
	 * Added to the y coordinate of every string drawn through Main.drawString.
	 */
	private int padding = 0;
	
	/**
	 * On the first launch, the game's initApp and startApp run on their own thread so the caller
	 * returns. Once gameDisplay has been saved by trialEnd, the game's screen is restored and
	 * resumed instead. All exceptions are swallowed.
	 */
	public void startRealApp() {
		try {
			if(gameDisplay == null) {
				new Thread(new Runnable() {
					public void run() {
						try {
							ALW.super.initApp();
							ALW.super.startApp();
							realAppStarted = true;
						} catch (Exception e) {}
					}
				}).start();
				// Sleeps the calling thread, which is the UI event thread or a worker thread, for
				// one second before resetting the canvas to full screen.
				Thread.sleep(1000);
				mainCanvas.setFullScreenMode(true);
			} else {
				// Resume path after a trial: show the screen saved by trialEnd, then let the game
				// continue.
				Display.getDisplay(this).setCurrent(gameDisplay);
				super.startApp();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Goes through destroyApp, so a running game is also destroyed before notifyDestroyed.
	 */
	public void exit() {
		try {
			destroyApp(true);
		} catch (Exception e) {}
	}
	
    /**
     * First call: load properties, the stored record and the resources, then show the licensing
     * canvas. Later calls (resume after pause) only forward to the game once it has started.
     */
    public void startApp() {
    	if(!initDone) {
			// All properties are parsed inside one try. If, for example, MaxAutoTries is not a
			// number, parseInt throws and the cid, cidUrl, apiUrl and CID properties keep their
			// defaults.
			try {
				String str = getAppProperty("LeftSoftButton");
				if(str != null) leftSoftButton = Integer.parseInt(str);
				str = getAppProperty("RightSoftButton");
				if(str != null) rightSoftButton = Integer.parseInt(str);
				str = getAppProperty("MaxAutoTries");
				if(str != null) maxAutoTries = Integer.parseInt(str);
				str = getAppProperty("MaxManualTries");
				if(str != null) maxManualTries = Integer.parseInt(str);
				str = getAppProperty("cid");
				if(str != null) channelId = Integer.parseInt(str);
				str = getAppProperty("cidUrl");
				if(str != null) cidUrl = str;
				str = getAppProperty("apiUrl");
				if(str != null) apiUrl = str;
				str = getAppProperty("CID");
				if(str != null) myCID = str;
			} catch (Exception anyException) {}
	    	
			initDone = true;
			// The order matters. readRecordStore restores triesLeft and the resource blob, the
			// decrement counts this launch, and parseResources must run before Main is built
			// because its constructor already uses startStr.
			readRecordStore();
			// With no stored record triesLeft stays 0 and becomes -1 here, so a network failure on
			// the very first launch shows the no-coverage dialog.
			triesLeft--;
			parseResources();
			mainCanvas = new Main(this);
			Display.getDisplay(this).setCurrent(mainCanvas);
		} else if(realAppStarted) {
			try {
				super.startApp();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Forwards to the game only if it was actually started, and always ends the MIDlet.
	 */
	public void destroyApp(boolean unconditional) {
		if(realAppStarted) {
			try {
				super.destroyApp(unconditional);
			} catch (Exception e) {}
		}
		notifyDestroyed();
	}
	
	public void openUrl(String url, boolean quit) {
		try {
			if (!url.startsWith("http://")) url = "http://" + url;
			platformRequest(url);
			if(quit) {
				destroyApp(true);
				notifyDestroyed();
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Returns the current screen only after the game has started, and null before that.
	 */
	static Displayable getCurrentDisplay(MIDlet midlet) {
		return (realAppStarted ? Display.getDisplay(midlet).getCurrent() : null);
	}
	
	/**
	 * Decodes the resource blob in three sections: string pairs (UTF key, UTF value), colors (UTF
	 * key, int) and images (UTF key, header-height byte, int length, image bytes). Each section
	 * starts with a one-byte count. Unknown keys are still read past, so later entries stay
	 * aligned. Any exception stops parsing and keeps the values set so far.
	 */
	private void parseResources() {
		if(resources == null)
			return;
		
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(resources));
			// read() returns -1 at end of data, so an empty blob makes every loop run zero times.
			int z = dis.read(), i;
			String key, value;
			
			for(i = 0; i < z; i++) {
				key = dis.readUTF();
				value = dis.readUTF();

				if(key.equals("myAccountStr")) {
					myAccountStr = value;
				}
				if(key.equals("errorStr")) {
					errorStr = value;
				}
				if(key.equals("cancelStr")) {
					cancelStr = value;
				}
				if(key.equals("loadingStr")) {
					loadingStr = value;
				}		
				if(key.equals("subscribeStr")) {
					subscribeStr = value;
				}
				if(key.equals("yesStr")) {
					yesStr = value;
				}
				if(key.equals("noStr")) {
					noStr = value;
				}
				if(key.equals("exitStr")) {
					exitStr = value;
				}
				if(key.equals("okStr")) {
					okStr = value;
				}
				if(key.equals("chooseStr")) {
					chooseStr = value;
				}
				if(key.equals("noCoverageStr")) {
					noCoverageStr = value;
				}
				if(key.equals("serviceDisabledStr")) {
					serviceDisabledStr = value;
				}
				if(key.equals("softExitStr")) {
					softExitStr = value;
				}
				if(key.equals("moreGamesStr")) {
					moreGamesStr = value;
				}
				if(key.equals("startStr")) {
					startStr = value;
				}
				if(key.equals("termsStr")) {
					termsStr = value;
				}
				if(key.equals("termsMsgStr")) {
					termsMsgStr = value;
				}
				if(key.equals("serviceDisabledUrl")) {
					serviceDisabledUrl = value;
				}
			}
			z = dis.read();
			for(i = 0; i < z; i++) {
				key = dis.readUTF();
				int value2 = dis.readInt();

				if(key.equals("textColor")) {
					textColor = value2;
				}
				if(key.equals("bgColor")) {
					bgColor = value2;
				}
				if(key.equals("selectBgColor")) {
					selectBgColor = value2;
				}
				if(key.equals("selectTextColor")) {
					selectTextColor = value2;
				}
				if(key.equals("shadeColor")) {
					shadeColor = value2;
				}
				if(key.equals("scrollBgColor")) {
					scrollBgColor = value2;
				}
				if(key.equals("scrollColor")) {
					scrollColor = value2;
				}
			}
			z = dis.read();
			for(i = 0; i < z; i++) {
				key = dis.readUTF();
				// The header height is one unsigned byte, so topImageHeight ranges from 0 to 255.
				int value2 = dis.read();
				int value3 = dis.readInt();
				byte[] value3Ref = new byte[value3];

				dis.readFully(value3Ref);
				if(key.equals("mainImage")) {
					topImageHeight = value2;
					mainImage = Image.createImage(value3Ref, 0, value3);
				}
				if(key.equals("loadingImage")) {
					loadingImage = Image.createImage(value3Ref, 0, value3);
				}
			}
		} catch (Exception e) {} 
	}
	
	/**
	 * Reads record 1 in this order: tries, game image (size, bytes), banner (size, bytes, URL,
	 * frames, delay), more URL, silent flag, resource hash, resource blob (size, bytes). Each byte
	 * section and its extras appear only when its size is positive. The store is opened without
	 * creating it, so on the first run the catch path runs. Fields read before a failure keep
	 * their values.
	 */
	private void readRecordStore() {
		RecordStore store = null;
		ByteArrayInputStream bais = null;
		DataInputStream dais = null;
        try{
            store = RecordStore.openRecordStore(RS_NAME,false);
            byte[] b = store.getRecord(1);
            
            bais = new ByteArrayInputStream(b);
            dais = new DataInputStream(bais);
            
            triesLeft = dais.readInt();
            gameImageSize = dais.readInt();
            if(gameImageSize > 0) {
	            gameImageData = new byte[gameImageSize];
	            dais.readFully(gameImageData);
	            gameImage = Image.createImage(gameImageData, 0, gameImageSize);
            }
            bannerSize = dais.readInt();
            if(bannerSize > 0) {
	            bannerData = new byte[bannerSize];
	            dais.readFully(bannerData);
	            bannerImage = Image.createImage(bannerData, 0, bannerSize);
	            bannerUrl = dais.readUTF();
	            bannerFrames = dais.readInt();
	            bannerDelay = dais.readInt();
            }
            moreUrl = dais.readUTF();
            // writeRecordStore stores a null moreUrl as an empty string, and this turns it back
            // into null.
            if("".equals(moreUrl)) moreUrl = null;
            silent = dais.readBoolean();
            resourcesMD5 = dais.readUTF();
            resourcesSize = dais.readInt();
            if(resourcesSize > 0) {
	            resources = new byte[resourcesSize];
	            dais.readFully(resources);
            }
        } catch (Exception cnfE){
        	// Zero sizes make later requests report no cached copy, and make writeRecordStore skip
        	// or shorten the sections.
        	gameImageSize = 0;
        	bannerSize = 0;
        	resourcesSize = 0;
        } finally {
			if(dais != null) {
				try {
					dais.close();
				} catch (Exception e2) {}
			}
			if(bais != null) {
				try {
					bais.close();
				} catch (Exception e2) {}
			}
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e2) {}
			}
        }
	}
	
	/**
	 * Writes the same layout that readRecordStore expects. An image section is written only while
	 * its decoded Image exists, otherwise just a zero size, so the reader never finds extra bytes.
	 * Record 1 is added on the first write and replaced after that. Failures are swallowed, so
	 * persisting is best effort.
	 */
	private void writeRecordStore() {
		RecordStore store = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream daos = null;
        try{
            store = RecordStore.openRecordStore(RS_NAME,true);
            
            baos = new ByteArrayOutputStream();
            daos = new DataOutputStream(baos);
            daos.writeInt(triesLeft);
            if(gameImage != null) {
	            daos.writeInt(gameImageSize);
	            daos.write(gameImageData);
            } else {
            	daos.writeInt(0);
            }
            if(bannerImage != null) {
	            daos.writeInt(bannerSize);
	            daos.write(bannerData);
	            daos.writeUTF(bannerUrl);
	    		daos.writeInt(bannerFrames);
	    		daos.writeInt(bannerDelay);
            } else {
            	daos.writeInt(0);
            }
            if(moreUrl != null) {
            	daos.writeUTF(moreUrl);
            } else {
            	daos.writeUTF("");
            }
            daos.writeBoolean(silent);
            daos.writeUTF(resourcesMD5);
            if(resources == null) {
            	daos.writeInt(0);
            } else {
            	// Uses the array length rather than resourcesSize, so the stored size always
            	// matches the bytes that follow.
            	daos.writeInt(resources.length);
            	daos.write(resources);
            }
            byte[] b = baos.toByteArray();
            if(store.getNumRecords() == 0)
            	store.addRecord(b,0,b.length);
            else
            	store.setRecord(1,b,0, b.length);
        } catch (Exception cnfE){
        } finally {
			if(daos != null) {
				try {
					daos.close();
				} catch (Exception e2) {}
			}
			if(baos != null) {
				try {
					baos.close();
				} catch (Exception e2) {}
			}
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e2) {}
			}
        }
	}
	
	/**
	 * Called by the trial worker thread when the trial time is up. It pauses the game, saves its
	 * screen in gameDisplay and brings the licensing canvas back. The non-null gameDisplay then
	 * makes startRealApp resume instead of relaunch.
	 */
	public void trialEnd() {
		super.pauseApp();
		gameDisplay = Display.getDisplay(this).getCurrent();
		Display.getDisplay(this).setCurrent(mainCanvas);
	}
	
	/**
	 * Full-screen canvas that draws every licensing screen and owns the state machine. state below
	 * 100 is a screen waiting for input. 100 and above is a step that run executes on a new
	 * thread, and that value is also the operation code sent to the server. choice is the
	 * highlighted item, and prevChoice detects changes for repainting and for tap-to-confirm.
	 */
	private static class Main extends Canvas implements Runnable {	
		private int state = 0, choice = 0, prevChoice = 0;
		private boolean showBanner = false;

		/**
		 * First byte of every server reply. Any other value, or any exception, is handled as an
		 * error by changeState.
		 */
		private static final int STATUS_OK = 0;
		private static final int STATUS_ERROR = 1;
		
		/**
		 * Second byte of check and subscribe replies. Anything other than VALID or DISABLED
		 * follows the invalid (trial or payment) path.
		 */
		private static final int SUBSTATUS_INVALID = 0;
		private static final int SUBSTATUS_VALID = 1;
		private static final int SUBSTATUS_DISABLED = 10;
		
		private static final int STATE_START = 0;
		private static final int STATE_MAIN_PAGE = 1;
		private static final int STATE_ACCOUNT_PAGE = 2;
		private static final int STATE_CHECK_SUBSCRIPTION_MESSAGE = 3;
		private static final int STATE_GET_SUBSCRIPTION_CHOICES_MESSAGE = 4;
		private static final int STATE_SUBSCRIBE_MESSAGE = 5;
		private static final int STATE_UNSUBSCRIBE_MESSAGE = 6;
		private static final int STATE_EXIT_MESSAGE = 7;
		private static final int STATE_START_MESSAGE = 8;
		private static final int STATE_CONFIRM_MESSAGE = 9;
		private static final int STATE_MORE_MESSAGE = 10;
		private static final int STATE_TERMS_MESSAGE = 11;
		private static final int STATE_DISABLED_MESSAGE = 12;
		
		/**
		 * Values of 100 and above make changeState start a worker thread, and run writes them into
		 * the request as the operation.
		 */
		private static final int STATE_CHECK_SUBSCRIPTION = 100;
		private static final int STATE_GET_SUBSCRIPTION_CHOICES = 113;
		private static final int STATE_SUBSCRIBE = 120;
		private static final int STATE_UNSUBSCRIBE = 130;
		private static final int STATE_GET_SUBSCRIPTION_DATA = 140;
		
		private static final int STATE_GET_BANNER = 200;
		
		private static final int STATE_TRIAL = 400;
		
		private static final int STATE_GET_CID = 500;
		
		/**
		 * Main menu indices. MAIN_BANNER is also the menuPositions slot of the banner, and
		 * MAIN_EXIT is only set by the right soft key.
		 */
		private static final int MAIN_PLAY = 0;
		private static final int MAIN_ACCOUNT = 1;
		private static final int MAIN_MORE = 2;
		private static final int MAIN_BANNER = 3;
		private static final int MAIN_EXIT = 4;
		/**
		 * Size of the on-screen exit button, computed on the first paint that draws it.
		 * pointerChanged uses it for hit testing once it is no longer -1.
		 */
		private int exitWidth = -1;
		private int exitHeight = -1;
	
		private static final int ACCOUNT_UNSUBSCRIBE = 0;
		private static final int ACCOUNT_BACK = 1;
		private static final int ACCOUNT_BANNER = 2;
		
		/**
		 * Account page values from the subscription data reply. paint fills empty ones with
		 * default labels and "Not available".
		 */
		private String expireDate = null, typeLabel = null, typeText = null, accessLabel = null;
		/**
		 * 1 shows the unsubscribe entry on the account page and makes it reachable, and any other
		 * value hides it.
		 */
		private int autoSub = 0;
		
		/**
		 * Parallel lists from the payment options reply: labels, numeric ids sent on subscribe,
		 * and confirmation texts. An empty confirmation text skips the confirm dialog. strList may
		 * hold one extra last entry, termsStr, that has no id or confirmation text.
		 */
		private Vector strList = null, valueList = null, confirmList = null;

		/**
		 * Index into valueList of the option picked in the payment list.
		 */
		private int subscription = 0;
		
		/**
		 * Non-null while a worker step runs. It blocks key input, hides highlights and draws the
		 * loading overlay. loadingProgress cycles from 0 to 3 squares, one step per repaint.
		 */
		private String loadingText = null;
		private int loadingProgress = 0;
		
		/**
		 * Dialog button indices, also used as choice values: the left or first button is 0 and the
		 * right or second is 1.
		 */
		private static final int MESSAGE_CHOICE1 = 0;
		private static final int MESSAGE_CHOICE2 = 1;
		private String message = null, messageChoice1 = null, messageChoice2 = null;
		private final ALW midlet;
		
		private static final int SOFT_BUTTON_HEIGHT = 20;
		private static final int DIALOG_OFFSET_X = 10;
		private static final int DIALOG_OFFSET_Y = 10;
		
		/**
		 * mainImage holds a header strip and then six rows: 0 to 2 are the main menu entries, 3
		 * and 4 are the account entries, and 5 is the highlight overlay drawn over the selected
		 * entry.
		 */
		private static final int NUM_MENU_IMAGES = 6;
		private static final int NUM_MAIN_IMAGES = 3;
		private static final int NUM_ACCOUNT_IMAGES = 2;
		
		/**
		 * Allocated only on touch screens. paint records the top y of each drawn item, or -1 when
		 * the item is not drawn, and pointerChanged hit-tests against those values.
		 */
		private int[] menuPositions = null;
		
		/**
		 * row is the first visible dialog line, and -1 makes the next paint recompute noRows
		 * (total wrapped lines) and maxRows (lines that fit). changeState resets it on every
		 * transition.
		 */
		private int row = -1, maxRows = 0, noRows = 0;
		
		/**
		 * Draws a sub-rectangle of an image without a transform by clipping to the destination and
		 * offsetting the whole image. For example, with a 40 px header and 30 px rows, row 2 has
		 * y_src 100, so the image is drawn 100 px above y_dest and only that row shows. The
		 * caller's clip is restored afterwards.
		 */
		private void drawRegion(Graphics g, Image image, int x_src, int y_src, int width, int height, int x_dest, int y_dest) {
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipW = g.getClipWidth();
			int oldClipH = g.getClipHeight();

			g.setClip(x_dest, y_dest, width, height);
			g.drawImage(image, x_dest - x_src, y_dest - y_src, Graphics.LEFT | Graphics.TOP);
			
			g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		}
		
		private void drawString(Graphics g, String str, int x, int y, int anchors) {
			g.drawString(str, x, y + midlet.padding, anchors);
		}
		
		/**
		 * Touch devices get four position slots: three menu entries plus the banner. The first
		 * transition starts from STATE_START: a non-null startStr shows the start dialog, and a
		 * null one goes straight to fetching the customer id.
		 */
		public Main(ALW midlet) {
			this.midlet = midlet;
			
			setFullScreenMode(true);
			if(hasPointerEvents()) {
				menuPositions = new int[4];
			}
			changeState(STATUS_OK, SUBSTATUS_VALID, midlet.startStr);
		}
		
		/**
		 * Header text from the payment options reply. When empty, subscribeStr is shown instead.
		 */
		private String serverPaymentOptionsHeader = null;
		
		/**
		 * Redraws everything from the current state. It sets showBanner, menuPositions, and the
		 * exit button size and position, which keyPressed and pointerChanged read afterwards.
		 */
		protected void paint(Graphics g) {
			int imagesWidth = 0, imagesHeight = 0, yExtra = 0, i, exitId = -1;
			boolean drawExit = true;
			// No highlight is drawn while loading, so nothing looks selectable during a network
			// step.
			drawExit = loadingText == null;
			showBanner = false;
			
			int initialY, topY;
			
			g.setColor(midlet.bgColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			final int height = g.getFont().getHeight();

			topY = 0;

			// Header strip and game image appear on interactive screens only, not during the
			// startup, check and trial steps.
			if(!midlet.silent && midlet.mainImage != null && 
			state != STATE_GET_BANNER && state != STATE_START && 
			state != STATE_GET_CID &&
			state != STATE_CHECK_SUBSCRIPTION && state != STATE_TRIAL) {
				// Row height example: a 220 px image with a 40 px header gives (220 - 40) / 6 = 30
				// px per row.
				imagesHeight = (midlet.mainImage.getHeight() - midlet.topImageHeight) / NUM_MENU_IMAGES;
				imagesWidth = midlet.mainImage.getWidth();
				// Despite its name, initialY here holds the x offset that centers the image strip
				// horizontally.
				initialY = (getWidth() - imagesWidth) / 2;
				
				drawRegion(g, midlet.mainImage, 0, 0, imagesWidth, midlet.topImageHeight, initialY, 0);
				
				topY = midlet.topImageHeight;
				if(midlet.gameImage != null) {
					i = (getWidth() - midlet.gameImage.getWidth()) / 2;
					g.drawImage(midlet.gameImage, i, topY, Graphics.LEFT | Graphics.TOP);
					topY += midlet.gameImage.getHeight();
				}
			}

			switch(state) {
			case STATE_MAIN_PAGE:
			case STATE_GET_SUBSCRIPTION_DATA:
			case STATE_GET_SUBSCRIPTION_CHOICES:
			case STATE_SUBSCRIBE:
				// Slots are cleared on each paint, so items that are not drawn can't be tapped.
				if(menuPositions != null) {
					for(i = 0; i < menuPositions.length; i++) menuPositions[i] = -1;
				}
				
				if(!midlet.silent && midlet.mainImage != null) {
					// Play and account are always listed, and the more entry is added only when
					// moreUrl exists.
					int menuLength = 2;
					if(midlet.moreUrl != null) menuLength++;
					initialY = (getWidth() - imagesWidth) / 2;
					
					int xOffset = 4;
					topY += xOffset;
					
					for(i = 0; i < menuLength; i++) {
						if(menuPositions != null) menuPositions[i] = topY;
						
						drawRegion(g, midlet.mainImage, 0, midlet.topImageHeight + i * imagesHeight, imagesWidth, imagesHeight, initialY, topY);
								
						if(drawExit && choice == i) {
							drawRegion(g, midlet.mainImage, 0, midlet.topImageHeight + (NUM_MENU_IMAGES-1) * imagesHeight, imagesWidth, imagesHeight, initialY, topY);
						}
						topY += imagesHeight + xOffset/2;
					}
				}
				// The banner is shown only if it fits below the menu with a 2 px margin. Its slot
				// index tells the shared banner code which menuPositions entry to fill.
				if(!midlet.silent && midlet.bannerImage != null && getHeight() >= topY + midlet.bannerImage.getHeight() + 2) {
					showBanner = true;
					exitId = MAIN_BANNER;
				}
				// The exit button is drawn when a label exists, unless the banner is the idle
				// highlighted item.
				if(!midlet.silent && midlet.softExitStr != null && !"".equals(midlet.softExitStr) && (drawExit == false || choice != MAIN_BANNER)) {
					yExtra = 1;
				}
				break;
			case STATE_UNSUBSCRIBE:
			case STATE_ACCOUNT_PAGE:
				if(menuPositions != null) {
					for(i = 0; i < menuPositions.length; i++) menuPositions[i] = -1;
				}
				
				initialY = topY;
				
				// Three text rows (title, type, access-until), each followed by a separator line,
				// advancing by the font height plus 2.
				for(i = 0; i < 3; i++) {
					g.setColor(0,0,0);
					switch(i) {
					case 0:
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
						
						drawString(g, midlet.myAccountStr, getWidth()/2, initialY, Graphics.HCENTER | Graphics.TOP);
						
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						break;
					case 1:
						if(typeLabel == null || typeLabel.length() == 0) {
							typeLabel = "Type:";
						}
						if(typeText == null || typeText.length() == 0) {
							typeText = "Not available";
						}

						drawString(g, typeLabel, 0, initialY, Graphics.LEFT | Graphics.TOP);
						drawString(g, typeText, getWidth(), initialY, Graphics.RIGHT | Graphics.TOP);
						break;
					case 2:
						if(accessLabel == null || accessLabel.length() == 0) {
							accessLabel = "Access until:";
						}
						if(expireDate == null || expireDate.length() == 0) {
							expireDate = "Not available";
						}

						drawString(g, accessLabel, 0, initialY, Graphics.LEFT | Graphics.TOP);
						drawString(g, expireDate, getWidth(), initialY, Graphics.RIGHT | Graphics.TOP);
						break;
					}
					
					initialY += 2;
					initialY += height;
					g.setColor(0,0,0);
					g.drawLine(0, initialY, getWidth(), initialY);
				}

				topY = initialY;
				if(midlet.mainImage != null) {
					topY += 4;

					for(i = 0; i < 2; i++) {
						// Row 0 (unsubscribe) is drawn only when autoSub is 1. Row 1 (back) is
						// always drawn.
						if(i != 0 || autoSub == 1) {
							if(menuPositions != null) menuPositions[i] = topY;
							
							initialY = (getWidth() - imagesWidth) / 2;
							// Account entries use image rows 3 and 4, found by offsetting by the
							// three main menu rows.
							drawRegion(g, midlet.mainImage, 0, midlet.topImageHeight + (i + NUM_MAIN_IMAGES) * imagesHeight, imagesWidth, imagesHeight, initialY, topY);
							
							if(drawExit && choice == i) {
								drawRegion(g, midlet.mainImage, 0, midlet.topImageHeight + (NUM_MENU_IMAGES-1) * imagesHeight, imagesWidth, imagesHeight, initialY, topY);
							}
							topY += imagesHeight + 2;
						}
					}
				}
				
				if(!midlet.silent && midlet.bannerImage != null && getHeight() >= topY + midlet.bannerImage.getHeight() + 2) {
					showBanner = true;
					exitId = ACCOUNT_BANNER;
				}
				break;
			case STATE_CHECK_SUBSCRIPTION_MESSAGE:
			case STATE_SUBSCRIBE_MESSAGE:
			case STATE_UNSUBSCRIBE_MESSAGE:
			case STATE_EXIT_MESSAGE:
			case STATE_START_MESSAGE:
			case STATE_CONFIRM_MESSAGE:
			case STATE_MORE_MESSAGE:
			case STATE_TERMS_MESSAGE:
			case STATE_DISABLED_MESSAGE:
				// Dialog box inset 10 px on each side, with the message text at the top and the
				// button bar at its bottom.
				final int messageX = DIALOG_OFFSET_X, messageY = DIALOG_OFFSET_Y;
				final int messageWidth = getWidth() - 2*messageX;
				final int messageHeight = getHeight() - 2*messageY;
				
				//dialog
				g.setColor(midlet.bgColor);
				g.fillRect(messageX, messageY, messageWidth, messageHeight);
				g.setColor(midlet.shadeColor);
				g.drawRect(messageX, messageY, messageWidth, messageHeight);
				
				//message
				g.setColor(midlet.textColor);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
				int yStart = 4, y2;
				int padding = 2;
				
				if(message != null) {
					int x2 = messageX + padding;
					
					String str[] = splitText(g.getFont(), message,getWidth() - 2*(x2) - 3*2);
					// Layout is measured only once after each state change, so scrolling keeps its
					// position across repaints. For example, a 280 px box with a 15 px font gives
					// (280 - 4 - 20) / 15 = 17 visible lines.
					if (row == -1) {
						row = 0;
						noRows = str.length;
						maxRows = (messageHeight - yStart - SOFT_BUTTON_HEIGHT)/g.getFont().getHeight();
 					}

					for(i = row; i < Math.min(row + maxRows,str.length); i++) {
						drawString(g, str[i], x2, messageY + g.getFont().getHeight()*(i - row) + yStart, Graphics.LEFT | Graphics.TOP);
					}
				}
				
				// A scrollbar appears only when the wrapped text has more lines than fit.
				if (noRows > maxRows) {
					// draw Scrollbar
					g.setColor(midlet.scrollBgColor);
					
					int scrollWidth = 6;
					
					i = messageX + messageWidth - scrollWidth;

					g.fillRect(i, messageY + padding/2, scrollWidth, messageHeight - padding);
	
					int viewport = maxRows * g.getFont().getHeight();
					int totalHeight = noRows * g.getFont().getHeight();
					
					// Thumb length is the viewport squared over the total height, at least 20. For
					// example, 255 px visible of 510 px gives 127 px.
					int scrollBarHeight = Math.max(20, viewport * viewport / totalHeight);

					g.setColor(midlet.scrollColor);
					// On the last page the thumb is pinned to the bottom, so it never runs past
					// the track.
					if(row + maxRows >= noRows) {
						g.fillRect(i, messageY + messageHeight-scrollBarHeight, scrollWidth, scrollBarHeight);
					} else {
						g.fillRect(i, messageY + padding/2 + messageHeight*row*g.getFont().getHeight()/totalHeight, scrollWidth, scrollBarHeight);
					}				
				}
				
				if(messageChoice1 != null) {
					g.setColor(midlet.selectBgColor);
					g.fillRect(messageX + padding/2, messageY + messageHeight - SOFT_BUTTON_HEIGHT, messageWidth - padding/2, SOFT_BUTTON_HEIGHT);
					g.setColor(midlet.shadeColor);
					g.drawLine(getWidth()/2, messageY+messageHeight-SOFT_BUTTON_HEIGHT, getWidth()/2, (messageX+messageHeight));
					
					g.setColor(midlet.selectTextColor);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
					
					y2 = messageY + messageHeight - SOFT_BUTTON_HEIGHT + (SOFT_BUTTON_HEIGHT - height)/2;
					// The "(1)" and "(3)" suffixes name the number keys that keyPressed maps to
					// the left and right buttons.
					drawString(g, messageChoice1 + " (1)", getWidth()/4, y2, Graphics.HCENTER | Graphics.TOP);
					
					if(messageChoice2 != null) {
						drawString(g, messageChoice2 + " (3)", getWidth()/4*3, y2, Graphics.HCENTER | Graphics.TOP);
					}
				}
				break;
			case STATE_GET_SUBSCRIPTION_CHOICES_MESSAGE:
				if(strList == null) break;

				initialY = topY;

				// The first pass measures the header, the wrapped options and the message, so the
				// block can be shifted up when it would run under the soft-button bar.
				int rows = height + 1, width = 10;

				for(i = 0; i < strList.size(); i++) {
					String str = (String) strList.elementAt(i);
					final String msg[] = splitText(g.getFont(), str, getWidth() - 2*(width + 2));

					for(int y = 0; y < msg.length; y++) {
						rows += height + 1;
					}
				}
				if(message != null) {
					final String msg[] = splitText(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), message, getWidth() - 2*(width + 2));
					for(int y = 0; y < msg.length; y++) {
						rows += height;
					}
				} else {
					rows += 4;
				}
				rows += 3;
				int overShoot = getHeight() - SOFT_BUTTON_HEIGHT - (initialY + rows);
				// A negative overshoot moves the whole list up by that amount, and it may then
				// start above the top of the screen.
				if(overShoot < 0) initialY += overShoot;
				
				if(message != null) {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

					final String msg[] = splitText(g.getFont(), message, getWidth() - 2*(width + 2));
//message
					for(i = 0; i < msg.length; i++) {						
						g.setColor(0,0,0);
						g.fillRect(width, initialY, getWidth() - 2*width, height);
						
						g.setColor(255,0,0);
						drawString(g, msg[i], width + 2, initialY, Graphics.LEFT | Graphics.TOP);
						
						initialY += height;
					}
					g.setColor(0,0,0);
				} else {
					initialY += 4;
				}

				g.setColor(0,0,0);
				g.drawLine(0, initialY, getWidth(), initialY);
				
				g.setColor(midlet.selectBgColor);
				initialY++;
				g.fillRect(0, initialY, getWidth(), height + 4);
				
//subscribe text
				initialY += 2;

				g.setColor(midlet.selectTextColor);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				if(serverPaymentOptionsHeader != null && serverPaymentOptionsHeader.length() > 0) {
					drawString(g, serverPaymentOptionsHeader, getWidth()/2, initialY, Graphics.HCENTER | Graphics.TOP);
				} else {
					drawString(g, midlet.subscribeStr, getWidth()/2, initialY, Graphics.HCENTER | Graphics.TOP);
				}
				
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					
				initialY += height;

				if(menuPositions != null) {
					// The array is grown to one slot more than the number of options. That extra
					// slot holds the bottom of the list, and pointerChanged uses it as the lower
					// bound of the last item.
					if(strList.size() >= menuPositions.length) menuPositions = new int[strList.size()+1];
					for(i = 0; i < menuPositions.length; i++) menuPositions[i] = -1;
				}
				
				for(i = 0; i < strList.size(); i++) {
					g.setColor(0,0,0);
					g.drawLine(0, initialY, getWidth(), initialY);
//box
					initialY++;
					if(menuPositions != null) menuPositions[i] = initialY;
					
					String str = (String) strList.elementAt(i);
					
					String msg[] = splitText(g.getFont(), str, getWidth() - 2*(width + 2));

					for(int y = 0; y < msg.length; y++) {
						if(choice == i) {
							g.setColor(midlet.selectBgColor);
							g.fillRect(0, initialY, getWidth(), height);
							g.setColor(midlet.selectTextColor);
						} else {
							g.setColor(midlet.bgColor);
							g.fillRect(0, initialY, getWidth(), height);
							g.setColor(midlet.textColor);
						}
//text
						drawString(g, msg[y], width + 2, initialY, Graphics.LEFT | Graphics.TOP);
						
						initialY += height;
					}
				}
				
				// After the loop i equals strList.size(), so this stores the y where the last
				// option ends.
				if(menuPositions != null) menuPositions[i] = initialY;
				
				if(messageChoice1 != null) {
					g.setColor(midlet.selectBgColor);
					g.fillRect(0, getHeight() - SOFT_BUTTON_HEIGHT, getWidth(), SOFT_BUTTON_HEIGHT);
					g.setColor(midlet.shadeColor);
					g.drawLine(getWidth()/2, getHeight()-SOFT_BUTTON_HEIGHT, getWidth()/2, getHeight());
					
					g.setColor(midlet.selectTextColor);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
					
					y2 = getHeight() - SOFT_BUTTON_HEIGHT + (SOFT_BUTTON_HEIGHT - height)/2;
					drawString(g, messageChoice1 + " (1)", getWidth()/4, y2, Graphics.HCENTER | Graphics.TOP);
					
					if(messageChoice2 != null) {
						drawString(g, messageChoice2 + " (3)", getWidth()/4*3, y2, Graphics.HCENTER | Graphics.TOP);
					}
				}
				break;
				
			case STATE_START:
				break;
			}
			
			// The banner is centered at the bottom, and its y is recorded in the slot chosen above
			// (MAIN_BANNER or ACCOUNT_BANNER).
			if(showBanner) {
				i = (getWidth() - midlet.bannerImage.getWidth()) / 2;
				initialY = getHeight() - (midlet.bannerImage.getHeight()+2);
				if(menuPositions != null) menuPositions[exitId] = initialY;
				
				g.drawImage(midlet.bannerImage, i, initialY, Graphics.LEFT | Graphics.TOP);
				if(drawExit && choice == exitId) {
					g.setColor(midlet.shadeColor);
					g.drawRoundRect(i-1, initialY-1, midlet.bannerImage.getWidth()+1, midlet.bannerImage.getHeight()+1, 8, 8);
				}
			}
			
			if(yExtra != 0) {
				// A one-character label is drawn in a circle sized to the larger of its width and
				// the font height. Longer labels get a rounded box. Either way the size is cached
				// once, in exitWidth and exitHeight.
				if(midlet.softExitStr.length() == 1) {
 					g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
					if(exitWidth == -1 || exitHeight == -1) {
						exitWidth = Math.max(g.getFont().stringWidth(midlet.softExitStr), g.getFont().getHeight());
						exitHeight = exitWidth;
					}

					i = getWidth() - exitWidth;
					initialY = getHeight() - exitHeight;

					g.setColor(midlet.shadeColor);
					g.fillArc(i, initialY, exitWidth, exitHeight, 0, 360);
					
					g.setColor(midlet.selectTextColor);
					g.drawArc(i, initialY, exitWidth, exitHeight, 0, 360);

					drawString(g, midlet.softExitStr, i + (exitWidth)/2, initialY, Graphics.HCENTER | Graphics.TOP);
				} else {
 					g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
					if(exitWidth == -1 || exitHeight == -1) {
						exitWidth = g.getFont().stringWidth(midlet.softExitStr) + 2*1;
						exitHeight = g.getFont().getHeight() + 2*1;
					}
					i = getWidth() - exitWidth - 2;
					initialY = getHeight() - exitHeight - 2;
					
					g.setColor(midlet.shadeColor);
					g.fillRoundRect(i, initialY, exitWidth, exitHeight, 8, 8);
					
					g.setColor(midlet.selectTextColor);
					g.drawRoundRect(i, initialY, exitWidth, exitHeight, 8, 8);

					drawString(g, midlet.softExitStr, i + (exitWidth)/2 + 1, initialY + 1, Graphics.HCENTER | Graphics.TOP);
				}
			}
	
			if(loadingText != null && loadingText.length() > 0) {
				if(midlet.loadingImage != null) {
					int width2 = getWidth()/2;
					int height2 = getHeight()/2;
					
					g.drawImage(midlet.loadingImage, width2, height2, Graphics.HCENTER | Graphics.VCENTER);
					g.setColor(midlet.textColor);
					// Three 5 px squares with 1 px gaps are centered below the loading image, and
					// loadingProgress of them are filled.
					int xInit = getWidth()/2 - (5+1)*3/2, yInit = height2 + (midlet.loadingImage.getHeight()/2 + 10);
					
					for(i = 0; i < loadingProgress; i++) {
						g.fillRect(xInit, yInit, 5, 5);
						xInit += (5+1);
					}
					loadingProgress++;
					if(loadingProgress > 3) loadingProgress = 0;
				} else {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
					i = (getWidth() - (20+g.getFont().stringWidth(loadingText)))/2;
					initialY = (getHeight()-height)/2;
					g.setColor(midlet.shadeColor);
					g.fillRoundRect(i, initialY, 20+g.getFont().stringWidth(loadingText), height*2, 8, 8);
					g.setColor(midlet.selectTextColor);
					drawString(g, loadingText, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		
		/**
		 * Shared hit test for press, drag and release. Press and drag only move the highlight. A
		 * release activates an item only if it was already the selected one, so the first tap on a
		 * new item just selects it. On dialogs, a release on the bottom bar picks the left or
		 * right button by screen half.
		 */
		private void pointerChanged(int rx, int ry, boolean released) {
			int imagesHeight = -1, exitId = -1, scrollEnd = -1, index;
			boolean messageScroll = false;
			// Only touch devices allocate menuPositions, so this returns at once elsewhere.
			if(menuPositions == null) return;
			if(state == STATE_MAIN_PAGE || state == STATE_ACCOUNT_PAGE) {
				// Menu screens have nothing to tap while silent or without the menu image, and
				// their row height comes from that image.
				if(midlet.silent || midlet.mainImage == null) return;
				imagesHeight = (midlet.mainImage.getHeight() - midlet.topImageHeight) / NUM_MENU_IMAGES;
			}
			switch(state) {
			case STATE_CHECK_SUBSCRIPTION_MESSAGE:
			case STATE_SUBSCRIBE_MESSAGE:
			case STATE_UNSUBSCRIBE_MESSAGE:
			case STATE_EXIT_MESSAGE:
			case STATE_START_MESSAGE:
			case STATE_CONFIRM_MESSAGE:
			case STATE_MORE_MESSAGE:
			case STATE_TERMS_MESSAGE:
			case STATE_DISABLED_MESSAGE:
				// Taps outside the dialog's horizontal extent are ignored, and any other tap is
				// checked against the button bar.
				if(rx < DIALOG_OFFSET_X || rx > getWidth() - DIALOG_OFFSET_X) break;
				messageScroll = true;
				scrollEnd = getHeight()-SOFT_BUTTON_HEIGHT-DIALOG_OFFSET_Y;
				break;
			case STATE_MAIN_PAGE:
				// A tap inside the exit button, on release, acts like the right soft key, unless
				// the banner is selected and the button is hidden.
				if(exitWidth != -1 && exitHeight != -1) {
					if(choice != MAIN_BANNER && 
						(rx >= getWidth()-exitWidth-2 && rx <= getWidth()-2) &&
						(ry >= getHeight()-exitHeight-2 && ry <= getHeight()-2)) {
						if(released) keyPressed(midlet.rightSoftButton);
						break;
					}
				}
				
				// Main rows span from their recorded top to one row height below it. Slot 3, the
				// banner, extends to 2 px above the screen bottom.
				for(index = 0; index < 3; index++) {
					if(menuPositions[index] != -1 && ry >= menuPositions[index] && ry <= menuPositions[index] + imagesHeight) {
						exitId = index;
						break;
					}
				}
				if(index == 3 && menuPositions[index] != -1 && ry >= menuPositions[index] && ry <= getHeight() - 2) exitId = index;
				break;
			case STATE_ACCOUNT_PAGE:
				for(index = 0; index < 2; index++) {
					if(menuPositions[index] != -1 && ry >= menuPositions[index] && ry <= menuPositions[index] + imagesHeight) {
						exitId = index;
						break;
					}
				}
				if(index == 2 && menuPositions[index] != -1 && ry >= menuPositions[index] && ry <= getHeight() - 2) exitId = index;
				break;
			case STATE_GET_SUBSCRIPTION_CHOICES_MESSAGE:
				// An option spans from its own top to the next recorded y. The last slot is the
				// list's bottom edge.
				for(index = 0; index < menuPositions.length - 1; index++) {
					if(menuPositions[index] != -1 && ry >= menuPositions[index] && ry <= menuPositions[index+1]) {
						exitId = index;
						break;
					}
				}
				// A tap that misses every option is checked against the bottom soft-button bar.
				if(index == menuPositions.length - 1) {
					messageScroll = true;
					scrollEnd = getHeight() - SOFT_BUTTON_HEIGHT;
				}
				break;
			}
			if(released && messageScroll && (ry >= scrollEnd) && (ry <= scrollEnd + SOFT_BUTTON_HEIGHT)) {
				exitId = (rx <= getWidth()/2) ? MESSAGE_CHOICE1:MESSAGE_CHOICE2;
				// A tap on the right half when there is no second button selects nothing.
				if((exitId == MESSAGE_CHOICE1 && messageChoice1 == null) || (exitId == MESSAGE_CHOICE2 && messageChoice2 == null)) {
					messageScroll = false;
					exitId = -1;
				}
			}
			if(exitId != -1) {
				choice = exitId;
				if(released) {
					// A release on a different item than last time only selects it and repaints.
					if(!messageScroll && prevChoice != choice) {
						prevChoice = choice;
						repaint();
						return;
					}
					changeState(STATUS_OK, SUBSTATUS_VALID, message);
				} else {
					repaint();
				}
			}
		}
		
		protected void pointerPressed(int rx, int ry) {
			pointerChanged(rx, ry, false);
		}

		protected void pointerReleased(int rx, int ry) {
			pointerChanged(rx, ry, true);
		}
		
		protected void pointerDragged(int rx, int ry) {
			pointerChanged(rx, ry, false);
		}
		
		/**
		 * Key handling for each state. No keys are accepted while a worker step shows the loading
		 * overlay.
		 */
		protected void keyPressed(int keyCode) {
			int maxItems = -1, exitId = -1, key = 0, i;
			if(loadingText != null) {
				return;
			}
			prevChoice = choice;
			
			// getGameAction throws for codes that aren't valid keys, such as some soft key codes.
			// key then stays 0, and the raw keyCode checks still work.
			try {key = getGameAction(keyCode);} catch (Exception ex) {};
			switch(state) {
			case STATE_MAIN_PAGE:
			case STATE_ACCOUNT_PAGE:
				// The left soft key and 1 activate the highlighted entry, as FIRE does.
				if(keyCode == midlet.leftSoftButton || keyCode == Canvas.KEY_NUM1) key = Canvas.FIRE;
				if(state == STATE_MAIN_PAGE) {
					// Right soft key or 3 on the main page jumps to MAIN_EXIT, which opens the
					// exit dialog.
					if(keyCode == midlet.rightSoftButton || keyCode == Canvas.KEY_NUM3) {
						key = Canvas.FIRE;
						choice = MAIN_EXIT;
					}
					// i is the first selectable index, maxItems is the count, and exitId here is a
					// slot to skip. For example, without moreUrl or a banner the range is 0 to 2
					// with 2 skipped, so DOWN from 1 lands on 2, which is the last slot, and is
					// stepped back to 1.
					i = 0;
					maxItems = 3;
					if(midlet.moreUrl == null) exitId = 2;
				} else {
					// Without auto-subscription only the back entry, index 1, can be selected.
					if(autoSub == 1) {
						i = 0;
						maxItems = 2;
					} else {
						i = 1;
						maxItems = 1;
					}
				}
				// The banner adds one slot after the last entry, and that slot index equals
				// MAIN_BANNER or ACCOUNT_BANNER.
				if(showBanner) {
					maxItems++;
				}
				
				switch(key) {
				case Canvas.UP:
					if(choice > i) choice--;
					else break;
					if(choice == exitId) {
						if(choice > i) choice--;
						else choice++;
					}
					break;
				case Canvas.DOWN:
					if(choice < i+maxItems-1) choice++;
					else break;
					if(choice == exitId) {
						if(choice < i+maxItems-1) choice++;
						else choice--;
					}
					break;
				case Canvas.FIRE:
					changeState(STATUS_OK, SUBSTATUS_VALID, message);
					break;
				}
				break;
			case STATE_CHECK_SUBSCRIPTION_MESSAGE:
			case STATE_UNSUBSCRIBE_MESSAGE:
			case STATE_EXIT_MESSAGE:
			case STATE_START_MESSAGE:
			case STATE_CONFIRM_MESSAGE:
			case STATE_MORE_MESSAGE:
			case STATE_TERMS_MESSAGE:
			case STATE_DISABLED_MESSAGE:
				// Left soft, 1 or FIRE picks button 0. Right soft or 3 picks button 1 only when a
				// second button exists. UP and DOWN scroll the text within the range computed in
				// paint.
				if(keyCode == midlet.leftSoftButton || keyCode == Canvas.KEY_NUM1 || 
				   key == Canvas.FIRE) {
					choice = 0;
					changeState(STATUS_OK, SUBSTATUS_VALID, null);
					break;
				} else if(keyCode == midlet.rightSoftButton || keyCode == Canvas.KEY_NUM3) {
					if(messageChoice2 != null) {
						choice = 1;
						changeState(STATUS_OK, SUBSTATUS_VALID, null);
						break;
					} 
				}

				if(key == Canvas.DOWN) {
					if(row+maxRows < noRows) {
						row++;
						repaint();
					}
				} else if(key == Canvas.UP) {
					if(row > 0) {
						row--;
						repaint();
					}
				}
				break;
			// Handled the same way as the other dialogs.
			case STATE_SUBSCRIBE_MESSAGE:
				if(keyCode == midlet.leftSoftButton || keyCode == Canvas.KEY_NUM1 || 
				   key == Canvas.FIRE) {
					choice = 0;
					changeState(STATUS_OK, SUBSTATUS_VALID, null);
					break;
				} else if(keyCode == midlet.rightSoftButton || keyCode == Canvas.KEY_NUM3) {
					if(messageChoice2 != null) {
						choice = 1;
						changeState(STATUS_OK, SUBSTATUS_VALID, null);
						break;
					} 
				}

				if(key == Canvas.DOWN) {
					if(row+maxRows < noRows) {
						row++;
						repaint();
					}
				} else if(key == Canvas.UP) {
					if(row > 0) {
						row--;
						repaint();
					}
				}
				break;
			case STATE_GET_SUBSCRIPTION_CHOICES_MESSAGE:
				// UP and DOWN wrap around the option list. Confirming stores the picked index in
				// subscription and resets choice to 0, the button value that changeState reads.
				// Cancel sets choice to 1.
				switch(key) {
				case Canvas.DOWN:
					if(choice < strList.size()-1) choice++;
					else choice = 0;
					break;
				case Canvas.UP:
					if(choice > 0) choice--;
					else choice = strList.size() - 1;
					break;
				default:
					if(key == Canvas.FIRE || keyCode == midlet.leftSoftButton || keyCode == Canvas.KEY_NUM1) {
						subscription = choice;
						choice = 0;
						changeState(STATUS_OK, SUBSTATUS_VALID, null);
					} else if(keyCode == midlet.rightSoftButton || keyCode == Canvas.KEY_NUM3) {
						choice = 1;
						changeState(STATUS_OK, SUBSTATUS_VALID, null);
					}
					break;
				}
				break;
			}
			
			// Repaint only when the highlight moved, because transitions repaint by themselves.
			if(prevChoice != choice) {
				repaint();
			}
		}
		
		/**
		 * Called from the UI thread for input and from worker threads for results, hence
		 * synchronized. It works on a local copy of state, then commits the state and the message,
		 * starts a worker for states of 100 and above, and repaints. choice carries which button
		 * or entry was picked, and message is the text for the next screen.
		 */
		private synchronized void changeState(int status, int substatus, String message) {
			int state = this.state;
			// Every transition resets scrolling, so the next dialog is measured again.
			row = -1;
			
			switch(status) {
			case STATUS_OK:
				switch (state) {
				case STATE_START:
					if(message != null) {
						state = STATE_START_MESSAGE;
						messageChoice1 = midlet.okStr;
						messageChoice2 = null;
					} else {
						state = STATE_GET_CID;
					}
					break;
				
				// Yes goes to the payment options, and No exits.
				case STATE_CHECK_SUBSCRIPTION_MESSAGE:
					if(choice == 1) {
						midlet.exit();
					} else {
						state = STATE_GET_SUBSCRIPTION_CHOICES;
					}
					break;
				case STATE_MAIN_PAGE:
					switch(choice) {
					case MAIN_PLAY:
						midlet.startRealApp();
						break;
					case MAIN_ACCOUNT:
						// Fetches the account data first. The account page then opens with back
						// (1) selected.
						state = STATE_GET_SUBSCRIPTION_DATA;
						choice = 1;
						break;
					case MAIN_MORE:
						midlet.openUrl(midlet.moreUrl, false);
						break;
					case MAIN_BANNER:
						midlet.openUrl(midlet.bannerUrl, true);
						break;
					case MAIN_EXIT:
						state = STATE_EXIT_MESSAGE;
						message = midlet.exitStr;
						messageChoice1 = midlet.yesStr;
						messageChoice2 = midlet.noStr;
						break;
					}
					break;
				case STATE_ACCOUNT_PAGE:
					switch(choice) {
					case ACCOUNT_UNSUBSCRIBE:
						state = STATE_UNSUBSCRIBE;
						break;
					case ACCOUNT_BACK:
						state = STATE_MAIN_PAGE;
						choice = 1;
						break;
					case ACCOUNT_BANNER:
						midlet.openUrl(midlet.bannerUrl, true);
						break;
					}
					break;
				case STATE_SUBSCRIBE_MESSAGE:
					// In silent mode the game starts directly. Otherwise a first-time subscriber
					// returns to the menu, and a user coming back from a trial resumes the game.
					if(midlet.silent) {
						midlet.startRealApp();
						return;
					}
					if(midlet.gameDisplay == null) {
						state = STATE_MAIN_PAGE;
						choice = 0;
					}
					else {
						midlet.startRealApp();
					}
					break;
				case STATE_UNSUBSCRIBE_MESSAGE:
					state = STATE_MAIN_PAGE;
					choice = 0;
					break;
				case STATE_EXIT_MESSAGE:
					if(choice == 0) midlet.exit();
					else {
						state = STATE_MAIN_PAGE;
						choice = 0;
					}
					break;
				case STATE_START_MESSAGE:
					state = STATE_GET_CID;
					break;
				case STATE_CONFIRM_MESSAGE:
					// Cancel (1) zeroes the tries, saves them, and goes back to the option list.
					// Choose (0) sends the subscription.
					if(choice == 1) {
						midlet.triesLeft = 0;
						midlet.writeRecordStore();
						
						state = STATE_GET_SUBSCRIPTION_CHOICES_MESSAGE;
						choice = 0;
						messageChoice1 = midlet.chooseStr;
						messageChoice2 = midlet.cancelStr;
					} else {
						state = STATE_SUBSCRIBE;
					}
					break;
				case STATE_MORE_MESSAGE:
					if(choice == 1) {
						midlet.exit();
					} else {
						midlet.openUrl(midlet.moreUrl, true);
					}
					break;
				// The startup chain runs customer id, then downloads, then the subscription check,
				// each step being a worker state.
				case STATE_GET_CID:
					state = STATE_GET_BANNER;
					break;
				case STATE_GET_BANNER:
					state = STATE_CHECK_SUBSCRIPTION;
					break;
				case STATE_CHECK_SUBSCRIPTION:
					switch(substatus) {
					// Valid with no message: start the game in silent mode, else show the menu.
					// Valid with a message: show it first.
					case SUBSTATUS_VALID:
						if(message == null) {
							if(midlet.silent) {
								midlet.startRealApp();
								return;
							}
							state = STATE_MAIN_PAGE;
							choice = 0;
						} else {
							state = STATE_SUBSCRIBE_MESSAGE;
							messageChoice1 = midlet.okStr;
							messageChoice2 = null;
						}
						break;
					// A server message replaces the default disabled text. The second button
					// exists only when there is a URL to offer.
					case SUBSTATUS_DISABLED:
						state = STATE_DISABLED_MESSAGE;
						if(message == null) {
							message = midlet.serviceDisabledStr;
						}
						messageChoice1 = midlet.okStr;
						if(midlet.serviceDisabledUrl != null) {
							messageChoice2 = midlet.cancelStr;	
						} else {
							messageChoice2 = null;
						}
						break;
					default:
						// Not valid and no trial: go straight to payment options, or first ask
						// with the server's message. A nonzero trialSeconds starts the timed
						// trial.
						if(midlet.trialSeconds == 0) {
							if(message == null) {
								state = STATE_GET_SUBSCRIPTION_CHOICES;
								break;
							}
							state = STATE_CHECK_SUBSCRIPTION_MESSAGE;
							messageChoice1 = midlet.yesStr;
							messageChoice2 = midlet.noStr;
						} else {
							state = STATE_TRIAL;
						}
						break;	
					}
					break;
				case STATE_DISABLED_MESSAGE:
					if(choice == 0 && midlet.serviceDisabledUrl != null) {
						midlet.openUrl(midlet.serviceDisabledUrl, true);
					} else {
						midlet.exit();
					}
					break;
				case STATE_TRIAL:
					// After the trial ends, the subscription is checked again.
					state = STATE_CHECK_SUBSCRIPTION;
					break;
				case STATE_GET_SUBSCRIPTION_CHOICES_MESSAGE:
					// Cancel in the option list zeroes the tries and saves them, then offers the
					// more-games link or exits.
					if(choice == 1) {
						midlet.triesLeft = 0;
						midlet.writeRecordStore();
						if(midlet.moreUrl != null) {
							state = STATE_MORE_MESSAGE;
							message = midlet.moreGamesStr;
							messageChoice1 = midlet.yesStr;
							messageChoice2 = midlet.noStr;
						} else {
							midlet.exit();
						}
					} else if (midlet.termsStr != null && subscription == strList.size() - 1) {
						state = STATE_TERMS_MESSAGE;
						message = midlet.termsMsgStr;
						messageChoice1 = midlet.okStr;
						messageChoice2 = null;
					} else {
						// A non-empty confirmation text for the picked option is shown before
						// subscribing, and an empty one subscribes at once.
						String confirmMessage = confirmList.elementAt(subscription).toString();
						if(!"".equals(confirmMessage)) {
							state = STATE_CONFIRM_MESSAGE;
							message = confirmMessage;
							messageChoice1 = midlet.chooseStr;
							messageChoice2 = midlet.cancelStr;
						} else {
							state = STATE_SUBSCRIBE;
						}
					}
					break;
				case STATE_TERMS_MESSAGE:
					state = STATE_GET_SUBSCRIPTION_CHOICES_MESSAGE;
					choice = 0;
					messageChoice1 = midlet.chooseStr;
					messageChoice2 = midlet.cancelStr;
					break;
				case STATE_GET_SUBSCRIPTION_CHOICES:
					// A single empty label means the server offered only a default option, so the
					// list is skipped and index 0 is subscribed.
					if(strList.size() == 1 && (strList.elementAt(0) == null || "".equals((String)strList.elementAt(0)))) {
						state = STATE_SUBSCRIBE;
						subscription = 0;
						break;
					}
					state = STATE_GET_SUBSCRIPTION_CHOICES_MESSAGE;
					choice = 0;
					messageChoice1 = midlet.chooseStr;
					messageChoice2 = midlet.cancelStr;
					break;
				case STATE_SUBSCRIBE:
					// A substatus of 0 (the same number as STATUS_OK) clears the option lists and
					// shows the server message or proceeds to the game. Any other substatus goes
					// back to the list, or ends at the exit dialog when only the default option
					// existed.
					if(substatus == STATUS_OK) {
						strList = null;
						valueList = null;
						confirmList = null;
						if(message != null) {
							state = STATE_SUBSCRIBE_MESSAGE;
							messageChoice1 = midlet.okStr;
							messageChoice2 = null;
						} else {
							if(midlet.silent) {
								midlet.startRealApp();
								return;
							}
							if(midlet.gameDisplay == null) {
								state = STATE_MAIN_PAGE;
								choice = 0;
							}
							else {
								midlet.startRealApp();
							}
						}
					} else {
						if(strList.size() == 1 && (strList.elementAt(0) == null || "".equals((String)strList.elementAt(0)))) {
							state = STATE_EXIT_MESSAGE;
							messageChoice1 = midlet.okStr;
							messageChoice2 = null;
						} else {
							state = STATE_GET_SUBSCRIPTION_CHOICES_MESSAGE;
						}
					}
					break;
				case STATE_UNSUBSCRIBE:
					state = STATE_UNSUBSCRIBE_MESSAGE;
					messageChoice1 = midlet.okStr;
					messageChoice2 = null;
					break;
				case STATE_GET_SUBSCRIPTION_DATA:
					state = STATE_ACCOUNT_PAGE;
					choice = 1;
					break;
				}
				
				break;
			default:
				// Error path. Once tries are used up, any failed step ends in the no-coverage
				// dialog, whose OK exits. For example, a stored 1 becomes 0 at launch, so a failed
				// check blocks the game.
				if(midlet.triesLeft <= 0) {
					state = STATE_EXIT_MESSAGE;
					message = midlet.noCoverageStr;
					messageChoice1 = midlet.okStr;
					messageChoice2 = null;
					break;
				}

				switch (state) {
				// A failed subscribe shows the generic error and exits on OK.
				case STATE_SUBSCRIBE:
					state = STATE_EXIT_MESSAGE;
					message = midlet.errorStr;
					messageChoice1 = midlet.okStr;
					messageChoice2 = null;
					break;
				case STATE_GET_SUBSCRIPTION_DATA:
					// Failed account data still opens the account page, with placeholder texts.
					state = STATE_ACCOUNT_PAGE;
					choice = 1;
					break;
				default:
					// Any other failure saves the already decremented tries and lets the user in
					// anyway. For example, a stored 3 becomes 2 at launch and is saved, so three
					// failed launches in a row lead to the block.
					midlet.writeRecordStore();
					if(midlet.silent) {
						midlet.startRealApp();
						return;
					}
					state = STATE_MAIN_PAGE;
					choice = 0;
					break;
				}
				break;
			}
			
			if(this.state != state) {
				this.state = state;
			}
			// The message is always overwritten, so passing null clears the previous screen's
			// text.
			this.message = message;
			if(this.state >= 100) {
				// Each worker step gets a new thread, and that thread reports back by calling
				// changeState.
				new Thread(this).start();
			}
			repaint();
		}

		/**
		 * Ends the request body, then sends it as an application/octet-stream POST with an
		 * explicit length. The caller reads the reply through getResponseCode and
		 * openDataInputStream, and must close the returned stream.
		 */
		private OutputStream doRequest(HttpConnection connection, DataOutputStream daos, ByteArrayOutputStream baos) throws IOException {
			daos.flush();
			daos.close();
			byte[] b = baos.toByteArray();
			baos.close();
			
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type","application/octet-stream");
			connection.setRequestProperty("Content-Length", "" + b.length);
			connection.setRequestProperty("Connection", "close");
			OutputStream out = connection.openOutputStream();
			out.write(b);
			out.flush();
			
			return out;
		}
		
		/**
		 * Runs one network or timed step for the state at start. status starts as error, and any
		 * exception keeps it so. Streams and the connection are closed in finally, and the result
		 * goes to changeState.
		 */
		public void run() {
			HttpConnection connection = null;
			ByteArrayOutputStream baos = null;
			DataOutputStream daos = null;
			OutputStream out = null;
			DataInputStream dis = null;
			int status = STATUS_ERROR, substatus = SUBSTATUS_INVALID;
			int recType = SUBSTATUS_INVALID;
			String message = null;
			int stateCopy = state;

			// Shows the loading overlay for the whole step. keyPressed ignores input while it is
			// set.
			loadingText = midlet.loadingStr;
			repaint();
			
			try {
				// The customer id is fetched only when no CID property was given. The channel id
				// is appended with & or ?, depending on whether cidUrl already has a query, and
				// the default cidUrl gets "&cid=" plus the id.
				if(state == STATE_GET_CID) {
					Thread.sleep(500);
					if(midlet.myCID == null) {
						StringBuffer URL = new StringBuffer();
						if(midlet.cidUrl.indexOf('?') > 0) {
							URL.append(midlet.cidUrl);
							URL.append("&cid=");
							URL.append(midlet.channelId);
						} else {
							URL.append(midlet.cidUrl);
							URL.append("?cid=");
							URL.append(midlet.channelId);
						}
						connection = (HttpConnection) Connector.open(URL.toString(), Connector.READ, true);
						if(connection.getResponseCode() == HttpConnection.HTTP_OK) {
							dis = connection.openDataInputStream();
							midlet.myCID = dis.readUTF();
							status = STATUS_OK;
						} else throw new Exception("HTTP error");
					} else {
						status = STATUS_OK;
					}
				} else if(stateCopy == STATE_TRIAL) {
					midlet.startRealApp();
					Thread.sleep(1000 * midlet.trialSeconds);
					midlet.trialEnd();
					status = STATUS_OK;
				} else {
					// Common request header: version short, channel int, auth key, customer id and
					// the operation code. If myCID is still null, writeUTF throws and the step
					// ends as an error.
					connection = (HttpConnection) Connector.open(midlet.apiUrl, Connector.READ_WRITE, true);
					baos = new ByteArrayOutputStream();
					daos = new DataOutputStream(baos);
					daos.writeShort(midlet.protoVersion);
					daos.writeInt(midlet.channelId);
					daos.writeUTF(myAuthKey);
					daos.writeUTF(midlet.myCID);
					daos.writeInt(stateCopy);
				}
				
				switch(stateCopy) {
				case STATE_CHECK_SUBSCRIPTION:
					out = doRequest(connection, daos, baos);
					if(connection.getResponseCode() == HttpConnection.HTTP_OK) {
						dis = connection.openDataInputStream();
						// Check reply: status byte, substatus byte, message, tries byte, flag byte
						// (0 means silent) and trial seconds as a short. For example, a tries byte
						// of 4 is stored as 5, so the next launch's decrement leaves 4. The new
						// values are saved at once.
						status = dis.read();
						if(status == STATUS_OK) {
							substatus = dis.read();
							message = dis.readUTF();
							midlet.triesLeft = dis.read() + 1;
							midlet.silent = dis.read() == 0;
							midlet.trialSeconds = dis.readShort();
							midlet.writeRecordStore();
						}
					} else {
						status = STATUS_ERROR;
					}
					break;
				case STATE_GET_SUBSCRIPTION_CHOICES:
					strList = new Vector();
					valueList = new Vector();
					confirmList = new Vector();
					out = doRequest(connection, daos, baos);
					if(connection.getResponseCode() == HttpConnection.HTTP_OK) {
						dis = connection.openDataInputStream();
						status = dis.read();
						if(status == STATUS_OK) {
							serverPaymentOptionsHeader = dis.readUTF();
							// Options reply: header text, a one-byte count, then for each option
							// an int id, a label and a confirmation text.
							int records = dis.read();
							for(int i = 0; i < records; i++) {
								valueList.addElement(new Integer(dis.readInt()));
								strList.addElement(dis.readUTF());
								confirmList.addElement(dis.readUTF());
							}
							// The terms entry is added only when there is more than a single empty
							// default option.
							if(strList.size() > 1 || (strList.size() == 1 && (strList.elementAt(0) != null && !"".equals((String)strList.elementAt(0))))) { //if not only default
								if(midlet.termsStr != null) {
									strList.addElement(midlet.termsStr);
								}
							}
						}
					} else {
						status = STATUS_ERROR;
					}
					break;
				case STATE_SUBSCRIBE:
					// An index with no id, such as one past the real options, sends nothing and
					// reports OK with substatus 1 and the generic error text.
					if(subscription < valueList.size()) {
						daos.writeInt(((Integer) valueList.elementAt(subscription)).intValue());
						out = doRequest(connection, daos, baos);
							
						if(connection.getResponseCode() == HttpConnection.HTTP_OK) {
							dis = connection.openDataInputStream();
							status = dis.read();
							if(status == STATUS_OK) {
								substatus = dis.read();
								message = dis.readUTF();
								midlet.triesLeft = dis.read() + 1;
								midlet.writeRecordStore();
							}
						} else {
							status = STATUS_ERROR;
						}
					} else {
						status = STATUS_OK;
						substatus = 1;
						message = midlet.errorStr;
					}
					break;
				case STATE_UNSUBSCRIBE:
					out = doRequest(connection, daos, baos);
					if(connection.getResponseCode() == HttpConnection.HTTP_OK) {
						dis = connection.openDataInputStream();
						status = dis.read();
						if(status == STATUS_OK) {
							substatus = dis.read();
							message = dis.readUTF();
						}
					} else {
						status = STATUS_ERROR;
					}
					break;
				case STATE_GET_SUBSCRIPTION_DATA:
					out = doRequest(connection, daos, baos);
					if(connection.getResponseCode() == HttpConnection.HTTP_OK) {
						dis = connection.openDataInputStream();
						status = dis.read();
						if(status == STATUS_OK) {
							// Account reply: auto-subscription flag byte, two longs that are read
							// past, then the expiry text, type label, type text and access label.
							autoSub = dis.read();
							dis.readLong(); //unused
							expireDate = dis.readUTF();
							dis.readLong(); //unused
							typeLabel = dis.readUTF();
							typeText = dis.readUTF();
							accessLabel = dis.readUTF();
						}
					} else {
						status = STATUS_ERROR;
					}
					break;
				// Makes four requests in a row on fresh connections: game image, banner, more link
				// and resource blob. Each sends a name, the screen width and the size of the
				// cached copy. A record type of 1 brings new data, 2 brings only a URL or text,
				// and any other value keeps the cached copy. An HTTP error ends the whole step as
				// an error.
				case STATE_GET_BANNER:
					daos.writeUTF("gameImage");
					daos.writeShort(getWidth());
					daos.writeInt(midlet.gameImageSize);
					out = doRequest(connection, daos, baos);
					if(connection.getResponseCode() == HttpConnection.HTTP_OK) {
						dis = connection.openDataInputStream();
						if(dis.read() == STATUS_OK) {
							recType = dis.read();
							switch(recType) {
							case 1:
								dis.readUTF();
								midlet.gameImageSize = dis.readInt();
								midlet.gameImageData = new byte[midlet.gameImageSize];
								dis.readFully(midlet.gameImageData);
								try {
									midlet.gameImage = Image.createImage(midlet.gameImageData, 0, midlet.gameImageSize);
								} catch (Exception e) {}
								dis.readInt();
								dis.readInt();
								break;
							case 2:
								dis.readUTF();
								break;
							}
						}
					} else {
						status = STATUS_ERROR;
						break;
					}
					
					// Each request needs its own connection, so the previous streams are closed
					// before the next connection opens.
					dis.close();
					out.close();
					connection.close();

					connection = (HttpConnection) Connector.open(midlet.apiUrl, Connector.READ_WRITE, true);

					baos = new ByteArrayOutputStream();
					daos = new DataOutputStream(baos);
					daos.writeShort(midlet.protoVersion);
					daos.writeInt(midlet.channelId);
					daos.writeUTF(myAuthKey);
					daos.writeUTF(midlet.myCID);
					daos.writeInt(stateCopy);
					
					daos.writeUTF("bannerImage");
					daos.writeShort(getWidth());
					daos.writeInt(midlet.bannerSize);
					out = doRequest(connection, daos, baos);
					if(connection.getResponseCode() == HttpConnection.HTTP_OK) {
						dis = connection.openDataInputStream();
						if(dis.read() == STATUS_OK) {
							recType = dis.read();
							switch(recType) {
							case 1:
								midlet.bannerUrl = dis.readUTF();
								midlet.bannerSize = dis.readInt();
								midlet.bannerData = new byte[midlet.bannerSize];
								dis.readFully(midlet.bannerData);
								try {
									midlet.bannerImage = Image.createImage(midlet.bannerData, 0, midlet.bannerSize);
								} catch (Exception e) {}
								midlet.bannerFrames = dis.readInt();
								midlet.bannerDelay = dis.readInt();
								break;
							case 2:
								midlet.bannerUrl = dis.readUTF();
								break;
							}
						}
					} else {
						status = STATUS_ERROR;
						break;
					}
					
					dis.close();
					out.close();
					connection.close();

					connection = (HttpConnection) Connector.open(midlet.apiUrl, Connector.READ_WRITE, true);

					baos = new ByteArrayOutputStream();
					daos = new DataOutputStream(baos);
					daos.writeShort(midlet.protoVersion);
					daos.writeInt(midlet.channelId);
					daos.writeUTF(myAuthKey);
					daos.writeUTF(midlet.myCID);
					daos.writeInt(stateCopy);
					
					daos.writeUTF("moreImage");
					daos.writeShort(getWidth());
					daos.writeInt(0);
					out = doRequest(connection, daos, baos);
					if(connection.getResponseCode() == HttpConnection.HTTP_OK) {
						dis = connection.openDataInputStream();
						if(dis.read() == STATUS_OK) {
							recType = dis.read();
							switch(recType) {
							case 1:
								midlet.moreUrl = dis.readUTF();
								// The more-link reply also carries image bytes and two ints. They
								// must be read to stay aligned, and are then discarded.
								byte[] data = new byte[dis.readInt()];
								dis.readFully(data);
								dis.readInt();
								dis.readInt();
								break;
							case 2:
								midlet.moreUrl = dis.readUTF();
								break;
							}
							if("".equals(midlet.moreUrl)) midlet.moreUrl = null;
						}
					} else {
						status = STATUS_ERROR;
						break;
					}
					
					dis.close();
					out.close();
					connection.close();

					connection = (HttpConnection) Connector.open(midlet.apiUrl, Connector.READ_WRITE, true);

					baos = new ByteArrayOutputStream();
					daos = new DataOutputStream(baos);
					daos.writeShort(midlet.protoVersion);
					daos.writeInt(midlet.channelId);
					daos.writeUTF(myAuthKey);
					daos.writeUTF(midlet.myCID);
					// The resource request always uses operation code 1, whatever the current
					// state.
					daos.writeInt(1);
					
					daos.writeUTF(midlet.resourcesMD5);
					daos.writeShort(getWidth());
					out = doRequest(connection, daos, baos);
					if(connection.getResponseCode() == HttpConnection.HTTP_OK) {
						dis = connection.openDataInputStream();
						status = dis.read();
						if(status == STATUS_OK) {
							String newMD5 = dis.readUTF();
							// The blob is read and applied only when the server's hash differs
							// from the cached one. It is saved later, the next time
							// writeRecordStore runs, for example after the subscription check.
							if(!newMD5.equals(midlet.resourcesMD5)) {
								midlet.resourcesMD5 = newMD5;
								midlet.resourcesSize = dis.readInt();
								midlet.resources = new byte[midlet.resourcesSize];
								dis.readFully(midlet.resources);
								midlet.parseResources();
								break;
							}
						}
					} else {
						status = STATUS_ERROR;
					}
					break;
				}
			} catch (Exception e) {
				status = STATUS_ERROR;
			} finally {
				if(dis != null) {
					try {
						dis.close();
					} catch (IOException e) {}
				}
				if(out != null) {
					try {
						out.close();
					} catch (IOException e) {}
				}
				if(connection != null) {
					try {
						connection.close();
					} catch (IOException e) {}
				}
			}
			
			// An empty server message counts as none, so changeState takes the branches for no
			// message.
			if(message != null && message.length() == 0) message = null;
			// Cleared before the transition so the next paint drops the overlay and keys work
			// again.
			loadingText = null;
			changeState(status, substatus, message);
		}

		/**
		 * Greedy word wrap. At each space, newline or the last character it measures the text from
		 * start. If that is wider than width, it emits the text up to the last space and restarts
		 * there. A newline or the end emits the rest. For example, with "aa bb cc" where only "aa
		 * bb" fits, the end of the string emits "aa bb" and then "cc".
		 */
		public String[] splitText(Font font,String str,int width) {
			int i = 0,start = 0,spacePos = -1;
			Vector v = new Vector();
			int strLen = str.length();
			char newChar;
			
			for(i=0; i < strLen; i++) {
				newChar =  str.charAt(i);
				if(newChar == ' ' || newChar == '\n' || i == strLen-1) {
					// Despite its name, height is the end index of the current candidate line, and
					// it includes the last character at the end of the string.
					int height = (i == strLen-1 ? i+1 : i);
					if(font.stringWidth(str.substring(start,height).trim()) > width) {
						v.addElement(str.substring(start,spacePos).trim());
						start = spacePos;
					}
					if((newChar == '\n' || i == strLen-1)) {
						v.addElement(str.substring(start,height).trim());
						start = i;
					} else if(newChar == ' ') {
						spacePos = i;
					}
				}
			}
			
			String[] result = new String[v.size()];
			v.copyInto(result);
			return result;
		}
	}
}
