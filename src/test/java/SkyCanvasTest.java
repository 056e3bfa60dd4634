/*
 * Checks the sky canvas and the image requests made from it: connect, centering, zoom, brightness,
 * going to a constellation or an object, the image settings, details and navigation back. Each
 * request is read as one line of path and form body from the server that Host starts. That server
 * keeps per user what the requests set and draws it as text, and the reply's coordinates text is
 * what midlet.coordinates is expected to hold. So each test can check both the request sent and
 * its effect in the reply. Service numbers seen here are 3 for connect, 4 for zoom and settings, 5
 * for center, 6 for a constellation and 7 for an object.
 */
import java.util.Arrays;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sky image on the canvas and the requests made from it: jobs 5 to 12, 15, 18 and 19. */
public class SkyCanvasTest
{
  @Test
  public void connectShowsTheImageWithTheCursorAtItsCentre() throws Exception
  {
    MicroSkyMidlet midlet = Host.connected();
    // The server draws an image of exactly w by h, so the canvas image is 177 by 176. 88 is half
    // of 176 and, rounded down, half of 177.
    assertTrue( Host.request( " s=3&" ).endsWith( "&u=anna&w=177&h=176&f=true&z=0" ) );
    assertEquals( "MicroSky Progress", midlet.form.getTitle() );
    assertEquals( 177, midlet.skyCanvas.mapImage.getWidth() );
    assertEquals( 176, midlet.skyCanvas.mapImage.getHeight() );
    assertEquals( 88, midlet.skyCanvas.cursorX );
    assertEquals( 88, midlet.skyCanvas.cursorY );
  }

  @Test
  public void progressEndsCompleteOnTheFormThenOnTheCanvas() throws Exception
  {
    MicroSkyMidlet midlet = Host.connected();
    assertEquals( ">Connect complete", midlet.progressGauge.getLabel() );
    // After a successful connect, the gauge is expected to stand at its maximum on the progress
    // form.
    assertEquals( midlet.progressGauge.getMaxValue(), midlet.progressGauge.getValue() );

    Host.command( midlet, MicroSkyMidlet.centerCommand );
    Host.request( " s=5&" );
    Host.awaitScreen( midlet, midlet.skyCanvas );
    assertTrue( midlet.skyCanvas.showLabel );
    assertEquals( ">Center", midlet.skyCanvas.labelText );
    // A successful request leaves labelValue at MAX_VALUE; ErrorTest expects MIN_VALUE after a
    // failure.
    assertEquals( Integer.MAX_VALUE, midlet.skyCanvas.labelValue );
  }

  @Test
  public void goConstListsTheFileAndAsksForTheChosenOne() throws Exception
  {
    MicroSkyMidlet midlet = Host.loggedOn();
    Host.command( midlet, MicroSkyMidlet.goConstCommand );
    // The list has 88 names, from Andromeda at index 0 to Vulpecula at index 87, and it is
    // available before any connect.
    assertEquals( 88, midlet.list.size() );
    assertEquals( "Andromeda", midlet.list.getString( 0 ) );
    assertEquals( "Vulpecula", midlet.list.getString( 87 ) );
    Host.select( midlet, "Canis Major" );

    // z=999 makes the server reset its zoom to 0 rather than add to it, which gives "zoom 0"
    // below.
    assertTrue( Host.request( " s=6&" ).endsWith( "&z=999&c=Canis Major" ) );
    Host.awaitScreen( midlet, midlet.skyCanvas );
    assertTrue( midlet.coordinates.startsWith( "constellation Canis Major\nzoom 0\n" ) );
  }

  @Test
  public void goObjectListsTheNamesOfTheLastImage() throws Exception
  {
    MicroSkyMidlet midlet = Host.connected();
    Host.command( midlet, MicroSkyMidlet.goObjectCommand );
    // These names come from the last reply, where the server writes them joined by "|".
    assertEquals( Arrays.asList( "Orion", "Lyra", "Cygnus", "Cassiopeia" ), Arrays.asList( midlet.constellationNames ) );
    assertEquals( 4, midlet.list.size() );
    Host.select( midlet, "Cassiopeia" );

    assertTrue( Host.request( " s=7&" ).endsWith( "&o=Cassiopeia" ) );
    Host.awaitScreen( midlet, midlet.skyCanvas );
    assertTrue( midlet.coordinates.startsWith( "object Cassiopeia\n" ) );
  }

  @Test
  public void arrowsMoveTheCursorInsideTheImage() throws Exception
  {
    MicroSkyMidlet midlet = Host.connected();
    MapCanvas canvas = midlet.skyCanvas;
    // The first press moves the cursor by 1 (88 to 87) and the second by 5 (87 to 82); a repeated
    // UP moves by 5 (88 to 83).
    canvas.keyPressed( canvas.getKeyCode( Canvas.LEFT ) );
    assertEquals( 87, canvas.cursorX );
    canvas.keyPressed( canvas.getKeyCode( Canvas.LEFT ) );
    assertEquals( 82, canvas.cursorX );
    canvas.keyRepeated( canvas.getKeyCode( Canvas.UP ) );
    assertEquals( 83, canvas.cursorY );
    for( int i = 0; i < 20; i++ )
    {
      canvas.keyRepeated( canvas.getKeyCode( Canvas.RIGHT ) );
      canvas.keyRepeated( canvas.getKeyCode( Canvas.DOWN ) );
    }
    // Twenty repeats of 5 would reach 182 and 183. The cursor stops at width-1 and height-1, which
    // are 176 and 175, and forty UPs stop it at 0.
    assertEquals( 176, canvas.cursorX );
    assertEquals( 175, canvas.cursorY );
    for( int i = 0; i < 40; i++ )
      canvas.keyRepeated( canvas.getKeyCode( Canvas.UP ) );
    assertEquals( 0, canvas.cursorY );
  }

  @Test
  public void keyFiveCentresOnTheCursor() throws Exception
  {
    MicroSkyMidlet midlet = Host.connected();
    midlet.skyCanvas.keyPressed( midlet.skyCanvas.getKeyCode( Canvas.RIGHT ) );
    midlet.skyCanvas.keyPressed( Canvas.KEY_NUM5 );
    // One step right gives 89,88, and the server keeps this as its center text.
    assertTrue( Host.request( " s=5&" ).endsWith( "&x=89&y=88" ) );
    Host.awaitScreen( midlet, midlet.skyCanvas );
    assertTrue( midlet.coordinates.contains( "\ncenter 89,88\n" ) );
  }

  @Test
  public void zoomKeysAskForOneStepInOrOut() throws Exception
  {
    MicroSkyMidlet midlet = Host.connected();
    midlet.skyCanvas.keyPressed( Canvas.KEY_NUM1 );
    assertTrue( Host.request( "&z=-1&" ).contains( " s=4&" ) );
    Host.awaitScreen( midlet, midlet.skyCanvas );
    assertTrue( midlet.coordinates.contains( "\nzoom -1\n" ) );
    // The server adds z to its stored zoom (0 - 1 = -1), while the MIDlet's own zoomFactor is
    // expected to stay 0.
    assertEquals( 0, midlet.zoomFactor );

    midlet.skyCanvas.keyPressed( Canvas.KEY_NUM3 );
    Host.request( "&z=1&" );
    Host.awaitScreen( midlet, midlet.skyCanvas );
    assertTrue( midlet.coordinates.contains( "\nzoom 0\n" ) );
  }

  @Test
  public void brightnessKeysStepAndStopAtTheLimits() throws Exception
  {
    MicroSkyMidlet midlet = Host.connected();
    midlet.skyCanvas.keyPressed( Canvas.KEY_NUM7 );
    // From brightness 0, one step of key 7 sends 1.
    Host.request( "&SV=1&" );
    Host.awaitScreen( midlet, midlet.skyCanvas );

    pickBrightness( midlet, "20" );
    midlet.skyCanvas.keyPressed( Canvas.KEY_NUM7 );
    // At 20, key 7 only shows the alert, and brightness stays 20.
    assertEquals( "Maximum reached: 20", ( (Alert)Host.screen( midlet ) ).getString() );
    Host.awaitScreen( midlet, midlet.skyCanvas );
    assertEquals( 20, midlet.brightness );

    pickBrightness( midlet, "-20" );
    midlet.skyCanvas.keyPressed( Canvas.KEY_NUM9 );
    assertEquals( "Minimum reached: -20", ( (Alert)Host.screen( midlet ) ).getString() );
    Host.request( "&SV=-20&" );
    Host.awaitScreen( midlet, midlet.skyCanvas );
    assertTrue( midlet.coordinates.contains( "\nbrightness -20\n" ) );
  }

  /**
   * Sets brightness through the settings list: first the Brightness entry, then the value in its
   * sub-list; OK sends the settings request, which this method waits for.
   */
  private static void pickBrightness( MicroSkyMidlet midlet, String value )
  {
    Host.command( midlet, MicroSkyMidlet.settingsCommand );
    Host.select( midlet, "Brightness" );
    Host.select( midlet, value );
    Host.command( midlet, MicroSkyMidlet.okCommand );
    Host.request( "&SV=" + value + "&" );
    Host.awaitScreen( midlet, midlet.skyCanvas );
  }

  @Test
  public void imageSettingsAreSentOnlyWhenChanged() throws Exception
  {
    MicroSkyMidlet midlet = Host.connected();
    Host.command( midlet, MicroSkyMidlet.settingsCommand );
    // The five entries are Zoom, Date, Location, Brightness and View Settings, at indexes 0 to 4.
    // After each sub-screen, the list comes back with the edited entry selected.
    assertEquals( 5, midlet.list.size() );

    Host.select( midlet, "Zoom" );
    assertEquals( "No zoom", midlet.list.getString( midlet.list.getSelectedIndex() ) );
    Host.select( midlet, "2" );
    assertEquals( 0, midlet.list.getSelectedIndex() );

    Host.select( midlet, "Date" );
    ChoiceGroup special = (ChoiceGroup)midlet.form.get( 0 );
    assertEquals( 1, midlet.form.size() );
    special.setSelectedIndex( 0, true );
    // Selecting programmatically does not notify an item listener in LCDUI, so each change is
    // passed to itemStateChanged by hand. Checking the box adds a DateField, and unchecking it
    // removes the field.
    midlet.itemStateChanged( special );
    assertEquals( 2, midlet.form.size() );
    special.setSelectedIndex( 0, false );
    midlet.itemStateChanged( special );
    assertEquals( 1, midlet.form.size() );
    special.setSelectedIndex( 0, true );
    midlet.itemStateChanged( special );
    ( (DateField)midlet.form.get( 1 ) ).setDate( new Date( 1000000000000L ) );
    Host.command( midlet, MicroSkyMidlet.okCommand );
    assertEquals( 1, midlet.list.getSelectedIndex() );

    Host.select( midlet, "Location" );
    assertEquals( "Greenwich", midlet.list.getString( midlet.list.getSelectedIndex() ) );
    Host.select( midlet, "Sydney" );
    assertEquals( 2, midlet.list.getSelectedIndex() );

    Host.select( midlet, "Brightness" );
    assertEquals( "0", midlet.list.getString( midlet.list.getSelectedIndex() ) );
    Host.select( midlet, "5" );
    assertEquals( 3, midlet.list.getSelectedIndex() );

    Host.select( midlet, "View Settings" );
    ChoiceGroup options = (ChoiceGroup)midlet.form.get( 0 );
    assertEquals( "show coordinates", options.getString( 1 ) );
    options.setSelectedIndex( 1, true );
    Host.command( midlet, MicroSkyMidlet.okCommand );
    assertEquals( 4, midlet.list.getSelectedIndex() );

    Host.command( midlet, MicroSkyMidlet.okCommand );
    // The server reads DU to SB only when f is false. SL=3 is Sydney, the third location, and the
    // options are numbered from 1, so "show coordinates" at index 1 becomes SB2, shown below as
    // "options 2".
    assertTrue( Host.request( " s=4&" ).contains( "&z=2&DU=true&DS=1000000000000&SL=3&SV=5&SB1=false&SB2=true&" ) );
    Host.awaitScreen( midlet, midlet.skyCanvas );
    assertTrue( midlet.coordinates.endsWith( "\nbrightness 5\nlocation Sydney\ndate " + new Date( 1000000000000L ) + "\noptions 2" ) );

    int sent = Host.requests.size();
    Host.command( midlet, MicroSkyMidlet.settingsCommand );
    Host.command( midlet, MicroSkyMidlet.okCommand );
    Host.awaitScreen( midlet, midlet.skyCanvas );
    // Confirming the settings unchanged must send no request.
    assertEquals( sent, Host.requests.size() );
  }

  @Test
  public void detailsShowTheCoordinatesOfTheLastImage() throws Exception
  {
    MicroSkyMidlet midlet = Host.connected();
    Host.command( midlet, MicroSkyMidlet.detailsCommand );
    assertEquals( "Koordinaten:\n" + midlet.coordinates, ( (Alert)Host.screen( midlet ) ).getString() );
    // The server's default target is "whole sky" and its zoom starts at 0.
    assertTrue( midlet.coordinates.startsWith( "whole sky\nzoom 0\n" ) );
  }

  @Test
  public void backAndMainMenuReturnToCanvasOrMainForm() throws Exception
  {
    MicroSkyMidlet midlet = Host.loggedOn();
    Host.command( midlet, MicroSkyMidlet.goConstCommand );
    Host.command( midlet, MicroSkyMidlet.backCommand );
    Host.greeting( midlet );

    Host.command( midlet, MicroSkyMidlet.connectCommand );
    Host.awaitScreen( midlet, midlet.skyCanvas );
    // Key 0 on the canvas opens the same 88-name list, and Back from it returns to the canvas, not
    // to the main form.
    midlet.skyCanvas.keyPressed( Canvas.KEY_NUM0 );
    assertEquals( 88, midlet.list.size() );
    Host.command( midlet, MicroSkyMidlet.backCommand );
    Host.awaitScreen( midlet, midlet.skyCanvas );

    Host.command( midlet, MicroSkyMidlet.mainMenuCommand );
    Host.greeting( midlet );
  }
}
