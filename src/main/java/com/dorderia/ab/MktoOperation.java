/*
 * Runs SDK work on two handler threads, one for building and saving events and one for uploading
 * reports, both started when the class loads. A caller already on the target thread runs the task
 * inline, keeping order and avoiding a self-post. When the MktoContants unit-test flag is set, the
 * undelayed helpers run tasks directly on the caller's thread.
 */
package com.dorderia.ab;

import com.dorderia.base.MktoContants;

public class MktoOperation {
    static MktoThread eventLogger = new MktoThread("MktoEventLogger");
    static MktoThread eventReportor = new MktoThread("MktoEventReportor");
    private static MktoOperation operationManager = new MktoOperation();

    static {
        eventLogger.start();
        eventReportor.start();
    }

    public static synchronized MktoOperation getInstance() {
        if (operationManager == null) {
            operationManager = new MktoOperation();
        }
        return operationManager;
    }

    /**
     * General form of the two helpers below for any given thread, without the unit-test switch.
     */
    static void runOnVesselThread(Runnable runnable, MktoThread vessel) {

        if (Thread.currentThread() != vessel) {
            vessel.post(runnable);
        } else {
            runnable.run();
        }
    }

    public static void runOnEventThread(Runnable runnable) {
        if (MktoContants.isUnitTestApp == false) {
            if (Thread.currentThread() != eventLogger) {
                eventLogger.post(runnable);
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    public static void runOnReportingThread(Runnable runnable) {
        if (MktoContants.isUnitTestApp == false) {
            if (Thread.currentThread() != eventReportor) {
                eventReportor.post(runnable);
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    /**
     * Unlike the undelayed overload, this always posts to the event thread, even when the
     * unit-test flag is set.
     */
    public static void runOnEventThread(Runnable runnable, long delay) {
        eventLogger.postDelayed(runnable, delay);
    }

    /**
     * Starting a thread a second time throws IllegalThreadStateException, so the logger is started
     * only while still in the NEW state.
     */
    public static void excuteOp() {
        if (eventLogger.getState() == Thread.State.NEW) {
            eventLogger.start();
        }
    }
}
