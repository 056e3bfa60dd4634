/*
 * Covers logon and logoff against the server Host starts, which checks each password against its
 * users file and answers a bad one with status 6. It also checks that a logon saved in record 1
 * survives a restart and a pause. Each expected command set is compared as a set, so order does
 * not matter.
 */
import java.util.Arrays;
import java.util.Set;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Logon and logoff, kept over a restart and a pause: jobs 2, 3, 4 and 21. */
public class SessionTest
{
  /**
   * These are the commands the main form must show while a user is logged on; Host.commands gives
   * a TreeSet, and equality between sets compares only their contents.
   */
  static final Set<String> LOGGED_ON = Set.of( ">Connect", ">Go Const.", ">Logoff", "Main Settings", "Help", "Info", "About", "Exit" );

  @Test
  public void logonNeedsBothFieldsAndTheRightPassword() throws Exception
  {
    MicroSkyMidlet midlet = Host.start();
    Host.logon( midlet, "anna", "" );
    assertEquals( "User or Password incomplete", ( (Alert)Host.screen( midlet ) ).getString() );

    // The & in the password must reach the server as %26, or it would split the form body into a
    // new field.
    Host.logon( midlet, "anna", "wr&ng" );
    assertTrue( Host.greeting( midlet ).startsWith( ">Logon error!\nUser anna with input Password not found." ) );
    assertTrue( Host.request( "&u=anna&p=wr%26ng" ).contains( " s=1&" ) );
    // A failed logon must leave record 1 at its logged-off value.
    assertEquals( "1:U:-;P:-;", Host.records().get( 0 ) );

    Host.logon( midlet, "anna", "secret" );
    Host.request( "&u=anna&p=secret" );
    assertTrue( Host.greeting( midlet ).startsWith( "Hallo anna!" ) );
    assertEquals( LOGGED_ON, Host.commands( midlet.mainForm ) );
    assertEquals( "1:U:anna;P:secret;", Host.records().get( 0 ) );
  }

  @Test
  public void theLogonIsReadBackAfterARestart() throws Exception
  {
    MicroSkyMidlet midlet = Host.start();
    Host.logon( midlet, "bert", "moon" );
    Host.greeting( midlet );
    // With this count taken, the check below proves that the restarted MIDlet greets bert from the
    // store without sending any request.
    int sent = Host.requests.size();

    MicroSkyMidlet restarted = Host.restart();
    assertNotSame( midlet, restarted );
    assertTrue( Host.greeting( restarted ).startsWith( "Hallo bert!" ) );
    assertEquals( LOGGED_ON, Host.commands( restarted.mainForm ) );
    assertEquals( sent, Host.requests.size() );
  }

  @Test
  public void logoffIsConfirmedThenResetsTheLogon() throws Exception
  {
    MicroSkyMidlet midlet = Host.loggedOn();
    Host.command( midlet, MicroSkyMidlet.logoffCommand );
    assertTrue( Host.texts( midlet.form ).get( 0 ).startsWith( "Please confirm logoff anna!" ) );
    Host.command( midlet, MicroSkyMidlet.okCommand );

    assertEquals( "User logged off!", Host.greeting( midlet ) );
    // A logoff is service 2, and its body is expected to end with the user field.
    assertTrue( Host.request( " s=2&" ).endsWith( "&u=anna" ) );
    assertTrue( Host.commands( midlet.mainForm ).contains( ">Logon" ) );
    // Logoff writes all three records back to their first-start defaults.
    assertEquals( Arrays.asList( "1:U:-;P:-;", "2:L:true;", "3:F:true;" ), Host.records() );
  }

  @Test
  public void pauseAndResumeKeepTheLogonAndTheStore() throws Exception
  {
    MicroSkyMidlet midlet = Host.loggedOn();
    MIDletAccess access = MIDletBridge.getMIDletAccess( midlet );
    // Both calls go to the same instance, so the fields checked below must outlive pauseApp.
    access.pauseApp();
    access.startApp();

    assertTrue( Host.greeting( midlet ).startsWith( "Hallo anna!" ) );
    Host.command( midlet, MicroSkyMidlet.infoCommand );
    // "no DB" in info would mean the record store was left closed after the pause.
    assertFalse( Host.texts( midlet.form ).contains( "no DB" ) );
    assertEquals( "1:U:anna;P:secret;", midlet.settings.findEntry( "1:" ) );
  }
}
