package app.run;

/**
 * Posted after fetches whose response is unused. It does nothing beyond reading a static field.
 */
public final class EmptyRunnable implements Runnable { 
    @Override
    public final void run() {  
        String lastSessionId = RunFragment.lastSessionId;
    }
}
