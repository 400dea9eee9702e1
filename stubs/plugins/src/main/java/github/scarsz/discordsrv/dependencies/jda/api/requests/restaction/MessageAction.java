/*
 * Stand-in for JDA's message action: nothing is sent until it is queued.
 */
package github.scarsz.discordsrv.dependencies.jda.api.requests.restaction;

public final class MessageAction {
    private final Runnable send;

    public MessageAction(Runnable send) { this.send = send; }

    public void queue() { send.run(); }
}
