/*
 * Saves nine CallInfo rows straight through CallManager and asks which are unread missed calls for
 * tag "tag" past room sequence 100 and user sequence 2. The save helper puts the rule's inputs
 * into CallInfo fields: creator holds the tag, startTime the room sequence, endTime the user
 * sequence, status the end cause, and duration the caller uid.
 */
package com.cyvabex.im.call;

import static org.junit.Assert.assertEquals;

import com.cyvabex.im.Host;
import com.cyvabex.im.call.bean.CallInfo;
import com.cyvabex.im.voip.VoipConfig;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which stored calls count as unread missed calls of one peer set: the badge of the call history. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallRulesTest {

    @Test
    public void unreadMissedAreMissedCausesPastTheReadMarkFromACaller() throws Exception {
        Host.signUp("934000001", "Aye");
        save("tag", 101, 0, VoipConfig.INSTANCE.getCodeMissed(), 7);
        save("tag", 100, 3, VoipConfig.INSTANCE.getCodeBusy(), 7);
        save("tag", 104, 0, VoipConfig.INSTANCE.getCodeTimeout(), 7);
        save("tag", 105, 0, VoipConfig.INSTANCE.getCodeCancel(), 7);
        save("tag", 100, 2, VoipConfig.INSTANCE.getCodeMissed(), 7);
        save("tag", 99, 9, VoipConfig.INSTANCE.getCodeMissed(), 7);
        save("tag", 102, 0, VoipConfig.INSTANCE.getCodeHangup(), 7);
        save("tag", 103, 0, VoipConfig.INSTANCE.getCodeMissed(), 0);
        save("other", 106, 0, VoipConfig.INSTANCE.getCodeMissed(), 7);

        List<Long> unread = new ArrayList<>();
        for (CallInfo info : CallManager.INSTANCE.getUnReadMissCallListByRoomTag("tag", 100, 2)) {
            // Each row is packed as roomSeq * 10 + roomUserSeq (100 and 3 give 1003), so one
            // sorted list of longs compares the whole set without regard to order.
            unread.add(info.getStartTime() * 10 + info.getEndTime());
        }
        unread.sort(null);
        // Kept are 100/3 busy, 101 missed, 104 timeout and 105 cancel. Dropped are 100/2 (not past
        // the mark), 99/9 (below 100), 102 hangup, 103 with caller 0 and the "other" tag.
        assertEquals(List.of(1003L, 1010L, 1040L, 1050L), unread);
    }

    private static void save(String tag, long roomSeq, int roomUserSeq, int endCause, long callerUid) {
        CallInfo info = new CallInfo();
        info.setRoomId("");
        info.setCreator(tag);
        info.setStartTime(roomSeq);
        info.setEndTime(roomUserSeq);
        info.setStatus(endCause);
        info.setDuration(callerUid);
        CallManager.INSTANCE.saveCallInfo(info);
    }
}
