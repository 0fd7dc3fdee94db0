package app.run;

/**
 * Posted after fetches whose response is unused. It does nothing.
 */
public final class EmptyRunnable implements Runnable { 
    @Override
    public final void run() {  
    }
}
