/*
 * Callback receiving a matched class's basic info together with the rule that matched it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;

public interface IClassIdentificationListener {

    void identifiedClass(BasicClassInfo basicInfo, ClassIdentificationRule identificationRule);
}
