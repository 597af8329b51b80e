/*
 * Keeps a caller's callback together with the group its request belongs to.
 */
package signals;

import com.unity3d.scar.adapter.common.a_2;

public class CallbackWrapper<T> {
    private final a_2 group;
    private final T callback;

    public CallbackWrapper(a_2 group, T callback) {
        this.group = group;
        this.callback = callback;
    }

    public T getCallback() {
        return callback;
    }
}
