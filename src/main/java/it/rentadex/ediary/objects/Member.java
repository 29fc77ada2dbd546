package it.rentadex.ediary.objects;

import java.util.Date;

/**
 * This object represents a class member
 */

public class Member {

    private String mUsername; // Member's username
    private Date mLastActivity; // The date of the member's latest activity

    /**
     * A member has no ID, and equals and hashCode are not overridden. Two members therefore
     * compare by reference, even with the same username.
     */
    public Member (String username, Date lastActivity) {
        this.mUsername = username;
        this.mLastActivity = lastActivity;
    }

    /**
     * Get the member's username
     * @return
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * Set the member's username
     * @param username
     */
    public void setUsername(String username) {
        this.mUsername = username;
    }

    /**
     * Get the date of the member's latest activity
     * @return
     */
    public Date getLastActivity() {
        return mLastActivity;
    }

    /**
     * Set the date of the member's latest activity
     * @param lastActivity
     */
    public void setLastActivity(Date lastActivity) {
        this.mLastActivity = lastActivity;
    }
}
