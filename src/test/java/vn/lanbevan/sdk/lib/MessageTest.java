package vn.lanbevan.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import vn.lanbevan.mobo.model.ModelAuthorizeDevice;
import vn.lanbevan.mobo.model.ModelNTP;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void badInputGivesNull() {
        assertNull(Message.fromJson("<html>502 Bad Gateway</html>", Message.class));
        assertNull(Message.fromJson("{\"code\":", Message.class));
        assertNull(Message.fromJson("", Message.class));
    }

    @Test
    public void readsCodeMessageAndDataObject() {
        Message msg = Message.fromJson("{\"code\":\"103\",\"message\":\"ok\",\"data\":{\"timestamps\":1700000000}}",
                Message.class);
        assertEquals("103", msg.getCode());
        assertEquals("ok", msg.getMsg());
        assertEquals(1700000000L, msg.getDataObject(ModelNTP.class).getTimestamps());
    }

    @Test
    public void readsDataArrayAsList() {
        Message msg = Message.fromJson("{\"code\":\"500010\",\"msg\":\"\",\"data\":[{\"mobo_id\":\"7\",\"phone\":\"0901\"}]}",
                Message.class);
        List<ModelAuthorizeDevice> list = msg.getDataObject(new TypeToken<List<ModelAuthorizeDevice>>() {
        }.getType());
        assertEquals(1, list.size());
        assertEquals("7", list.get(0).getMoboId());
    }

    @Test
    public void stringDataComesOutUnquoted() {
        Message msg = Message.fromJson("{\"code\":\"1\",\"data\":\"q83vAA==\"}", Message.class);
        assertEquals("q83vAA==", msg.getData().toString());
        // a data object that does not fit the type reads as null, not as an exception
        assertNull(msg.getDataObject(ModelNTP.class));
    }
}
