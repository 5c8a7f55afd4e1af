/*
 * Stand-in for the Zephyr HxM SDK's ConnectListenerImpl (see BTClient in this folder): the base of
 * the listeners a BTClient tells, on its own thread, that the strap is connected. The handlers
 * given stay the caller's; the caller posts its own messages to them.
 */
package zephyr.android.HxMBT;

import android.os.Handler;

public abstract class ConnectListenerImpl {
    protected ConnectListenerImpl(Handler handler, Handler connectHandler) {
    }

    public abstract void Connected(ConnectedEvent<BTClient> eventArgs);
}
