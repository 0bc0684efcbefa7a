/*
 * Mutable record of one sync cycle, starting as LIVE and OPEN; toString prints processed over
 * total, e.g. SyncCycle[3 LIVE OPEN 5/10].
 */
package main;

import java.util.Date;

public class SyncCycle {

    public long number;
    public SyncMode mode = SyncMode.LIVE;
    public CycleState state = CycleState.OPEN;
    public int total;
    public int processed;
    public Date startedAt;
    public Date finishedAt;

    @Override
    public String toString() {
        return "SyncCycle[" + number + " " + mode + " " + state
                + " " + processed + "/" + total + "]";
    }
}
