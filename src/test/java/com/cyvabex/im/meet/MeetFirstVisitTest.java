package com.cyvabex.im.meet;

import static org.junit.Assert.assertEquals;

import com.alibaba.android.arouter.launcher.ARouter;
import com.cyvabex.im.Host;
import com.cyvabex.im.meet.user.ui.MUserCreateActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new user who never made an anonymous profile is taken to the profile wizard on the first visit to Meet. */
@RunWith(RobolectricTestRunner.class)
public class MeetFirstVisitTest {
    @Test
    public void firstVisitOpensWizard() throws Exception {
        Host.signUp("936000001", "Mya");
        Host.launch();
        ARouter.getInstance().build("/cyvabex_frienduim/meet_index").navigation();
        assertEquals(MUserCreateActivity.class, Host.settle(null).getClass());
    }
}
