package unnamed;

// Stand-in for the race, which is not part of this program: screen 1 (state 36) shows the event about to be raced,
// then goes back to the map.
final class ResultsScreen extends BaseScreen
{
    private static final int CMD_TO_MAP = 40;

    public ResultsScreen(RaceScreen raceScreen, TextSource strings, StateMachine stateMachine, InputListener listener)
    {
        super(raceScreen, strings, stateMachine, listener);
    }

    public final void tick(int timeDelta)
    {
        // Only the state machine advances; there is no race logic.
        stateMachine.update(timeDelta);
    }

    public final void handleCommand(int command, short param)
    {
        switch (command)
        {
            case CMD_TO_MAP:
                // Command 40 queues screen 0, state 6; every other command is ignored.
                stateMachine.queueState(0, 6);
                break;
        }
    }
}
