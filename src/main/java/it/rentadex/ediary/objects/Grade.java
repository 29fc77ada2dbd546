package it.rentadex.ediary.objects;

import it.rentadex.ediary.statics.Utilities;

import java.util.Date;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This object represents a mGrade.
 */

public class Grade {

    private Long mID; // ID of the mGrade
    private Long mServerID; // ID of the mGrade on the server
    private Subject mSubject; // The mSubject on which the mGrade was assigned
    private Date mDate; // On which date the mGrade was assigned
    /**
     * Derived from mDate by setDate and null whenever mDate is null. Change mDate only through
     * setDate to keep the two in step.
     */
    private Long mIntDate;
    private Date mCreated; // When did the mGrade was entered into the diary
    /**
     * Derived from mCreated by setCreated and null whenever mCreated is null.
     */
    private Long mIntCreated;
    private float mGrade; // The actual value of the mGrade
    private int mType; // The type of mGrade
    private boolean mDeleted; // Is the mGrade deleted on the server?
    private String mDescription; // A description to the mGrade
    private Integer mSyncTime; // The last sync time for the mGrade
    private Integer mLastEdit; // The last local-performed edit time
    private Term mTerm;

    /**
     * The date setters are used instead of plain assignment so the derived Unix values are filled
     * in along with the dates.
     */
    public Grade (Long localID, Long serverID, Term term, Subject subject, Date date, Date created, float grade, int type, boolean deleted, String description, Integer syncTime, Integer lastEdit) {
        this.mID = localID;
        this.mServerID = serverID;
        this.mSubject = subject;
        setDate(date);
        setCreated(created);
        this.mGrade = grade;
        this.mType = type;
        this.mDeleted = deleted;
        this.mDescription = description;
        this.mSyncTime = syncTime;
        this.mLastEdit = lastEdit;
        this.mTerm = term;
    }

    /**
     * Two grades are equal when their local IDs match. Subject, value, term and server ID play no
     * part.
     */
    @Override
    public boolean equals(Object other) {
        if ((other == null) || (!(other instanceof Grade)))
            return false;
        // An unsaved entry (no local ID yet) equals only itself.
        return mID == null ? other == this : mID.equals(((Grade)other).getID());
    }

    /**
     * Hashes only mID, matching equals. A grade whose ID changes while it sits in a hash set or is
     * a map key will no longer be found there.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 111)
                .append(mID)
                .toHashCode();
    }

    /**
     * Get the mGrade's ID
     * @return
     */
    public Long getID() {
        return mID;
    }

    /**
     * Set the mGrade's ID
     * @param ID
     */
    public void setID(Long ID) {
        this.mID = ID;
    }

    /**
     * Get the mGrade server's ID
     * @return
     */
    public Long getServerID() {
        return mServerID;
    }

    /**
     * Set the mGrade's server ID
     * @param mServerID
     */
    public void setServerID(Long mServerID) {
        this.mServerID = mServerID;
    }

    public Term getTerm() {
        return mTerm;
    }

    public void setTerm(Term term) {
        mTerm = term;
    }

    /**
     * Get the mGrade's mSubject
     * @return
     */
    public Subject getSubject() {
        return mSubject;
    }

    /**
     * Set the mSubject on which the mGrade was assigned
     * @param mSubject
     */
    public void setSubject(Subject mSubject) {
        this.mSubject = mSubject;
    }

    /**
     * Get the date in which the mGrade was assigned
     * @return
     */
    public Date getDate() {
        return mDate;
    }

    /**
     * Set the date in which the mGrade was assigned
     * @param date
     */
    public void setDate(Date date) {
        this.mDate = date;
        if (mDate != null)
            mIntDate = Utilities.utcUnixFromLocalDate(mDate);
        else
            mIntDate = null;
    }

    /**
     * Get the date in which the mGrade was entered
     * @return
     */
    public Date getCreated() {
        return mCreated;
    }

    /**
     * Set the date in which the mGrade was entered
     * @param mCreated
     */
    public void setCreated(Date mCreated) {
        this.mCreated = mCreated;
        if (this.mCreated != null)
            this.mIntCreated = Utilities.utcUnixFromLocalDate(this.mCreated);
        else
            this.mIntCreated = null;
    }

    /**
     * Get the mGrade's actual value
     * @return
     */
    public float getGrade() {
        return mGrade;
    }

    /**
     * Set the mGrade's actual value
     * @param mGrade
     */
    public void setGrade(float mGrade) {
        this.mGrade = mGrade;
    }

    /**
     * Get the mGrade's type
     * @return
     */
    public int getType() {
        return mType;
    }

    /**
     * Set the mGrade's type
     * @param mType
     */
    public void setType(int mType) {
        this.mType = mType;
    }

    /**
     * Is the mGrade deleted?
     * @return TRUE if it's deleted, FALSE if it's not
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * Set the mGrade's state
     * @param deleted
     */
    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }

    /**
     * Get the last sync time for the mGrade
     * @return
     */
    public Integer getSyncTime() {
        return mSyncTime;
    }

    /**
     * Set the last sync time for the mGrade
     * @param mSyncTime
     */
    public void setSyncTime(Integer mSyncTime) {
        this.mSyncTime = mSyncTime;
    }

    /**
     * Get the last local-performed edit time
     * @return
     */
    public Integer getLastEdit() {
        return mLastEdit;
    }

    /**
     * Set the last local-performed edit time
     * @param lastEdit
     */
    public void setLastEdit(Integer lastEdit) {
        this.mLastEdit = lastEdit;
    }
}
