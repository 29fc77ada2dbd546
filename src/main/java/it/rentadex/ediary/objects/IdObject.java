/*
 * Declares one shared accessor for an entity's local database ID.
 */
package it.rentadex.ediary.objects;

public interface IdObject {
    /**
     * Implementers return null until the entry has a local ID.
     */
    public Long getID();
}
