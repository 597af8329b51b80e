/*
 * A tracking SDK that events are forwarded to: its name, which tasks match against their targets,
 * and the sender that hands it an event's JSON text with the event's timestamp.
 */
package tracking;

public interface TrackingSdk {
    interface Sender {
        void sendEvent(String json, long timestamp);

        void sendOnce(String json, long timestamp);
    }

    String getName();

    Sender getSender();
}
