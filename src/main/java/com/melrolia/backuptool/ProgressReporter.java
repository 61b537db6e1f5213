package com.melrolia.backuptool;

import com.melrolia.backuptool.modules.Composer;

import java.io.IOException;

/**
 * This interface is used to report the progress of each composer when call 'backup' or 'restore' interface
 */
public interface ProgressReporter {
    
    /**
     * Invoked when each composer start backup or restore
     * @param composer  The composer that begins to run
     */
    public void onStart(Composer composer);
    
    /**
     * Invoked when a composer finishes
     * @param composer  The composer that finished
     * @param bSuccess  Whether it finished successfully
     */
    public void onEnd(Composer composer, boolean bSuccess);
    
    public void onOneFinished(Composer composer, boolean bSuccess);
    
    /**
     * Overload of onEnd that also carries two counts, calls and failCalls. Implementers must
     * provide both onEnd variants, since no interface method here has a default body.
     */
    public void onEnd(Composer composer, boolean bSuccess, int calls,
            int failCalls);
    
    /**
     * This method is invoked when has IOException happened
     * @param e The exception that occurred
     */
    public void onErr(IOException e);
}
