/*
 * Handles QueryHub's queued messages on the handler's thread, turning each message code into a
 * call on the hub or a state change of its query window. Unknown codes go to Handler's default
 * handling. Result delivery locks the hub, so it cannot interleave with code synchronized on the
 * same object.
 */
package com.baidu;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.R;

/**
 * 处理消息.
 * 对于QueryHub中的各种消息，根据Message的不同分别处理.
 */
class MessageHandler extends Handler {
    final QueryHub owner;

    MessageHandler(QueryHub hub) {
        owner = hub;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 3:
                // Retries only when the low byte of arg1 is 1 and the window is not in state 5.
                if ((byte) message.arg1 == 1 && owner.queryWindow.getState() != 5) {
                    owner.retryRequest();
                }
                break;
            case 5:
                // arg1 values 3, 4 and 5 map to codes -13, -14 and -15 under state 0; after that,
                // a window not in state 0 is switched to the processing message.
                if (message.arg1 == 3) {
                    owner.queryWindow.setState((byte) 0, -13);
                } else if (message.arg1 == 4) {
                    owner.queryWindow.setState((byte) 0, -14);
                } else if (message.arg1 == 5) {
                    owner.queryWindow.setState((byte) 0, -15);
                }
                if (owner.queryWindow.getState() != 0) {
                    owner.queryWindow.setState((byte) 4, R.string.multimedia_processing);
                }
                break;
            case 8:
                owner.stopRequest();
                owner.queryWindow.setState((byte) 0, message.arg1);
                break;
            case 9:
                owner.stopRequest();
                break;
            case 11:
                QueryResult result = (QueryResult) message.obj;
                synchronized (owner) {
                    // Results are passed on only while their state is -1; others are dropped.
                    if (result.state == -1) {
                        owner.onResult(result);
                    }
                }
                break;
            case 13:
                owner.queryWindow.setState((byte) 2, 0);
                break;
            case 14:
                if (owner.queryWindow.getState() != 0) {
                    owner.queryWindow.setState((byte) 3, message.arg1);
                }
                break;
            case 15:
                // A positive arg1 adds a busy toast; the keymap popup is dismissed in any case.
                if (message.arg1 > 0) {
                    Toast.makeText(QueryHub.mContext, QueryHub.mContext.getResources().getString(R.string.rec_busy), Toast.LENGTH_SHORT).show();
                }
                if (ImeState.keymapPopup != null) {
                    ImeState.keymapPopup.dismiss();
                }
                break;
            case 16:
                Toast.makeText(QueryHub.mContext, (String) message.obj, Toast.LENGTH_SHORT).show();
                break;
            default:
                super.handleMessage(message);
                break;
        }
    }
}
