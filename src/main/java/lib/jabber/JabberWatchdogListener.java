package lib.jabber;

/** This interface can be used to get informed about errors in the
  * connection. There are different types of errors.
  */
public interface JabberWatchdogListener {

    // The Watchdog tries to reconnect
    public void connecting();
	
    // The Watchdog got online
    public void online();
	
    // The watchdog found no connection
    public void connectionNotPossible();
	
    // The Transport reported an exception
    public void exceptionOcured(Exception x);
	
    // The Transport reported an error
    public void errorOccured(Error e);

}
