package com.valbeza.ui;

import com.valbeza.io.Log;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Runs frame.pack() on the event dispatch thread.
 */
public class RepackWindow implements Runnable
{
    /**
     * Static, so all instances share it. While one repack is running, the others are skipped.
     */
    private static boolean repacking = false;

    private JFrame frame = null;
    private Log log = null;
    private boolean debugging = false;

    private static final String LogFilename = "repack";

    public RepackWindow(JFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void run()
    {
        repackNow();
    }

    /**
     * Repacks the frame, deferring to the event dispatch thread when called from another thread.
     */
    public void repack()
    {
        scheduleRepack();
    }

    private void scheduleRepack()
    {
        try
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                repackNow();
            }
            else
            {
                // Off the event dispatch thread this comes back via run(), which then repacks
                // on the event dispatch thread.
                SwingUtilities.invokeLater(this);
                log("repacking window later");
            }
        }
        catch (Exception ex)
        {
            log(ex);
        }
    }

    private void repackNow()
    {
        (new RepackWindowNow()).run();
    }

    private void log(String msg)
    {
        startLogging();
        log.write(msg);
    }

    private void log(Exception ex)
    {
        startLogging();
        log.write(ex);
    }

    private void startLogging()
    {
        if (log == null)
        {
            log = new Log(LogFilename);
            if (debugging)
            {
                log.setLogging(true);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    private class RepackWindowNow extends Thread
    {
        @Override
        synchronized public void run()
        {
            // skip if a repack is already in progress
            if(!repacking)
            {
                repacking = true;
                log("repacking window");
                frame.pack();
                log("window repacked");
                repacking = false;
            }
        }
    }

}
