package com.valbeza.runtime;

import java.util.Iterator;
import java.util.Vector;

/**
 * Runs queued threads, keeping at most a maximum number of them running
 * at the same time.
 */
public class ThreadManager extends Thread {

    static final int DefaultMaxThreads = 4;
    static final long SleepPeriod = 1000;

    int maxThreads = DefaultMaxThreads;
    Vector waiting = new Vector();
    Vector running = new Vector();

    public ThreadManager()
    {
        super();
        // The manager starts itself on construction, so callers must not call start() again;
        // Thread rejects a second start. As a daemon, its endless loop does not keep the JVM
        // running.
        setDaemon(true);
        this.start();
    }

    public synchronized void queue(Thread t)
    {
        this.waiting.add(t);
    }

    // internal method that runs the queued processes
    public void run()
    {
        // This loop never ends. It polls once per SleepPeriod, so a queued thread can wait up to
        // about 1000 ms before it starts.
        while (true) {

            synchronized (this) {
            // count threads and clean up
            int runningCount = 0;
            Iterator runningIterator = this.running.iterator();
            while (runningIterator.hasNext()) {
                Thread t = (Thread)runningIterator.next();
                if (t.isAlive()) {
                    runningCount += 1;
                } else {
                    // Finished threads are dropped here, so threadCount and isRunning can still
                    // include a dead thread until the next pass.
                    runningIterator.remove();
                }
            }

            // start more threads
            Vector doneVector = new Vector();
            // A maxThreads of zero or less starts nothing; a change made with setMaxThreads
            // applies on the next pass.
            while ((runningCount < this.maxThreads) && !this.waiting.isEmpty()) {
                Thread t = (Thread)this.waiting.get(0);
                try {

                    // Removed before start, so a thread that fails to start, such as one that has
                    // already finished, is dropped rather than retried forever.
                    this.waiting.remove(t);
                    // An already-live thread is adopted as running without starting it again.
                    if (!t.isAlive()) {
                        t.start();
                    }
                    this.running.add(t);
                    runningCount += 1;

                } catch (Exception unknownE) {
                    System.err.println("Exception: "+unknownE);
                    System.err.println("Vector: "+this.waiting.toString());
                    unknownE.printStackTrace();
                }
            }
            }

            // a little bit of a rest
            try {
                // SleepPeriod is a long, so this calls Thread.sleep(long) rather than the static
                // sleep(int) below.
                sleep(SleepPeriod);
            } catch (InterruptedException ie) {
                // big deal if we can't sleep
            }
        }
    }

    /**
     * Sets the maximum number of threads to keep running.
     *
     * @param max the maximum number of threads to allow running
     */
    public void setMaxThreads(int max)
    {
        this.maxThreads = max;
    }

    /**
     * Gets the maximum number of threads to keep running.
     *
     * @return the maximum number of threads to allow running
     */
    public int getMaxThreads()
    {
        return this.maxThreads;
    }

    /**
     * Tests to see if the specified thread is running or queued.
     *
     * @return true if the thread is running or queued
     */
    public boolean isActive(Thread t)
    {
        boolean result = false;

        if (isRunning(t) || isQueued(t)) {
            result = true;
        }

        return result;
    }

    /**
     * Tests to see if the the specified thread is running.
     *
     * @return true if the thread is running
     */
    public boolean isRunning(Thread t)
    {
        boolean result = false;

        if (this.running.indexOf(t) >= 0) {
            result = true;
        }

        return result;
    }

    /**
     * Tests to see if the specified thread is queued to be run,
     * but is not yet running.
     *
     * @return true if the thread is queued, but isn't yet running
     */
    public boolean isQueued(Thread t)
    {
        boolean result = false;

        if (this.waiting.indexOf(t) >= 0) {
            result = true;
        }

        return result;
    }

    /**
     * Stops all of the queued and running threads.
     *
     */
    public synchronized void stopAll()
    {
        // Clearing the queue first keeps run from starting waiting threads while the running ones
        // are stopped.
        this.waiting.clear();
        Iterator iterator = this.running.iterator();
        while (iterator.hasNext()) {
            Thread t = (Thread)iterator.next();
            if (t.isAlive()) {
                t.stop();
            }
        }
        this.running.clear();
    }

    /**
     * Gets the current thread count of running and queued threads.
     *
     * @return the number of threads, both queued and running
     */
    public synchronized int threadCount()
    {
        return this.running.size() + this.waiting.size();
    }

    public static void sleepSeconds(int seconds)
    {
        // For example, 3 gives 3000 ms. Above 2147483 seconds the int product overflows.
        sleep(seconds * 1000);
    }

    public static void sleep(int milliseconds)
    {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ie) {
            // big deal if we can't sleep
        }
    }

    /**
     * Prints all the stack traces of all running threads.
     *
     */
    public static void dumpAllStackTraces()
    {
        System.out.print(allStackTracesToString());
    }

    /**
     * Gets all the stack traces of all running threads.
     *
     * @return a string that contains all the stack traces
     */
    public static String allStackTracesToString()
    {
        return "Java 1.5 only";
    }

}
