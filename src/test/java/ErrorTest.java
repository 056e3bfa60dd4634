/*
 * Checks what the main form shows when a request fails: a failure status in the server's reply, an
 * HTTP status other than 200, and a server that accepts the connection but never answers. Each
 * test reads the outcome through Host.greeting, which waits for the main form with no task
 * running.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the user sees when a request fails: job 20. */
public class ErrorTest
{
  @Test
  public void aStatusFromTheServerBecomesItsMessage() throws Exception
  {
    Host.start();
    ByteArrayOutputStream entry = new ByteArrayOutputStream();
    // writeUTF is the encoding that Host.records reads back, so this looks like a record 1 the
    // MIDlet saved; the store must already exist, since it is opened with false.
    new DataOutputStream( entry ).writeUTF( "1:U:ghost;P:boo;" );
    RecordStore.openRecordStore( "MicroSkyDB", false ).setRecord( 1, entry.toByteArray(), 0, entry.size() );
    MicroSkyMidlet midlet = Host.restart();
    assertTrue( Host.greeting( midlet ).startsWith( "Hallo ghost!" ) );

    Host.command( midlet, MicroSkyMidlet.connectCommand );
    // SkyServer writes status 7 for a user who has no line in its users file, and the main form is
    // expected to show that as this not-found text.
    assertTrue( Host.greeting( midlet ).startsWith( ">Connect error!\nLogged User ghost not found." ) );
    assertTrue( Host.request( " s=3&" ).contains( "&u=ghost&" ) );
  }

  @Test
  public void anHttpStatusOtherThan200IsReported() throws Exception
  {
    MicroSkyMidlet midlet = Host.connected();
    Host.stopServer();
    HttpServer failing = HttpServer.create( new InetSocketAddress( 80 ), 0 );
    // A length of -1 sends the 500 status with no body.
    failing.createContext( "/", exchange -> exchange.sendResponseHeaders( 500, -1 ) );
    failing.start();
    try
    {
      midlet.skyCanvas.keyPressed( Canvas.KEY_NUM5 );
      assertTrue( Host.greeting( midlet ).startsWith( ">Center error!\nBad HTTP-RC: 500;" ) );
      assertEquals( ">Center error", midlet.progressGauge.getLabel() );
      assertEquals( Integer.MIN_VALUE, midlet.skyCanvas.labelValue );
    }
    finally
    {
      failing.stop( 0 );
    }
  }

  @Test
  public void aRequestOpenPast30SecondsAfterTheFirstImageTimesOut() throws Exception
  {
    MicroSkyMidlet midlet = Host.connected();
    Host.stopServer();
    try( ServerSocket silent = new ServerSocket( 80 ) )
    {
      long start = System.currentTimeMillis();
      midlet.skyCanvas.keyPressed( Canvas.KEY_NUM5 );
      assertEquals( ">Center error!\ntimeout", Host.greeting( midlet ) );
      // Host.await allows 45 seconds, so greeting can outlast a timeout of more than 30 seconds.
      assertTrue( System.currentTimeMillis() - start > 30000 );
    }
  }
}
