/*
 * Shows a scrollable map image with a cross cursor that the direction keys move, and turns number
 * keys into zoom, brightness, centering and list requests on the midlet. Key handlers change
 * cursorX/cursorY through the move methods, which clamp the cursor to the map, and then ask for a
 * repaint. paint scrolls the map so the cursor stays near the screen centre. The midlet's
 * activeTasks count drives a busy marker and decides whether a key press hides the label set by
 * setLabel. Nothing is drawn until mapImage is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapCanvas extends Canvas
{
  /**
   * Map being shown; while it is null, paint draws nothing and moveDown/moveRight do not clamp
   * against its size.
   */
  public Image mapImage;
  public Image crossImage;
  public boolean showLabel = false;
  public String labelText = null;
  /**
   * Half the length of the bar drawn under the label, in pixels.
   */
  public int labelWidth;
  /**
   * Picks the bar colour: Integer.MIN_VALUE and Integer.MAX_VALUE are special markers, and any
   * other value keeps the label colour.
   */
  public int labelValue;
  public int cursorX, cursorY;
  /**
   * Time in milliseconds of the last press of each direction key, used by keyPressed to spot quick
   * double presses.
   */
  public long lastLeftTime = 0;
  public long lastRightTime = 0;
  public long lastUpTime = 0;
  public long lastDownTime = 0;
  public MicroSkyMidlet midlet;

  public MapCanvas( MicroSkyMidlet midlet )
  {
    this.midlet = midlet;
    // The cross image comes from the JAR resources; any failure becomes a RuntimeException, so the
    // canvas cannot be built without it.
    try
    {
      this.crossImage = Image.createImage( "/files/cross.png" );
    }
    catch( Exception e )
    {
      throw new RuntimeException( "Problem loading image cross.png " + e.getMessage() );
    }
  }

  public void paint( Graphics g )
  {
    if( mapImage != null )
    {
      // The scroll offset keeps the cursor centred but stops at the map edges. Example: a canvas
      // 176 wide, a map 400 wide and cursorX 380 give max(0, 292)=292, capped to 400-176=224, so
      // the map is drawn at x=-224 and the cursor appears at 156. If the map is narrower than the
      // canvas, the cap is negative and the map is drawn shifted right.
      int offsetX = Math.max( 0, cursorX - getWidth() / 2 );
      offsetX = Math.min( offsetX, mapImage.getWidth() - getWidth() );
      offsetX *= -1;
      int offsetY = Math.max( 0, cursorY - getHeight() / 2 );
      offsetY = Math.min( offsetY, mapImage.getHeight() - getHeight() );
      offsetY *= -1;
      g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
      g.setColor( 0xffffff );
      // The screen is cleared first so that areas the map does not cover show white.
      g.fillRect( 0, 0, getWidth(), getHeight() );
      g.drawImage( mapImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
      g.drawImage( crossImage, cursorX + offsetX - crossImage.getWidth() / 2, cursorY + offsetY - crossImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP );
      
      // The busy marker is an X in the top-left corner: yellow for one active task, orange for
      // two, red for more.
      if( midlet.activeTasks > 0 )
      {
        if( midlet.activeTasks == 1 )
          g.setColor( 0xff_ff_00 );
        else
          if( midlet.activeTasks == 2 )
            g.setColor( 0xff_96_00 );
          else
            g.setColor( 0xff_00_00 );
            
        g.drawLine( 1, 1, 6, 1 );
        g.drawLine( 1, 10, 6, 10 );
        g.drawLine( 1, 1, 6, 10 );
        g.drawLine( 6, 1, 1, 10 );
      }
      if( showLabel )
      {
        g.setColor( 0x17b7e8 );
        // Anchored at the bottom, so the text sits just above the bar at y=12.
        g.drawString( labelText, 7, 12, Graphics.LEFT | Graphics.BOTTOM );
        // MAX_VALUE shows light green while tasks are still running and green once none are.
        if( labelValue == Integer.MIN_VALUE )
          g.setColor( 0xff_00_00 );
        else if( labelValue == Integer.MAX_VALUE )
          if( midlet.activeTasks > 0 )
            g.setColor( 0x80_ff_00 );
          else
            g.setColor( 0x00_ff_00 );
            
        // A rectangle of height 1 outlines two pixel rows, twice labelWidth long.
        g.drawRect( 0, 12, labelWidth * 2, 1 );
      }
    }
  }

  protected void keyRepeated( int keyCode )
  {
    // On any key, the label is hidden only when no task is running, so a label stays up while work
    // continues; held direction keys scroll five pixels per repeat event.
    if( midlet.activeTasks == 0 )
      this.showLabel = false;

    int gameAction = getGameAction( keyCode );
    int jump = 5;
    if( gameAction == LEFT )
      moveLeft( jump );
    else
      if( gameAction == RIGHT )
        moveRight( jump );
      else
        if( gameAction == UP )
          moveUp( jump );
        else
          if( gameAction == DOWN )
            moveDown( jump );
    repaint();
  }

  protected void keyPressed( int keyCode )
  {
    if( midlet.activeTasks == 0 )
      this.showLabel = false;

    int gameAction = getGameAction( keyCode );
    int jump = 1;
    // A second press of the same direction within 400 ms moves five pixels instead of one; each
    // direction keeps its own timestamp, so alternating keys never speed up.
    long t = System.currentTimeMillis();
    if( gameAction == LEFT )
    {
      if( t - lastLeftTime < 400 )
        jump = 5;
      lastLeftTime = t;
      moveLeft( jump );
      repaint(  );
    }
    else
    {
      if( gameAction == RIGHT )
      {
        if( t - lastRightTime < 400 )
          jump = 5;
        lastRightTime = t;
        moveRight( jump );
        repaint(  );
      }
      else
      {
        if( gameAction == UP )
        {
          if( t - lastUpTime < 400 )
            jump = 5;
          lastUpTime = t;
          moveUp( jump );
          repaint();
        }
        else
        {
          if( gameAction == DOWN )
          {
            if( t - lastDownTime < 400 )
              jump = 5;
            lastDownTime = t;
            moveDown( jump );
            repaint();
          }
          else
          {
            // Number keys are checked only when the key has no direction game action, so a digit
            // the device maps to UP, DOWN, LEFT or RIGHT moves the cursor instead.
            if( keyCode == KEY_NUM1 )
            {
              // Zoom is set as a relative step of -1 or 1, and then the midlet is asked for a
              // refresh.
              midlet.zoomFactor = -1;
              midlet.requestRefresh();
            }
            else
            {
              if( keyCode == KEY_NUM3 )
              {
                midlet.zoomFactor = 1;
                midlet.requestRefresh();
              }
              else
              {
                if( keyCode == KEY_NUM0 )
                {
                  midlet.showConstFileList();
                }
                else
                {
                  if( keyCode == KEY_NUM5 )
                  {
                    midlet.requestCenter();
                  }
                  else
                  {
                    if( keyCode == KEY_NUM7 )
                    {
                      // Brightness moves by one per press, and checkBrightnessLimit is called
                      // after each change.
                      midlet.brightness++;
                      midlet.checkBrightnessLimit();
                    }
                    else
                    {
                      if( keyCode == KEY_NUM9 )
                      {
                        midlet.brightness--;
                        midlet.checkBrightnessLimit();
                      }
                    }

                  }
                }
              }
            }
          }
        }
      }
    }
  }

  private void moveDown( int jump )
  {
    // moveDown and moveRight clamp to the last pixel row or column only when a map is loaded,
    // while moveUp and moveLeft always clamp at 0.
    cursorY += jump;
    if( mapImage != null )
      cursorY = cursorY >= mapImage.getHeight() ? mapImage.getHeight() - 1 : cursorY;
  }

  private void moveUp( int jump )
  {
    cursorY -= jump;
    cursorY = cursorY < 0 ? 0 : cursorY;
  }

  private void moveRight( int jump )
  {
    cursorX += jump;
    if( mapImage != null )
      cursorX = cursorX >= mapImage.getWidth() ? mapImage.getWidth() - 1 : cursorX;
  }

  private void moveLeft( int jump )
  {
    cursorX -= jump;
    cursorX = cursorX < 0 ? 0 : cursorX;
  }

  public void setLabel( String l, int w, int v )
  {
    // The label stays visible until a key press arrives while no task is active.
    labelText = l;
    labelWidth = w;
    showLabel = true;
    labelValue = v;
    repaint();
  }
}
