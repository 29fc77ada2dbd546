package it.rentadex.ediary.objects;

import java.util.Date;

/**
 * An object that represents the last activity of a member of a class.
 *
 */

public class ClassActivity {

    /**
     * Local database ID; null when the activity was created with the two-argument constructor.
     */
    public Long mID; // Activity ID (found in the local database)
    public Long mServerID; // Activity ID (found on the server)
    public String mAction; // The activity of the member
    public Date mTimestamp; // The timestamp of this activity

    /**
     * Creates an activity with no local or server ID; both stay null.
     */
    public ClassActivity(String action, Date timestamp) {
        this(null, null, action, timestamp);
    }

    /**
     * IDs are stored as given, null included.
     */
    public ClassActivity(Long ID, Long serverID, String action, Date timestamp) {
        this.mID = ID;
        this.mServerID = serverID;
        this.mAction = action;
        this.mTimestamp = timestamp;
    }

    /**
     * @return The activity of the member
     */
    public String getAction() {
        return mAction;
    }

    /**
     * @param action: The activity of the member
     */
    public void setAction(String action) {
        this.mAction = action;
    }

    /**
     * @return The timestamp of this activity
     */
    public Date getTimestamp() {
        return mTimestamp;
    }

    /**
     * @param timestamp: The timestamp of this activity
     */
    public void setTimestamp(Date timestamp) {
        this.mTimestamp = timestamp;
    }

    /**
     * @return Activity ID (found on the server)
     */
    public Long getServerID() {
        return mServerID;
    }
}
