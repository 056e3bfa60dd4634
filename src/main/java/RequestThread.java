/*
 * Builds and sends the midlet's form-encoded POST requests to the sky server and returns the
 * response body, while the thread itself acts as a watchdog. fetch reads the midlet's requestType
 * and other state, prepareRequest starts the URL and parameter buffers, one of addLogin, addUser
 * or addImageParams appends the rest, and send performs the exchange. Every send registers a Task
 * in the shared connection field; a newer send closes the older Task as overwritten, and run
 * checks the current Task once a second and can close it after 30 seconds. A session cookie from
 * Set-Cookie is stored and sent with later requests.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class RequestThread extends Thread
{
  /**
   * One pending HTTP request, watched by the thread so it can be cancelled.
   */
  private class Task
  {
    /**
     * These streams and the connection belong to one exchange; close nulls them, so a second close
     * does nothing.
     */
    HttpConnection httpConnection;
    InputStream input;
    OutputStream output;
    /**
     * Set when send creates the Task, so the 30 second limit covers the whole exchange.
     */
    long startTime = System.currentTimeMillis(  );
    String status = null;
    Thread thread = currentThread(  );
    
    void checkTimeout()
    {
      // No timeout applies while the midlet waits for a redraw, within 30 s of the start, or when
      // timeouts are off.
      if( midlet.needsRedraw || System.currentTimeMillis(  ) - startTime <= 30000 || !timeoutEnabled )
        return;
      // The status lets send report "timeout" instead of the error caused by closing the streams
      // under it.
      status = "timeout";
      close();
      // The shared field is cleared only if no newer Task has replaced it.
      if( connection == this )
        connection = null;
    }

    /**
     * Synchronized so the watchdog, a newer send and the owning send can close the Task without
     * interleaving; each step swallows its own IOException so the remaining steps still run.
     */
    synchronized void close()
    {
      try
      {
        if( httpConnection != null )
          httpConnection.close();
      }
      catch( IOException e )
      {
      }
      try
      {
        if( output != null )
          output.close();
      }
      catch( IOException e1 )
      {
      }
      try
      {
        if( input != null )
          input.close();
      }
      catch( IOException e2 )
      {
      }
      input = null;
      output = null;
      httpConnection = null;
      startTime = 0;
    }
  }

  /**
   * The current in-flight Task, shared by the calling thread and this watchdog thread; null when
   * there is none.
   */
  Task connection;
  MicroSkyMidlet midlet;
  boolean timeoutEnabled = true;
  /**
   * Only the name=value part of the last Set-Cookie header, sent back as the Cookie header.
   */
  String cookie = null;
  /**
   * Both buffers are rebuilt by prepareRequest on every fetch and then extended by the add
   * methods, so those must run after it.
   */
  StringBuffer requestParams;
  StringBuffer requestPathInfo;

  public RequestThread( MicroSkyMidlet midlet )
  {
    // The watchdog loop starts at once; when the midlet uses a remote server, timeouts are
    // switched off, so checkTimeout never cuts a request short.
    start();
    this.midlet = midlet;
    if( midlet.useRemoteServer )
      timeoutEnabled = false;
  }

  public void run()
  {
    // Polls once a second forever; any exception, including an interrupt, is ignored so the
    // watchdog keeps running.
    while( true )
    {
      try
      {
        sleep( 1000 );
        if( connection != null )
          connection.checkTimeout();
      }
      catch( Exception e )
      {
      }
    }
  }

  public byte[] fetch()
  {
    if( isValidCommand(  ) )
    {
      // type 1 logs on, type 2 only names the user, the others ask for an image
      if( midlet.requestType == 1 )
      {
        // Logon uses the name typed in the form, while later requests use the stored user from the
        // settings.
        prepareRequest( midlet.userField.getString(  ) );
        addLogin();
      }
      else
      {
        prepareRequest( currentUser() );
        if( midlet.requestType == 2 )
          addUser(  );
        else
          addImageParams(  );
      }
      return send();
    }
    throw new RuntimeException( "Command Error" );
  }

  private boolean isValidCommand()
  {
    // Only types 1 to 7 pass; anything else makes fetch throw "Command Error".
    if( midlet.requestType != 3 && midlet.requestType != 1 && midlet.requestType != 2 && midlet.requestType != 4 && midlet.requestType != 5 && midlet.requestType != 6 && midlet.requestType != 7 )
      return false;
    return true;
  }

  private void prepareRequest( String userName )
  {
    if( midlet.appVersion == null )
      throw new RuntimeException( "No Version" );
    
    if( midlet.requestType == 0 )
      throw new RuntimeException( "No Service" );
    
    // Example: user "a b" gives serverUrl + /skyserver/midlet/image/a%20b/Mobile_1.png, with a
    // body starting s=3&v= followed by appVersion, then &pf=unknown when no platform is known.
    requestPathInfo = new StringBuffer();
    requestPathInfo.append( midlet.serverUrl );
    requestPathInfo.append( "/skyserver/midlet/image/" );
    requestPathInfo.append( encodeValue( userName ) );
    requestPathInfo.append( '/' );
    requestPathInfo.append( "Mobile_1.png" );
    requestParams = new StringBuffer();
    requestParams.append( "s=" );
    requestParams.append( midlet.requestType );
    requestParams.append( "&v=" );
    requestParams.append( midlet.appVersion );
    requestParams.append( "&pf=" );
    if( midlet.platform == null )
      requestParams.append( "unknown" );
    else
      requestParams.append( midlet.platform );
  }

  public void addLogin()
  {
    // Both fields are checked before anything is appended, so a failure leaves the buffer as
    // prepareRequest made it.
    if( midlet.userField.getString(  ) == null || midlet.passwordField.getString(  ) == null )
      throw new RuntimeException( "No LogonUser/Password" );
    requestParams.append( "&u=" );
    requestParams.append( encodeValue( midlet.userField.getString(  ) ) );
    requestParams.append( "&p=" );
    requestParams.append( encodeValue( midlet.passwordField.getString(  ) ) );
  }

  public void addUser()
  {
    requestParams.append( "&u=" );
    requestParams.append( encodeValue( currentUser() ) );
  }

  public void addImageParams()
  {
    requestParams.append( "&u=" );
    requestParams.append( encodeValue( currentUser() ) );
    // Width and height must be non-zero; the user has already been appended by the time this is
    // checked.
    if( midlet.imageWidth == 0 || midlet.imageHeight == 0 )
      throw new RuntimeException( "No ImgHeight/ImgWidth" );
    
    requestParams.append( "&w=" );
    requestParams.append( midlet.imageWidth );
    requestParams.append( "&h=" );
    requestParams.append( midlet.imageHeight );
    requestParams.append( "&f=" );
    // Booleans append as "true" or "false".
    requestParams.append( midlet.needsRedraw );
    requestParams.append( "&z=" );
    requestParams.append( midlet.zoomFactor );
    // The DU, DS, SL, SV and SB options are sent only when needsRedraw is false.
    if( !midlet.needsRedraw )
    {
      requestParams.append( "&DU=" );
      requestParams.append( midlet.dateFlags[0] );
      requestParams.append( "&DS=" );
      // DS is the special date in milliseconds since the epoch when dateFlags[0] is set, and 0
      // otherwise.
      if(  midlet.dateFlags[0] )
        requestParams.append( midlet.specialDate.getTime() );
      else
        requestParams.append( 0L );
      requestParams.append( "&SL=" );
      requestParams.append( midlet.selectedLocation );
      requestParams.append( "&SV=" );
      requestParams.append( midlet.brightness );
      // optionFlags is read with the same index, so it needs at least as many entries as
      // optionIds; each pair is sent as SB followed by the id, "=" and the flag.
      for( int i = 0; i < midlet.optionIds.length; i++ )
      {
        requestParams.append( "&SB" );
        requestParams.append( midlet.optionIds[i] );
        requestParams.append( '=' );
        requestParams.append( midlet.optionFlags[i] );
      }
    }
    // Type 6 adds a constellation, type 7 an object, and types 4 and 5 the skyCanvas cursor
    // position; other types add nothing more.
    if( midlet.requestType == 6 )
    {
      if( midlet.selectedConstellation == null )
        throw new RuntimeException( "No selectedConstellation" );
      
      requestParams.append( "&c=" );
      requestParams.append( midlet.selectedConstellation );
    }
    else
    {
      if( midlet.requestType == 7 )
      {
        if( midlet.selectedObject == null )
          throw new RuntimeException( "No selectedObject" );
        
        requestParams.append( "&o=" );
        requestParams.append( midlet.selectedObject );
      }
      else
      {
        if( midlet.requestType == 4 || midlet.requestType == 5 )
        {
          if( midlet.skyCanvas.cursorX < 0 || midlet.skyCanvas.cursorY < 0 )
            throw new RuntimeException( "Wrong centerX/centerY" );
          
          requestParams.append( "&x=" );
          requestParams.append( midlet.skyCanvas.cursorX );
          requestParams.append( "&y=" );
          requestParams.append( midlet.skyCanvas.cursorY );
        }
      }
    }
  }

  /**
   * Escapes the ASCII characters that would break a form-encoded value.
   */
  private static String encodeValue( String value )
  {
    String hex = "0123456789ABCDEF";
    StringBuffer encoded = new StringBuffer();
    for( int i = 0; i < value.length(); i++ )
    {
      char ch = value.charAt( i );
      // Letters, digits, "-", "_", ".", "*" and chars from 0x80 up are copied as they are; every
      // other char becomes % plus its two hex digits. Example: " " (0x20) gives %20, and "&"
      // (0x26) gives %26.
      if( ch >= 0x80 || ( ch >= 'a' && ch <= 'z' ) || ( ch >= 'A' && ch <= 'Z' ) || ( ch >= '0' && ch <= '9' ) || ch == '-' || ch == '_' || ch == '.' || ch == '*' )
        encoded.append( ch );
      else
      {
        encoded.append( '%' );
        encoded.append( hex.charAt( ch >> 4 ) );
        encoded.append( hex.charAt( ch & 0x0f ) );
      }
    }
    return encoded.toString();
  }

  private String currentUser()
  {
    if( midlet.settings.getUser(  ) == null )
      throw new RuntimeException( "No User" );
    
    return midlet.settings.getUser(  );
  }

  public byte[] send()
  {
    // The Task is registered first so that a later send or the watchdog can close this exchange
    // from another thread.
    Task con = openConnection();
    byte[] data;
    Exception ex1;
    try
    {
      con.httpConnection = (HttpConnection)Connector.open( requestPathInfo.toString() );
      con.httpConnection.setRequestMethod( HttpConnection.POST );
      con.httpConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
      // Sends back the session cookie saved from an earlier response.
      if( cookie != null )
        con.httpConnection.setRequestProperty( "Cookie", cookie );
      con.output = con.httpConnection.openOutputStream();
      con.output.write( requestParams.toString().getBytes() );
      int code;
      try
      {
        // A failure while reading the code is rethrown with a "Bad Conn" prefix in its message.
        code = con.httpConnection.getResponseCode();
      }
      catch( Exception e )
      {
        throw new IOException( "Bad Conn: " + e.getMessage() );
      }
      if( code != HttpConnection.HTTP_OK )
        throw new IOException( "Bad HTTP-RC: " + code );
      
      con.input = con.httpConnection.openDataInputStream();
      String setCookieHeader = con.httpConnection.getHeaderField( "Set-Cookie" );
      if( setCookieHeader != null )
      {
        // Only the part before the first ";" is kept, e.g. "id=7; Path=/" gives "id=7".
        int end = setCookieHeader.indexOf( ';' );
        cookie = end < 0 ? setCookieHeader : setCookieHeader.substring( 0, end );
      }
      int length = (int)con.httpConnection.getLength();
      // getLength returns -1 when no length is known; then bytes are read one at a time until the
      // end of the stream.
      if( length == -1 )
      {
        int b;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        while( ( b = con.input.read() ) != -1 )
          bout.write( b );
        data = bout.toByteArray();
      }
      else
      {
        data = new byte[length];
        int totalRead = 0;
        int bytesRead = 0;
        // read may return fewer bytes than asked, so the loop continues until the array is full or
        // the stream ends early, which throws "Wrong byte count".
        while( totalRead != length && ( bytesRead = con.input.read( data, totalRead, length - totalRead ) ) != -1 )
          totalRead += bytesRead;
        
        if( totalRead != length )
          throw new RuntimeException( "Wrong byte count" );
      }
      // The shared field is cleared only if this Task is still current; the finally block below
      // still closes the Task before the data is returned.
      if( connection == con )
        connection = null;
      return data;
    }
    catch( Exception ex )
    {
      ex1 = ex;
    }
    finally
    {
      con.close();
    }
    try
    {
      // A status set by another thread means the error came from that thread closing the streams,
      // so only "overwrite" or "timeout" is reported; any other error carries its message and the
      // URL.
      if( "overwrite".equals( con.status ) || "timeout".equals( con.status ) )
        throw new RuntimeException( con.status );
      else
        throw new RuntimeException( ex1.getMessage() + ";\n" + requestPathInfo.toString() );
    }
    finally
    {
      // Closing again is harmless because close nulls every field it has closed.
      con.close();
    }
  }

  /**
   * Synchronized so two sends cannot both take over the same old Task; the old one is marked
   * "overwrite" before it is closed, so its own send reports that status.
   */
  private synchronized Task openConnection()
  {
    if( connection != null )
    {
      connection.status = "overwrite";
      connection.close();
    }
    Task con = new Task();
    connection = con;
    return con;
  }
}
