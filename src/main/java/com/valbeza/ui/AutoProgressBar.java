package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.ThreadManager;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/*
A progress bar that moves gradually toward the most recently set value, so it
keeps advancing even when the real progress arrives in large or irregular steps.
*/
public class AutoProgressBar extends JProgressBar implements Runnable {
	private static final Log log = new Log("autoprogressbar");
    private int currentPosition;
    private int targetPosition;
    private int increment;
    private boolean running;
    private Thread thread;
    /**
     * Tick length in milliseconds. With the three seconds in setValue it gives 3000 / 100 = 30
     * steps to reach a target.
     */
    private static final int Interval = 100;
	private static final int DefaultMaximum = 100;

    // Steps the current position toward the target every Interval milliseconds
    // until the bar is maximized or stopped.
    public void run() {
        while (running) {
            if (currentPosition < targetPosition) {
                log("currentPosition: "+currentPosition);
                log("targetPosition: "+targetPosition);
                boolean incremented = false;
                if (increment > 0) {
                    log("increment: "+increment);
                    // A step that would pass the target is skipped and the bar jumps straight to
                    // the target instead, so it never overshoots.
                    if ((currentPosition + increment) <= targetPosition) {
                        setValueNow(currentPosition + increment);
                        incremented = true;
                        log("currentPosition + increment: "+currentPosition);
                    }
                }
                if (!incremented) {
                    setValueNow(targetPosition);
                    log("currentPosition set to targetPosition: "+currentPosition);
                }
            }
			// This uses getValue, which is the stepped position rather than the displayed value,
			// so the loop ends as soon as the position reaches the maximum.
			if (this.isMaximized()) {
				this.stop();
			} else {
	            ThreadManager.sleep(Interval);
			}
        }
    }

    /*
	Returns the position the bar is moving through, which may be ahead of the
	value shown on screen.
	*/
    public int getValue() {
        return currentPosition;
    }

    /*
	Sets a new target value. While running, the bar steps toward it in about
	three seconds; otherwise the value is set right away.
	*/
    public void setValue(int n) {
		final int SecondsToReachTarget = 3;
		final int MillisecondsInSecond = 1000;
		final int MillisecondsToReachTarget = SecondsToReachTarget * MillisecondsInSecond;
		final int NumberOfIntervals = MillisecondsToReachTarget / Interval;

        targetPosition = n;
        log("set target value: "+n);
		if (running) {
	        log("currentPosition: "+currentPosition);
	        if (n > currentPosition) {
	            // From 10 to 70 this gives (70 - 10) / 30 = 2 per tick. A gap under 30 gives 0,
	            // which is raised to 1 below. A target at or below the position keeps the previous
	            // increment.
	            increment = (n - currentPosition) / NumberOfIntervals;
	        }
	        if (increment <= 0) {
	            increment = 1;
	        }
	        log("increment: "+increment);
		} else {
			log("not running, so setting value now");
			setValueNow(n);
		}
    }

    /*
	Sets the current position immediately and schedules the displayed value
	to be updated on the event dispatch thread. Values of zero or less are ignored.
	*/
    public void setValueNow(int n) {
        // Zero or negative values are ignored, so the position cannot be reset to 0 this way.
        if (n > 0) {
            currentPosition = n;
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    // This reads currentPosition when the event thread runs, which may be later
                    // than the value that was scheduled.
                    superSetValue(currentPosition);
                }
            });
            log("scheduled set value: "+currentPosition);
        }
    }

    public void start() {
        running = true;
		// With a maximum of 0, a position of 0 would already count as maximized and would stop the
		// loop at once.
		if (this.getMaximum() <= 0) {
			this.setMaximum(DefaultMaximum);
		}
        if (thread == null || !thread.isAlive()) {
            thread = new SwingCheckerThread(this);
            thread.start();
        }
        log("started");
    }

    public void stop() {
        running = false;
        log("stopped");
    }

    public void maximize() {
        setValue(this.getMaximum());
        log("scheduled maximum");
    }

	private final void superSetValue(int n) {
		// The displayed value never drops below the current position.
		int value = n;
		if (value < currentPosition) {
			value = currentPosition;
		}
		super.setValue(value);
		log("progress bar set now: "+value);
	}

	public boolean isMaximized() {
		boolean maximized = false;
		if (this.getValue() >= this.getMaximum()) {
			maximized = true;
		}
		return maximized;
	}

	private final void log(String msg) {
        // An unnamed bar still logs, but it also writes a stack trace to show where it was used.
        final String name = this.getName();
		if (name != null) {
			msg = name + ": " + msg;
		} else {
			log.write("name is null");
			log.write(new Throwable());
		}
		log.write(msg);
		log.flush();
	}

	private final void this_() {
        currentPosition = 0;
        targetPosition = 0;
        increment = 1;
        thread = null;
        running = false;
	}

    public AutoProgressBar() {
		super();
		this_();
	}

    /*
	Drives the given bar: this bar shares its model, so the values set here show on it.
	*/
    public AutoProgressBar(JProgressBar bar) {
		this();
		setModel(bar.getModel());
	}
}
