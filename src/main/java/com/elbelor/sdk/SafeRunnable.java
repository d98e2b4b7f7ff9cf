/*
 * Runs the subclass's work and reports any Exception through VPExceptionHandler instead of letting
 * it escape; Errors are not caught.
 */
package com.elbelor.sdk;

public abstract class SafeRunnable implements Runnable {

    @Override
    public void run() {
        try {
            runInternal();
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    protected abstract void runInternal();
}
