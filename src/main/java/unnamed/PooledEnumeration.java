package unnamed;

import java.util.Enumeration;

/**
 * Enumeration wrapper that calls owner.decrementCount() exactly once, when the source runs out.
 */
public class PooledEnumeration implements Enumeration {
    public Enumeration source;
    public DisplayUtil owner;
    /**
     * A fixed ring of 15 wrappers. A sixteenth obtain() hands back the first wrapper again, so at
     * most 15 can be in use at once.
     */
    private static PooledEnumeration[] pool;
    private static int poolIndex;
    static {
        PooledEnumeration.pool = new PooledEnumeration[] { new PooledEnumeration(), new PooledEnumeration(), new PooledEnumeration(), new PooledEnumeration(), new PooledEnumeration(), new PooledEnumeration(), new PooledEnumeration(), new PooledEnumeration(), new PooledEnumeration(), new PooledEnumeration(), new PooledEnumeration(), new PooledEnumeration(), new PooledEnumeration(), new PooledEnumeration(), new PooledEnumeration() };
    }
    private PooledEnumeration() {
        super();
    }
    public boolean active;
    public boolean hasMoreElements() {
        if (!this.source.hasMoreElements()) {
            // Guards against calling decrementCount twice when hasMoreElements is asked again after
            // exhaustion. A caller that stops early never triggers decrementCount.
            if (this.active) {
                this.active = false;
                this.owner.decrementCount();
            }
            return false;
        }
        return true;
    }
    public Object nextElement() {
        return this.source.nextElement();
    }
    public static Enumeration obtain(final DisplayUtil owner, final Enumeration source) {
        final PooledEnumeration wrapper = PooledEnumeration.pool[PooledEnumeration.poolIndex];
        PooledEnumeration.poolIndex = (PooledEnumeration.poolIndex + 1) % PooledEnumeration.pool.length;
        wrapper.source = source;
        wrapper.owner = owner;
        // flushPending is paired with the decrementCount in hasMoreElements.
        wrapper.owner.flushPending();
        wrapper.active = true;
        return wrapper;
    }
}
