package it.rentadex.ediary.objects;

import android.os.Parcel;
import android.os.Parcelable;

import it.rentadex.ediary.statics.Utilities;

import java.util.Date;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This object represents an entry in the homework list.
 */

public class Homework implements IdObject, Parcelable {

    /**
     * Values for mType. The field is a plain int, so any other value can be stored as well.
     */
    public static final int STANDARD_HOMEWORK = 0; // Standard homework
    public static final int ORAL_TEST = 1; // Standard oral test
    public static final int WRITTEN_TEST = 2; // Standard written test

    private Long mID; // The ID to use to interact with the local database
    private Long mServerID; // The server ID to use to sync to the server
    private Subject mSubject; // The mSubject of the mHomework
    private Date mDeadline; // The date when the mHomework has to be completed
    /**
     * Derived from mDeadline by setDeadline and null whenever the deadline is null.
     */
    private Long mIntDeadline;
    private String mContent; // The homework's content
    private int mType; // The type of mHomework
    private boolean mDone; // If the task it's completed or not
    private boolean mDeleted; // If this object has been deleted on the server
    private Integer mLastEdit; // Timestamp of the user's last manual edit
    private Integer mSyncTime; // Timestamp of the last valid sync time
    private Integer mCommentsLastSync; // Last check time for new comments

    /**
     * setDeadline is called so that mIntDeadline is filled in together with the deadline.
     */
    public Homework(Long localId, Long serverId, Subject subject, Date homeworkDate, String description, int type, boolean done, boolean deleted, Integer lastEdit, Integer syncTime, Integer commentsLastSync) {
        this.mID = localId;
        this.mServerID = serverId;
        this.mSubject = subject;
        setDeadline(homeworkDate);
        this.mContent = description;
        this.mType = type;
        this.mDone = done;
        this.mDeleted = deleted;
        this.mLastEdit = lastEdit;
        this.mSyncTime = syncTime;
        this.mCommentsLastSync = commentsLastSync;
    }

    /**
     * Two homework entries are equal when their local IDs match. Content, subject and server ID
     * play no part.
     */
    @Override
    public boolean equals(Object other) {
        if ((other == null) || (!(other instanceof Homework)))
            return false;
        // An unsaved entry (no local ID yet) equals only itself.
        return mID == null ? other == this : mID.equals(((Homework)other).getID());
    }

    /**
     * Hashes only mID, matching equals. Changing the ID of an entry kept in a hash set or map
     * breaks the lookup.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(33, 71)
                .append(mID)
                .toHashCode();
    }

    /**
     * Get the homework ID
     * @return
     */
    @Override
    public Long getID() {
        return mID;
    }

    /**
     * Set the homework ID
     * @param ID
     */
    public void setID(Long ID) {
        this.mID = ID;
    }

    /**
     * Get the server ID
     * @return
     */
    public Long getServerID() {
        return mServerID;
    }

    /**
     * Set the server ID
     * @param serverID
     */
    public void setServerID(Long serverID) {
        this.mServerID = serverID;
    }

    /**
     * Get the homework's mSubject
     * @return
     */
    public Subject getSubject() {
        return mSubject;
    }

    /**
     * Set a new mSubject
     * @param mSubject
     */
    public void setSubject(Subject mSubject) {
        this.mSubject = mSubject;
    }

    /**
     * Get the homework mDeadline
     * @return Date object
     */
    public Date getDeadline() {
        return mDeadline;
    }

    /**
     * Set the homework mDeadline
     * @param deadline New homework mDeadline date
     */
    public void setDeadline(Date deadline) {
        this.mDeadline = deadline;
        if (deadline != null)
            mIntDeadline = Utilities.utcUnixFromLocalDate(mDeadline);
        else
            mIntDeadline = null;
    }

    /**
     * Get the homework content
     * @return The homework content
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Set a new homework content
     * @param content New homework content
     */
    public void setContent(String content) {
        this.mContent = content;
    }

    /**
     * Get the homework type
     * @return Homework type
     */
    public int getType() {
        return mType;
    }

    /**
     * Set a new homework type
     * @param type New homework type
     */
    public void setType(int type) {
        this.mType = type;
    }

    /**
     * Is this homework done yet?
     * @return TRUE if it's done, FALSE if it's not
     */
    public boolean isDone() {
        return mDone;
    }

    /**
     * Set the homework's state
     * @param done
     */
    public void setDone(boolean done) {
        this.mDone = done;
    }

    /**
     * Is the homework deleted?
     * @return
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * Set the mDeleted state of the mHomework
     * @param deleted
     */
    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }

    /**
     * Get the last manual edit time
     * @return
     */
    public Integer getLastEdit() {
        return mLastEdit;
    }

    /**
     * Set the last manual edit time
     * @param mLastEdit
     */
    public void setLastEdit(Integer mLastEdit) {
        this.mLastEdit = mLastEdit;
    }

    /**
     * Get the last successful sync time
     * @return
     */
    public Integer getSyncTime() {
        return mSyncTime;
    }

    /**
     * Set the last successful sync time
     * @param mSyncTime
     */
    public void setSyncTime(Integer mSyncTime) {
        this.mSyncTime = mSyncTime;
    }

    /**
     * Get the last sync comments time
     * @return
     */
    public Integer getCommentsLastSync() {
        return mCommentsLastSync;
    }

    /**
     * Set the last comments sync time
     * @param mCommentsLastSync
     */
    public void setCommentsLastSync(Integer mCommentsLastSync) {
        this.mCommentsLastSync = mCommentsLastSync;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other mixes up the values. Subject and deadline come back through Java serialization,
     * and booleans come back from 1 or 0.
     */
    protected Homework(Parcel in) {
        this(in.readLong(), in.readLong(), (Subject)in.readSerializable(), (Date)in.readSerializable(),
                in.readString(), in.readInt(), in.readInt() == 1, in.readInt() == 1, in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each Long and Integer here is unboxed to a primitive. All IDs and timestamps must therefore
     * be non-null before writing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mID);
        dest.writeLong(mServerID);
        dest.writeSerializable(mSubject);
        dest.writeSerializable(mDeadline);
        dest.writeString(mContent);
        dest.writeInt(mType);
        dest.writeInt(mDone ? 1 : 0);
        dest.writeInt(mDeleted ? 1 : 0);
        dest.writeInt(mLastEdit);
        dest.writeInt(mSyncTime);
        dest.writeInt(mCommentsLastSync);
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild a Homework from a Parcel.
     */
    public static final Parcelable.Creator<Homework> CREATOR = new Parcelable.Creator<Homework>() {
        @Override
        public Homework createFromParcel(Parcel in) {
            return new Homework(in);
        }

        @Override
        public Homework[] newArray(int size) {
            return new Homework[size];
        }
    };
}
