// State of the time-limited version. cGameMIDlet sets expired when the trial is over; every
// scene change clears it.
public class TrialState {

  /**
   * startApp sets this after its changeScene call, which would otherwise clear it again.
   */
  static boolean expired;
}
