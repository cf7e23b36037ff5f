// Stand-in for datatransport's upload alarm receiver, only the member this app reads.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public final class AlarmManagerSchedulerBroadcastReceiver {
    public static final int a = 0;
}
