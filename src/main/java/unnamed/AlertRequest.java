/*
 * Plain holder for one queued alert request: a sound key, its priority and the player that created
 * it.
 */
package unnamed;

public class AlertRequest
{
    public String key ="";
    public int    priority = 0;
    private final AlertSoundPlayer owner;

    public AlertRequest(AlertSoundPlayer owner,String key,int priority)
    {
        this.owner   = owner;
        this.key    = key;
        this.priority = priority;
    }
}
