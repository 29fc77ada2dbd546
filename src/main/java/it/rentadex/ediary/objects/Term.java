package it.rentadex.ediary.objects;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This object represents the latest grade term
 */

public class Term implements Serializable {

    private Long mID; // Local ID
    private Long mServerID; // Server ID
    private String mName; // Grade term name
    private Date mCreation; // Creation Date
    /**
     * Creation time in whole seconds since the epoch. For example, 1,500 ms gives 1, because
     * integer division drops the remainder.
     */
    private Long mIntCreation; // Creation date (UNIX)
    private Integer mLastEdit; // Last local edit timestamp
    private Integer mSyncTime; // Last successful sync time
    private boolean mDeleted; // Is the grade term deleted on the server?

    public Term(Long localId, Long serverId, String name, Date creation, Integer lastEdit, Integer syncTime, boolean deleted) {
        this.mID = localId;
        this.mServerID = serverId;
        this.mName = name;
        setCreation(creation);
        this.mLastEdit = lastEdit;
        this.mSyncTime = syncTime;
        this.mDeleted = deleted;
    }

    /**
     * Two terms are equal when their local IDs match. Name, dates and server ID play no part.
     */
    @Override
    public boolean equals(Object other) {
        if ((other == null) || (!(other instanceof Term)))
            return false;
        // An unsaved term (no local ID yet) equals only itself.
        return mID == null ? other == this : mID.equals(((Term)other).getID());
    }

    /**
     * Hashes only mID, matching equals. A term must not change ID while held in a hash-based
     * collection.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(27, 95)
                .append(mID)
                .toHashCode();
    }

    /**
     * Get the term's ID
     * @return
     */
    public Long getID() {
        return mID;
    }

    /**
     * Set the term's ID
     * @param mID
     */
    public void setID(Long mID) {
        this.mID = mID;
    }

    /**
     * Get the term's server ID
     * @return
     */
    public Long getServerID() {
        return mServerID;
    }

    /**
     * Set the term's server ID
     * @param mServerID
     */
    public void setServerID(Long mServerID) {
        this.mServerID = mServerID;
    }

    /**
     * Get the term's name
     * @return
     */
    public String getName() {
        return mName;
    }

    /**
     * Set the term's name
     * @param mName
     */
    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * Get the term's creation date
     * @return
     */
    public Date getCreation() {
        return mCreation;
    }

    /**
     * Set the term's creation date
     * @param mCreation
     */
    public void setCreation(Date mCreation) {
        // Converts straight from epoch milliseconds rather than going through Utilities as the
        // other objects do.
        this.mCreation = mCreation;
        if (mCreation != null)
            this.mIntCreation = mCreation.getTime()/1000;
        else
            this.mIntCreation = null;
    }

    /**
     * Get the term's last edit
     * @return
     */
    public Integer getLastEdit() {
        return mLastEdit;
    }

    /**
     * Set the term's last edit
     * @param mLastEdit
     */
    public void setLastEdit(Integer mLastEdit) {
        this.mLastEdit = mLastEdit;
    }

    /**
     * Get the term's sync time
     * @return
     */
    public Integer getSyncTime() {
        return mSyncTime;
    }

    /**
     * Set the term's sync time
     * @param mSyncTime
     */
    public void setSyncTime(Integer mSyncTime) {
        this.mSyncTime = mSyncTime;
    }

    /**
     * Is the term deleted?
     * @return
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * Set the term's deleted state
     * @param mDeleted
     */
    public void setDeleted(boolean mDeleted) {
        this.mDeleted = mDeleted;
    }
}
