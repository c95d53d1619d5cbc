/*
 * Wraps one MMAPI player for the background MIDI track, built once in the constructor, with calls
 * to stop it, play it once from the start, or loop it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;


public class MusicPlayer
{
	public Player  player;
	public MusicPlayer()
	{
		InputStream is = getClass().getResourceAsStream("res/BGmusic.mid");
        try {
        	player=Manager.createPlayer(is, "audio/midi");
        } catch (Exception e) {
            System.out.println("Exception in createPlayer");
            e.printStackTrace();
        }
	}
    
    public void stop()
    {
    	 try 
         {        	
    		player.stop();
         } 
    	 catch (Exception e)
    	 {
         	
         }
    }
	public void play()
	{
		try 
        {        	
			player.setMediaTime(0);
			player.start();
        } catch (Exception e) 
        {
            System.out.println("Exception in playSound");
            e.printStackTrace();
        }		
	}
 	
 	public void startLooping () {
     try {
         player.realize(); 
         player.prefetch(); 
         // A loop count of -1 repeats without end; it is set before start because MMAPI rejects a
         // loop count change on a started player.
         player.setLoopCount(-1); 

         player.setMediaTime(0);
     
         player.start();
     } catch (Exception ex) {
         ex.printStackTrace();
     }
     }
    
}
