package it.rentadex.ediary.objects;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This object represents a single subject.
 */

public class Subject implements IdObject, Serializable {

    /**
     * Every field is serialized, because Homework writes its Subject into a Parcel with
     * writeSerializable.
     */
    private Long mID; // Subject ID
    private Long mServerID; // Server ID
    private String mName; // Subject name
    /**
     * Kept as the string given. Nothing here parses or checks the hex value.
     */
    private String mColor; // Subject color (hex value)
    private String mNote; // Subject notes
    private boolean mDeleted; // Has the subject been deleted?
    private Integer mLastEdit; // Last local edit time
    private Integer mSyncTime; // Last successful sync time for this subject

    /**
     * IDs and timestamps are stored as given, null included.
     */
    public Subject (Long ID, Long server_id, String name, String color, String note, boolean deleted, Integer lastEdit, Integer syncTime) {
        this.mID = ID;
        this.mServerID = server_id;
        this.mName = name;
        this.mColor = color;
        this.mNote = note;
        this.mDeleted = deleted;
        this.mLastEdit = lastEdit;
        this.mSyncTime = syncTime;
    }

    /**
     * Two subjects are equal when their local IDs match. Name, color and server ID play no part.
     */
    @Override
    public boolean equals(Object other) {
        if ((other == null) || (!(other instanceof Subject)))
            return false;
        // An unsaved entry (no local ID yet) equals only itself.
        return mID == null ? other == this : mID.equals(((Subject)other).getID());
    }

    /**
     * Hashes only mID, matching equals. A subject must not change ID while it is a key in a hash
     * map or held in a hash set.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(27, 95)
                .append(mID)
                .toHashCode();
    }

    /**
     * Get the subject's ID
     * @return
     */
    @Override
    public Long getID() {
        return mID;
    }

    /**
     * Set the subject's ID
     * @param mID
     */
    public void setID(Long mID) {
        this.mID = mID;
    }

    /**
     * Get subject's Server ID
     * @return
     */
    public Long getServerID() {
        return mServerID;
    }

    /**
     * Set the subject's Server ID
     * @param mServerID
     */
    public void setServerID(Long mServerID) {
        this.mServerID = mServerID;
    }

    /**
     * Get the subject's name
     * @return
     */
    public String getName() {
        return mName;
    }

    /**
     * Set the subject's name
     * @param mName
     */
    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * Get the subject's color hex value
     * @return
     */
    public String getColor() {
        return mColor;
    }

    /**
     * Set the subject's color
     * @param mColor
     */
    public void setColor(String mColor) {
        this.mColor = mColor;
    }

    /**
     * Get the subject's notes
     * @return
     */
    public String getNote() {
        return mNote;
    }

    /**
     * Set the subject's notes
     * @param mNote
     */
    public void setNote(String mNote) {
        this.mNote = mNote;
    }

    /**
     * Has this Subject been deleted?
     * @return
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * Set the mDeleted status of the Subject
     * @param mDeleted
     */
    public void setDeleted(boolean mDeleted) {
        this.mDeleted = mDeleted;
    }

    /**
     * Get the Subject's last edit timestamp
     * @return
     */
    public Integer getLastEdit() {
        return mLastEdit;
    }

    /**
     * Set the Subject's last edit timestamp
     * @param mLastEdit
     */
    public void setLastEdit(Integer mLastEdit) {
        this.mLastEdit = mLastEdit;
    }

    /**
     * Get the Subject's last sync time
     * @return
     */
    public Integer getSyncTime() {
        return mSyncTime;
    }

    /**
     * Set the Subject's last sync time
     * @param mSyncTime
     */
    public void setSyncTime(Integer mSyncTime) {
        this.mSyncTime = mSyncTime;
    }
}
