import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
* MIDlet main class.
*/
public class MicroSkyMidlet extends MIDlet implements CommandListener, ItemStateListener, Runnable
{
  /** true uses the remote skyserver, false a server on localhost */
  boolean useRemoteServer = true;

  /** Commands of the main menu */
  static final Command  logonCommand      = new Command(">Logon",       Command.SCREEN, 1);
  static final Command  connectCommand    = new Command(">Connect",       Command.SCREEN, 1);
  static final Command  goConstCommand    = new Command(">Go Const.",       Command.SCREEN, 2);
  static final Command  mainSettingsCommand = new Command("Main Settings",             Command.SCREEN, 7);
  static final Command  helpCommand       = new Command("Help",                   Command.SCREEN, 10);
  static final Command  aboutCommand      = new Command("About",                  Command.SCREEN, 11);
  static final Command  exitCommand       = new Command("Exit",                   Command.EXIT, 12);

  static final Command  logoffCommand = new Command(">Logoff", Command.SCREEN, 13);
  static final Command  infoCommand = new Command("Info", Command.SCREEN, 8);
  
  /** Commands of the sky canvas */
  static final Command settingsCommand= new Command(">Settings",     Command.SCREEN, 1);
  static final Command  goObjectCommand   = new Command(">Go Object",       Command.SCREEN, 3);
  static final Command  centerCommand     = new Command(">Center",       Command.SCREEN, 4);
  static final Command  detailsCommand    = new Command("Details",               Command.SCREEN, 5);
  static final Command  mainMenuCommand   = new Command("Main Menu",             Command.SCREEN, 6);
                                         
  static final Command okCommand      = new Command("OK",                 Command.OK,    1);
  static final Command  backCommand       = new Command("Back",                   Command.BACK,    2);
  
  
  /**
  * Standardobjekt display.
  */
  Display       display;
  
  /** objects of the main screen */
  Form          mainForm;
  MapCanvas     skyCanvas;

  /** objects of the forms */
  Form       form;
  StringItem    infoText;
  String        message = "";
  List list;
  
  /** objects of the settings screens */
  TextField     userField;
  TextField     passwordField;
  ChoiceGroup   choiceGroup;
  DateField     dateField;
  Gauge         progressGauge;
  Timer         timer;                        
  Ticker ticker;
  RequestThread downloader;                 
  
  SettingsStore settings;
  
  /** stored logon entry */
  String        logonEntry;
  
  /** stored image size setting */
  String        sizeSetting;
  
  /** stored connection setting */
  String        fastSetting;
  
  /**  actual size of skyimage */
  int           imageWidth, imageHeight;
  
  /** flags of the main settings form */
  boolean[]     mainFlags;                         
  
  /** coordinates from actual SkyServerSettings */
  String        coordinates;
  
  /** selected entry of the constellation file list */
  String        selectedConstellation;
  
  /** selected entry of the object list */
  String        selectedObject;
  
  /** localised constallation names */
  String[]      constellationNames;
  
  /** view settings from SkyServer */
  int[] optionIds; 
  boolean[]     optionFlags;
  
  /** extended parameters from  actual SkyServerSettings */
  int           brightness;                   // actual brightness from loaded image
  int           zoomFactor = 0;               // actual zoom
  boolean[]     dateFlags;              
  Date          specialDate;                      
  int[]         locationIds;
  String[]      locationNames;
  int           selectedLocation;


  /** scalefactor for the image size 32~1, 64~2 */
  int           memoryScale = 32;

  
  /** actual version */
  String        appVersion;                  
  
  /** actual platform for staus info */
  String        platform;
  
  /** user request on SkyServer */
  short         pendingRequest = 0;              
  
  /** while loading remember last active request */
  short         requestType;                      
  
  /** count of active threads currently running for file transfer */
  short	        activeTasks = 0;               
  
  /** remember changes in settings */
  boolean       settingsChanged = false;          
  
  /** login data valid from hidden settings RMS */
  boolean       loggedIn = false;               
  
  /** reset after a sky image was loaded */
  boolean       needsRedraw = true;               
  
  /** main menu commands have to be rebuilt */
  boolean 	menuDirty = true;
  
  /** sky canvas is the current screen */
  boolean 	showingImage = false;

  /** show the progress gauge on a form instead of the sky canvas */
  boolean 	showProgressForm = true;
  
  /** init resource at startup */
  boolean 	initOnStart = true;
  
  /** allows a second simultaneous request */
  boolean 	busy = false;
  
  /** make the image width odd */
  boolean 	evenWidthAdjust = true;
  
  /** address of server */
  String        serverUrl;




  /** Map internal representation of commands to their readable labels.
  */

  private static String requestLabel(short requestId) {
    // Ids 1 to 7 are the menu and canvas requests, and 100 to 106 the settings screens.
    // pendingRequest and requestType use these same ids. An unknown id is shown as its number.
    switch (requestId) {
      case 1:
        return logonCommand.getLabel();
      case 2:
        return logoffCommand.getLabel();
      case 3:
        return (connectCommand.getLabel());
      case 4:
        return settingsCommand.getLabel();
      case 5:
        return (centerCommand.getLabel());
      case 6:
        return (goConstCommand.getLabel());
      case 7:
        return (goObjectCommand.getLabel());
      case 100:
        return (mainSettingsCommand.getLabel());
      case 101:
        return "Zoom";
      case 102:
        return "Date";
      case 103:
        return "Location";
      case 104:
        return "Brightness";
      case 105:
        return "View Settings";
      case 106:
        return (infoCommand.getLabel());
      default:
        return String.valueOf(requestId);
    }
  }
  


  
  /** Map the id of a view option to a readable String.
  */
  private static String optionLabel(int optionId) {
    switch (optionId) {
      case 1:
        return "invert star and background color";
      case 2:
        return "show coordinates";
      case 3:
        return "show horizon";
      case 4:
        return "show constellation borders";
      case 5:
        return "show eyepiece";
      case 6:
        return "mirror vertical";
      case 7:
        return "mirror horizontal";
      case 8:
        return "show only selected object";
      case 9:
        return "show all objects";
      default:
        return null;
    }
  }
  
  /**
   * Resets all windows string containers for release.
   */
  private void releaseViews()
  {
    skyCanvas       = null;
    display         = null;
    
    mainForm        = null;
    infoText        = null;
    
    progressGauge   = null;
    timer           = null;
    ticker	    = null;
  }
  
  private void releaseForms()
  {
    list = null;
    userField       = null;
    passwordField   = null;
    choiceGroup     = null;
    dateField       = null;
    
    // object reference isn't valid anymore
    // Info: You cannot force or predict when garbage collection
    // will act
    collectGarbageIfLow();
  }
  
  /**
   * Sets everything up for MIDlet startup.
   */
  public MicroSkyMidlet()
  {
    appVersion = getAppProperty("MIDlet-Version");
    platform = System.getProperty("microedition.platform");
    // "MicroSky-Server: local" in the descriptor sends the requests to a server on localhost
    if ("local".equals(getAppProperty("MicroSky-Server")))
      useRemoteServer = false;
    
    downloader = new RequestThread(this);
    
    settings  = new SettingsStore(this);
  }
  
  /** Sets everything up for MIDlet from settings DB
  */
  public void startApp()
  {
    display = Display.getDisplay(this);

    try {
      // A failure to open the store is ignored here. Later store calls in startApp report through
      // the message.
      if (initOnStart) {
        settings.openStore();
      }
    } catch (Exception e) {
      
    }
    
    createSkyCanvas();
    createMainForm();
    
    try {
      // A missing logon entry is created as "-"/"-", the same value logoff writes. That user name
      // means nobody is logged on.
      logonEntry = settings.findEntry("1:");
      if (logonEntry == null)
        settings.saveLogon("-", "-");
      else {
        // "-" is the placeholder written by saveLogon("-","-") at first start and on logoff.
        if (!settings.getUser().equals("-")) { // not reset
          loggedIn = true;
        }
      }
      loadSettings();

    } catch(Exception pException) {
      message = "ErrStart:" + pException.getMessage();
    }

    menuDirty = true;
    updateMainScreen();
  }
  
  /** Load size images and connection port via settings RMS.
  */

  private void loadSettings() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
    
    // Entries are looked up by prefix: "1:" logon, "2:" size, "3:" connection. Missing ones get
    // defaults.
    sizeSetting = settings.findEntry("2:");
    if (sizeSetting == null) {
      // Display areas above 15000 pixels default to the limited size. A 128x128 display (16384
      // pixels) is limited, while 120x120 (14400) is not.
      settings.setLimited(skyCanvas.getWidth()*skyCanvas.getHeight()> 15000);
    }
    computeImageSize();
    
    fastSetting = settings.findEntry("3:");
    if (fastSetting == null)
      settings.setFastConnection(true);
    
    chooseServerUrl();
  }

  private void chooseServerUrl() {
    // Four addresses depending on remote or local and on fast connection or not.
    if (useRemoteServer)
      if (settings.usesFastConnection())
        serverUrl = "http://203.0.113.10:8080";
      else  serverUrl = "http://www.nightsky.example";
    else
      if (settings.usesFastConnection() )
        serverUrl = "http://localhost:80";
      else serverUrl = "http://localhost";
  }

  /**
   * Resets everything for MIDlet pause.
   */
  public void pauseApp()
  {
    // Everything built by startApp is dropped here and rebuilt on the next start.
    settings.closeStore();
    releaseViews();
    releaseForms();
  }
  
  /**
   * Close record store before MIDlet destroyed.
   */
  public void destroyApp(boolean forceFlag)
  {
    settings.closeStore();
    notifyDestroyed();
  }


  
  /**
  * Kommandos als Action oder als Listener.
  * @param cmd Command-Objekt der aktuellen Form.
  * @param screen Object, the Screen that has the command
  */
  public void commandAction(final Command cmd, final Displayable screen)
  {
    if (cmd == exitCommand) {
      destroyApp(true);
    }
    
    
    //////////////////////////////////////////////////////////////////
    //    event common handling for back                            //
    //////////////////////////////////////////////////////////////////
    else if (cmd == backCommand) {
      pendingRequest = 0;
      skyCanvas.showLabel = false;
      goBack();
    }
    
    ///////////////////////////////////////////////////
    //    event handling for the main menu           //
    ///////////////////////////////////////////////////
    else if (cmd == logonCommand) {
      showLogonForm();

    } else if (cmd == logoffCommand) {
      showLogoffForm();
    }
    else if (cmd == connectCommand) {
      pendingRequest = 3;
      startTask();
    }
    
    //////////////////////////////////////////////////////////////////
    else if (cmd == infoCommand) {
      showSystemInfo();
    }
    
    else if (cmd == mainSettingsCommand)
    {
      showSettingsForm();
    }
    else if (cmd == mainMenuCommand) {
      updateMainScreen();
    } 
    ///////////////////////////////////////////////////////////////////////////////
    //    event handling for the sky canvas                                      //
    ///////////////////////////////////////////////////////////////////////////////
    else if(cmd == settingsCommand) {
      settingsChanged = false; // evaluated when the options list is confirmed
      showMainSettingsList();
    }
    
    else if (cmd == centerCommand) {
      requestCenter();
    } else if (cmd == goObjectCommand) {
      showConstellationList();
    }
    else if (cmd == goConstCommand) {
      showConstFileList();

    }
    else if (cmd == detailsCommand) {
      showAlert(detailsCommand.getLabel(), "Koordinaten:\n" + coordinates,null,false);
    }
    
    
    //////////////////////////////////////////////////////////////////
    //    handling common events                                     //
    //////////////////////////////////////////////////////////////////
    else if (cmd == helpCommand) {
      StringBuffer buffer = new StringBuffer();
      // A timed alert closes after 3 seconds. An untimed one waits for the user.
      boolean  timed = false;  // show for 3 sec or directly back
      
      if (screen == skyCanvas) {
        
        // helpForm with short-keys list
        buffer.append("Short-Keys\n0: "); buffer.append(goConstCommand.getLabel());
        buffer.append("\n1: >");   buffer.append(requestLabel((short) 101)); buffer.append(" in");
        buffer.append("\n3: >");   buffer.append(requestLabel((short) 101)); buffer.append(" out");
        buffer.append("\n5: ");   buffer.append(centerCommand.getLabel());
        buffer.append("\n7: >"); buffer.append(requestLabel((short) 104)); buffer.append("+");
        buffer.append("\n9: >");    buffer.append(requestLabel((short) 104)); buffer.append("-");
      }
      else if (screen == form) {
        // Info about ongoing system process
        timed = true;
        buffer.append("To cancel processing choose Option 'Exit'");
      }
      else {

        buffer.append(connectCommand.getLabel()); buffer.append(":\nGet your actual NightSky.");
        buffer.append("\n"); buffer.append(goConstCommand.getLabel()); buffer.append(":\nGet the NightSky with a choosen constellation.");
      }
      
      showAlert(helpCommand.getLabel(),buffer.toString(),null,timed);
    }
    else if (cmd == aboutCommand) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("MicroSky Version ");buffer.append(appVersion);
      buffer.append(" Beta von Anna Muster.\nGet free registry for MicroSky at http://www.nightsky.example/skyserver");
      showAlert(aboutCommand.getLabel(),buffer.toString(),null,false);
      
    }
    
    
    
    //////////////////////////////////////////////////////////////////
    //    event handling screen form OK                             //
    //////////////////////////////////////////////////////////////////
    else if (cmd == okCommand) {
      switch (pendingRequest) {
        
      case 4: // Options
        // pendingRequest is still 4 here, so startTask sends a refresh with the changed settings.
        if (settingsChanged) { // set by the zoom, date, location, brightness and view settings screens
          startTask();          // if not changed use old image
        }
        showSkyCanvas();
        break;
        
      case 1:
        // Both fields need at least one character before a logon request is sent.
        if  (userField.getString() == null || userField.getString().length() < 1 ||
        passwordField.getString() == null || passwordField.getString().length() < 1) {
          showAlert(logonCommand.getLabel(),"User or Password incomplete",AlertType.ERROR,true);
        }
        else {
          startTask();
        }
        break;
      case 2:
        startTask();
        break;
        
      case 100: // mainFlags
        // Index 0 is the size limit and index 1 the fast connection, the same order in which
        // showSettingsForm appends them. The image size and server address are recomputed only
        // when their flag really changed.
        choiceGroup.getSelectedFlags(mainFlags);
        try {  
          if(settings.isLimited() != mainFlags[0]) {
            settings.setLimited(mainFlags[0]);
            computeImageSize();
          }
          if(settings.usesFastConnection() != mainFlags[1]) {
            settings.setFastConnection(mainFlags[1]);
            chooseServerUrl();
          }
        } catch (Exception ex) {
          message = "ErrMainSettings:" + ex.getMessage();
        }
        updateMainScreen();
        break;

      case 102:
        choiceGroup.getSelectedFlags(dateFlags);
        specialDate = dateField.getDate();
        settingsChanged = true; // may be, date is defined but not used
        showMainSettingsList(); // settings screen
        break;
      case 105:
        choiceGroup.getSelectedFlags(optionFlags);
        // user selected view options for the map
        settingsChanged = true; // possible also only one position switched
        showMainSettingsList();
        break;
      case 106:
        updateMainScreen();
        break;
      }
    }
    
    ///////////////////////////////////////////////////
    //    event handling for the selection lists     //
    ///////////////////////////////////////////////////
    else if (cmd == List.SELECT_COMMAND) {
      switch (pendingRequest) {
        
      case 6:    // command goConstCommand to produce an image with a choosen constellation
        selectedConstellation = list.getString(list.getSelectedIndex());
        if(!showProgressForm) {
          goBack();
        }
        // 999 is the "Reset zoom" value, so a new constellation starts without the previous zoom.
        zoomFactor = 999; // reset zoom
        startTask();
        break;
      case 7:    // command goObjectCommand to produce an image with the selected object
        selectedObject = list.getString(list.getSelectedIndex());
        if(!showProgressForm) {
          goBack();
        }
        startTask();
        break;
        
      case 101:  
        int previousZoom = zoomFactor;
        if (list.getSelectedIndex() == 0)
          zoomFactor = 0;
        else if (list.getSelectedIndex() == 1)
          zoomFactor = 999;
        else
          zoomFactor = Integer.parseInt(list.getString(list.getSelectedIndex()));
        // Once set, the flag stays set until the settings command clears it, even if a later
        // change is undone.
        settingsChanged = settingsChanged || (previousZoom != zoomFactor);
        showMainSettingsList();
        break;

      case 103:  
        int previousLocation  = selectedLocation;

        // The list index maps straight to locationIds, because showLocationList appends all names
        // in array order.
        selectedLocation = locationIds[list.getSelectedIndex()];
        settingsChanged = settingsChanged || (previousLocation != selectedLocation);
        showMainSettingsList();
        break;
      case 104:  
        int previousBrightness = brightness;
        brightness = Integer.parseInt(list.getString(list.getSelectedIndex()));
        settingsChanged = settingsChanged || (previousBrightness != brightness);
        showMainSettingsList();
        break;
      case 4: // in Options
        switch (list.getSelectedIndex()) {
        case 0:
          showZoomList();
          break;
        case 1:
          showDateForm();
          // show date options
          break;
        case 2:
          showLocationList();
          break;
        case 3:
          showBrightnessList();
          break;
        case 4:
          showOptionForm();
          break;
        default:
	    break;
        }
      }
    }
  }
  

  
  /** Find previous or initial status before screen changes
   *
   */
  private void goBack() {
    if (showingImage)
      showSkyCanvas();
    else updateMainScreen();
  }
  
  //////////////////////////////////////////////////////////////////
  //           run in thread avoids dead lock at main
  //////////////////////////////////////////////////////////////////
  /**
   * Starts the requested action on the skyserver in a new thread,
   * unless too many requests are already running.
   */
  private void startTask() {
    
    collectGarbageIfLow(); 
    
    try {
      // & binds tighter than |, so this reads (busy & activeTasks<2) | (!busy & activeTasks==0).
      // When busy is false a request starts only if none is running. When busy is true a second
      // one may run alongside. Otherwise the request is dropped without notice.
      if ((busy & activeTasks<2) | (!busy) & activeTasks==0)  {
        activeTasks++;
        // requestType holds the request for the worker thread. pendingRequest can change as soon
        // as new screens open, so run() and the progress labels read this copy instead.
        requestType = pendingRequest;
        showProgress(); // display gauge on screen
        
        new  Thread(this).start(); // download thread
      }
    } catch(Exception pException) {
      requestType = 0;
      message = "Too few Memory for showing Skyimage!";
      updateMainScreen();
    }
    
  }
  
  
  /** Hints the garbage collector to run if free memory is low.
  */
  private void collectGarbageIfLow() {
    if (Runtime.getRuntime().freeMemory() < 100000) 
      // arbitrary free memory limit currently 100k
      Runtime.getRuntime().gc(); 
  }
  
  
  //////////////////////////////////////////////////////////////////
  //            RUNNABLE
  //            the requestServer implementation of the MIDlet
  //////////////////////////////////////////////////////////////////
  
  public void run() {
    try {
      loadSkyImage();
    } finally {
      // Runs even when loading throws, so the counter cannot stay raised and block startTask. Only
      // the last finishing thread repaints the canvas.
      activeTasks--; // thread finished
      if (activeTasks == 0) // triggered by last thread finished
        skyCanvas.repaint();
    }
  }
  
  /**
   * Sends the pending request to the server and evaluates the answer:
   * logon, logoff or a new sky image with its settings.
   */
  private void loadSkyImage() {
    
    try {
      DataInputStream in = null;
      
      try {
        
        ////////////////////////////////////////////////////////////////
        //            receive data from the server                    //
        ////////////////////////////////////////////////////////////////
        byte[] data = downloader.fetch();
        updateProgress("complete");// stops running timer task
        
        in = new DataInputStream(new ByteArrayInputStream(data));
        // The first byte of every answer is a status. Anything but 0 is turned into a readable
        // text by errorMessage and reported through the catch block below.
        byte returnType = in.readByte();
        
        if (returnType != 0) {
          throw new RuntimeException(errorMessage(returnType));
        }
        
        switch (requestType) {
          
          ///////////////////////////////////////////////////
          //    Logon                                      //
          ///////////////////////////////////////////////////
          
        case 1:
          settings.saveLogon(userField.getString(), passwordField.getString());
          loggedIn = true;
          menuDirty = true;
          updateMainScreen();
          break;
          
          ////////////////////////////////////////////////////
          //    Reset RMS entry for logonUser              //
          ////////////////////////////////////////////////////
        case 2:
          settings.saveLogon("-","-");
          message = "User logged off!";
          loggedIn = false;
          menuDirty = true;
          updateMainScreen();
          break;
          
          
          ////////////////////////////////////////////////////
          //            Save new image from SkyServer       //
          ////////////////////////////////////////////////////
          
        default:
          // From here the reads must follow the server's layout exactly. First comes the image
          // length as a short, then the image bytes, the date settings, the option settings and
          // the constellation names. Every field is read in stream order, so skipping one shifts
          // all later ones.
          int iLength = in.readShort();
          byte[] imgData = new byte[iLength];
          in.read(imgData, 0, iLength);
          
          //***************************************************
          //    Read environment parameter from SkyServer   //
          //***************************************************
          
          readDateSettings(in);
          
          readOptionSettings(in);
          
          readConstellationNames(in);
          
          needsRedraw = false;
          ////////////////////////////////////////////////////
          //            display new map in canvas          //
          ////////////////////////////////////////////////////


          skyCanvas.mapImage = null; // release old image before creating the new one

          // The old image reference is dropped first, so this collection can free it before the
          // new image is decoded. That keeps two images from being held at the same time.
          Runtime.getRuntime().gc();
          skyCanvas.mapImage = Image.createImage(imgData, 0, imgData.length); // immutable Image
          
          
          showSkyCanvas();
          break;
        }
        
      } finally {
        if (in != null) {
          in.close();
        }
      }
      
    } catch (Exception e) {
      // An exception with the message "overwrite" ends the request quietly. The progress display,
      // the message and pendingRequest are left as they are.
      if ("overwrite".equals(e.getMessage())) {
        return;
      }
      updateProgress("error");
      message = 	requestLabel(requestType) +
                  " error!\n" + e.getMessage();
      
      updateMainScreen();
      
    }
    
    // Reached after a success and after a reported error, so the next screen starts with no
    // pending request.
    pendingRequest	= 0;

  }

  /** Read coordinates, date and location settings after actual load in loadSkyImage()
  *   @param in  Input stream from server
  *   @throws IOException if the stream cannot be read
  */
  private void readDateSettings(DataInputStream in) throws IOException {
    readZoomFactor(in);
    
    readMapCoordinates(in); // shown by detailsCommand
    
    readSpecialDate(in);   // DU and DS
    
    readLocations(in);     // List Location LO
    
    readActualLocation(in); // selected location SL
  }

  /**
   * Reads nothing from the stream. It only resets the zoom to 0, the "No zoom" entry.
   */
  private void readZoomFactor(DataInputStream in) throws IOException {
    zoomFactor = 0;
  }

  private void readMapCoordinates(DataInputStream in) throws IOException {
    coordinates = new String(readBlock(in));
  }

  /**
   * The flag and the date are read only when their keys match. When the "DU" flag is false, the
   * date from the server is read but replaced by the current time.
   */
  private void readSpecialDate(DataInputStream in) throws IOException {
    // Always length 1, matching the single choice on the date form. setSelectedFlags there needs
    // the same length.
    dateFlags =  new boolean[1];
    String key = new String(readBlock(in));
    if ("DU".equals(key)) {
      dateFlags[0] = in.readBoolean();
    }


    key = new String(readBlock(in));
    if        ("DS".equals(key)) {
      long specialTime = in.readLong();
      if (dateFlags[0]) {
        specialDate = new Date(specialTime);
      } else {
        specialDate = new Date(System.currentTimeMillis());
      }
    }
  }

  private void readLocations(DataInputStream in) throws IOException {
    // Exactly three location entries are expected. An entry without the "LO" key keeps id 0 and a
    // null name, and showLocationList would append that null.
    locationIds = new int[3]; locationNames = new String[3];
    String key;
    for (int i=0; i<3;i++) {
      key = new String(readBlock(in));
      if ("LO".equals(key)) {
        locationIds[i] = in.readInt();
        locationNames[i] = new String(readBlock(in));
      }
    }
  }

  private void readActualLocation(DataInputStream in) throws IOException {
    if ("SL".equals(new String(readBlock(in)))) {
      selectedLocation = in.readInt();   // actual location
    }
  }

  /** Read brightness and view settings after actual load in loadSkyImage()
  *   @param in  Input stream from server
  *   @throws IOException if the stream cannot be read
  */
  private void readOptionSettings(DataInputStream in) throws IOException {
    String key = new String(readBlock(in));
    // The key must be at least two characters long, or substring throws. The exception then ends
    // the whole load in loadSkyImage.
    if ("SV".equals(key.substring(0,2))) {
      brightness = in.readInt();
    }
    int elemCount = in.readShort(); // number of view options
    optionIds = new int[elemCount];
    optionFlags = new boolean[elemCount];
    for (int i=0;i<optionIds.length; i++) {
      key = new String(readBlock(in));
      // A key such as "SB3" gives option id 3, followed by its flag. Entries with any other key
      // keep id 0 and false.
      if ("SB".equals(key.substring(0,2))) { //SB followed by the option id
        optionIds[i]=Integer.parseInt(key.substring(2));
        optionFlags[i] =  in.readBoolean();
      }
    }
  }

  /** Read constellation names separated by '|' after actual load in loadSkyImage()
  *   @param in  Input stream from server
  *   @throws IOException if the stream cannot be read
  */
  private void readConstellationNames(DataInputStream in) throws IOException {
    // The count comes first, then one block of names each ending in '|'. With count 2 and
    // "Orion|Lyra|", the first pass cuts "Orion" and leaves "Lyra|". The second pass cuts "Lyra".
    // If a name has no '|' after it, indexOf gives -1 and substring throws.
    constellationNames = new String[in.readShort()]; // Number of localized constellation names
    String entries = new String(readBlock(in));
    String constName;
    for(int i=0; i<constellationNames.length; i++) {
      constName = entries.substring(0,entries.indexOf("|"));
      constellationNames[i] = constName;
      // Not advanced for the last name, because nothing follows its '|'.
      if(constName.length()+1 < entries.length())
        entries = entries.substring(constName.length()+1);
    }
  }
  
  /**
   * Reads a block prefixed by its length as short.
   */
  private byte[] readBlock(DataInputStream in) throws IOException {
    // Each block is a short length followed by that many bytes. Callers turn the bytes into a
    // String with the platform default encoding.
    byte[] elemArray = new byte[in.readShort()];
    in.read(elemArray, 0, elemArray.length);
    return elemArray;
  }
  
  
  //////////////////////////////////////////////////////////////////
  //            SHOW FORM                                         //
  //////////////////////////////////////////////////////////////////

  private void showLogonForm() {
    newForm((short) 1);
    addStandardCommands(form);
    userField = new TextField("User", "", 20, TextField.ANY);
    passwordField = new TextField("Password", "", 15, TextField.PASSWORD);
    form.append(userField);
    form.append(passwordField);
    display.setCurrent(form);
  }
  
  private void showLogoffForm() {
    newForm((short) 2);
    addStandardCommands(form);
    form.append("Please confirm logoff " + settings.getUser() + "!\n" +
    "Note:Only logoff, if you want to logon with an other user!");
    display.setCurrent(form);
  }
  
  /** show special date setting form
  *
  */
  private void showDateForm() {
    newForm((short) 102);
    addOkCommand(form);
    
    choiceGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
    choiceGroup.append("special Date", null);
    
    // dateFlags and specialDate come from the last loaded image, so this form needs an image to
    // have been received first.
    choiceGroup.setSelectedFlags(dateFlags);
    // set last values from skyServer
    
    dateField = new DateField("Special Date",DateField.DATE_TIME);
    dateField.setDate(specialDate);
    
    form.append(choiceGroup);
    if(dateFlags[0] )
      form.append(dateField);
    
    form.setItemStateListener(this);
    display.setCurrent(form);
  }
  
  private void showOptionForm() {
    newForm((short) 105);
    addOkCommand(form);
    choiceGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
    form.append(choiceGroup);
    for(int i=0; i<optionIds.length; i++) {
      choiceGroup.append(optionLabel(optionIds[i]), null);
    }
    // optionFlags has one entry per option id, matching the choices appended above.
    choiceGroup.setSelectedFlags(optionFlags);
    display.setCurrent(form);
  }
  
  /** Create form with flags for image size and connection type.
   */
  private void showSettingsForm() {
    newForm((short) 100);
    addOkCommand(form);
    mainFlags = new boolean[2];
    mainFlags[0] = settings.isLimited();
    mainFlags[1] = settings.usesFastConnection();
    choiceGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
    choiceGroup.append("limit NightSky to size of display ", null);
    choiceGroup.append("use fast connection", null);
    
    choiceGroup.setSelectedFlags(mainFlags);
    
    form.insert(0,choiceGroup);
    form.setItemStateListener(this);
    display.setCurrent(form);
  }
  
  /**
   * Show information from the settings store.
   */
  private void showSystemInfo() {
    newForm((short) 106);
    addOkCommand(form);
    try {
      settings.dumpState();
    } catch(Exception pException) {
      message = "Error " + requestLabel(pendingRequest) + pException.getMessage();
      updateMainScreen();
      return;
    }
    display.setCurrent(form);
  }
  
  /**
  * Show the list of image settings.
  */
  private void showMainSettingsList() {
    // Saved before newList overwrites pendingRequest, so the entry the user came from can be
    // preselected.
    short lastRequest = pendingRequest;

    newList((short) 4);
    addOkCommand(list);

    list.append(requestLabel((short)101), null);
    list.append(requestLabel((short)102), null);
    list.append(requestLabel((short)103), null);
    list.append(requestLabel((short)104), null);
    list.append(requestLabel((short)105), null);
    
    // preselect the setting the user came from
    switch (lastRequest) {
    case 101:
      list.setSelectedIndex(0, true);
      break;
    case 102:
      list.setSelectedIndex(1, true);
      break;
    case 103:
      list.setSelectedIndex(2, true);
      break;
    case 104:
      list.setSelectedIndex(3, true);
      break;
    case 105:
      list.setSelectedIndex(4, true);
      break;
    }
    
  }

  /**
  * Show list of locations for which to compute sky images

  */
  private void showLocationList() {
    newList((short) 103);
    
    for(int i=0; i<locationNames.length; i++) {
      list.append(locationNames[i], null);
      if (locationIds[i] == selectedLocation) {
        list.setSelectedIndex(i, true);
      }
    }
    
  }
  /** Show list of brightness for which to compute sky images
  *
  */
  public void showBrightnessList() {
    newList((short) 104);
    // 41 entries from 20 down to -20, so the index is 20 - i. A brightness of 5 is preselected at
    // index 15.
    for (int i=20, j=0; i > -21; i--, j++) {
      list.append(String.valueOf(i), null);
      if (i == brightness) {
        list.setSelectedIndex(j, true);
      }
    }
    
  }
  /**
  * Show list for Zoom Settings
  */
  public void showZoomList() {
    newList((short) 101);
    list.append("No zoom", null);
    list.append("Reset zoom", null);
    if (zoomFactor == 0) {
      list.setSelectedIndex(0, true);
    }
    else if (zoomFactor == 999) {
      list.setSelectedIndex(1, true);
    }
    
    // Indices 0 and 1 hold "No zoom" (0) and "Reset zoom" (999). The values -5..-1 and 1..5 follow
    // at indices 2..11, with 0 skipped. For example, -5 is at index 2 and 1 is at index 7.
    // commandAction parses the entry text for indices 2 and above.
    for (int i=-5, j=2; i < 6; i++) {
      if (i!=0) {
        list.append(String.valueOf(i), null);
        if (i == zoomFactor) {
          list.setSelectedIndex(j, true);
        }
        j++;
      }
    }
    
  }
  
  /**
  * Show list of constellation names received from the server.
  */
  public void showConstellationList() {
    newList((short) 7);
    addBackCommand(list);
    
    for(int i=0; i<constellationNames.length; i++)
      list.append(constellationNames[i], null);
  }
  
  /** Show list of constellations from the resource file for user selection
  */
  public void showConstFileList() {
    newList((short) 6);
    addBackCommand(list);
    StringBuffer token = new StringBuffer();
    InputStream text = null;
    try {
      text = this.getClass().getResourceAsStream("/files/const.txt");
      int ch;
      if (text != null ) {
        // One byte is one character. A line is added only at '\n', and '\r' is skipped so both
        // line-ending styles give the same names.
        while ( (ch = text.read()) != -1) {
          if (ch != '\n' && ch != '\r')
            token.append((char) ch);
          if (ch == '\n' ) {
            list.append(token.toString(), null);
            token.delete(0, token.length());
          }
        }
      }
    } catch (IOException e) {
      System.out.println("Const-File: " + e);
    } finally {
      try {
        if (text != null)
          text.close();
      } catch (IOException e) {
      }
    }
  }
  
  private void newList(short whichList)
  {
    // The list is made current before it gets its listener. Any commands are added by the caller
    // afterwards.
    pendingRequest = whichList;
    list = new List(requestLabel(pendingRequest), List.IMPLICIT);
    display.setCurrent(list);
    list.setCommandListener(this);
  }
  
 private void newForm(short typeId) {
    pendingRequest = typeId;
    form = new Form(requestLabel(pendingRequest));
    form.setCommandListener(this);
  }
  
  private void addStandardCommands(Displayable displ) {
    addOkCommand(displ);
    addBackCommand(displ);
  }
  
  private void addOkCommand(Displayable displ) {
    displ.addCommand(okCommand);
  }
  
  private void addBackCommand(Displayable displ) {
    displ.addCommand(backCommand);
  }
  
  
  //////////////////////////////////////////////////////////////////
  //    toggle form for special date                              //
  //////////////////////////////////////////////////////////////////
  /** Shows or hides the date field when the special date flag is toggled.
  */

  public void itemStateChanged(Item item) {
    // Also called from the main settings form. Only the date form reacts to the toggle.
    if (item == choiceGroup) {
      if (pendingRequest == 102) {
        choiceGroup.getSelectedFlags(dateFlags);
        if (dateFlags[0] ) {
          form.append(dateField);
        } else {
          // The date field, when shown, is item 1 after the choice group at index 0.
          form.delete(1);
        }
      }
      collectGarbageIfLow();  // useful point to reserve space
      
    }
    
  }
  
  /**
   * Find the max available array image size.
   * @throws RuntimeException if not even the display size could be allocated.
   */ 
  private void computeImageSize() {
    // Unlimited mode tries memoryScale 64 first, meaning twice the display size on each side. It
    // then steps down one at a time toward 32, the display size. Each step probes two buffers of
    // the scaled width times the scaled height.
    if (!settings.isLimited()) {
      
      memoryScale = 64;
      boolean retry = true;
      while (retry) {
        try {
          retry = false;
          // Example: on a 240x320 display at scale 64, each buffer is 480*640 = 307200 bytes. The
          // buffers serve only as a probe and are dropped right away.
          byte[] dummy1 = new byte[skyCanvas.getWidth()*memoryScale/32*
          (skyCanvas.getHeight()*memoryScale/32)];
          byte[] dummy2 = new byte[skyCanvas.getWidth()*memoryScale/32*
          (skyCanvas.getHeight()*memoryScale/32)];
        } catch(OutOfMemoryError pException) {
          memoryScale--;
          if (memoryScale >= 32) {
            retry = true;
          }
        }
      }
      
      // If even scale 32 fails, the loop ends at 31, and 31/32 is 0 in integer division.
      if (memoryScale/32<1) {
        throw new RuntimeException("To few Memory for showing Skyimage!");
      }
      // Integer math. On a 240 wide display, scale 48 gives 240*48/32 = 360.
      imageWidth  = skyCanvas.getWidth()*memoryScale/32;
      imageHeight = skyCanvas.getHeight()*memoryScale/32;
    } else {
      imageWidth  = skyCanvas.getWidth();
      imageHeight = skyCanvas.getHeight();
    }
    
    // An even width is made odd, for example 240 becomes 241. This also applies in limited mode.
    if(evenWidthAdjust && (imageWidth % 2) == 0) {
      imageWidth++;
    }
    
  }
  
  
  /**
  * Get descriptive error string for standard return value of the servlet.
  */
  private String errorMessage(int errorVal) {
    switch(errorVal) {
    case 1:
      return "Common ServError!";
    case 2:
      return "Version incompatible.\nDownload actual Version from http://www.nightsky.example/microsky";
    case 3:
      return "Wrong service!";
    case 4:
      return "RequestUrl Error!";
    case 5:
      return "RequestParameter Error!";
    case 6:
      return "User " + userField.getString()
      + " with input Password not found.\n\nCheck your registry for SkyServer and MicroSky at http://www.nightsky.example/skyserver";
    case 7:
      return "Logged User " + settings.getUser()
      + " not found.\n\nCheck your registry for SkyServer and MicroSky at http://www.nightsky.example/skyserver";
    case 8:
      return "Check SkyImage on web!";
    case 9:
      return "No Server Status!";
    default:
      return "Unknown ServerError";
    }
  }
  
  //////////////////////////////////////////////////////////////////
  //            requests for the map image
  //////////////////////////////////////////////////////////////////
  
  /**
   * Requests a centered map image.
   */
  public void requestCenter() {
    this.pendingRequest = 5;
    startTask();
  }
  
  /**
   * Triggers the refresh of the map image.
   */
  public void requestRefresh() {
    this.pendingRequest = 4;
    startTask();
  }
  
  
  //////////////////////////////////////////////////////////////////
  //            update the mainForm for LOGON and LOGOFF          //
  //////////////////////////////////////////////////////////////////
  
  /** Creates the splash screen with main menu entry.
  */
  void createMainForm()
  {
    this.mainForm = new Form("*MicroSky*");
    ticker = new Ticker("");
    mainForm.setTicker(ticker);
    mainForm.addCommand(mainSettingsCommand);
    mainForm.addCommand(aboutCommand);
    mainForm.addCommand(exitCommand);
    
    this.infoText = new StringItem(null, "");
    this.mainForm.append(infoText);
  }

  /** Shows the main form, rebuilding its commands for the logon state if needed.
   */
  void updateMainScreen()
  {
    // Every state-dependent command is removed before the right set is added again, so switching
    // between logon and logoff never leaves both sets on the menu.
    if(menuDirty)
    {
      mainForm.removeCommand(connectCommand);
      mainForm.removeCommand(goConstCommand);
      mainForm.removeCommand(logonCommand);
      mainForm.removeCommand(logoffCommand);
      mainForm.removeCommand(helpCommand);
      if(loggedIn) {
        mainForm.addCommand(connectCommand);
        mainForm.addCommand(goConstCommand);
        mainForm.addCommand(logoffCommand);
        ticker.setString("connect to view the sky");
      }
      else {
        mainForm.addCommand(logonCommand);
        ticker.setString("logon to MicroSky");
      }
      mainForm.addCommand(helpCommand);
      mainForm.addCommand(infoCommand);

      menuDirty = false;
      needsRedraw = true;
    }  // menuDirty


    // An empty message means nothing is waiting to be reported, so the greeting for the current
    // logon state is shown. Any message is cleared once it has been displayed.
    if(message.length() < 1) {
      StringBuffer buffer = new StringBuffer();
      
      if(loggedIn) {
        buffer.append("Hallo "); buffer.append(settings.getUser());
        buffer.append("!\nChoose Option\n");
        buffer.append(connectCommand.getLabel());
        buffer.append("\n");
        buffer.append(goConstCommand.getLabel());

      } else {
        buffer.append("Please logon!\nGet your free registry for SkyServer and MicroSky at http://www.nightsky.example/skyserver");
      }
      message = buffer.toString();
    }
    infoText.setText(message);
    message = ""; // already shown last message
    
    mainForm.setCommandListener(this);
    // Drops the form fields, so userField and the others are null until their form is built again.
    releaseForms(); // get back reference from list and forms for safe start
    display.setCurrent(mainForm);


      showingImage = false;
      showProgressForm = true;
      

    skyCanvas.showLabel = false;
  }
  
  
  /** Creates the canvas displaying the sky picture with its commands.
   */
  private void createSkyCanvas()
  {
    skyCanvas = new MapCanvas(this);
    skyCanvas.addCommand(mainMenuCommand);
    skyCanvas.addCommand(settingsCommand);
    skyCanvas.addCommand(centerCommand);
    skyCanvas.addCommand(goObjectCommand);
    skyCanvas.addCommand(goConstCommand);
    skyCanvas.addCommand(detailsCommand);
    skyCanvas.addCommand(helpCommand);
    skyCanvas.addCommand(aboutCommand); 
    skyCanvas.addCommand(exitCommand);
  }
  
  /**
  * Switch to the canvas displaying the sky.
  */
  private void showSkyCanvas()
  {
    // mapImage must already be set. The cursor starts at the image center, for example 120,160 for
    // a 240x320 image.
    skyCanvas.cursorX = skyCanvas.mapImage.getWidth()/2;
    skyCanvas.cursorY = skyCanvas.mapImage.getHeight()/2;
    
    skyCanvas.setCommandListener(this);
    display.setCurrent(skyCanvas);
    releaseForms();
    
    skyCanvas.repaint();
    showingImage = true;
      // After the canvas has been shown, progress for later requests appears as a label on the
      // canvas instead of on a form.
      showProgressForm = false;

  }
  
  /** Create and display progress information from timer task
  *
  */
  void showProgress() {
    // Maximum 30 with the 250 ms timer below gives about 7.5 seconds before the gauge reports
    // "waiting".
    progressGauge = new Gauge(requestLabel(requestType), false, 30, 1);
    
    if (showProgressForm) {
      form = new Form("MicroSky Progress");
      form.append(" ");
      form.append(progressGauge);
      
      form.addCommand(helpCommand);
      form.addCommand(exitCommand);
      form.setCommandListener(this);
      display.setCurrent(form);

    }

    timer = new Timer();
    TimerTask ttask = new TimerTask() {
      public final void run() {
        // The gauge advances one step per tick until it is full. On the canvas, the label is
        // updated instead of a visible form.
        if (progressGauge.getValue() < progressGauge.getMaxValue()) {
          progressGauge.setValue(progressGauge.getValue() + 1);
          
          if (!showProgressForm) {
            skyCanvas.setLabel(requestLabel(requestType),
                                progressGauge.getValue(), progressGauge.getMaxValue());
          }
          
        } else {
          updateProgress("waiting");
          this.cancel(); // cancel current Timer Task
        }
      }
    };
    // advance the progress every 250 milliseconds
    timer.scheduleAtFixedRate(ttask, 0, 250);
  }
  
  void updateProgress(String label) {
    progressGauge.setLabel(requestLabel(requestType) + " " + label);
    if("complete".equals(label) || "error".equals(label)) {
      
      // The third argument to setLabel tells the outcome through extremes: MAX_VALUE for complete,
      // MIN_VALUE for error.
      int progressVal = Integer.MIN_VALUE;
      if("complete".equals(label)) {
        progressVal = Integer.MAX_VALUE;
      }
      progressGauge.setValue(progressGauge.getMaxValue());
      
      
      if (!showProgressForm) {
        skyCanvas.setLabel(requestLabel(requestType), 
                            progressGauge.getValue(),
                            progressVal);
      }
      
    }
    
    // "waiting" comes from the timer task, which cancels itself. The other labels stop the timer
    // here.
    if(!"waiting".equals(label)) {
      timer.cancel();
    }
  }

  /** Prevents the user from adjusting the brightness into nowhere
  *
  */
  public void checkBrightnessLimit() {
    // The limits match the ±20 range of the brightness list. A refresh is requested even when the
    // value was clamped.
    if (brightness > 20) {
      brightness = 20;
      showAlert(requestLabel((short)104), "Maximum reached: " + brightness,null,true); // brightness +
    }
    else if(brightness < -20) {
      brightness = -20;
      showAlert(requestLabel((short)104), "Minimum reached: " + brightness,null,true); // brightness -
    }
    requestRefresh();
  }
  
  private void showAlert(String title, String text, AlertType type,boolean timed)
  {
    Alert alert = new Alert(title,text,null,type);
    if (timed) {
      alert.setTimeout(3000);
    }
    // After the alert is dismissed or times out, the screen that was current before comes back.
    display.setCurrent(alert, display.getCurrent());
  }
  
	
}
