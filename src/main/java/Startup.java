import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup
    extends MIDlet
{

  public Display display;
  public GameView game;

  public Startup()
  {
    try
    {
      game = new GameView();
      // GameView reaches back to the MIDlet through this static field, so it is set only when the
      // view was built.
      GameView.midlet = this;
    }
    catch (IOException ex)
    {}
  }

  /**
   * The display is fetched here rather than in the constructor, and init runs only after the
   * view is made current.
   */
  public void startApp()
  {
    display = Display.getDisplay(this);
    display.setCurrent(game);
    game.init();
  }

  public void destroyApp(boolean unconditional)
  {
    GameView.stop();
  }

  protected void pauseApp()
  {
    game.resumeGame();
  }

  public final void quit()
  {
    // Game shutdown runs before notifyDestroyed, because the MIDlet must not be used after that
    // call.
    destroyApp(true);
    notifyDestroyed();
  }
}
