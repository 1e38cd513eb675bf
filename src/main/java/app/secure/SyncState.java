/*
 * Holds a sync counter and the last server sync date, copying the Date on read so callers cannot
 * change the stored one.
 */
package app.secure;

import java.util.Date;

public class SyncState {
    
    private int syncCounter;
    private Date lastServerSyncDate;

    ///////////////////////////////////////////////////////////////////////////
    // getters & setters
    ///////////////////////////////////////////////////////////////////////////

    public int getSyncCounter() {
        return syncCounter;
    }

    public void setLastServerSyncDate(long lastServerSyncDate) {
        // -1 means no date: the previous value is kept rather than cleared, so the getter returns
        // null until a real time is set.
        if(lastServerSyncDate != -1) {
            this.lastServerSyncDate = new Date(lastServerSyncDate);
        }
    }

    public void setSyncCounter(int syncCounter) {
        this.syncCounter = syncCounter;
    }

    public Date getLastServerSyncDate() {
        return lastServerSyncDate == null ? null : new Date(lastServerSyncDate.getTime());
    }
}
