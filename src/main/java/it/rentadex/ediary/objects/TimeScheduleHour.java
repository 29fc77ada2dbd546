package it.rentadex.ediary.objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This object represents a single school time schedule hour
 */

public class TimeScheduleHour implements IdObject {

    private Long mID; // This hour ID
    private Long mServerID; // This hour ServerID
    private Subject mSubject; // The Subject associated to this hour
    private String mNotes; // Notes about this hour
    /**
     * Stored boxed, but the int getters and setters unbox it. A value that is null here cannot be
     * read back through getAmount.
     */
    private Integer mAmount; // Amount of this hour per week
    private Integer mOrder; // Subject order inside the school-day
    private Integer mDayID; // ID of the day of the week
    private boolean mDeleted; // Is this TimeScheduleHour deleted on the server?
    private Integer mLastEdit; // Last local-performed edit timestamp
    private Integer mSyncTime; // Last valid server sync timestamp

    /**
     * Boxed values are stored as given, null included. The matching int getters then require them
     * to be non-null.
     */
    public TimeScheduleHour (Long localId, Long serverId, Subject subject, String notes, Integer amount, Integer order, Integer dayId, boolean deleted, Integer lastEdit, Integer syncTime) {
        this.mID = localId;
        this.mServerID = serverId;
        this.mSubject = subject;
        this.mNotes = notes;
        this.mAmount = amount;
        this.mOrder = order;
        this.mDayID = dayId;
        this.mLastEdit = lastEdit;
        this.mSyncTime = syncTime;
        this.mDeleted = deleted;
    }

    /**
     * Two hours are equal when their local IDs match. Subject, day and order play no part.
     */
    @Override
    public boolean equals(Object other) {
        if ((other == null) || (!(other instanceof TimeScheduleHour)))
            return false;
        // An unsaved entry (no local ID yet) equals only itself.
        return mID == null ? other == this : mID.equals(((TimeScheduleHour)other).getID());
    }

    /**
     * Hashes only mID, matching equals. An hour must not change ID while held in a hash-based
     * collection.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(21, 43)
                .append(mID)
                .toHashCode();
    }

    /**
     * Get the TimeScheduleHour's ID
     * @return
     */
    @Override
    public Long getID() {
        return mID;
    }

    /**
     * Set the TimeScheduleHour's ID
     * @param ID
     */
    public void setID(Long ID) {
        this.mID = ID;
    }

    /**
     * Get this TimeScheduleHour's Subject
     * @return
     */
    public Subject getSubject() {
        return mSubject;
    }

    /**
     * Set this TimeScheduleHour's Subject
     * @param subject
     */
    public void setSubject(Subject subject) {
        this.mSubject = subject;
    }

    /**
     * Get the TimeScheduleHour's notes
     * @return
     */
    public String getNotes() {
        return mNotes;
    }

    /**
     * Set the TimeScheduleHour's notes
     * @param notes
     */
    public void setNotes(String notes) {
        this.mNotes = notes;
    }

    /**
     * Get the amount of this hour
     * @return
     */
    public int getAmount() {
        // Unboxes mAmount, so this requires a non-null amount.
        return mAmount;
    }

    /**
     * Set the amount for this hour
     * @param amount
     */
    public void setAmount(int amount) {
        this.mAmount = amount;
    }

    /**
     * Get the order for this hour
     * @return
     */
    public int getOrder() {
        // Unboxes mOrder, so this requires a non-null order.
        return mOrder;
    }

    /**
     * Set the order for this hour
     * @param order
     */
    public void setOrder(int order) {
        this.mOrder = order;
    }

    /**
     * Get the day ID
     * @return
     */
    public int getDayID() {
        // Unboxes mDayID, so this requires a non-null day ID.
        return mDayID;
    }

    /**
     * Set the day ID
     * @param dayID
     */
    public void setDayID(int dayID) {
        this.mDayID = dayID;
    }

    /**
     * Get the last edit date
     * @return
     */
    public int getLastEdit() {
        // Unboxes mLastEdit, so this requires a non-null last edit time.
        return mLastEdit;
    }

    /**
     * Set the last edit date
     * @param mLastEdit
     */
    public void setLastEdit(int mLastEdit) {
        this.mLastEdit = mLastEdit;
    }

    /**
     * Is this TimeScheduleHour deleted?
     * @return
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * Set if the TimeScheduleHour is deleted
     * @param deleted
     */
    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }

    /**
     * Get this hour's server ID
     * @return
     */
    public Long getServerID() {
        return mServerID;
    }

    /**
     * Get the last sync server timestamp
     * @return
     */
    public int getSyncTime() {
        // Unboxes mSyncTime, so this requires a non-null sync time.
        return mSyncTime;
    }
}
