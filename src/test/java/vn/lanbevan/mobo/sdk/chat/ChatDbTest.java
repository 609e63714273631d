/*
 * Checks that friend, recent-chat and admin rows held in ModelManagement's memory reach the
 * "sdk-db" tables on forceUpdateDB. It also checks that they load back after memory is emptied,
 * and that they vanish when the DAO session's data is cleared, as on an account change. The
 * @Before resets both the tables and the caches, so every test starts empty.
 */
package vn.lanbevan.mobo.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.db.DatabaseService;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboAdmin;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;

/** The local chat store "sdk-db" behind DatabaseService and ModelManagement. */
@RunWith(RobolectricTestRunner.class)
public class ChatDbTest {

    @Before
    public void openStore() throws Exception {
        // Reopens the store on a fresh activity and then empties the tables and the in-memory
        // caches, so rows left by an earlier test cannot satisfy the asserts.
        ChatFixture.openStore();
        MoboSDK.getInstance().getDaoSession().clearData();
        ModelManagement.getInstance().refresh();
    }

    @Test
    public void cachesAreWrittenBackReadAtLoginAndClearedOnAccountChange() {
        ModelManagement.getInstance().addOrUpdateFriend(new DBModelFriend(7L, "{\"id\":\"7\"}", "s1"));
        ModelManagement.getInstance().addOrUpdateChatRecent(new DBModelChatRecent(3000L, "1_7", "hi", "10:00",
                "01/01/2024", 3000L, "", 2, "7", 0));
        ModelManagement.getInstance().addOrUpdateMoboAdmin(new DBModelMoboAdmin("1", "Assistant", "", "0", "1", "0", 0, 1));
        // Until this call the rows may exist only in the caches; the reads below go through
        // DatabaseService, so without it they would find nothing.
        ModelManagement.getInstance().forceUpdateDB();

        // Emptying the caches first proves that the values asserted next came back from the
        // database and not from the objects just added.
        ModelManagement.getInstance().refresh();
        ModelManagement.getInstance().loadFriendList(DatabaseService.getAllFriend());
        ModelManagement.getInstance().loadChatRecentList(DatabaseService.getAllChatRecent());
        ModelManagement.getInstance().loadMoboAdminList(DatabaseService.getAllMoboAdmin());
        assertEquals("s1", ModelManagement.getInstance().getFriend(7L).getSessionId());
        assertEquals(2, ModelManagement.getInstance().getChatRecent("1_7").getIsRead());
        assertEquals(1, ModelManagement.getInstance().getMoboAdmin("1").getIsShown());

        // Clearing the session's data must empty every table at once, which is what an account
        // change relies on.
        MoboSDK.getInstance().getDaoSession().clearData();
        assertTrue(DatabaseService.getAllFriend().isEmpty());
        assertTrue(DatabaseService.getAllChatRecent().isEmpty());
        assertTrue(DatabaseService.getAllMoboAdmin().isEmpty());
    }
}
