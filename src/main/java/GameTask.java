import java.util.TimerTask;

/**
 * GameTask - the game timer's task. Each tick advances the game canvas by one step.
 */

public class GameTask extends TimerTask
{
    private GameCanvas game;

    public GameTask(GameCanvas game)
    {
        this.game = game;
    }

    public void run()
    {
        game.updateState();
    }
}
