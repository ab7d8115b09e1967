package fi.dormeza.rcshub.provider.messagestore;

import fi.dormeza.rcshub.utils.PeriodicRefresher;
import fi.dormeza.rcshub.utils.logger.Logger;

/**
 * MessageStoreManager runs the message store sync periodically
 */
public
class MessageStoreManager extends PeriodicRefresher {

	/**
	 * Logger
	 */
	private Logger logger = Logger.getLogger(this.getClass().getName());
	/**
	 * Periodical timer period
	 */
	private int mTimer = 0;
	
	/**
	 * Starts the manager
	 * 
	 * @param expirePeriod timer period
	 */
	public void startPeriodicTimer(int expirePeriod) {
		if(logger.isActivated()){
			logger.debug("MessageStoreManager startPeriodicTimer: " + expirePeriod + ", is started: " + isTimerStarted());
		}
		// Calls while the timer runs are ignored, including a new period. Call stopPeriodicTimer
		// first to change the period.
		if(!isTimerStarted()){
			mTimer = expirePeriod;
			startTimer(expirePeriod);
		}
	}

	/**
	 * Stops the manager
	 */
	public void stopPeriodicTimer() {
		if(logger.isActivated()){
			logger.debug("MessageStoreManager stopPeriodicTimer ");
		}
		stopTimer();
	}
	
	/**
	 * Sync periodical timer expired. Starts the message store sync
	  */
	@Override
	public void periodicProcessing() {
		if(logger.isActivated()){
			logger.debug("MessageStoreManager periodicProcessing");
		}
		/*
		 * Run the MessageStoreSync in a separate thread
		 */	
		Thread t = new Thread() {
			@Override
			public void run() {
               try {
                   MessageStoreSync.getInstance().startMessageStoreSync(true);
               } catch(Exception e) {
                   // Errors are only logged. They end this one sync thread and leave the periodic
                   // timer running.
                   if(logger.isActivated()){
                       logger.error("MessageStoreManager ", e);
                    }
               }            	

            }
         };
         t.start();
	}
}
