/*
 * Loads three MIDI resources into byte arrays at construction and plays them through the MIDP
 * media API. Each play call first stops and releases any current player, wraps the track bytes in
 * a fresh stream, then starts a new player that loops forever or plays once. prepare builds an
 * unstarted player for track 0, and stop tears down whichever player is current.
 */
package MILE;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer
 {
	ByteArrayInputStream stream;
	final byte[][] tracks;
	Player player;	

		static String[] resourcePaths =
			{
				"/music.mid",
				"/won.mid",
				"/lost.mid"
				
			};
		/**
		 * Sizes pair by index with resourcePaths.
		 */
		static int[] resourceSizes = 
			{
				7835,
				333,
				215
				
			};
		
	 MidiPlayer() 
    	throws Exception
    {
		stream=null;
		player=null;
	    tracks = new byte[resourcePaths.length][];
	    for(byte i = 0; i < tracks.length; i++)
        {
           tracks[i] = loadResource(resourcePaths[i], resourceSizes[i]); 
        }
    }
	
    public final void prepare()
    {
	try
	{
		stream = new ByteArrayInputStream(tracks[0]);
        player = Manager.createPlayer(stream, "audio/midi");
        
	}
	catch(Exception e)
	{
		// On failure player may stay null, which play and stop both check.
		return;
		
     }
	}
		
   public final boolean play(int track, boolean repeat)
    {
		System.err.println("MUL play "+track);

       // only the first track is ever played
       if(track>0)
			return false;
	   
		try
		{
			if(player!=null)
			{
				stop();
			}

			stream = new ByteArrayInputStream(tracks[track]);
			
			if(repeat)
			{
				player = Manager.createPlayer(stream, "audio/midi");
				// A loop count of -1 repeats indefinitely.
				player.setLoopCount(-1);
				player.start();
				
				
			}
			else
			{
				player = Manager.createPlayer(stream, "audio/midi");
				player.setLoopCount(1);
				player.start();
			} 
			stream=null;
			return true;
		} catch(Exception e)
		{
  		}
      return false;
	}
	
    public final void stop()
    {
	try
	{
		if (null != player)
		{
			player.stop();
			player.deallocate();
			player.close();
	        // Nulling player makes a repeated stop a no-op.
	        player = null;
	        System.err.println("MUL sTOP ");
		}
	       
	   
	}
	catch(Exception e)
	{
			
     }
	}
    
    
    private byte[] loadResource(String filename, int expectedSize)
    throws Exception
{
        // Buffer length comes from the size table.
        byte[] b = new byte[expectedSize];

        GameCanvas.readResourceBytes(filename, b);
        return b;
   }
    
 
}
