/*
 * Holds the transformation rules and the class identification rules, and uses a ByteBuddy agent to
 * weave advice into matching classes, both as they load and, through explicit retransformation,
 * after they are loaded. Each rule gets a site whose id comes from BCIDispatcher.addSite, and that
 * id is bound into the advice so that woven code passes it back to the dispatcher. Until install
 * runs, registration only records rules; after it, each registration retransforms only the loaded
 * classes that match the new rules. One matches method serves both the load-time type matcher and
 * the loaded-class scan, and it also fires the identification listeners.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassIdentificationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.description.type.TypeList;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.utility.JavaModule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static net.bytebuddy.matcher.ElementMatchers.isConstructor;
import static net.bytebuddy.matcher.ElementMatchers.isMethod;
import static net.bytebuddy.matcher.ElementMatchers.isNative;
import static net.bytebuddy.matcher.ElementMatchers.none;
import static net.bytebuddy.matcher.ElementMatchers.not;

/**
 * Applies the rules with ByteBuddy: inline advice that calls {@link BCIDispatcher} at begin and end.
 */
public class TransformationRuleEngine implements ITransformationRuleEngine {

    private static final IADLogger logger = ADLoggerFactory.getLogger(TransformationRuleEngine.class.getName());

    private final Instrumentation instrumentation;
    private final List<Site> sites = new CopyOnWriteArrayList<Site>();
    private final List<Identification> identifications = new CopyOnWriteArrayList<Identification>();
    /**
     * Weak keys let a cached answer be dropped once its class loader can be collected; the
     * synchronized wrapper lets concurrent class loading share the map.
     */
    private final Map<ClassLoader, Boolean> seesDispatcher = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());
    /**
     * Set once install completes; before that, applyToLoadedClasses does nothing.
     */
    private volatile boolean installed;

    public TransformationRuleEngine(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    @Override
    public synchronized void registerClassIdentificationRule(ClassIdentificationRule rule) {
        Identification identification = new Identification(rule);
        identifications.add(identification);
        logger.info("Registered " + rule);
        // Only the new rule is passed, with no sites, so loaded classes are reported to its
        // listener but nothing is retransformed.
        applyToLoadedClasses(Collections.<Site>emptyList(), Collections.singletonList(identification));
    }

    @Override
    public synchronized void registerRuleSet(RuleSet ruleSet) {
        List<Site> added = new ArrayList<Site>();
        for (TransformationRule rule : ruleSet.getRules()) {
            // Each rule gets its dispatcher id first, so the advice built in Site carries the same
            // index that BCIDispatcher uses.
            added.add(new Site(BCIDispatcher.addSite(rule), rule));
        }
        // Added before the scan so that transform, which reads the full list, also weaves these
        // rules when a matched class is retransformed.
        sites.addAll(added);
        logger.info("Registered " + ruleSet);
        applyToLoadedClasses(added, Collections.<Identification>emptyList());
    }

    public synchronized void install() {
        if (installed) {
            return;
        }
        // disableClassFormatChanges keeps the class shape fixed, as retransformation of loaded
        // classes requires, so advice is inlined rather than added as members; ignore(none())
        // drops ByteBuddy's default ignores, leaving matches to decide alone.
        new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                // loaded classes are picked by applyToLoadedClasses
                .with(new AgentBuilder.RedefinitionStrategy.DiscoveryStrategy.Explicit())
                .with(new AgentBuilder.Listener.Adapter() {
                    @Override
                    public void onError(String typeName, ClassLoader loader, JavaModule module, boolean loaded,
                                        Throwable throwable) {
                        logger.warn("Cannot instrument " + typeName, throwable);
                    }
                })
                .ignore(none())
                .type((type, loader, module, redefined, domain) -> matches(type, loader, sites, identifications))
                .transform((builder, type, loader, module, domain) -> transform(builder, type))
                .installOn(instrumentation);
        // Set after installOn; the pass below then covers every rule registered so far in a single
        // scan.
        installed = true;
        logger.info("BCI engine installed");
        applyToLoadedClasses(sites, identifications);
    }

    private void applyToLoadedClasses(List<Site> newSites, List<Identification> newIdentifications) {
        // Before install no class is retransformed; install later scans with every registered
        // rule.
        if (!installed) {
            return;
        }
        // Matches are collected first and retransformed after the scan, one class per call, so
        // that one failure does not stop the rest.
        List<Class<?>> matched = new ArrayList<Class<?>>();
        for (Class<?> type : instrumentation.getAllLoadedClasses()) {
            // isModifiableClass excludes classes the JVM cannot retransform, such as primitive and
            // array classes.
            if (instrumentation.isModifiableClass(type)
                    && matches(TypeDescription.ForLoadedType.of(type), type.getClassLoader(), newSites, newIdentifications)) {
                matched.add(type);
            }
        }
        for (Class<?> type : matched) {
            try {
                instrumentation.retransformClasses(type);
            } catch (Throwable t) {
                logger.warn("Cannot retransform " + type.getName(), t);
            }
        }
    }

    // Reports identified classes; bootstrap classes and loaders that cannot see the dispatcher are skipped.
    private boolean matches(TypeDescription type, ClassLoader loader, List<Site> siteList,
                            List<Identification> identificationList) {
        try {
            // A null loader is the bootstrap loader, which cannot see the dispatcher; ByteBuddy's
            // own classes are skipped so that the engine never weaves itself.
            if (loader == null || type.isSynthetic() || type.getName().startsWith("net.bytebuddy.")) {
                return false;
            }
            BasicClassInfo info = new LazyClassInfo(type);
            // Identification runs for each candidate before the site check, so listeners hear of
            // classes that no transformation rule matches.
            for (Identification identification : identificationList) {
                identification.identify(info, loader);
            }
            for (Site site : siteList) {
                if (matchesClass(site.rule.getClassFilter(), info)) {
                    // The first matching site decides, and the answer is true only if the class's
                    // loader resolves this same BCIDispatcher, since woven code calls it by name.
                    return seesDispatcher(loader);
                }
            }
        } catch (Throwable t) {
            logger.debug("Cannot match " + type.getName(), t);
        }
        return false;
    }

    private DynamicType.Builder<?> transform(DynamicType.Builder<?> builder, TypeDescription type) {
        BasicClassInfo info = new LazyClassInfo(type);
        // Every site is checked, so several rules can weave into one class, and each visit adds
        // its own enter and exit.
        for (Site site : sites) {
            ClassFilter filter = site.rule.getClassFilter();
            if (matchesClass(filter, info)) {
                // Methods are matched with the same filter as the class and get advice only when
                // they are neither abstract nor native, since those have no body to inline into.
                ElementMatcher<MethodDescription> methods = method -> matchesMethod(filter, method);
                builder = builder.visit(site.methodAdvice.on(isMethod().and(not(isAbstract())).and(not(isNative())).and(methods)))
                        .visit(site.constructorAdvice.on(isConstructor().and(methods)));
                logger.info("Applying rule " + site.id + " " + site.rule + " to " + type.getName());
            }
        }
        return builder;
    }

    private boolean seesDispatcher(ClassLoader loader) {
        Boolean sees = seesDispatcher.get(loader);
        if (sees == null) {
            try {
                // Loads without initializing and compares identity; a loader that resolves another
                // copy of the class would not reach these static sites.
                sees = Class.forName(BCIDispatcher.class.getName(), false, loader) == BCIDispatcher.class;
            } catch (Throwable t) {
                sees = false;
            }
            // The answer is cached per loader, so the lookup and the warning normally happen once
            // per loader.
            seesDispatcher.put(loader, sees);
            if (!sees) {
                logger.warn("Class loader " + loader + " does not see the agent; its classes are not instrumented");
            }
        }
        return sees;
    }

    /**
     * A filter that throws counts as no match, so one faulty rule cannot break the matching of the
     * others.
     */
    private static boolean matchesClass(ClassFilter filter, BasicClassInfo info) {
        try {
            return filter.matchesClass(info);
        } catch (Throwable t) {
            logger.debug("Filter " + filter + " failed on " + info.getClassName(), t);
            return false;
        }
    }

    private static boolean matchesMethod(ClassFilter filter, MethodDescription method) {
        try {
            // Parameter types are erased and named as in source; for example, a String[] parameter
            // gives "java.lang.String[]" and a List<String> parameter gives "java.util.List".
            TypeList types = method.getParameters().asTypeList().asErasures();
            String[] names = new String[types.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = types.get(i).getActualName();
            }
            // Constructors are passed as "<init>", the same name that BCIDispatcher and
            // ConstructorAdvice use.
            return filter.matchesMethod(method.isConstructor() ? "<init>" : method.getName(), names);
        } catch (Throwable t) {
            logger.debug("Filter " + filter + " failed on " + method, t);
            return false;
        }
    }

    /**
     * Pairs a rule with its dispatcher id; both advices bind that id as a constant for SiteId
     * parameters.
     */
    private static final class Site {
        private final int id;
        private final TransformationRule rule;
        private final Advice methodAdvice;
        private final Advice constructorAdvice;

        private Site(int id, TransformationRule rule) {
            this.id = id;
            this.rule = rule;
            this.methodAdvice = Advice.withCustomMapping().bind(SiteId.class, id).to(MethodAdvice.class);
            this.constructorAdvice = Advice.withCustomMapping().bind(SiteId.class, id).to(ConstructorAdvice.class);
        }
    }

    private static final class Identification {
        private final ClassIdentificationRule rule;
        /**
         * Keys join the class name and the loader's identity hash, so a class seen by both
         * load-time matching and a loaded-class scan reaches the listener once per name and loader
         * hash.
         */
        private final Set<String> reported = ConcurrentHashMap.newKeySet();

        private Identification(ClassIdentificationRule rule) {
            this.rule = rule;
        }

        private void identify(BasicClassInfo info, ClassLoader loader) {
            if (matchesClass(rule.getClassFilter(), info)
                    && reported.add(info.getClassName() + "@" + System.identityHashCode(loader))) {
                try {
                    rule.getListener().identifiedClass(info, rule);
                } catch (Throwable t) {
                    logger.warn("Identification listener of " + rule + " failed on " + info.getClassName(), t);
                }
            }
        }
    }

    // Super type names are resolved on first use.
    private static final class LazyClassInfo extends BasicClassInfo {
        private final TypeDescription type;
        private Set<String> superTypeNames;

        private LazyClassInfo(TypeDescription type) {
            // An empty set is passed up, and getSuperTypeNames is overridden, so the super type
            // walk is paid only by filters that ask for it.
            super(type.getName(), type.isInterface(), Collections.<String>emptySet());
            this.type = type;
        }

        @Override
        public Set<String> getSuperTypeNames() {
            if (superTypeNames == null) {
                Set<String> names = new LinkedHashSet<String>();
                collect(type, names);
                superTypeNames = Collections.unmodifiableSet(names);
            }
            return superTypeNames;
        }

        /**
         * Walks the superclasses to the root, then the interfaces, skipping any interface already
         * in the set; for C extends B implements I, with B extending Object, the result is B,
         * Object, I.
         */
        private static void collect(TypeDescription type, Set<String> names) {
            TypeDescription.Generic superClass = type.getSuperClass();
            if (superClass != null) {
                names.add(superClass.asErasure().getName());
                collect(superClass.asErasure(), names);
            }
            for (TypeDescription anInterface : type.getInterfaces().asErasures()) {
                if (names.add(anInterface.getName())) {
                    collect(anInterface, names);
                }
            }
        }
    }

    /**
     * Marks the advice parameters that bind(SiteId.class, id) fills with the site's id as a
     * constant.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface SiteId {
    }

    // Advice templates, inlined into the matched methods.
    static final class MethodAdvice {
        /**
         * suppress keeps errors in the advice out of the woven method; a static method passes null
         * for this, which the dispatcher tells apart from a constructor only by the "<init>" name.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        static Object enter(@SiteId int id, @Advice.This(optional = true) Object self,
                            @Advice.Origin("#t") String className, @Advice.Origin("#m") String methodName,
                            @Advice.AllArguments Object[] args) {
            return BCIDispatcher.onMethodBegin(id, self, className, methodName, args);
        }

        /**
         * Runs on both normal and exceptional exit; DYNAMIC typing boxes the return value, which
         * is null for void methods.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        static void exit(@SiteId int id, @Advice.Enter Object state, @Advice.This(optional = true) Object self,
                         @Advice.Origin("#t") String className, @Advice.Origin("#m") String methodName,
                         @Advice.AllArguments Object[] args, @Advice.Thrown Throwable thrown,
                         @Advice.Return(typing = Assigner.Typing.DYNAMIC) Object returnValue) {
            BCIDispatcher.onMethodEnd(state, id, self, className, methodName, args, thrown, returnValue);
        }
    }

    // A constructor has no "this" at begin, and its exceptions cannot be caught by the advice.
    static final class ConstructorAdvice {
        /**
         * Always passes a null this, so the dispatcher answers with a marker and runs the real
         * begin at exit.
         */
        @Advice.OnMethodEnter
        static Object enter(@SiteId int id, @Advice.Origin("#t") String className, @Advice.AllArguments Object[] args) {
            return BCIDispatcher.onMethodBegin(id, null, className, "<init>", args);
        }

        /**
         * Exit runs only when the constructor completes normally, since onThrowable is not set;
         * the thrown and return values are passed as null.
         */
        @Advice.OnMethodExit
        static void exit(@SiteId int id, @Advice.Enter Object state, @Advice.This Object self,
                         @Advice.Origin("#t") String className, @Advice.AllArguments Object[] args) {
            BCIDispatcher.onMethodEnd(state, id, self, className, "<init>", args, null, null);
        }
    }
}
