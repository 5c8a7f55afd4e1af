/*
 * Stand-in for the Zephyr HxM SDK's ConnectedEvent (see BTClient in this folder).
 */
package zephyr.android.HxMBT;

public class ConnectedEvent<T> {
    private final T source;

    ConnectedEvent(T source) {
        this.source = source;
    }

    public T getSource() {
        return source;
    }
}
