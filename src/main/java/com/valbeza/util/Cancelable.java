package com.valbeza.util;

/**
 * Long work that can be asked to stop.
 */
public interface Cancelable {

    /**
     * True asks the work to stop; false clears the request.
     */
    public void setCancel(boolean cancel);

    public boolean isCanceled();
}
