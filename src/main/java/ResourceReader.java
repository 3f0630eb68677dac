/*
 * Reads game data from packaged resources through one shared InputStream, and keeps progress in a
 * record store. open, readStrings and loadMap set the stream; the read helpers then take bytes
 * from it in order, so they belong between an open and closeStream. loadMap fills TileMap's size
 * fields and tile bytes. saveGame and loadGame write and read one record with the same fixed
 * layout of 7 unlock bytes, 6 seen flags, 7 status bytes, 2 counters and 15 ints, so their loops
 * must stay in step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class ResourceReader
{
	private static DataInputStream dataIn = null;
	private InputStream stream = null;
	
	/**
	 * Opens the resource and reads its big-endian int length only when readLength is true, and
	 * returns 0 otherwise. The stream stays open until closeStream.
	 */
	public final int open(String path, boolean readLength)
	{
		int data = 0;
		
		try
		{
			this.stream = this.getClass().getResourceAsStream ( path );
			
			if ( readLength )
			{
				// The four bytes are combined big-endian, so 0x00 0x00 0x01 0x2C gives 300.
				data = ( stream.read ( ) & 0xff ) << 24
				| ( stream.read ( ) & 0xff ) << 16
				| ( stream.read ( ) & 0xff ) << 8
				| ( stream.read ( ) & 0xff ) << 0;
			}
		}
		
		catch ( IOException exception )
		{
			exception.printStackTrace ( );
		}
		
		return data;
	}
	
	public final void closeStream ( )
	{
		try
		{
			this.stream.close ( );
			
			this.stream = null;
		}
		
		catch ( IOException exception )
		{
			exception.printStackTrace( );
		}
	}
	
	public final String[] readStrings(String filename, int pos)
	{
		// Exactly pos UTF strings are read; if reading fails early, the remaining slots stay null.
		// dataIn is the static reader that loadGame also uses.
		stream = getClass().getResourceAsStream ( "/text/" + filename );
		dataIn = new DataInputStream(stream);
		String[] strings = new String[pos];
		try
		{
			int i = 0;
			while(i < pos)
			{
				strings[i] = dataIn.readUTF();
				++i;
			}
			dataIn.close();
			stream.close();
		} catch (IOException e)
		{
			System.out.println(strings.length);
			e.printStackTrace();
		}
		return strings;
	}
	
	public final void loadMap ( String filename )
		throws Exception
	{
		int count = 0;
		int item = 0;
		
		this.stream = getClass().getResourceAsStream ( filename );
		
		// The body runs once, since item starts at 0 and becomes 1.
		while ( item < 1 )
		{
			// Map width and height
			TileMap.mapWidth = readShort();
			TileMap.mapHeight = readShort();
			
			// Two values that are skipped
			this.readShort();
			this.readShort();
			
			// Size of the map data
			count = TileMap.mapHeight * TileMap.mapWidth * 2 * 2;
			
			// Each cell holds two bytes per layer and there are two layers, so a 20 by 15 map
			// gives layerSize 600 and count 1200.
			TileMap.layerSize = TileMap.mapHeight * TileMap.mapWidth * 2;
			
			TileMap.tileData = new byte[ count ];
			
			// Read the map data
			this.readBytes
			( TileMap.tileData, 0, count );
			
			++item;
		}
		
		this.stream.close ( );
		
		this.stream = null;
	}

	public final int readBytes(byte[] buf, int off, int len)
	{
		try
		{
			for(int i = 0; i < len; ++i)
			{
				buf[off + i] = (byte)this.stream.read();
			}
			return len;
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	
	public final int readInts(int[] b, int offset, int length)
	{
		try
		{
			for(int i = 0; i < length; ++i)
			{
				// The byte cast sign-extends, so stream values 128 to 255 land as -128 to -1.
				b[offset + i] = (byte)this.stream.read();
			}
			return length;
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	
	public final int readByte()
	{
		try
		{
			return this.stream.read();
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	
	public final int readShort()
		throws Exception
	{
		// Big-endian unsigned 16-bit value: bytes 0x01 0x40 give 320.
		return (stream.read() & 255) << 8 | stream.read() & 255;
	}
	
	public static final int readUnsignedShort ( byte[] b, int off )
	{
		int r;
		if ( ( r = b[ off++ ] ) < 0 )
		{
			r = r + 256;
		}
		// The shift and the later +256 undo Java's signed bytes: 0x01 0xF0 gives 256 - 16 + 256 =
		// 496, which is 0x01F0.
		r = ( ( r << 8 ) + b[ off ] );
		if ( b[ off ] < 0 )
		{
			r += 256;
		}
		return r;
	}
	
	public static final void saveGame()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("Kuba_Task", true);
			ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(outBytes);
			int i = 0;
			while(i < 7)
			{
				out.writeByte(KubaGame.unlocked[i]);
				++i;
			}
			i = 0;
			while(i < 6)
			{
				out.writeBoolean(KubaGame.stageSeen[i]);
				++i;
			}
			i = 0;
			while(i < 7)
			{
				out.writeByte(MissionScreen.entryStatus[i]);
				++i;
			}
			i = 0;
			while(i < 2)
			{
				out.writeByte(MissionScreen.counters[i]);
				++i;
			}
			i = 0;
			while(i < 15)
			{
				out.writeInt(MissionScreen.missions[i]);
				++i;
			}
			
			byte[] data = outBytes.toByteArray();
			// Record ids start at 1, so the first save adds record 1 and later saves overwrite it.
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(data, 0, data.length);
			} 
			else
			{ 
				recordStore.setRecord(1, data, 0, data.length);
			}
			out.close();
			outBytes.close();
			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("save store error");
		}
	}
	
	public static final int loadGame()
	{
		try
		{
			// With create set to false, a store that does not exist yet throws, and the catch
			// reports 0 for no save.
			RecordStore recordStore = RecordStore.openRecordStore("Kuba_Task", false);
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.closeRecordStore();
				return 0;
			}
			byte[] data = recordStore.getRecord(1);
			ByteArrayInputStream inBytes = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(inBytes);
			int i = 0;
			while(i < 7)
			{
				KubaGame.unlocked[i] = dataIn.readByte();
				++i;
			}
			i = 0;
			while(i < 6)
			{
				KubaGame.stageSeen[i] = dataIn.readBoolean();
				++i;
			}
			i = 0;
			while(i < 7)
			{
				MissionScreen.entryStatus[i] = dataIn.readByte();
				++i;
			}
			i = 0;
			while(i < 2)
			{
				MissionScreen.counters[i] = dataIn.readByte();
				++i;
			}
			i = 0;
			while(i < 15)
			{
				MissionScreen.missions[i] = dataIn.readInt();
				++i;
			}
			dataIn.close();
			inBytes.close();
			recordStore.closeRecordStore();
			// 1 tells the caller that saved progress was applied.
			return 1;
		}
		catch(Exception e)
		{
			System.out.println("loadgame error");
			return 0;
		}
	}

}
