/*
 * Holds the data pipeline on/off switch, which the config manager keeps in step with node property
 * data-pipeline-enabled.
 */
package com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;

/**
 * Runtime switch for the data pipeline service; controller-info.xml must enable it as well.
 */
public class DataPipelineConfiguration {

    /**
     * Starts true. It is volatile because the config manager's reload thread writes it while other
     * threads read it.
     */
    private volatile boolean dataPipelineEnabled = true;

    @Inject
    public DataPipelineConfiguration(IConfigManager configManager) {
        // Registering sets the field at once, to the property's value or else to the default
        // "true".
        configManager.registerConfigPropertyChangeListener(this);
    }

    public boolean isDataPipelineEnabled() {
        return dataPipelineEnabled;
    }

    @NodeProperty(key = "data-pipeline-enabled",
            description = "Turns the data pipeline service off or on at run time",
            defaultValue = "true")
    public void setDataPipelineEnabled(boolean dataPipelineEnabled) {
        this.dataPipelineEnabled = dataPipelineEnabled;
    }
}
