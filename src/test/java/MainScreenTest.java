/*
 * Drives the main form and its commands before any image is shown: the defaults written on the
 * first start, the main settings, info, help and about, and both ways the MIDlet can end. Each
 * test goes through Host, which starts a fresh server and MIDlet. Results are read only after
 * Host.greeting or Host.await has seen the expected screen.
 */
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Set;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main form and what it offers before an image is shown: jobs 1, 13, 14, 16, 17 and 22. */
public class MainScreenTest
{
  @Test
  public void startShowsTheMainFormAndWritesTheDefaults() throws Exception
  {
    MicroSkyMidlet midlet = Host.start();
    assertTrue( Host.greeting( midlet ).startsWith( "Please logon!\n" ) );
    assertEquals( "*MicroSky*", midlet.mainForm.getTitle() );
    assertEquals( "logon to MicroSky", midlet.mainForm.getTicker().getString() );
    assertEquals( Set.of( ">Logon", "Main Settings", "Help", "Info", "About", "Exit" ), Host.commands( midlet.mainForm ) );
    // Host.records sorts the entries by text, so this order does not depend on the record ids.
    assertEquals( Arrays.asList( "1:U:-;P:-;", "2:L:true;", "3:F:true;" ), Host.records() );
    assertEquals( "http://localhost:80", midlet.serverUrl );
  }

  @Test
  public void mainSettingsAreSavedAndRecomputeSizeAndAddress() throws Exception
  {
    MicroSkyMidlet midlet = Host.start();
    Host.command( midlet, MicroSkyMidlet.mainSettingsCommand );
    // Item 0 of the settings form holds the two flags; both start selected because records 2 and 3
    // hold true.
    ChoiceGroup flags = (ChoiceGroup)midlet.form.get( 0 );
    boolean[] shown = new boolean[2];
    flags.getSelectedFlags( shown );
    assertArrayEquals( new boolean[] { true, true }, shown );
    flags.setSelectedFlags( new boolean[] { false, false } );
    Host.command( midlet, MicroSkyMidlet.okCommand );

    Host.greeting( midlet );
    assertEquals( Arrays.asList( "1:U:-;P:-;", "2:L:false;", "3:F:false;" ), Host.records() );
    // With both flags false, the expected size is 353 by 352 and the address has no ":80". With
    // both flags true, info shows 177*176 and the address ends in ":80".
    assertEquals( 353, midlet.imageWidth );
    assertEquals( 352, midlet.imageHeight );
    assertEquals( "http://localhost", midlet.serverUrl );
  }

  @Test
  public void infoListsSizeAddressAndEntriesWithThePasswordHidden() throws Exception
  {
    MicroSkyMidlet midlet = Host.loggedOn();
    Host.command( midlet, MicroSkyMidlet.infoCommand );
    // The Entries section lists records in id order and the DB section in reverse id order (3, 2,
    // 1); both hide the password as ***.
    assertEquals( Arrays.asList( "NightSky:177*176", "Conn:http://localhost:80", "***Entries***", "1:U:anna;P:***;",
        "2:L:true;", "3:F:true;", "***DB***", "3:F:true;", "2:L:true;", "1:U:anna;P:***;", "***Thread***", "0,false" ),
        Host.texts( midlet.form ) );
    Host.command( midlet, MicroSkyMidlet.okCommand );
    Host.greeting( midlet );
  }

  @Test
  public void helpFitsTheScreen() throws Exception
  {
    MicroSkyMidlet midlet = Host.loggedOn();
    Host.command( midlet, MicroSkyMidlet.helpCommand );
    assertTrue( ( (Alert)Host.screen( midlet ) ).getString().startsWith( ">Connect:\nGet your actual NightSky." ) );

    Host.stopServer();
    // The port accepts connections but never answers, so the connect request stays open long
    // enough for help to be asked on the progress form.
    try( ServerSocket silent = new ServerSocket( 80 ) )
    {
      Host.command( midlet, MicroSkyMidlet.connectCommand );
      Host.await( "the progress form", () -> Host.screen( midlet ) == midlet.form );
      midlet.commandAction( MicroSkyMidlet.helpCommand, midlet.form );
      assertEquals( "To cancel processing choose Option 'Exit'", ( (Alert)Host.screen( midlet ) ).getString() );
    }
    // greeting waits up to 45 seconds for the failed connect to reach the main form.
    assertTrue( Host.greeting( midlet ).startsWith( ">Connect error!" ) );

    // startServer binds port 80 again, which the closed socket has given up, and keeps the earlier
    // requests in the list.
    Host.startServer();
    Host.command( midlet, MicroSkyMidlet.connectCommand );
    Host.awaitScreen( midlet, midlet.skyCanvas );
    Host.command( midlet, MicroSkyMidlet.helpCommand );
    assertEquals( "Short-Keys\n0: >Go Const.\n1: >Zoom in\n3: >Zoom out\n5: >Center\n7: >Brightness+\n9: >Brightness-",
        ( (Alert)Host.screen( midlet ) ).getString() );
  }

  @Test
  public void aboutNamesTheVersionOfTheDescriptor() throws Exception
  {
    MicroSkyMidlet midlet = Host.start();
    Host.command( midlet, MicroSkyMidlet.aboutCommand );
    // The version comes from MicroSky.jad, which Host passes to the emulator with --propertiesjad.
    assertTrue( ( (Alert)Host.screen( midlet ) ).getString().startsWith( "MicroSky Version 1.0 Beta" ) );
  }

  @Test
  public void exitAndTheHostsDestroyEndTheMidlet() throws Exception
  {
    MicroSkyMidlet midlet = Host.start();
    Host.command( midlet, MicroSkyMidlet.exitCommand );
    assertNotSame( midlet, MIDletBridge.getCurrentMIDlet() );

    midlet = Host.start();
    // The emulator's own route to destroyApp, unlike exitCommand; afterwards the settings are
    // expected to hold no open record store.
    MIDletBridge.getMIDletAccess( midlet ).destroyApp( true );
    assertNull( midlet.settings.recordStore );
    assertNotSame( midlet, MIDletBridge.getCurrentMIDlet() );
  }
}
