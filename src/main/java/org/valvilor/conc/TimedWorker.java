package org.valvilor.conc;

import java.util.logging.Logger;

/**
 * Calls doWork repeatedly, waiting getWaitTime milliseconds between calls, until stop is called or
 * the initial wait is interrupted.
 */
public abstract class TimedWorker implements Runnable {
    Logger log = Logger.getLogger(TimedWorker.class.getName());

    private boolean stopped = false;

    public void stop() {
        // Set before taking the lock, so the run loop sees it once its wait is woken. While doWork
        // is running, this call blocks until the run thread waits again.
        stopped = true;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * If overridden to return longer than zero the run thread will wait
     * this long before calling the doWork method for the first time.
     * 
     * @return the initial delay time.
     */
    protected long getInitialWaitTime() {
        return 0;
    }

    @Override
    public void run() {
        log.info(getClass().getSimpleName() + " started");
        synchronized (this) {
            try {
                if (getInitialWaitTime() > 0) {
                    // Returns early if stop notifies during the wait.
                    wait(getInitialWaitTime());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // An interrupt during the initial wait ends the worker without calling doWork.
                stopped = true;
            }
            while (!stopped) {
                try {
                    doWork();
                } catch (Exception ex) {
                    // If doWork throws, the wait below still comes before the next call.
                    ex.printStackTrace();
                }
                try {
                    // A wait time of 0 waits until notified, so doWork would then run once and
                    // again only after a notify.
                    wait(getWaitTime());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        log.info(getClass().getSimpleName() + " stopped");
    }

    /**
     * Call the custom processing code
     */
    abstract protected void doWork();

    /**
     * @return the custom delay time.
     */
    abstract protected long getWaitTime();
}
