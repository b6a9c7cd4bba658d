package com.valbeza.ui;

/**
 * The property name used by ListEditor to mark the start and end of its modal steps.
 */
public interface ModalProperty
{
    /**
     * The name of the property that is fired as true when a modal
     * operation begins and back to false when it finishes. Used for
     * modality.
     */
    String Active = "active";

}
