/*
 * Checks which interceptors the Akka HTTP and XA resource rule sets attach to a given class and
 * method. It does this by running each rule's class and method filters directly on class
 * descriptions, without loading any class. The helper picked turns the matching rules into a
 * sorted set of interceptor simple names, so each expectation is a plain set comparison.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.XAResourceRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRules;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class RuleFiltersTest {

    /**
     * A rule counts only when both its class filter and its method filter match. The TreeSet
     * removes duplicate names and gives a stable order.
     */
    private static Set<String> picked(RuleSet rules, BasicClassInfo type, String method, String... params) {
        return rules.getRules().stream()
                .filter(r -> r.getClassFilter().matchesClass(type) && r.getClassFilter().matchesMethod(method, params))
                .map(r -> r.getInterceptorClass().getSimpleName()).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> akka(String className, String method, String... params) {
        // Describes a class with the flag false, as the XA test uses for a non-interface, and with
        // no supertypes.
        return picked(new AkkaHttpRules().getRuleSet(), new BasicClassInfo(className, false, Set.of()), method, params);
    }

    @Test
    void akkaRulesMatchClassesByEqualsPrefixOrPartAndMethodsBySignatureNameOrSet() {
        String handler = "akka.http.scaladsl.server.Route$$anonfun$asyncHandler$1", any = "java.lang.Object";
        // The handler class matches by its exact name, and apply matches only with an HttpRequest
        // parameter, so the Object variant below picks nothing.
        assertEquals(Set.of("AkkaHttpEntryStartInterceptor"), akka(handler, "apply", "akka.http.scaladsl.model.HttpRequest"));
        assertEquals(Set.of(), akka(handler, "apply", any));
        // A nested class whose name only starts with the handler's name does not match, because
        // this rule compares the whole name.
        assertEquals(Set.of(), akka(handler + "$$anonfun$apply$3", "apply", any));
        String lambda = "akka.http.scaladsl.server.Route$$$Lambda$412/0x1f";
        // The lambda class matches by prefix, whatever follows the $$$Lambda$ part.
        assertEquals(Set.of("AkkaHttpEntryStartInterceptor"), akka(lambda, "apply", any));
        // The prefix must stand at the start of the name, so a shaded name fails.
        assertEquals(Set.of(), akka("shaded." + lambda, "apply", any));
        String slot = "shaded.akka.http.impl.engine.client.PoolSlot$SlotProcessor$$anon$1$$anon$2";
        // The pool slot class matches even under a shaded package, so this rule looks for a part
        // of the name. onPush gets two interceptors, while onPull gets none.
        assertEquals(Set.of("ActivityInProcessConsumerInterceptor", "AsyncAkkaHttpExitEndInterceptor"), akka(slot, "onPush", any));
        assertEquals(Set.of(), akka(slot, "onPull"));
        String context = "akka.http.scaladsl.server.RequestContextImpl";
        // complete matches by name whatever its parameters; completeWith is a different name and
        // matches nothing.
        assertEquals(Set.of("AkkaHttpErrorCodeInterceptor", "AkkaHttpResponseInterceptor"), akka(context, "complete", any));
        assertEquals(Set.of(), akka(context, "completeWith", any));
    }

    @Test
    void xaRuleTimesClassesImplementingXAResourceButNeverInterfaces() {
        RuleSet xa = new XAResourceRules().getRuleSet();
        Set<String> supers = Set.of("javax.transaction.xa.XAResource");
        assertEquals(Set.of("XAResourceInterceptor"), picked(xa, new BasicClassInfo("db.XAConn", false, supers), "commit"));
        // Only the flag differs from the line above: with true (an interface) the same supertype
        // and method pick no interceptor.
        assertEquals(Set.of(), picked(xa, new BasicClassInfo("db.VendorXAResource", true, supers), "commit"));
    }
}
