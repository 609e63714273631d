/*
 * Placeholder view that inflates a fixed layout and shows an icon and message for the given state:
 * 0 for games unavailable, 1 for chat and 2 for events.
 */
package vn.lanbevan.mobo.view.chatmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;

/**
 * View shown when the game, chat or event feature is not available.
 */
public class GameUnsupportView extends RelativeLayout {
    /**
     * Set once in the constructor; the view keeps no other way to change it.
     */
    private int state = 0;

    private ImageView iconView;

    private TextView contentText;

    public GameUnsupportView(Context context, int state) {
        super(context);

        this.state = state;

        LayoutInflater.from(context).inflate(R.layout.sdk_mobo_gamelist_unsupport, this);

        iconView = (ImageView) findViewById(R.id.img_unsupport_ico);
        contentText = (TextView) findViewById(R.id.tv_unsupport_content);

        bindState(this.state);

    }

    private void bindState(int state) {
        // Any state other than 0, 1 or 2 leaves the icon and text as the layout defines them.
        switch (state) {
            case 0:// GAME OFF
                iconView.setImageResource(R.drawable.sdk_mobo_ico_game_off);
                // The games message comes from the chat model at construction time, and other
                // states use fixed string resources.
                contentText.setText(ModelMoboChat.getInstance().getGameMaintainMessage());
                break;
            case 1:// CHAT OFF
                iconView.setImageResource(R.drawable.sdk_mobo_ico_chat_off);
                contentText.setText(R.string.Game_system_unsupport_chat);
                break;
            case 2:// EVENT OFF
                iconView.setImageResource(R.drawable.sdk_mobo_ico_event_off);
                contentText.setText(R.string.Game_system_unsupport_event);
                break;
        }
    }

}
