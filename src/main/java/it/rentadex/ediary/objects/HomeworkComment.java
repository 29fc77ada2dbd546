package it.rentadex.ediary.objects;

import it.rentadex.ediary.statics.Utilities;

import java.util.Date;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This object represents a single comment entry for an homework
 */

public class HomeworkComment implements IdObject {

    private Long mID; // Comment ID
    private Long mServerID; // Comment Server ID
    private Long mHomeworkServerID; // Homework server ID
    private String mAuthor; // Comment's Author
    private Date mCreation; // Creation Date
    private Date mLastEdit; // Last edit date
    /**
     * Derived from mCreation by setCreation and null whenever mCreation is null.
     */
    private Long mUnixCreation; // Comment Creation Date (Unix)
    /**
     * Derived from mLastEdit by setLastEdit and null whenever mLastEdit is null.
     */
    private Long mUnixLastEdit; // Last Edit Date (Unix)
    private String mContent; // Content of the comment
    private boolean mDeleted; // If the comment has been deleted

    /**
     * The date setters fill in the Unix fields too. homeworkId is stored as the parent homework's
     * server ID, not its local ID.
     */
    public HomeworkComment(Long localId, Long serverId, Long homeworkId, String content, String author, Date created, Date lastEdit, boolean deleted) {
        this.mID = localId;
        this.mServerID = serverId;
        this.mHomeworkServerID = homeworkId;
        this.mAuthor = author;
        setCreation(created);
        setLastEdit(lastEdit);
        this.mDeleted = deleted;
        this.mContent = content;
    }

    /**
     * Two comments are equal when their local IDs match. Content, author and dates play no part.
     */
    @Override
    public boolean equals(Object other) {
        if ((other == null) || (!(other instanceof HomeworkComment)))
            return false;
        // An unsaved entry (no local ID yet) equals only itself.
        return mID == null ? other == this : mID.equals(((HomeworkComment)other).getID());
    }

    /**
     * Hashes only mID, matching equals. Comments must not change ID while held in a hash-based
     * collection.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 73)
                .append(mID)
                .toHashCode();
    }

    /**
     * Get the comment's ID
     * @return
     */
    @Override
    public Long getID() {
        return mID;
    }

    /**
     * Set the comment's ID
     * @param mID
     */
    public void setID(Long mID) {
        this.mID = mID;
    }

    /**
     * Get the comment's server ID
     * @return
     */
    public Long getServerID() {
        return mServerID;
    }

    /**
     * Set the comment's server ID
     * @param mServerID
     */
    public void setServerID(Long mServerID) {
        this.mServerID = mServerID;
    }

    /**
     * Get the comment's Author
     * @return
     */
    public String getmAuthor() {
        return mAuthor;
    }

    /**
     * Set the comment's Author
     * @param mUser
     */
    public void setmAuthor(String mUser) {
        this.mAuthor = mUser;
    }

    /**
     * Get the comment's creation date
     * @return
     */
    public Date getCreation() {
        return mCreation;
    }

    /**
     * Set the comment's creation date
     * @param mCreation
     */
    public void setCreation(Date mCreation) {
        this.mCreation = mCreation;
        if (this.mCreation != null)
            this.mUnixCreation = Utilities.utcUnixFromLocalDate(this.mCreation);
        else
            this.mUnixCreation = null;
    }

    /**
     * Get the comment's lastEdit date
     * @return
     */
    public Date getLastEdit() {
        return mLastEdit;
    }

    /**
     * Set the comment's lastEdit date
     * @param mLastEdit
     */
    public void setLastEdit(Date mLastEdit) {
        this.mLastEdit = mLastEdit;
        if (this.mLastEdit != null)
            this.mUnixLastEdit = Utilities.utcUnixFromLocalDate(this.mLastEdit);
        else
            this.mUnixLastEdit = null;
    }

    /**
     * Is the comment deleted?
     * @return
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * Set the comment's deleted state
     * @param deleted
     */
    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }

    /**
     * Get the comment's homework server ID
     * @return
     */
    public Long getHomeworkServerID() {
        return mHomeworkServerID;
    }

    /**
     * Get the comment's content
     * @return
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Set the comment's content
     * @param content
     */
    public void setContent(String content) {
        this.mContent = content;
    }
}
