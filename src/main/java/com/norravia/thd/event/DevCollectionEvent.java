/*
 * Carries a single boolean flag, fixed at construction and read back through isCollection.
 */
package com.norravia.thd.event;

public class DevCollectionEvent {

    private boolean isCollection;

    public DevCollectionEvent(boolean isCollection) {
        this.isCollection = isCollection;
    }

    public boolean isCollection() {
        return isCollection;
    }
}
