package com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;

/**
 * Runtime switch for the data pipeline service; controller-info.xml must enable it as well.
 */
public class DataPipelineConfiguration {

    private volatile boolean dataPipelineEnabled = true;

    /**
     * Registers with the config manager, which applies the node property now and on each change.
     */
    @Inject
    public DataPipelineConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public boolean isDataPipelineEnabled() {
        return dataPipelineEnabled;
    }

    @NodeProperty(key = "data-pipeline-enabled",
            description = "Turns the data pipeline dynamic service off (false) or back on (true) at run time",
            defaultValue = "true")
    public void setDataPipelineEnabled(boolean dataPipelineEnabled) {
        this.dataPipelineEnabled = dataPipelineEnabled;
    }
}
