package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import ui.Main;

/**
 * Background thread that plays queued alert sounds one at a time. Creating it publishes it in
 * instance and starts the loop at once.
 */
public class AlertSoundPlayer extends Thread implements PlayerListener
{
    public static AlertSoundPlayer instance = null;
    private java.lang.Object playerLock = new Object();
    public boolean playing = false;
    public Player player = null;
    private static Vector queue = new Vector();
    public static String mediaType = "";
    private static boolean clearRequested = false;


    public void enqueue(final String key,
                        final int    priority)
    {
        try
        {
            // The request is queued here, in arrival order. Only the wake-up runs on a throwaway
            // thread, because run() keeps the instance monitor while it waits for the current
            // sound to finish. Waking it directly would block the caller for the length of that
            // sound.
            getQueue().addElement(new AlertRequest(this,key,priority));
            new Thread()
                {public void run()
                    {
                        synchronized(instance)
                        {
                            instance.notifyAll();
                        }
                    }
                }.start();
        }
        catch (Throwable x)    {}
    }


    public AlertSoundPlayer()
    {
        super();
        // This must be set before start(), because run() and enqueue() both synchronize on
        // instance.
        instance = this;
        start();
    }


    public void run()
    {
        while (true)
        {
            try
            {
                synchronized(instance)
                {
                    // clearQueue() only raises a flag. The queue is actually emptied here, under
                    // the monitor, on the loop's next pass.
                    if(clearRequested)
                    {
                        queue.removeAllElements();
                        clearRequested=false;
                    }
                    if (queue.size()<1)
                    {
                        instance.wait();
                    }
                    ByteArrayInputStream is = null;
                    is = new ByteArrayInputStream((byte[])Main.alerts.get(((AlertRequest)queue.elementAt(0)).key));
                    // wait until the sound currently playing has finished
                    synchronized(playerLock)
                    {
                        // playing is cleared when playerUpdate reports the end of the sound (end of
                        // media, an error or a stop), so this waits out the sound that is still
                        // playing.
                        if (playing)
                        {
                            try
                            {
                                playerLock.wait();
                            }
                            catch (Throwable x)    {}
                        }
                    }
                    if (player!=null)
                    {
                        try
                        {
                            player.deallocate();
                            player.close();
                        }
                        catch (Throwable x) {}
                    }
                    player = Manager.createPlayer(is, mediaType);
                    player.addPlayerListener(this);
                    player.realize();
                    VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
                    if (volume != null)
                    {
                        volume.setLevel(100);
                    }
                    player.prefetch();
                    // This is set before start() so that an END_OF_MEDIA arriving during start()
                    // is not lost.
                    playing = true;
                    player.start();
                    // The request is removed once playback has started. If any step above throws,
                    // the catch below drops it, so it cannot hold up the requests behind it.
                    queue.removeElementAt(0);
                }
            }
            catch (java.lang.Exception x)
            {
                playing = false;
                synchronized(instance)
                {
                    if (queue.size() > 0)
                    {
                        queue.removeElementAt(0);
                    }
                }
            }
        }
    }


    public void playerUpdate(Player player,String event,java.lang.Object data)
    {
        if (event==PlayerListener.END_OF_MEDIA || event==PlayerListener.ERROR
            || event==PlayerListener.STOPPED)
        {
            synchronized(playerLock)
            {
                playerLock.notifyAll();
                playing = false;
            }
        }
    }


    public static void clearQueue()
    {
        // Takes effect on the next pass of run().
        clearRequested = true;
    }


    public static Vector getQueue()
    {
        return queue;
    }
}
