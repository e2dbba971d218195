/*
 * Registers four class-identification rules with the bytecode engine so that a class matching
 * java.sql.Statement, PreparedStatement, CallableStatement or Connection has its name printed to
 * standard output. addDetectionRules builds one MatchInterfaceIdentificationFilter per interface
 * name and pairs it with a listener of its own inside a ClassIdentificationRule. The engine then
 * calls that listener when a class matches. Only the two-argument identifiedClass callback prints
 * anything; the four-argument overloads have empty bodies. The listeners hold no fields, so
 * nothing is shared between them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassIdentificationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IClassIdentificationListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.identification.MatchInterfaceIdentificationFilter;

public class DriverClassNameUtil implements JDBCRules
{


    public DriverClassNameUtil(IBCIEngineService bciEng)
    {
    }


    /**
     * Each call creates and registers four fresh rules through the engine's transformation rule
     * engine. Nothing here checks whether the same rules were registered before, so repeated calls
     * hand the engine repeated rules.
     */
    public static void addDetectionRules(IBCIEngineService bciEngine)
    {


        // PreparedStatement and CallableStatement both extend Statement, so one driver class may
        // satisfy more than one of these filters. Whether it does depends on how the filter treats
        // inherited interfaces.
        ClassFilter stmtClassFilter = new MatchInterfaceIdentificationFilter("java.sql.Statement");
        bciEngine.getTransformationRuleEngine().registerClassIdentificationRule(
                new ClassIdentificationRule(stmtClassFilter, new StatementClassNameListener()));

        ClassFilter preparedStatmntClassFilter = new MatchInterfaceIdentificationFilter("java.sql.PreparedStatement");
        bciEngine.getTransformationRuleEngine().registerClassIdentificationRule(
                new ClassIdentificationRule(preparedStatmntClassFilter, new PreparedStatementClassNameListener()));

        ClassFilter callableStatementClassFilter = new MatchInterfaceIdentificationFilter("java.sql.CallableStatement");
        bciEngine.getTransformationRuleEngine().registerClassIdentificationRule(
                new ClassIdentificationRule(callableStatementClassFilter, new CallableStatementClassNameListener()));

        ClassFilter connectionClassFilter = new MatchInterfaceIdentificationFilter("java.sql.Connection");
        bciEngine.getTransformationRuleEngine().registerClassIdentificationRule(
                new ClassIdentificationRule(connectionClassFilter, new ConnectionClassNameListener()));

    }

    /**
     * Reports classes matched by the Connection filter. Like the other listeners here, it keeps no
     * state.
     */
    private static class ConnectionClassNameListener implements IClassIdentificationListener {

        public void identifiedClass(BasicClassInfo basicInfo, ClassIdentificationRule identificationRule)
        {
            // Output goes straight to System.out rather than through an agent logger.
            System.out.println("Identified JDBC Connection Class Name ["+ basicInfo.getClassName() +"]");
        }

        /**
         * The overload that carries runtime and bytecode details does nothing, so matches reported
         * through it produce no output.
         */
        public void identifiedClass(BasicClassInfo basicInfo, RuntimeClassInfo runtimeInfo, ByteCodeClassInfo byteCodeInfo, ClassIdentificationRule identificationRule)
        {

        }
    }

    /**
     * Reports classes matched by the Statement filter.
     */
    private static class StatementClassNameListener implements IClassIdentificationListener {

        public void identifiedClass(BasicClassInfo basicInfo, ClassIdentificationRule identificationRule) {
            System.out.println("Identified JDBC Statement Class Name ["+ basicInfo.getClassName() +"]");
        }

        public void identifiedClass(BasicClassInfo basicInfo, RuntimeClassInfo runtimeInfo, ByteCodeClassInfo byteCodeInfo, ClassIdentificationRule identificationRule) {

        }
    }

    /**
     * Reports classes matched by the PreparedStatement filter.
     */
    private static class PreparedStatementClassNameListener implements IClassIdentificationListener {

        public void identifiedClass(BasicClassInfo basicInfo, ClassIdentificationRule identificationRule)
        {System.out.println("Identified Prepared Statement Class Name ["+ basicInfo.getClassName() +"]");
         }

        public void identifiedClass(BasicClassInfo basicInfo, RuntimeClassInfo runtimeInfo, ByteCodeClassInfo byteCodeInfo, ClassIdentificationRule identificationRule)
        {

        }
    }

    /**
     * Reports classes matched by the CallableStatement filter.
     */
    private static class CallableStatementClassNameListener implements IClassIdentificationListener {

        public void identifiedClass(BasicClassInfo basicInfo, ClassIdentificationRule identificationRule)
        {System.out.println("Identified Callable Statement Class Name ["+ basicInfo.getClassName() +"]");
         }

        public void identifiedClass(BasicClassInfo basicInfo, RuntimeClassInfo runtimeInfo, ByteCodeClassInfo byteCodeInfo, ClassIdentificationRule identificationRule)
        {

        }
    }


}
