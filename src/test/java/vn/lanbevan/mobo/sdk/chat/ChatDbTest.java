package vn.lanbevan.mobo.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.db.DatabaseService;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatMessage;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboAdmin;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;

/** The local chat store "sdk-db" behind DatabaseService and ModelManagement. */
@RunWith(RobolectricTestRunner.class)
public class ChatDbTest {

    @Before
    public void openStore() throws Exception {
        ChatFixture.openStore();
        MoboSDK.getInstance().getDaoSession().clearData();
        ModelManagement.getInstance().refresh();
    }

    private static DBModelChatMessage row(long time, String groupId) {
        return new DBModelChatMessage(time, "m" + time, "7", groupId, "10:00", "01/01/2024", 0,
                String.valueOf(time), 1, 1);
    }

    @Test
    public void historyComesInPagesOfTwentyFromTheNewestOldestFirst() {
        for (long t = 1; t <= 45; t++) {
            DatabaseService.addOrUpdateChatMessage(row(1000 + t, "1_2"));
        }
        DatabaseService.addOrUpdateChatMessage(row(5000, "1_3"));

        List<DBModelChatMessage> newest = DatabaseService.getChatMessageByGroupId("1_2", "0");
        assertEquals(20, newest.size());
        assertEquals(Long.valueOf(1026), newest.get(0).getId());
        assertEquals(Long.valueOf(1045), newest.get(19).getId());
        List<DBModelChatMessage> oldest = DatabaseService.getChatMessageByGroupId("1_2", "40");
        assertEquals(5, oldest.size());
        assertEquals(Long.valueOf(1001), oldest.get(0).getId());
        assertEquals("m1045", DatabaseService.getLastChatMessage("1_2").getMessage());
    }

    @Test
    public void deliveredStatusReplacesTheSentRowAndDeletesGoByCidOrRoom() {
        DBModelChatMessage sent = row(2000, "1_2");
        sent.setStatus(3);
        SessionManagement.getInstance().setCurGroupId("1_2");
        ModelManagement.getInstance().addOrUpdateChatMessage(sent);
        ModelManagement.getInstance().forceUpdateDB();
        ModelManagement.getInstance().getChatMessage("2000").setStatus(2);
        ModelManagement.getInstance().forceUpdateDB();

        List<DBModelChatMessage> rows = DatabaseService.getChatMessageByGroupId("1_2", "0");
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).getStatus());

        DatabaseService.addOrUpdateChatMessage(row(2001, "1_2"));
        DatabaseService.deleteChatMessageByCid("2000");
        assertEquals("2001", DatabaseService.getLastChatMessage("1_2").getCid());
        DatabaseService.deleteChatMessageByGroupId("1_2");
        assertNull(DatabaseService.getLastChatMessage("1_2"));
    }

    @Test
    public void cachesAreWrittenBackReadAtLoginAndClearedOnAccountChange() {
        ModelManagement.getInstance().addOrUpdateFriend(new DBModelFriend(7L, "{\"id\":\"7\"}", "s1"));
        ModelManagement.getInstance().addOrUpdateChatRecent(new DBModelChatRecent(3000L, "1_7", "hi", "10:00",
                "01/01/2024", 3000L, "", 2, "7", 0));
        ModelManagement.getInstance().addOrUpdateMoboAdmin(new DBModelMoboAdmin("1", "Assistant", "", "0", "1", "0", 0, 1));
        ModelManagement.getInstance().forceUpdateDB();

        ModelManagement.getInstance().refresh();
        ModelManagement.getInstance().loadFriendList(DatabaseService.getAllFriend());
        ModelManagement.getInstance().loadChatRecentList(DatabaseService.getAllChatRecent());
        ModelManagement.getInstance().loadMoboAdminList(DatabaseService.getAllMoboAdmin());
        assertEquals("s1", ModelManagement.getInstance().getFriend(7L).getSessionId());
        assertEquals(2, ModelManagement.getInstance().getChatRecent("1_7").getIsRead());
        assertEquals(1, ModelManagement.getInstance().getMoboAdmin("1").getIsShown());

        MoboSDK.getInstance().getDaoSession().clearData();
        assertTrue(DatabaseService.getAllFriend().isEmpty());
        assertTrue(DatabaseService.getAllChatRecent().isEmpty());
        assertTrue(DatabaseService.getAllMoboAdmin().isEmpty());
    }
}
