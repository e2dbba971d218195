package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi;

/**
 * Describes a tracked map for diagnostics. A stateless map only caches what can be rebuilt, so it
 * may be emptied at any time; its contents are printable in summaries.
 */
public class CollectionTrackingInfo {

    private final String description;
    private final boolean stateless;

    public CollectionTrackingInfo(String description, boolean stateless) {
        this.description = description;
        this.stateless = stateless;
    }

    public String getDescription() {
        return description;
    }

    public boolean isStateless() {
        return stateless;
    }

    public boolean isPrintable() {
        return true;
    }

    @Override
    public String toString() {
        return "CollectionTrackingInfo[" + description + (stateless ? ", stateless" : "") + "]";
    }
}
