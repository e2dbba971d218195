package com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;

/**
 * Runtime switch for the data pipeline service; controller-info.xml must enable it as well.
 */
public class DataPipelineConfiguration {

    private volatile boolean dataPipelineEnabled = true;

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
