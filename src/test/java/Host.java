import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts MicroSky in MicroEmulator as its user would, and the sky server stand-in of stubs/,
 * and drives them through the MIDlet's commands.
 */
public class Host
{
  /** The requests that reached the stand-in, one line each: path and body. */
  static final java.util.List<String> requests = Collections.synchronizedList( new ArrayList<String>() );
  static Process server;

  static
  {
    Runtime.getRuntime().addShutdownHook( new Thread( () -> server.destroy() ) );
  }

  /** Starts the stand-in afresh, then the MIDlet with a new record store. */
  static MicroSkyMidlet start() throws Exception
  {
    if( server != null )
      stopServer();
    startServer();
    requests.clear();
    Headless.main( new String[] { "--appclassloader", "system", "--propertiesjad", "MicroSky.jad", "MicroSkyMidlet" } );
    return current();
  }

  /** Ends the running MIDlet and starts it again, the record store kept. */
  static MicroSkyMidlet restart()
  {
    ( (Common)MIDletBridge.getMicroEmulator() ).initMIDlet( true );
    return current();
  }

  static MicroSkyMidlet current()
  {
    return (MicroSkyMidlet)MIDletBridge.getCurrentMIDlet();
  }

  static Displayable screen( MicroSkyMidlet midlet )
  {
    return Display.getDisplay( midlet ).getCurrent();
  }

  static void await( String what, BooleanSupplier condition )
  {
    long end = System.currentTimeMillis() + 45000;
    while( !condition.getAsBoolean() )
    {
      if( System.currentTimeMillis() > end )
        fail( "waited in vain for " + what );
      try
      {
        Thread.sleep( 50 );
      }
      catch( InterruptedException e )
      {
        throw new RuntimeException( e );
      }
    }
  }

  /** Waits for the screen and for no request to be running. */
  static void awaitScreen( MicroSkyMidlet midlet, Displayable expected )
  {
    await( "screen " + expected, () -> screen( midlet ) == expected && midlet.activeTasks == 0 );
  }

  /** Gives a command on the current screen. */
  static void command( MicroSkyMidlet midlet, Command command )
  {
    midlet.commandAction( command, screen( midlet ) );
  }

  /** Selects an entry of the current list. */
  static void select( MicroSkyMidlet midlet, String entry )
  {
    List list = midlet.list;
    for( int i = 0; i < list.size(); i++ )
      if( list.getString( i ).equals( entry ) )
        list.setSelectedIndex( i, true );
    midlet.commandAction( List.SELECT_COMMAND, list );
  }

  /** The last request that reached the stand-in, once it holds the given part. */
  static String request( String part )
  {
    await( "a request with " + part, () -> !requests.isEmpty() && requests.get( requests.size() - 1 ).contains( part ) );
    return requests.get( requests.size() - 1 );
  }

  /** The labels of the commands on a screen. */
  static Set<String> commands( Displayable screen ) throws Exception
  {
    Method method = Displayable.class.getDeclaredMethod( "getCommands" );
    method.setAccessible( true );
    Set<String> labels = new TreeSet<String>();
    for( Object command : (Vector<?>)method.invoke( screen ) )
      labels.add( ( (Command)command ).getLabel() );
    return labels;
  }

  /** The texts of a form's items. */
  static java.util.List<String> texts( Form form )
  {
    java.util.List<String> texts = new ArrayList<String>();
    for( int i = 0; i < form.size(); i++ )
      texts.add( ( (StringItem)form.get( i ) ).getText() );
    return texts;
  }

  /** The entries of MicroSky's record store, sorted; it stays open, as the MIDlet shares it. */
  static java.util.List<String> records() throws Exception
  {
    RecordStore store = RecordStore.openRecordStore( "MicroSkyDB", false );
    java.util.List<String> entries = new ArrayList<String>();
    for( RecordEnumeration e = store.enumerateRecords( null, null, false ); e.hasNextElement(); )
      entries.add( new DataInputStream( new ByteArrayInputStream( e.nextRecord() ) ).readUTF() );
    Collections.sort( entries );
    return entries;
  }

  static String greeting( MicroSkyMidlet midlet )
  {
    awaitScreen( midlet, midlet.mainForm );
    return midlet.infoText.getText();
  }

  static void logon( MicroSkyMidlet midlet, String user, String password )
  {
    command( midlet, MicroSkyMidlet.logonCommand );
    await( "the logon form", () -> screen( midlet ) == midlet.form );
    midlet.userField.setString( user );
    midlet.passwordField.setString( password );
    command( midlet, MicroSkyMidlet.okCommand );
  }

  /** Starts the MIDlet and logs on as anna. */
  static MicroSkyMidlet loggedOn() throws Exception
  {
    MicroSkyMidlet midlet = start();
    logon( midlet, "anna", "secret" );
    greeting( midlet );
    return midlet;
  }

  /** Logs on and connects: the canvas shows the first image. */
  static MicroSkyMidlet connected() throws Exception
  {
    MicroSkyMidlet midlet = loggedOn();
    command( midlet, MicroSkyMidlet.connectCommand );
    awaitScreen( midlet, midlet.skyCanvas );
    return midlet;
  }

  static void startServer() throws Exception
  {
    String java = System.getProperty( "java.home" ) + "/bin/java";
    server = new ProcessBuilder( java, "stubs/SkyServer.java" ).redirectErrorStream( true ).start();
    Process started = server;
    Thread reader = new Thread( () -> new java.io.BufferedReader( new java.io.InputStreamReader( started.getInputStream() ) ).lines().forEach( requests::add ) );
    reader.setDaemon( true );
    reader.start();
    await( "the stand-in on port 80", () -> {
      try( Socket socket = new Socket( "localhost", 80 ) )
      {
        return true;
      }
      catch( Exception e )
      {
        return false;
      }
    } );
  }

  static void stopServer() throws Exception
  {
    server.destroy();
    server.waitFor();
  }
}
