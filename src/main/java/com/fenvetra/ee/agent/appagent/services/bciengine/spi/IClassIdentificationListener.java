package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

/**
 * Told of each class that a class identification rule matches.
 */
public interface IClassIdentificationListener {

    void identifiedClass(BasicClassInfo basicInfo, ClassIdentificationRule identificationRule);

    /**
     * The form with the loaded class and its bytecode, where the engine has them (either may be
     * null).
     */
    void identifiedClass(BasicClassInfo basicInfo, RuntimeClassInfo runtimeInfo, ByteCodeClassInfo byteCodeInfo,
                         ClassIdentificationRule identificationRule);
}
