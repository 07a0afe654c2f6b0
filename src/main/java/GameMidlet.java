import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
    implements Runnable
{
  private Display display;

  private RpgCanvas canvas = new RpgCanvas();

  private Thread thread;

  public GameMidlet ()
  {
  }

  /**
   * Shows the canvas and starts the thread that repaints it.
   */
  public void startApp()
  {

    Display.getDisplay(this).setCurrent(canvas);
    // create a thread for animation, unless a resume finds the last one still running
    if ( thread == null || !thread.isAlive() )
    {
      thread = new Thread( this );
      thread.start();
    }

  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
  }

  public void run ()
  {
    // The loop ends once the MIDlet is destroyed, or on any exception, such as an interrupt
    // during sleep, and repainting stops.
    try
    {
      while ( true )
      { //if the canvas asked to exit
        // Polled once per pass, so an exit request waits for the current sleep to finish.
        if ( canvas.exitRequested )
        {
          notifyDestroyed(); //shut down the MIDlet
          destroyApp( true );
          break; //the MIDlet is gone, so the loop ends
        }
        else
        {
          // Sleeping 75 ms between repaints gives roughly 13 frames per second.
          Thread.sleep( 75 ); //sleep a little
          canvas.repaint(); //repaint the screen
        }

      }

    }
    catch ( Exception e )
    {
      System.out.println( e );
    }
  }
}
