/*
 * Stand-in for the sky server, which cannot be had here; not the real server.
 * It listens on port 80 of this machine and answers MicroSky's requests in the server's binary
 * layout. Per user it keeps what the requests set, and draws it as text on a plain dark image.
 * Users and their passwords come from stubs/users.txt, one "user password" a line.
 * Start it from the project folder with: java stubs/SkyServer.java
 * Each request is printed on one line: the path and the form-encoded body.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SkyServer
{
  static final String[] LOCATIONS = { "Greenwich", "Munich", "Sydney" };
  static final String[] NAMES = { "Orion", "Lyra", "Cygnus", "Cassiopeia" };
  static final Map<String, String> passwords = new HashMap<>();
  static final Map<String, Sky> skies = new HashMap<>();

  /** What the requests of one user have set. */
  static class Sky
  {
    int zoom;
    String center = "-";
    String target = "whole sky";
    boolean specialDate;
    long date;
    int location = 1;
    int brightness;
    boolean[] options = new boolean[10];
  }

  public static void main( String[] args ) throws IOException
  {
    for( String line : Files.readAllLines( Path.of( "stubs/users.txt" ) ) )
    {
      String[] user = line.trim().split( "\\s+" );
      if( user.length == 2 )
        passwords.put( user[0], user[1] );
    }
    HttpServer server = HttpServer.create( new InetSocketAddress( 80 ), 0 );
    server.createContext( "/skyserver/midlet/image/", SkyServer::answer );
    server.start();
  }

  static void answer( HttpExchange exchange ) throws IOException
  {
    String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
    System.out.println( exchange.getRequestURI() + " " + body );
    Map<String, String> p = new HashMap<>();
    for( String pair : body.split( "&" ) )
    {
      int eq = pair.indexOf( '=' );
      if( eq > 0 )
        p.put( pair.substring( 0, eq ), URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
    }
    int service = Integer.parseInt( p.get( "s" ) );
    String user = p.get( "u" );
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream( bytes );
    if( service == 1 && !p.get( "p" ).equals( passwords.get( user ) ) )
      out.writeByte( 6 );
    else if( !passwords.containsKey( user ) )
      out.writeByte( 7 );
    else
    {
      out.writeByte( 0 );
      if( service > 2 )
        writeSky( out, p, skies.computeIfAbsent( user, u -> new Sky() ) );
    }
    exchange.sendResponseHeaders( 200, bytes.size() );
    exchange.getResponseBody().write( bytes.toByteArray() );
    exchange.close();
  }

  /** Takes in what an image request sets, then writes the image and the settings. */
  static void writeSky( DataOutputStream out, Map<String, String> p, Sky sky ) throws IOException
  {
    int z = Integer.parseInt( p.get( "z" ) );
    sky.zoom = z == 999 ? 0 : sky.zoom + z;
    if( p.containsKey( "x" ) )
      sky.center = p.get( "x" ) + "," + p.get( "y" );
    if( p.containsKey( "c" ) )
      sky.target = "constellation " + p.get( "c" );
    if( p.containsKey( "o" ) )
      sky.target = "object " + p.get( "o" );
    if( "false".equals( p.get( "f" ) ) )
    {
      sky.specialDate = Boolean.parseBoolean( p.get( "DU" ) );
      sky.date = Long.parseLong( p.get( "DS" ) );
      sky.location = Integer.parseInt( p.get( "SL" ) );
      sky.brightness = Integer.parseInt( p.get( "SV" ) );
      for( int id = 1; id < sky.options.length; id++ )
        sky.options[id] = Boolean.parseBoolean( p.get( "SB" + id ) );
    }
    StringBuilder options = new StringBuilder();
    for( int id = 1; id < sky.options.length; id++ )
      if( sky.options[id] )
        options.append( ' ' ).append( id );
    String[] lines = { sky.target, "zoom " + sky.zoom, "center " + sky.center, "brightness " + sky.brightness,
        "location " + LOCATIONS[sky.location - 1], "date " + ( sky.specialDate ? new Date( sky.date ) : "now" ),
        "options" + options };

    BufferedImage image = new BufferedImage( Integer.parseInt( p.get( "w" ) ), Integer.parseInt( p.get( "h" ) ), BufferedImage.TYPE_INT_RGB );
    Graphics g = image.getGraphics();
    g.setColor( new Color( 0x00_00_30 ) );
    g.fillRect( 0, 0, image.getWidth(), image.getHeight() );
    g.setColor( Color.WHITE );
    for( int i = 0; i < lines.length; i++ )
      g.drawString( lines[i], 4, 14 + 14 * i );
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write( image, "png", png );
    out.writeShort( png.size() );
    png.writeTo( out );

    writeBlock( out, String.join( "\n", lines ) );
    writeBlock( out, "DU" );
    out.writeBoolean( sky.specialDate );
    writeBlock( out, "DS" );
    out.writeLong( sky.date );
    for( int i = 0; i < LOCATIONS.length; i++ )
    {
      writeBlock( out, "LO" );
      out.writeInt( i + 1 );
      writeBlock( out, LOCATIONS[i] );
    }
    writeBlock( out, "SL" );
    out.writeInt( sky.location );
    writeBlock( out, "SV" );
    out.writeInt( sky.brightness );
    out.writeShort( sky.options.length - 1 );
    for( int id = 1; id < sky.options.length; id++ )
    {
      writeBlock( out, "SB" + id );
      out.writeBoolean( sky.options[id] );
    }
    out.writeShort( NAMES.length );
    writeBlock( out, String.join( "|", NAMES ) + "|" );
  }

  static void writeBlock( DataOutputStream out, String text ) throws IOException
  {
    byte[] bytes = text.getBytes( StandardCharsets.UTF_8 );
    out.writeShort( bytes.length );
    out.write( bytes );
  }
}
