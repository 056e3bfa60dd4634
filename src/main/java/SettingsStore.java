import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The persistent settings of MicroSky, kept in a record store.
 */
public class SettingsStore implements RecordComparator
{
  MicroSkyMidlet midlet;
  RecordStore recordStore = null;

  public SettingsStore( MicroSkyMidlet midlet )
  {
    this.midlet = midlet;
  }

  /**
   * Returns the user name
   * @return Identifies the current user.
   */
  public String getUser()
  {
    String rest = midlet.logonEntry.substring( midlet.logonEntry.indexOf( "U:" ) );
    return rest.substring( "U:".length(), rest.indexOf( ";" ) );
  }

  /**
   * Returns the size limit flag.
   * @return True unless the flag is "false".
   */
  public boolean isLimited()
  {
    return parseFlag( midlet.sizeSetting, "L:" );
  }

  /**
   * Returns the connection speed flag.
   * @return True unless the flag is "false".
   */
  public boolean usesFastConnection()
  {
    return parseFlag( midlet.fastSetting, "F:" );
  }

  public boolean parseFlag( String flags, String key )
  {
    String rest = flags.substring( flags.indexOf( key ) );
    String flag = rest.substring( key.length(), rest.indexOf( ";" ) );
    if( flag.equals( "false" ) )
      return false;
    else
      return true;
  }

  /**
   * Save new logon data.
   * @param userName The user name.
   * @param password The user password.
   */
  public void saveLogon( String userName, String password ) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException
  {
    midlet.logonEntry = "1:" + "U:" + userName + ";" + "P:" + password + ";";
    upsertEntry( "1:", midlet.logonEntry );
  }

  /**
   * Save new setting for the size limit.
   * @param restricted The new flag.
   */
  public void setLimited( boolean restricted ) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException
  {
    midlet.sizeSetting = "2:" + "L:" + restricted + ";";
    upsertEntry( "2:", midlet.sizeSetting );
  }

  /**
   * Save new setting for internet connection speed.
   * @param useFast The new flag.
   */
  public void setFastConnection( boolean useFast ) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException
  {
    midlet.fastSetting = "3:" + "F:" + useFast + ";";
    upsertEntry( "3:", midlet.fastSetting );
  }

  /**
   * Retrieves an internal database record.
   * @param recordId The record id.
   * @return Byte array of the data.
   * @throws javax.microedition.rms.RecordStoreNotOpenException
   * @throws javax.microedition.rms.InvalidRecordIDException
   * @throws javax.microedition.rms.RecordStoreException
   */
  private synchronized byte[] readRecord( int recordId ) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException
  {
    return recordStore.getRecord( recordId );
  }

  /**
   * Updates a record if its header equals to {@code key} or add a new one.
   * @param key The header to be searched.
   * @param content The content of the record.
   * @throws javax.microedition.rms.RecordStoreNotOpenException
   * @throws javax.microedition.rms.InvalidRecordIDException
   * @throws javax.microedition.rms.RecordStoreException
   * @throws java.io.IOException
   */
  public void upsertEntry( String key, String content ) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException
  {
    if( recordStore != null )
    {
      RecordEnumeration recordEnumeration = this.enumerate();
      while( recordEnumeration.hasNextElement() )
      {
        int nextRecordId = recordEnumeration.nextRecordId();
        byte[] byteArray = readRecord( nextRecordId );
        String entry = decodeEntry( byteArray );
        if( entry.startsWith( key ) )
        {
          updateEntry( nextRecordId, content );
          return;
        }
      }
      addEntry( content );
    }
  }

  /**
   * Adds a new database entry.
   * @param entry The entry to be added.
   * @throws java.io.IOException
   * @throws javax.microedition.rms.RecordStoreNotOpenException
   * @throws javax.microedition.rms.RecordStoreFullException
   * @throws javax.microedition.rms.RecordStoreException
   */
  private synchronized void addEntry( String entry ) throws IOException, RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    (new DataOutputStream( bout )).writeUTF( entry );
    byte[] data = bout.toByteArray();
    recordStore.addRecord( data, 0, data.length );
  }

  /**
   * Updates an existing database entry.
   * @param id The entry id to be replaced.
   * @param entry The new data.
   * @throws java.io.IOException
   * @throws javax.microedition.rms.RecordStoreNotOpenException
   * @throws javax.microedition.rms.RecordStoreFullException
   * @throws javax.microedition.rms.RecordStoreException
   */
  private synchronized void updateEntry( int id, String entry ) throws IOException, RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    (new DataOutputStream( baos )).writeUTF( entry );
    byte[] data = baos.toByteArray();
    recordStore.setRecord( id, data, 0, data.length );
  }

  /**
   * Retrieves an entry.
   * @param key The starting string of the entry.
   * @return The retrieved entry as string.
   * @throws javax.microedition.rms.InvalidRecordIDException
   * @throws javax.microedition.rms.RecordStoreNotOpenException
   * @throws javax.microedition.rms.RecordStoreException
   * @throws java.io.IOException
   */
  public String findEntry( String key ) throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException, IOException
  {
    if( recordStore != null )
    {
      RecordEnumeration recordEnumeration = this.enumerate();
      while( recordEnumeration.hasNextElement() )
      {
        byte[] byteArray = recordEnumeration.nextRecord();
        String entry = decodeEntry( byteArray );
        if( entry.startsWith( key ) )
          return entry;
      }
    }
    return null;
  }

  /**
   * Opens or creates the database.
   * @throws javax.microedition.rms.RecordStoreFullException
   * @throws javax.microedition.rms.RecordStoreNotFoundException
   * @throws javax.microedition.rms.RecordStoreException
   */
  public void openStore() throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException
  {
    recordStore = RecordStore.openRecordStore( "MicroSkyDB", true );
  }

  /**
   * Closes the database.
   */
  public void closeStore()
  {
    if( recordStore != null )
    {
      try
      {
        if( recordStore.getNumRecords() == 0 )
        {
          String name = recordStore.getName();
          recordStore.closeRecordStore();
          RecordStore.deleteRecordStore( name );
        }
        else
        {
          recordStore.closeRecordStore();
        }
      }
      catch( Exception e )
      {
        System.err.println( "Error closing RecordStore: " + e.getMessage() );
      }
      recordStore = null;
    }
  }

  /**
   * Enumerates all database records.
   * @return The enumerator to access all records.
   * @throws javax.microedition.rms.RecordStoreNotOpenException
   */
  private synchronized RecordEnumeration enumerate() throws RecordStoreNotOpenException
  {
    return recordStore.enumerateRecords( null, null, false );
  }

  /**
   * Compares two database entries.
   * @param first The first entry.
   * @param second The second entry.
   * @return 0 Entries are equal,
   * 1 entry1 follows entry2,
   * -1 entry2 follows entry1.
   * @see javax.microedition.rms.RecordComparator#compare(byte[], byte[])
   */
  public int compare( byte[] first, byte[] second )
  {
    ByteArrayInputStream bin1 = new ByteArrayInputStream( first );
    DataInputStream din1 = new DataInputStream( bin1 );
    ByteArrayInputStream bin2 = new ByteArrayInputStream( second );
    DataInputStream din2 = new DataInputStream( bin2 );
    try
    {
      int compareTo = din1.readUTF().compareTo( din2.readUTF() );
      if( compareTo > 0 )
        return 1;
      else if( compareTo < 0 )
        return -1;
      return 0;
    }
    catch( IOException ex )
    {
      ex.printStackTrace();
      throw new RuntimeException( "IOE comp:" + ex.getMessage() );
    }
  }

  /**
   * Converts the stored byte data to a string.
   * @param data The binary stored data.
   * @return The generated string.
   * @throws java.io.IOException
   */
  public String decodeEntry( byte[] data ) throws IOException
  {
    ByteArrayInputStream bin = new ByteArrayInputStream( data );
    DataInputStream din = new DataInputStream( bin );
    return din.readUTF();
  }

  public void dumpState() throws InvalidRecordIDException, RecordStoreNotOpenException, IOException, RecordStoreException
  {
    midlet.form.append( "NightSky:" + midlet.imageWidth + "*" + midlet.imageHeight );
    midlet.form.append( "Conn:" + midlet.serverUrl );
    midlet.form.append( "***Entries***" );
    if( midlet.logonEntry == null )
      midlet.form.append( "no logon" );
    else
      midlet.form.append( hidePassword( midlet.logonEntry ) );

    if( midlet.sizeSetting == null )
      midlet.form.append( "no limitSiz" );
    else
      midlet.form.append( midlet.sizeSetting );

    if( midlet.fastSetting == null )
      midlet.form.append( "no useFastConn" );
    else
      midlet.form.append( midlet.fastSetting );

    midlet.form.append( "***DB***" );
    if( recordStore != null )
    {
      RecordEnumeration recordEnumeration = this.enumerate();
      if( recordEnumeration.numRecords() == 0 )
      {
        midlet.form.append( "DB empty" );
      }
      while( recordEnumeration.hasNextElement() )
      {
        byte[] byteArray = recordEnumeration.nextRecord();
        String entry = decodeEntry( byteArray );
        midlet.form.append( hidePassword( entry ) );
      }
    }
    else
    {
      midlet.form.append( "no DB" );
    }
    midlet.form.append( "***Thread***" );
    midlet.form.append( midlet.activeTasks + "," + midlet.busy );
  }

  private static String hidePassword( String entry )
  {
    if( entry == null || !entry.startsWith( "1:" ) )
      return entry;
    int start = entry.indexOf( ";P:" );
    if( start < 0 )
      return entry;
    return entry.substring( 0, start + 3 ) + "***;";
  }
}
