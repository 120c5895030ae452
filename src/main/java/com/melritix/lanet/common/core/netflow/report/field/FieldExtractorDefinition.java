/*
 * Builds serializable, immutable descriptions of field extractors that are turned into runnable
 * Extractor objects only later, when resolved. Concrete definitions are local classes made by
 * static factories: a lambda-backed leaf, chaining, fallbacks, filters, conditionals, tuples and
 * max. Each definition reports three things that the resolution process reads: its info-element
 * dependency tree, the child definitions it needs together with the scope each is built in, and
 * the services it uses. In create, a definition fetches its already-built children from a
 * FieldExtractorMap, using the same definition and scope pairs it declared, and joins them with
 * the matching Extractor combinator. resolve runs this whole process for one root through a new
 * FieldExtractorResolver, and definitions compare by value so they can be looked up again.
 */
package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.ImmutableTuple4;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.service.FilteredServiceMap;
import com.melritix.commons.service.ServiceMap;
import com.melritix.commons.service.ServiceMapImpl;
import com.melritix.commons.service.Sid;
import com.melritix.lanet.common.core.netflow.report.field.dep.Dep;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * Serializable definition of a field extractor.
 * <p>Start by using a factory method and then combine the object using the functional methods.
 *
 * @param <S> source context type, i.e. type of the object where field is extracted from
 * @param <V> value type, i.e. type of the extracted field
 */
@Immutable
public abstract class FieldExtractorDefinition<S, V> implements Serializable {

    /// methods for definition ///////////////////////////////////////////////

    /**
     * Info elements required to compute this extractor.
     *
     * @param ipfix IPFIX or NetFlow
     * @return Info element dependency tree
     */
    abstract public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix);

    /**
     * Direct dependencies of this definition. Dependencies of the dependencies are not included.
     *
     * @param scope determines scope location in the {@link #create(ServiceMap, FieldExtractorMap, FieldExtractorScope)} 
     *              tree
     * @return a list of direct dependencies
     */
    abstract public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope);

    /**
     * Implementations add only the services they use themselves. Every composite in this class
     * forwards the call to each child, so the set also receives the children's direct services.
     * The set is an output parameter that is never cleared, so a caller can gather the services of
     * several definitions into one set.
     */
    protected abstract void getDirectRequiredServices(Set<Sid<?>> directRequiredServices);

    /**
     * Recursively retrieves the full set of all required services.
     *
     * @param resolvedRequiredServices output parameter filled with the entire set of required services
     */
    public final void getRequiredServices(Set<Sid<?>> resolvedRequiredServices) {
        // A null output set fails here, before any child is visited, rather than partway through
        // the recursive walk.
        checkNull(resolvedRequiredServices);
        // Own services are added first. For every composite here, these already include each
        // child's direct services, so the walk below visits the same services again; the Set keeps
        // one copy of each.
        getDirectRequiredServices(resolvedRequiredServices);
        // Dependencies are asked for at the root scope, and only the definition inside each
        // FieldDefId is used. Services therefore do not depend on where a definition sits in the
        // tree. Example: for a.andThen(b) the walk visits a and b, then each of their dependencies
        // in turn.
        for (FieldDefId<?, ?> dep : getDependencies(FieldExtractorScope.root())) {
            FieldExtractorDefinition<?, ?> def = dep.getFieldExtractorDefinition();
            // The recursion stops at definitions whose getDependencies returns an empty list, such
            // as forFactory leaves and switchOn with no cases. It assumes the dependency graph has
            // no cycles.
            def.getRequiredServices(resolvedRequiredServices);
        }
    }

    /**
     * Override to modify the caching behavior of this specific extractor
     * 
     * @return {@code true} if this an allow caching extractor
     */
    public boolean isAllowCaching() {
        // The default is true. andThenValue, orElseValue and negate override it to return false;
        // every other definition built in this class keeps the default.
        return true;
    }

    /// methods for implementation ///////////////////////////////////////////

    public abstract Extractor<S, V> create(ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap, FieldExtractorScope scope) throws NoSuchObjectException;

    /**
     * Delegates to {@link #create} unless overridden.
     *
     * @param serviceMap service map for arbitrary services
     * @return extractor for this definition
     * @throws NoSuchObjectException
     */
    public Extractor<S, V> createAssumeDependenciesAreNonPortable(ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap, FieldExtractorScope scope) throws NoSuchObjectException {
        // No definition built in this class overrides this method, so each of them produces the
        // same extractor whichever of the two entry points is used.
        return create(serviceMap, fieldExtractorMap, scope);
    }

    /**
     * Definitions compare by value, not by identity. resolve looks up the built extractor using
     * the definition itself, and FieldDefId pairs carry definitions, so two equal trees built
     * separately must compare equal and hash alike. Each local class below compares its own fields
     * and accepts only instances of the same local class.
     */
    @Override
    public abstract boolean equals(Object obj);

    /**
     * Must stay consistent with equals. Every implementation here passes to Objects.hash exactly
     * the fields that its equals compares.
     */
    @Override
    public abstract int hashCode();

    /**
     * Shortcut to {@link #resolve(ServiceMap)} using an empty {@link ServiceMap}.
     *
     * @return extractor
     * @throws NoSuchObjectException
     */
    public Extractor<S, V> resolve() throws NoSuchObjectException {
        // Passing null takes the branch in resolve(ServiceMap) that builds a new ServiceMapImpl
        // instead of using a map from the caller.
        return resolve(null);
    }

    /**
     * Resolves and builds this definition using a new {@link FieldExtractorResolver}.
     *
     * @param serviceMapInput service map for arbitrary services, or null for an empty one
     * @return resolved extractor
     * @throws NoSuchObjectException
     */
    public Extractor<S, V> resolve(ServiceMap serviceMapInput) throws NoSuchObjectException {
        ServiceMap serviceMap;
        // Null is accepted and replaced by a new ServiceMapImpl. A non-null map is passed on as
        // the same reference.
        if (serviceMapInput == null) {
            serviceMap = new ServiceMapImpl();
        }
        else {
            serviceMap = serviceMapInput;
        }

        // A new resolver is created on each call, so nothing built by an earlier resolve is
        // reused; calling resolve twice builds the whole tree twice.
        FieldExtractorResolver resolver = new FieldExtractorResolver();
        // Only this root definition is added explicitly. Its children are reachable only through
        // the getDependencies methods below.
        resolver.add(this);
        // A new FieldExtractorContext is created for every build and paired with the chosen
        // service map.
        BuiltFieldExtractors built = resolver.resolveAndBuild(new FieldExtractorContext(), serviceMap);
        // The lookup key is the same instance that was added, which makes the value-based equals
        // and hashCode the link between registering the root and retrieving its extractor.
        return built.getExtractor(this);
    }

    /// core functional methods //////////////////////////////////////////////

    /**
     * Lowest-level factory. Builds the extractor from a lambda. Made available so you can start from any lambda.
     *
     * @param extractorFactory       service map to extractor
     * @param proxyIdentity          identity used for equality and hash code of the definition
     * @param directRequiredServices list of service ids made available via the ServiceMap
     * @param <S>                    source type
     * @param <V>                    value type
     * @return definition for extractor
     */
    public static <S, V> FieldExtractorDefinition<S, V> forFactory(SerializableFunction<ServiceMap, Extractor<S, V>> extractorFactory,
                                                                   Object proxyIdentity, Sid<?>... directRequiredServices) {
        // All three arguments must be non-null. An empty varargs array is allowed and gives a
        // definition that advertises no services.
        checkNull(extractorFactory);
        checkNull(proxyIdentity);
        checkNull(directRequiredServices);

        // A leaf definition. It has no children and reports no info elements, so everything it
        // does at runtime comes from the supplied lambda.
        class ForFactoryFieldExtractorDefinition extends FieldExtractorDefinition<S, V> {

            /**
             * Typed as SerializableFunction, so serializing the definition can also carry the
             * lambda. It is applied on each call to create.
             */
            private final SerializableFunction<ServiceMap, Extractor<S, V>> extractorFactory;
            /**
             * This is the only input to equals and hashCode. The lambda itself plays no part in
             * comparison.
             */
            private final Object proxyIdentity;
            /**
             * An immutable set built from the varargs in the factory below, so later writes to the
             * caller's array cannot change it. Duplicate ids in the varargs collapse into one
             * entry.
             */
            private final Set<Sid<?>> requiredServices;

            public ForFactoryFieldExtractorDefinition(SerializableFunction<ServiceMap, Extractor<S, V>> extractorFactory,
                                                      Object proxyIdentity,
                                                      ImmutableSet<Sid<?>> requiredServices) {
                this.extractorFactory = extractorFactory;
                this.proxyIdentity = proxyIdentity;
                this.requiredServices = requiredServices;
            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Reports no info elements. Whatever the lambda reads from the source object is
                // not reflected in the dependency tree.
                return Dep.none();
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // The empty list makes this a leaf, so getRequiredServices stops recursing here.
                return CollectionUtils.emptyImmutableList();
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Adds exactly the advertised set. This is the same set that create passes when it
                // builds the filtered map for the lambda.
                directRequiredServices.addAll(requiredServices);
            }

            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // The lambda receives a FilteredServiceMap built from the given map and
                // requiredServices, together with a message that names services not in that set.
                // The fieldExtractorMap and scope are not passed to the lambda at all.
                FilteredServiceMap map = new FilteredServiceMap(serviceMap, requiredServices,
                        "service not advertised in requiredServices: ");
                // The factory runs on every create call, so each build gets whatever extractor the
                // lambda returns at that time.
                return extractorFactory.apply(map);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                // The instanceof test is against this local class, so a factory definition never
                // equals a definition of any other kind.
                if (!(obj instanceof ForFactoryFieldExtractorDefinition)) {
                    return false;
                }
                ForFactoryFieldExtractorDefinition fffed = (ForFactoryFieldExtractorDefinition) obj;
                // Example: two forFactory calls with different lambdas but equal identity objects
                // compare equal. The identity therefore has to differ whenever the behavior
                // differs.
                return Objects.equals(proxyIdentity, fffed.proxyIdentity);
            }

            @Override
            public int hashCode() {
                // Hashes the same single field that equals compares.
                return Objects.hash(proxyIdentity);
            }

            @Override
            public String toString() {
                // Only the identity is printed, because the lambda has no readable text form.
                return "ForFactoryFieldExtractorDefinition[" + proxyIdentity + "]";
            }
        }

        // The varargs array is copied into an immutable set before the local class is constructed.
        return new ForFactoryFieldExtractorDefinition(extractorFactory, proxyIdentity,
                CollectionUtils.toImmutableSet(directRequiredServices));
    }


    /**
     * A no-op extractor-definition that returns the input value
     *
     * @param <S> flow or net type for input (same as output)
     * @return extractor
     */
    public static <S> FieldExtractorDefinition<S, S> identity() {
        // Delegates to PortableFieldExtractorDefinition, so the result is not one of the local
        // classes defined in this class.
        return PortableFieldExtractorDefinition.identity();
    }

    /**
     * Using method chaining, this "leads with" current extractor definition
     *
     * @param nextExtractorDef Creates new extractor definition based on output of this definition
     * @param <V2>             The output type of the next extractor definition
     * @return extractor definition
     */
    public <V2> FieldExtractorDefinition<S, V2> andThen(FieldExtractorDefinition<? super V, V2> nextExtractorDef) {
        // This instance is the lead, so only the follow-up definition needs a check here.
        checkNull(nextExtractorDef);
        // Forwards to the private static form with this as the leading definition.
        return andThen(this, nextExtractorDef);
    }

    /**
     * Chains two definitions: the second definition is applied to the output of the first.
     *
     * @param extractorDef1        definition 1 (lead)
     * @param extractorDef2        definition 2 (follows)
     * @param <S>                  starting type, i.e. starting entity for chaining
     * @param <V>                  output type of the first definition
     * @param <V2>                 output type after chaining
     * @return extractor definition
     */
    private static <S, V, V2> FieldExtractorDefinition<S, V2> andThen(FieldExtractorDefinition<S, V> extractorDef1,
                                                                      FieldExtractorDefinition<? super V, V2> extractorDef2) {
        // Both halves are required; a null on either side fails before the local class is built.
        checkNull(extractorDef1);
        checkNull(extractorDef2);


        // A sequential chain. The second definition is declared and fetched in a child scope keyed
        // by the first, so the same follow-up definition placed after two different leads is built
        // once for each lead.
        class AndThenFieldExtractorDefinition extends FieldExtractorDefinition<S, V2> {

            private final FieldExtractorDefinition<S, V> extractorDef1;
            private final FieldExtractorDefinition<? super V, V2> extractorDef2;

            public AndThenFieldExtractorDefinition(FieldExtractorDefinition<S, V> extractorDef1, FieldExtractorDefinition<? super V, V2> extractorDef2) {
                this.extractorDef1 = extractorDef1;
                this.extractorDef2 = extractorDef2;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Dep.and requires every info element of both halves, because the chain needs the
                // first result before the second can run.
                return Dep.and(
                        extractorDef1.getRequiredInfoElementTree(ipfix),
                        extractorDef2.getRequiredInfoElementTree(ipfix));
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // The second FieldDefId uses scope.child(extractorDef1). create asks the map for
                // exactly this pair, so the two methods must change together.
                return toImmutableList(
                        new FieldDefId(extractorDef1, scope),
                        new FieldDefId(extractorDef2, scope.child(extractorDef1)));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services from both halves are added, in order, into the same set.
                extractorDef1.getDirectRequiredServices(directRequiredServices);
                extractorDef2.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, V2> create(ServiceMap serviceMap,
                                           FieldExtractorMap fieldExtractorMap,
                                           FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // The service map is not used in this method, but a null is still rejected.
                checkNull(serviceMap);
                checkNull(fieldExtractorMap);

                // Example: for a.andThen(b) at root scope R, a is fetched at R and b at
                // R.child(a), matching the two FieldDefIds declared in getDependencies.
                Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
                Extractor<? super V, V2> extractor2 = fieldExtractorMap.get(extractorDef2, scope.child(extractorDef1));

                // How the second extractor consumes the first one's output is decided by
                // Extractor.andThen on the built extractor.
                return extractor1.andThen(extractor2);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof AndThenFieldExtractorDefinition)) {
                    return false;
                }
                AndThenFieldExtractorDefinition atfed = (AndThenFieldExtractorDefinition) obj;
                // Structural equality: two chains are equal only if both the lead and the
                // follow-up are equal, in the same positions.
                return Objects.equals(extractorDef1, atfed.extractorDef1) &&
                        Objects.equals(extractorDef2, atfed.extractorDef2);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef1, extractorDef2);
            }

            @Override
            public String toString() {
                return "AndThenFieldExtractorDefinition[" +
                        "extractorDef1=" + extractorDef1 +
                        ",extractorDef2=" + extractorDef2 +
                        "]";
            }
        }
        return new AndThenFieldExtractorDefinition(extractorDef1, extractorDef2);
    }

    /**
     * Composes this definition with {@code nextExtractorDef}, see {@link #compose(FieldExtractorDefinition, FieldExtractorDefinition)}.
     */
    public <V2> FieldExtractorDefinition<S, V2> compose(FieldExtractorDefinition<? super V, V2> nextExtractorDef) {
        // This instance supplies the first stage; only the second stage needs a check.
        checkNull(nextExtractorDef);
        // Forwards to the public static compose with this as the first stage.
        return compose(this, nextExtractorDef);
    }

    /**
     * Composes two definitions: the second definition is applied to the output of the first.
     *
     * @param extractorDef1 first definition
     * @param extractorDef2 definition applied to the output of the first
     * @param <S>           source context type, i.e. type of the object where field is extracted from
     * @param <S2>          input type for extractorDef2
     * @param <V>           value type, i.e. type of the extracted field
     * @return extractor definition
     */
    public static <S, S2, V> FieldExtractorDefinition<S, V> compose(FieldExtractorDefinition<S, ? extends S2> extractorDef1,
                                                                    FieldExtractorDefinition<S2, V> extractorDef2) {
        // Both stages must be non-null.
        checkNull(extractorDef1);
        checkNull(extractorDef2);


        // Built the same way as the andThen definition: the second stage lives in a child scope
        // keyed by the first. It differs in its types, since the first output only has to be a
        // subtype of the second's input, and in using Extractor.compose. A compose definition
        // never equals an andThen definition, even when the children match.
        class ComposeFieldExtractorDefinition extends FieldExtractorDefinition<S, V> {

            private final FieldExtractorDefinition<S, ? extends S2> extractorDef1;
            private final FieldExtractorDefinition<S2, V> extractorDef2;

            public ComposeFieldExtractorDefinition(FieldExtractorDefinition<S, ? extends S2> extractorDef1, FieldExtractorDefinition<S2, V> extractorDef2) {
                this.extractorDef1 = extractorDef1;
                this.extractorDef2 = extractorDef2;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Both stages' info elements are required, combined with Dep.and.
                return Dep.and(
                        extractorDef1.getRequiredInfoElementTree(ipfix),
                        extractorDef2.getRequiredInfoElementTree(ipfix));

            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // The second stage is declared in scope.child(extractorDef1); create fetches it
                // from that same scope.
                return toImmutableList(
                        new FieldDefId(extractorDef1, scope),
                        new FieldDefId(extractorDef2, scope.child(extractorDef1)));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services are collected from both stages.
                extractorDef1.getDirectRequiredServices(directRequiredServices);
                extractorDef2.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // Nulls are rejected even though serviceMap is not otherwise used here.
                checkNull(serviceMap);
                checkNull(fieldExtractorMap);

                // The first stage is fetched at the parent scope and the second at the child
                // scope, mirroring getDependencies.
                Extractor<S, ? extends S2> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
                Extractor<S2, V> extractor2 = fieldExtractorMap.get(extractorDef2, scope.child(extractorDef1));

                // The built extractors are joined by the static Extractor.compose rather than by
                // an instance method.
                return Extractor.compose(extractor1, extractor2);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof ComposeFieldExtractorDefinition)) {
                    return false;
                }
                ComposeFieldExtractorDefinition cfed = (ComposeFieldExtractorDefinition) obj;
                // Both stages take part in equality, in order.
                return Objects.equals(extractorDef1, cfed.extractorDef1) &&
                        Objects.equals(extractorDef2, cfed.extractorDef2);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef1, extractorDef2);
            }

            @Override
            public String toString() {
                return "ComposeFieldExtractorDefinition[" +
                        "extractorDef1=" + extractorDef1 +
                        ",extractorDef2=" + extractorDef2 +
                        "]";
            }
        }
        return new ComposeFieldExtractorDefinition(extractorDef1, extractorDef2);
    }

    /**
     * Attempt one definition and, if the final result is null, try another.
     *
     * @param extractorDef new definition to process
     * @return extractor definition
     */
    public FieldExtractorDefinition<S, V> orElse(FieldExtractorDefinition<? super S, ? extends V> extractorDef) {
        // This instance is tried first; only the alternative needs a check.
        checkNull(extractorDef);
        // Delegates to withFallback, with this as the first choice.
        return withFallback(this, extractorDef);
    }

    /**
     * Read {@link #orElse(FieldExtractorDefinition)} first.
     * <p>
     * This generically defines the definition for that method.
     *
     * @param extractorDef1 try this first
     * @param extractorDef2 then try other extractor
     * @param <S>           source context type, i.e. type of the object where field is extracted from
     * @param <V>           value type, i.e. type of the extracted field
     * @return extractor definition
     */
    public static <S, V> FieldExtractorDefinition<S, V> withFallback(FieldExtractorDefinition<S, V> extractorDef1,
                                                                     FieldExtractorDefinition<? super S, ? extends V> extractorDef2) {
        // Both definitions must be non-null.
        checkNull(extractorDef1);
        checkNull(extractorDef2);


        // Both children read the same source and are declared at the parent's scope; neither is
        // nested under the other, unlike in a chain.
        class WithFallbackFieldExtractorDefinition extends FieldExtractorDefinition<S, V> {

            private final FieldExtractorDefinition<S, V> extractorDef1;
            private final FieldExtractorDefinition<? super S, ? extends V> extractorDef2;

            public WithFallbackFieldExtractorDefinition(FieldExtractorDefinition<S, V> extractorDef1, FieldExtractorDefinition<? super S, ? extends V> extractorDef2) {
                this.extractorDef1 = extractorDef1;
                this.extractorDef2 = extractorDef2;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Dep.or: the info elements of either child are enough, which matches trying one
                // child and then the other.
                return Dep.or(
                        extractorDef1.getRequiredInfoElementTree(ipfix),
                        extractorDef2.getRequiredInfoElementTree(ipfix));
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // Both dependencies share the same scope because each one is applied to the same
                // source object.
                return toImmutableList(
                        new FieldDefId(extractorDef1, scope),
                        new FieldDefId(extractorDef2, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services of both children are gathered, even though at runtime the second may
                // not be used.
                extractorDef1.getDirectRequiredServices(directRequiredServices);
                extractorDef2.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // Both extractors are fetched on every build, whether or not the fallback is ever
                // consulted at runtime.
                Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
                Extractor<? super S, ? extends V> extractor2 = fieldExtractorMap.get(extractorDef2, scope);

                // Extractor.withFallback decides at runtime when the second extractor is used; the
                // order of its arguments sets the priority.
                return Extractor.withFallback(extractor1, extractor2);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof WithFallbackFieldExtractorDefinition)) {
                    return false;
                }
                WithFallbackFieldExtractorDefinition wffed = (WithFallbackFieldExtractorDefinition) obj;
                // Equality depends on order: withFallback(a, b) and withFallback(b, a) are
                // different definitions.
                return Objects.equals(extractorDef1, wffed.extractorDef1) &&
                        Objects.equals(extractorDef2, wffed.extractorDef2);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef1, extractorDef2);
            }

            @Override
            public String toString() {
                return "WithFallbackFieldExtractorDefinition[" +
                        "extractorDef1=" + extractorDef1 +
                        ",extractorDef2=" + extractorDef2 +
                        "]";
            }
        }
        return new WithFallbackFieldExtractorDefinition(extractorDef1, extractorDef2);
    }

    /**
     * @param value value to return
     * @param <V2>  The "value" and "return" type is set to the {@code value} parameter type
     * @return extractor definition
     */
    public <V2> FieldExtractorDefinition<S, V2> andThenValue(V2 value) {
        // Forwards to the static form, keeping this definition as the dependency whose output is
        // discarded.
        return andThenValue(this, value);
    }

    /**
     * Ignore output from {@code extractorDef} and return a specified value parameter value.
     * The {@code value} can be null.
     *
     * @param extractorDef Increase dependency tree using this extractor
     * @param value        value to return
     * @param <S>          flow or net input type for this extractor
     * @param <V>          The "value" and "return" type is set to the {@code value} parameter type
     * @return extractor definition
     */
    public static <S, V> FieldExtractorDefinition<S, V> andThenValue(FieldExtractorDefinition<S, ?> extractorDef,
                                                                     V value) {
        // Only the definition is checked. A null value is allowed; it is stored as is and compared
        // with Objects.equals.
        checkNull(extractorDef);

        // The child is still declared, built and run, and it keeps its info elements and services,
        // but its output is replaced by the fixed value.
        class AndThenValueFieldExtractorDefinition extends FieldExtractorDefinition<S, V> {

            private final FieldExtractorDefinition<S, ?> extractorDef;
            private final V value;

            public AndThenValueFieldExtractorDefinition(FieldExtractorDefinition<S, ?> extractorDef, V value) {
                this.extractorDef = extractorDef;
                this.value = value;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Reports the child's tree unchanged, because the child still has to be computable
                // even though its result is ignored.
                return extractorDef.getRequiredInfoElementTree(ipfix);
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // A single dependency at the same scope, not a child scope, because the constant
                // does not consume the child's output.
                return toImmutableList(
                        new FieldDefId(extractorDef, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Only the child's services are added; the constant value needs none.
                extractorDef.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public boolean isAllowCaching() {
                // Overrides the default of true, turning caching off for this wrapper.
                return false;
            }

            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // The service map is unused, but nulls are still rejected before the lookup.
                checkNull(serviceMap);
                checkNull(fieldExtractorMap);

                // Fetched at the same scope that getDependencies declares for this child.
                Extractor<S, ?> extractor = fieldExtractorMap.get(extractorDef, scope);

                // Extractor.andThenValue attaches the constant to the built child extractor.
                return extractor.andThenValue(value);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof AndThenValueFieldExtractorDefinition)) {
                    return false;
                }
                AndThenValueFieldExtractorDefinition atvfed = (AndThenValueFieldExtractorDefinition) obj;
                // Equality includes the value, so the same child with the values 1 and 2 gives two
                // distinct definitions; two null values compare equal.
                return Objects.equals(extractorDef, atvfed.extractorDef) &&
                        Objects.equals(value, atvfed.value);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef, value);
            }

            @Override
            public String toString() {
                // The value is printed as its string form, or "null".
                return "AndThenValueFieldExtractorDefinition[" +
                        "extractorDef=" + extractorDef +
                        ",value=" + value +
                        "]";
            }
        }
        return new AndThenValueFieldExtractorDefinition(extractorDef, value);
    }

    /**
     * Return value after attempting first definition.
     * If first is successful, then return first value. If first is null, then substitute value.
     * <p>
     * Reads similar to {@code orElse()} where literal is second object.
     *
     * @param value value extracted or substitute value
     * @return extractor definition
     */
    public FieldExtractorDefinition<S, V> orElseValue(V value) {
        // Forwards to the static form, using this definition as the one tried first.
        return orElseValue(this, value);
    }

    /**
     * Return value after attempting first definition.
     *
     * @param <S>       input type for extractor
     * @param <V>       output type for extractor
     * @param value the value to substitute
     * @return extractor definition
     */
    public static <S, V> FieldExtractorDefinition<S, V> orElseValue(FieldExtractorDefinition<S, V> extractorDef,
                                                                    V value) {
        // Only the definition is checked, so null is an allowed substitute value.
        checkNull(extractorDef);

        // Wraps a child and supplies a constant when the child's result is absent, as described on
        // the instance method.
        class OrElseValueExtractorDefinition extends FieldExtractorDefinition<S, V> {

            private final FieldExtractorDefinition<S, V> extractorDef;
            private final V value;

            public OrElseValueExtractorDefinition(FieldExtractorDefinition<S, V> extractorDef, V value) {
                this.extractorDef = extractorDef;
                this.value = value;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Reports no info elements at all, rather than the child's tree, so the child's
                // requirements do not appear in this definition's tree.
                return Dep.none();
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // One dependency, at the parent's scope.
                return toImmutableList(
                        new FieldDefId(extractorDef, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // The child's services are added; the substitute value adds none.
                extractorDef.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public boolean isAllowCaching() {
                // Overrides the default of true, turning caching off for this wrapper.
                return false;
            }

            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // Fetched at the same scope that getDependencies declares.
                Extractor<S, V> extractor = fieldExtractorMap.get(extractorDef, scope);

                // The substitution logic lives in Extractor.orElseValue on the built child.
                return extractor.orElseValue(value);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof OrElseValueExtractorDefinition)) {
                    return false;
                }
                OrElseValueExtractorDefinition oeved = (OrElseValueExtractorDefinition) obj;
                // Equality includes the substitute value, so different defaults around the same
                // child give different definitions.
                return Objects.equals(extractorDef, oeved.extractorDef) &&
                        Objects.equals(value, oeved.value);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef, value);
            }

            @Override
            public String toString() {
                return "OrElseValueExtractorDefinition[" +
                        "extractorDef=" + extractorDef +
                        ",value=" + value +
                        "]";
            }
        }
        return new OrElseValueExtractorDefinition(extractorDef, value);
    }

    /**
     * Compare extracted value to specified value.
     *
     * @param value rhs value, must not be null
     * @param <S>   controlled by left-most extractor
     * @return extractor definition
     */
    public static <S> FieldExtractorDefinition<S, Boolean> isEqual(Object value) {
        // The check runs before delegating, so a null argument fails when the definition is
        // declared rather than when the extractor runs.
        checkNull(value);
        return PortableFieldExtractorDefinition.isEqual(value);
    }

    /**
     * Negated equality test.
     *
     * @param value match, must not be null
     * @param <S>   extractor context type
     * @return extractor definition
     */
    public static <S> FieldExtractorDefinition<S, Boolean> isNotEqual(Object value) {
        // Validated here for the same reason as isEqual, then delegated to
        // PortableFieldExtractorDefinition.
        checkNull(value);
        return PortableFieldExtractorDefinition.isNotEqual(value);
    }

    /**
     * Reverse Boolean value. False to True and True to False.
     *
     * @param definition definition to logically negate
     * @return extractor definition
     */
    public static <S> FieldExtractorDefinition<S, Boolean> negate(FieldExtractorDefinition<S, Boolean> definition) {
        // The wrapped predicate definition must be non-null.
        checkNull(definition);
        // A logical NOT wrapper. It exposes the wrapped predicate's info-element tree, services
        // and single dependency unchanged.
        class NegateFieldExtractorDefinition extends FieldExtractorDefinition<S, Boolean> {

            private final FieldExtractorDefinition<S, Boolean> definition;

            public NegateFieldExtractorDefinition(FieldExtractorDefinition<S, Boolean> definition) {
                this.definition = definition;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Negation does not change which info elements are needed.
                return definition.getRequiredInfoElementTree(ipfix);
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // One dependency, at the parent's scope, because the negation reads the
                // predicate's result for the same source.
                return toImmutableList(
                        new FieldDefId(definition, scope));

            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                definition.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public boolean isAllowCaching() {
                // Overrides the default of true, turning caching off for this wrapper.
                return false;
            }

            @Override
            public Extractor<S, Boolean> create(ServiceMap serviceMap,
                                                FieldExtractorMap fieldExtractorMap,
                                                FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // Fetched at the same scope that getDependencies declares.
                Extractor<S, Boolean> extractor = fieldExtractorMap.get(definition, scope);

                // Extractor.negate decides how the Boolean result is inverted, including for a
                // null result.
                return Extractor.negate(extractor);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof NegateFieldExtractorDefinition)) {
                    return false;
                }
                NegateFieldExtractorDefinition frfed = (NegateFieldExtractorDefinition) obj;
                // Two negations are equal when they wrap equal predicates.
                return Objects.equals(definition, frfed.definition);
            }

            @Override
            public int hashCode() {
                return Objects.hash(definition);
            }

            @Override
            public String toString() {
                return "NegateFieldExtractorDefinition[" +
                        "definition=" + definition +
                        "]";
            }
        }

        return new NegateFieldExtractorDefinition(definition);
    }

    /**
     * Convert extracted value (typically object) to a Boolean type where it is "true" if the value is null and false if
     * the value is not null.
     * <p>
     * {@code isEqual()} cannot be used for this since it rejects a null value.
     *
     * @param <S> The field type
     * @return extractor definition
     */
    public static <S> FieldExtractorDefinition<S, Boolean> isNull() {
        // Delegates to PortableFieldExtractorDefinition; nothing is validated here because there
        // is no argument.
        return PortableFieldExtractorDefinition.isNull();
    }

    /**
     * Convert extracted value to a Boolean type where it is "true" if the value is not null.
     * <p>
     * {@code isNotEqual()} cannot be used for this since it rejects a null value.
     *
     * @param <S> The field type
     * @return extractor definition
     */
    public static <S> FieldExtractorDefinition<S, Boolean> isNotNull() {
        // Delegates to PortableFieldExtractorDefinition, the same way isNull does.
        return PortableFieldExtractorDefinition.isNotNull();
    }

    /**
     * Applies an accepting predicate on the source before extracting.
     *
     * @param predicateExtractorDef expected to return Boolean type
     * @return extractor definition
     */
    public FieldExtractorDefinition<S, V> prefilterAccept(FieldExtractorDefinition<? super S, Boolean> predicateExtractorDef) {
        // Forwards to the private static form with this as the controlled definition.
        return prefilterAccept(this, predicateExtractorDef);
    }

    /**
     * Start with context object, decide to progress or not, then provide conditional operation based on control flow.
     *
     * @param extractorDef1 controlled extractor
     * @param predicateDef predicate that allows or disallows progression of extractorDef1 definition
     * @param <S>           flow or net control object
     * @param <V>           controlled extractor value type
     * @return extractor definition
     */
    private static <S, V> FieldExtractorDefinition<S, V> prefilterAccept(FieldExtractorDefinition<S, V> extractorDef1,
                                                                         FieldExtractorDefinition<? super S, Boolean> predicateDef) {
        // Both the controlled definition and the predicate must be non-null.
        checkNull(extractorDef1);
        checkNull(predicateDef);

        // The predicate reads the source object S, as the controlled definition does, so both are
        // declared at the same scope and the resulting extractor checks the source before
        // extracting.
        class PreFilterAcceptFieldExtractorDefinition extends FieldExtractorDefinition<S, V> {

            private final FieldExtractorDefinition<S, V> definition;
            private final FieldExtractorDefinition<? super S, Boolean> predicateDef;

            public PreFilterAcceptFieldExtractorDefinition(FieldExtractorDefinition<S, V> definition, FieldExtractorDefinition<? super S, Boolean> predicateDef) {
                this.definition = definition;
                this.predicateDef = predicateDef;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Dep.and: the predicate's info elements are required as well as the controlled
                // definition's.
                return Dep.and(
                        predicateDef.getRequiredInfoElementTree(ipfix),
                        definition.getRequiredInfoElementTree(ipfix));
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // The predicate is declared first, then the controlled definition, and create
                // fetches them in the same order.
                return toImmutableList(
                        new FieldDefId(predicateDef, scope),
                        new FieldDefId(definition, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services of both are added; the order does not matter because the output is a
                // set.
                definition.getDirectRequiredServices(directRequiredServices);
                predicateDef.getDirectRequiredServices(directRequiredServices);
            }


            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // The predicate is fetched at the same scope as the controlled definition,
                // matching getDependencies.
                Extractor<? super S, Boolean> predicate = fieldExtractorMap.get(predicateDef, scope);
                Extractor<S, V> extractor = fieldExtractorMap.get(definition, scope);

                // Extractor.prefilterAccept combines the built predicate with the built extractor.
                return extractor.prefilterAccept(predicate);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof PreFilterAcceptFieldExtractorDefinition)) {
                    return false;
                }
                PreFilterAcceptFieldExtractorDefinition pfafed = (PreFilterAcceptFieldExtractorDefinition) obj;
                // Equality needs both the controlled definition and the predicate to match.
                return Objects.equals(definition, pfafed.definition) &&
                        Objects.equals(predicateDef, pfafed.predicateDef);
            }

            @Override
            public int hashCode() {
                return Objects.hash(definition, predicateDef);
            }

            @Override
            public String toString() {
                return "PreFilterAcceptFieldExtractorDefinition[" +
                        "definition=" + definition +
                        ",predicateDef=" + predicateDef +
                        "]";
            }
        }
        return new PreFilterAcceptFieldExtractorDefinition(extractorDef1, predicateDef);
    }

    /**
     * Applies a rejecting predicate on the source before extracting.
     *
     * @param predicateExtractorDef expected to return Boolean type
     * @return extractor definition
     */
    public FieldExtractorDefinition<S, V> prefilterReject(FieldExtractorDefinition<? super S, Boolean> predicateExtractorDef) {
        // Forwards to the private static form with this as the controlled definition.
        return prefilterReject(this, predicateExtractorDef);
    }

    /**
     * Start with context object, decide to progress or not, then provide conditional operation based on control flow.
     *
     * @param extractorDef1 controlled extractor
     * @param predicateExtractorDef predicate that allows or disallows progression of extractorDef1 definition
     * @param <S>           flow or net control object
     * @param <V>           controlled extractor value type
     * @return extractor definition
     */
    private static <S, V> FieldExtractorDefinition<S, V> prefilterReject(FieldExtractorDefinition<S, V> extractorDef1,
                                                                         FieldExtractorDefinition<? super S, Boolean> predicateExtractorDef) {
        // Both arguments must be non-null.
        checkNull(extractorDef1);
        checkNull(predicateExtractorDef);

        // A rejecting counterpart of the accepting prefilter. The dependencies and services are
        // the same, but only the controlled definition's info elements are reported.
        class PreFilterRejectFieldExtractorDefinition extends FieldExtractorDefinition<S, V> {

            private final FieldExtractorDefinition<S, V> definition;
            private final FieldExtractorDefinition<? super S, Boolean> predicateDef;

            public PreFilterRejectFieldExtractorDefinition(FieldExtractorDefinition<S, V> definition, FieldExtractorDefinition<? super S, Boolean> extractorDef) {
                this.definition = definition;
                this.predicateDef = extractorDef;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Returns only the controlled definition's tree; the predicate's info elements are
                // not included.
                return definition.getRequiredInfoElementTree(ipfix);

            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // The predicate is declared before the controlled definition, both at the parent's
                // scope.
                return toImmutableList(
                        new FieldDefId(predicateDef, scope),
                        new FieldDefId(definition, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services of both the predicate and the controlled definition are added.
                predicateDef.getDirectRequiredServices(directRequiredServices);
                definition.getDirectRequiredServices(directRequiredServices);

            }

            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // Both are fetched at the same scope, matching the declared dependencies.
                Extractor<? super S, Boolean> predicate = fieldExtractorMap.get(predicateDef, scope);
                Extractor<S, V> extractor = fieldExtractorMap.get(definition, scope);

                // Extractor.prefilterReject combines the built predicate with the built extractor.
                return extractor.prefilterReject(predicate);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof PreFilterRejectFieldExtractorDefinition)) {
                    return false;
                }
                PreFilterRejectFieldExtractorDefinition pfrfed = (PreFilterRejectFieldExtractorDefinition) obj;
                // Equality compares the same two fields that hashCode uses.
                return Objects.equals(definition, pfrfed.definition) &&
                        Objects.equals(predicateDef, pfrfed.predicateDef);
            }

            @Override
            public int hashCode() {
                return Objects.hash(definition, predicateDef);
            }

            @Override
            public String toString() {
                return "PreFilterRejectFieldExtractorDefinition[" +
                        "definition=" + definition +
                        ",predicateDef=" + predicateDef +
                        "]";
            }
        }
        return new PreFilterRejectFieldExtractorDefinition(extractorDef1, predicateExtractorDef);
    }

    /**
     * Applies an accepting predicate on the extracted value.
     *
     * @param predicateExtractorDef expected to return Boolean type
     * @return extractor definition
     */
    public FieldExtractorDefinition<S, V> filterAccept(FieldExtractorDefinition<? super V, Boolean> predicateExtractorDef) {
        // Forwards to the private static form with this as the controlled definition.
        return filterAccept(this, predicateExtractorDef);
    }

    /**
     * @param extractorDef1         controlled extractor definition
     * @param predicateExtractorDef predicate definition applied to the value of {@code extractorDef1}
     * @param <S>           flow or net control object
     * @param <V>           controlled extractor value type
     * @return extractor definition
     */
    private static <S, V> FieldExtractorDefinition<S, V> filterAccept(FieldExtractorDefinition<S, V> extractorDef1,
                                                                      FieldExtractorDefinition<? super V, Boolean> predicateExtractorDef) {
        // Both arguments must be non-null.
        checkNull(extractorDef1);
        checkNull(predicateExtractorDef);

        // The predicate is applied to the extracted value V rather than to the source. It is still
        // declared at the same scope as the controlled definition, not at a child scope as andThen
        // does for its second stage.
        class FilterAcceptFieldExtractorDefinition extends FieldExtractorDefinition<S, V> {

            private final FieldExtractorDefinition<S, V> definition;
            private final FieldExtractorDefinition<? super V, Boolean> predicateDef;

            public FilterAcceptFieldExtractorDefinition(FieldExtractorDefinition<S, V> definition, FieldExtractorDefinition<? super V, Boolean> predicateDef) {
                this.definition = definition;
                this.predicateDef = predicateDef;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Dep.and: the info elements of both the predicate and the controlled definition
                // are required.
                return Dep.and(
                        predicateDef.getRequiredInfoElementTree(ipfix),
                        definition.getRequiredInfoElementTree(ipfix));
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // Two dependencies, both at the parent's scope, with the predicate first.
                return toImmutableList(
                        new FieldDefId(predicateDef, scope),
                        new FieldDefId(definition, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services of both the controlled definition and the predicate are added.
                definition.getDirectRequiredServices(directRequiredServices);
                predicateDef.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // Same scope as in getDependencies; create fetches the predicate first, matching
                // the declared order.
                Extractor<? super V, Boolean> predicate = fieldExtractorMap.get(predicateDef, scope);
                Extractor<S, V> extractor = fieldExtractorMap.get(definition, scope);

                // Extractor.filterAccept applies the predicate to the value that the built
                // extractor returns.
                return extractor.filterAccept(predicate);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof FilterAcceptFieldExtractorDefinition)) {
                    return false;
                }
                FilterAcceptFieldExtractorDefinition fafed = (FilterAcceptFieldExtractorDefinition) obj;
                // Definitions with equal children compare equal, so the resolver can recognize
                // repeated filters.
                return Objects.equals(definition, fafed.definition) &&
                        Objects.equals(predicateDef, fafed.predicateDef);
            }

            @Override
            public int hashCode() {
                return Objects.hash(definition, predicateDef);
            }

            @Override
            public String toString() {
                return "FilterAcceptFieldExtractorDefinition[" +
                        "definition=" + definition +
                        ",predicateDef=" + predicateDef +
                        "]";
            }
        }
        return new FilterAcceptFieldExtractorDefinition(extractorDef1, predicateExtractorDef);
    }

    /**
     * Applies a rejecting predicate on the extracted value.
     *
     * @param predicateExtractorDef expected to return Boolean type
     * @return extractor definition
     */
    public FieldExtractorDefinition<S, V> filterReject(FieldExtractorDefinition<? super V, Boolean> predicateExtractorDef) {
        // Forwards to the private static form with this as the controlled definition.
        return filterReject(this, predicateExtractorDef);
    }

    /**
     * @param extractorDef1 controlled extractor definition
     * @param predicateExtractorDef predicate definition applied to the value of {@code extractorDef1}
     * @param <S>           flow or net control object
     * @param <V>           controlled extractor value type
     * @return extractor definition
     */
    private static <S, V> FieldExtractorDefinition<S, V> filterReject(FieldExtractorDefinition<S, V> extractorDef1,
                                                                      FieldExtractorDefinition<? super V, Boolean> predicateExtractorDef) {
        // Both arguments must be non-null.
        checkNull(extractorDef1);
        checkNull(predicateExtractorDef);

        // A rejecting counterpart of filterAccept. It has the same two dependencies and services
        // but reports only the controlled definition's info elements.
        class FilterRejectFieldExtractorDefinition extends FieldExtractorDefinition<S, V> {

            private final FieldExtractorDefinition<S, V> definition;
            private final FieldExtractorDefinition<? super V, Boolean> predicateDef;

            public FilterRejectFieldExtractorDefinition(FieldExtractorDefinition<S, V> definition, FieldExtractorDefinition<? super V, Boolean> predicateDef) {
                this.definition = definition;
                this.predicateDef = predicateDef;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Only the controlled definition's tree is reported; the predicate's info elements
                // are left out.
                return definition.getRequiredInfoElementTree(ipfix);
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // Predicate first, then the controlled definition, both at the parent's scope.
                return toImmutableList(
                        new FieldDefId(predicateDef, scope),
                        new FieldDefId(definition, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services of both the controlled definition and the predicate are added.
                definition.getDirectRequiredServices(directRequiredServices);
                predicateDef.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // Same scope pairs as getDependencies.
                Extractor<? super V, Boolean> predicate = fieldExtractorMap.get(predicateDef, scope);
                Extractor<S, V> extractor = fieldExtractorMap.get(definition, scope);

                // Extractor.filterReject applies the predicate to the extracted value.
                return extractor.filterReject(predicate);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof FilterRejectFieldExtractorDefinition)) {
                    return false;
                }
                FilterRejectFieldExtractorDefinition frfed = (FilterRejectFieldExtractorDefinition) obj;
                // Both fields take part in equality.
                return Objects.equals(definition, frfed.definition) &&
                        Objects.equals(predicateDef, frfed.predicateDef);
            }

            @Override
            public int hashCode() {
                return Objects.hash(definition, predicateDef);
            }

            @Override
            public String toString() {
                return "FilterRejectFieldExtractorDefinition[" +
                        "definition=" + definition +
                        ",predicateDef=" + predicateDef +
                        "]";
            }
        }
        return new FilterRejectFieldExtractorDefinition(extractorDef1, predicateExtractorDef);
    }

    /**
     * Accepts the extracted value when it equals {@code value}.
     *
     * @param value to match, must not be null
     * @return extractor definition
     */
    public FieldExtractorDefinition<S, V> filterAcceptValue(V value) {
        // Combines isEqual with filterAccept. Because isEqual rejects null,
        // filterAcceptValue(null) throws at once, before any extractor exists.
        return filterAccept(isEqual(value));
    }

    /**
     * Rejects the extracted value when it equals {@code value}.
     *
     * @param value to match, must not be null
     * @return extractor definition
     */
    public FieldExtractorDefinition<S, V> filterRejectValue(V value) {
        // Passes the same equality predicate to filterReject instead, so matching values are
        // rejected; null again throws inside isEqual.
        return filterReject(isEqual(value));
    }


    /**
     * Simply return null value.
     *
     * @param <S> input type
     * @param <V> desired return type
     * @return extractor definition
     */
    public static <S, V> FieldExtractorDefinition<S, V> extractNull() {
        // Equivalent to extractValue(null); the type parameters let the null be typed as any V.
        return extractValue(null);
    }

    /**
     * Simply return the value.
     *
     * @param value value to return
     * @param <S>   Flow or net type for input (typically unused). Allows casting of final return value.
     * @param <V>   value type to extract and return
     * @return extractor definition
     */
    public static <S, V> FieldExtractorDefinition<S, V> extractValue(V value) {
        // Delegates to PortableFieldExtractorDefinition without any null check, which is what
        // allows extractNull to pass null.
        return PortableFieldExtractorDefinition.extractValue(value);
    }

    /**
     * Finds the first element of the collection that matches the predicate.
     *
     * @param predicateExtractorDef first match returns true
     * @return extractor definition
     */
    public static <S, C extends Collection<S>> FieldExtractorDefinition<C, S> findFirst(FieldExtractorDefinition<S, Boolean> predicateExtractorDef) {
        // The predicate definition must be non-null.
        checkNull(predicateExtractorDef);


        // Maps a collection of S to one of its elements. The predicate is declared in a scope
        // derived with uncacheableChild, because it is applied to individual elements of the
        // collection and not to the collection itself.
        class FindFirstFieldExtractorDefinition extends FieldExtractorDefinition<C, S> {

            private final FieldExtractorDefinition<S, Boolean> predicateDef;

            public FindFirstFieldExtractorDefinition(FieldExtractorDefinition<S, Boolean> predicateDef) {
                this.predicateDef = predicateDef;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Reports the predicate's tree, since every element is tested with the predicate.
                return predicateDef.getRequiredInfoElementTree(ipfix);

            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // The key is this local class, so every findFirst definition derives the same kind
                // of child scope from a given parent.
                return toImmutableList(
                        new FieldDefId(predicateDef, scope.uncacheableChild(FindFirstFieldExtractorDefinition.class)));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Only the predicate's services are needed; the search itself adds none.
                predicateDef.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<C, S> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // Must use exactly the scope expression from getDependencies, so the lookup
                // matches the dependency that was declared.
                Extractor<S, Boolean> predicate = fieldExtractorMap.get(predicateDef, scope.uncacheableChild(FindFirstFieldExtractorDefinition.class));

                // The cast adapts the result of Extractor.findFirst to the declared Extractor<C,
                // S>.
                return (Extractor<C, S>) Extractor.findFirst(predicate);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof FindFirstFieldExtractorDefinition)) {
                    return false;
                }
                FindFirstFieldExtractorDefinition fffed = (FindFirstFieldExtractorDefinition) obj;
                // Two findFirst definitions are equal when their predicates are equal.
                return Objects.equals(predicateDef, fffed.predicateDef);
            }

            @Override
            public int hashCode() {
                return Objects.hash(predicateDef);
            }

            @Override
            public String toString() {
                return "FindFirstFieldExtractorDefinition[" +
                        "predicateDef=" + predicateDef +
                        "]";
            }
        }
        return new FindFirstFieldExtractorDefinition(predicateExtractorDef);
    }

    /**
     * Varargs version of {@link #firstSuccessful(List)}.
     *
     * @param extractorDefs ordered list non-null extractors to search
     * @param <S>           source context type, i.e. type of the object where field is extracted from
     * @param <V>           value type, i.e. type of the extracted field
     * @return extractor definition
     */
    @SafeVarargs
    public static <S, V> FieldExtractorDefinition<S, V> firstSuccessful(FieldExtractorDefinition<? super S, ? extends V>... extractorDefs) {
        // Copies the varargs into an immutable list and delegates to the List overload. The
        // explicit type arguments keep S and V as the caller declared them.
        return FieldExtractorDefinition.<S, V>firstSuccessful(toImmutableList(extractorDefs));
    }

    /**
     * Generalization of {@link #withFallback(FieldExtractorDefinition, FieldExtractorDefinition)} to a list of
     * definitions tried in order.
     *
     * @param extractorDefs list of extractors to try in order
     * @param <S>           source context type, i.e. type of the object where field is extracted from
     * @param <V>           value type, i.e. type of the extracted field
     * @return extractor definition
     */
    public static <S, V> FieldExtractorDefinition<S, V> firstSuccessful(List<? extends FieldExtractorDefinition<? super S, ? extends V>> extractorDefs) {
        // The list must be non-null; its elements are not checked here.
        checkNull(extractorDefs);


        // Tries each definition in list order. All children are declared at the parent's scope,
        // because each one reads the same source.
        class FirstSuccessfulFieldExtractorDefinition extends FieldExtractorDefinition<S, V> {

            private final List<? extends FieldExtractorDefinition<? super S, ? extends V>> extractorDefs;

            public FirstSuccessfulFieldExtractorDefinition(List<? extends FieldExtractorDefinition<? super S, ? extends V>> extractorDefs) {
                // The list is copied again into an immutable list, so equality compares ordered
                // contents and later edits to the caller's list cannot leak in.
                this.extractorDefs = toImmutableList(extractorDefs);
            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Dep.or over every child's tree: one satisfiable child is enough, which
                // generalizes withFallback to any number of alternatives.
                return
                        Dep.or(extractorDefs
                                .stream()
                                .map(def -> def.getRequiredInfoElementTree(ipfix))
                                .collect(ImmutableCollectors.toImmutableList()));

            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // One FieldDefId per child, in list order, all at the same scope.
                return extractorDefs
                        .stream()
                        .map(def -> new FieldDefId<>(def, scope))
                        .collect(ImmutableCollectors.toImmutableList());
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services of every child are added, whichever child would succeed at runtime.
                for (FieldExtractorDefinition<? super S, ? extends V> extractorDef : extractorDefs) {
                    extractorDef.getDirectRequiredServices(directRequiredServices);
                }
            }

            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // Each child is fetched from the map in list order and passed to
                // Extractor.firstSuccessful as an immutable list, so the priority order is kept.
                return Extractor
                        .firstSuccessful(
                        extractorDefs
                                .stream()
                                .map((extractorDef) -> fieldExtractorMap.get(extractorDef, scope))
                                .collect(ImmutableCollectors.toImmutableList()));
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof FirstSuccessfulFieldExtractorDefinition)) {
                    return false;
                }
                FirstSuccessfulFieldExtractorDefinition fsfed = (FirstSuccessfulFieldExtractorDefinition) obj;
                // Lists compare element by element in order, so [a, b] and [b, a] give different
                // definitions.
                return Objects.equals(extractorDefs, fsfed.extractorDefs);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDefs);
            }

            @Override
            public String toString() {
                return "FirstSuccessfulFieldExtractorDefinition[" +
                        "extractorDefs=" + extractorDefs +
                        "]";
            }
        }
        // The caller's list is copied before construction, and the constructor copies it once
        // more.
        return new FirstSuccessfulFieldExtractorDefinition(toImmutableList(extractorDefs));
    }

    /**
     * Run main extractor when the predicate evaluates to true. This behaves similar to "if then" in other languages.
     *
     * @param predicateDef      controls enablement of other parameter
     * @param extractorDef definition to return when this expression is true
     * @param <S>               input type
     * @param <V>               output type
     * @return extractor definition
     */
    public static <S, V> FieldExtractorDefinition<S, V> ifThen(FieldExtractorDefinition<? super S, Boolean> predicateDef,
                                                               FieldExtractorDefinition<? super S, ? extends V> extractorDef) {
        // Both the predicate and the guarded definition must be non-null.
        checkNull(predicateDef);
        checkNull(extractorDef);


        // An if-then definition. The predicate and the guarded branch are both declared at the
        // parent's scope and both built eagerly, whatever the runtime outcome.
        class IfThenFieldExtractorDefinition extends FieldExtractorDefinition<S, V> {

            private final FieldExtractorDefinition<? super S, Boolean> predicateDef;
            private final FieldExtractorDefinition<? super S, ? extends V> extractorDef;

            public IfThenFieldExtractorDefinition(FieldExtractorDefinition<? super S, Boolean> predicateDef, FieldExtractorDefinition<? super S, ? extends V> extractorDef) {
                this.predicateDef = predicateDef;
                this.extractorDef = extractorDef;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Dep.and: both the predicate's and the branch's info elements are required.
                return Dep.and(
                        predicateDef.getRequiredInfoElementTree(ipfix),
                        extractorDef.getRequiredInfoElementTree(ipfix));
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // The predicate is declared first, then the branch, matching the fetch order in
                // create.
                return toImmutableList(
                        new FieldDefId(predicateDef, scope),
                        new FieldDefId(extractorDef, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services of both are added.
                predicateDef.getDirectRequiredServices(directRequiredServices);
                extractorDef.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // Both are fetched at the same scope that getDependencies declares.
                Extractor<? super S, Boolean> predicate = fieldExtractorMap.get(predicateDef, scope);
                Extractor<? super S, ? extends V> extractor = fieldExtractorMap.get(extractorDef, scope);

                // Extractor.ifThen decides at runtime whether the branch's value is returned.
                return Extractor.ifThen(predicate, extractor);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof IfThenFieldExtractorDefinition)) {
                    return false;
                }
                IfThenFieldExtractorDefinition itfed = (IfThenFieldExtractorDefinition) obj;
                // Equality compares the predicate and the branch, in their own positions.
                return Objects.equals(predicateDef, itfed.predicateDef) &&
                        Objects.equals(extractorDef, itfed.extractorDef);
            }

            @Override
            public int hashCode() {
                return Objects.hash(predicateDef, extractorDef);
            }

            @Override
            public String toString() {
                return "IfThenFieldExtractorDefinition[" +
                        "predicateDef=" + predicateDef +
                        ",extractorDef=" + extractorDef +
                        "]";
            }
        }
        return new IfThenFieldExtractorDefinition(predicateDef, extractorDef);
    }

    /**
     * If the predicate evaluates to true, the result of extractorDef1 is returned, otherwise the result of
     * extractorDef2.
     *
     * @param predicateDef predicate extractor
     * @param extractorDef1 return if true
     * @param extractorDef2 return if false
     * @param <S>  flow or net object type for all extractors
     * @param <V> result type for extractorDef1 and extractorDef2
     * @return extractor definition
     */
    public static <S, V> FieldExtractorDefinition<S, V> ifThenElse(FieldExtractorDefinition<? super S, Boolean> predicateDef,
                                                                   FieldExtractorDefinition<? super S, ? extends V> extractorDef1,
                                                                   FieldExtractorDefinition<? super S, ? extends V> extractorDef2) {
        // All three arguments must be non-null.
        checkNull(predicateDef);
        checkNull(extractorDef1);
        checkNull(extractorDef2);


        // An if-then-else definition. The predicate and both branches are children at the parent's
        // scope, and all three are built on every create.
        class IfThenElseFieldExtractorDefinition extends FieldExtractorDefinition<S, V> {

            private final FieldExtractorDefinition<? super S, Boolean> predicateDef;
            private final FieldExtractorDefinition<? super S, ? extends V> extractorDef1;
            private final FieldExtractorDefinition<? super S, ? extends V> extractorDef2;

            public IfThenElseFieldExtractorDefinition(FieldExtractorDefinition<? super S, Boolean> predicateDef, FieldExtractorDefinition<? super S, ? extends V> extractorDef1, FieldExtractorDefinition<? super S, ? extends V> extractorDef) {
                this.predicateDef = predicateDef;
                this.extractorDef1 = extractorDef1;
                // The third constructor argument becomes extractorDef2, the branch used when the
                // predicate is false.
                this.extractorDef2 = extractorDef;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // The predicate is always required, but only one branch needs to be satisfiable.
                // Example: if the predicate needs P and the branches need A and B, the tree reads
                // P and (A or B).
                return Dep.and(
                        predicateDef.getRequiredInfoElementTree(ipfix),
                        Dep.or(
                                extractorDef1.getRequiredInfoElementTree(ipfix),
                                extractorDef2.getRequiredInfoElementTree(ipfix)));
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // Three dependencies, in the order predicate, then-branch, else-branch.
                return toImmutableList(
                        new FieldDefId(predicateDef, scope),
                        new FieldDefId(extractorDef1, scope),
                        new FieldDefId(extractorDef2, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services of the predicate and both branches are added.
                predicateDef.getDirectRequiredServices(directRequiredServices);
                extractorDef1.getDirectRequiredServices(directRequiredServices);
                extractorDef2.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                // All three extractors are fetched up front, regardless of which branch the
                // predicate will choose at runtime.
                Extractor<? super S, Boolean> predicate = fieldExtractorMap.get(predicateDef, scope);
                Extractor<? super S, ? extends V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
                Extractor<? super S, ? extends V> extractor2 = fieldExtractorMap.get(extractorDef2, scope);

                // Extractor.ifThenElse picks between the two built branches according to the
                // predicate's result.
                return Extractor.ifThenElse(predicate, extractor1, extractor2);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof IfThenElseFieldExtractorDefinition)) {
                    return false;
                }
                IfThenElseFieldExtractorDefinition itefed = (IfThenElseFieldExtractorDefinition) obj;
                // All three fields must match, so swapping the branches gives a different
                // definition.
                return Objects.equals(predicateDef, itefed.predicateDef) &&
                        Objects.equals(extractorDef1, itefed.extractorDef1) &&
                        Objects.equals(extractorDef2, itefed.extractorDef2);
            }

            @Override
            public int hashCode() {
                return Objects.hash(predicateDef, extractorDef1, extractorDef2);
            }

            @Override
            public String toString() {
                return "IfThenElseFieldExtractorDefinition[" +
                        "predicateDef=" + predicateDef +
                        ",extractorDef1=" + extractorDef1 +
                        ",extractorDef2=" + extractorDef2 +
                        "]";
            }
        }
        return new IfThenElseFieldExtractorDefinition(predicateDef, extractorDef1, extractorDef2);
    }

    /**
     * Selects one of the case extractors using the number returned by the case selector.
     *
     * @param caseSelectorDef a definition that must return a {@code Number} compatible type
     * @param caseDefs        all case extractors
     * @param <S>             object type for input for all objects
     * @param <V>             object type for all return types
     * @return extractor definition
     */
    @SafeVarargs
    public static <S, V> FieldExtractorDefinition<S, V> switchOn(FieldExtractorDefinition<? super S, ? extends Number> caseSelectorDef,
                                                                 FieldExtractorDefinition<? super S, ? extends V>... caseDefs) {
        // Copies the varargs into an immutable list and delegates to the List overload.
        return switchOn(caseSelectorDef, toImmutableList(caseDefs));
    }

    /**
     * @param caseSelectorDef a definition that must return a {@code Number} compatible type
     * @param caseDefs                all case extractors; if empty, the extractor returns null
     * @param <S>             object type for input for all objects
     * @param <V>             object type for all return types
     * @return extractor definition
     */
    public static <S, V> FieldExtractorDefinition<S, V> switchOn(FieldExtractorDefinition<? super S, ? extends Number> caseSelectorDef,
                                                                 List<? extends FieldExtractorDefinition<? super S, ? extends V>> caseDefs) {
        // Both the selector and the list must be non-null; an empty list is allowed.
        checkNull(caseSelectorDef);
        checkNull(caseDefs);


        // The selector returns a number that chooses one entry of caseDefs. Mapping that number to
        // a case, and handling values with no case, are left to Extractor.switchOn.
        class SwitchOnFieldExtractorDefinition extends FieldExtractorDefinition<S, V> {

            private final FieldExtractorDefinition<? super S, ? extends Number> caseSelectorDef;

            private final List<? extends FieldExtractorDefinition<? super S, ? extends V>> caseDefs;

            public SwitchOnFieldExtractorDefinition(FieldExtractorDefinition<? super S, ? extends Number> caseSelectorDef, List<? extends FieldExtractorDefinition<? super S, ? extends V>> caseDefs) {
                this.caseSelectorDef = caseSelectorDef;

                // Stored without a copy here; the factory below passes an immutable copy.
                this.caseDefs = caseDefs;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {

                // With no cases nothing can be extracted, so even the selector's info elements are
                // not required.
                if (caseDefs.isEmpty()) {
                    return Dep.none();

                }

                // Example: if the selector needs N and the cases need A, B and C, the tree reads N
                // and (A or B or C).
                return Dep.and(
                        caseSelectorDef.getRequiredInfoElementTree(ipfix),
                        Dep.or(
                                caseDefs
                                        .stream()
                                        .map(def -> def.getRequiredInfoElementTree(ipfix))
                                        .collect(ImmutableCollectors.toImmutableList())));

            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {

                // An empty case list declares no dependencies, not even the selector, which
                // matches create returning a null extractor in that case.
                if (caseDefs.isEmpty()) {
                    return CollectionUtils.emptyImmutableList();
                }

                final ImmutableListBuilder<FieldDefId<?, ?>> deps = new ImmutableListBuilder<>();
                // The selector is declared first, then each case in list order.
                deps.add(new FieldDefId<>(caseSelectorDef, scope));

                for (FieldExtractorDefinition<?, ?> caseDef : caseDefs) {
                    deps.add(new FieldDefId<>(caseDef, scope));
                }

                return deps.freeze();
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Unlike the dependency list, services are gathered from the selector even when
                // caseDefs is empty.
                caseSelectorDef.getDirectRequiredServices(directRequiredServices);
                for (FieldExtractorDefinition<? super S, ? extends V> caseDef : caseDefs) {
                    caseDef.getDirectRequiredServices(directRequiredServices);
                }
            }

            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {

                // This early return mirrors getDependencies: the selector is not fetched, because
                // it was not declared as a dependency in this case.
                if (caseDefs.isEmpty()) {
                    return Extractor.extractNull();
                }

                Extractor<? super S, ? extends Number> caseSelectorExtractor = fieldExtractorMap.get(caseSelectorDef, scope);
                // Cases are fetched in list order, so each built extractor keeps the position of
                // its definition.
                ImmutableListBuilder<Extractor<? super S, ? extends V>> cases = new ImmutableListBuilder<>();
                for (FieldExtractorDefinition<? super S, ? extends V> caseDef : caseDefs) {
                    cases.add(fieldExtractorMap.get(caseDef, scope));
                }

                // The selector and the frozen list of cases are handed to Extractor.switchOn.
                return Extractor.switchOn(caseSelectorExtractor, cases.freeze());
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof SwitchOnFieldExtractorDefinition)) {
                    return false;
                }
                SwitchOnFieldExtractorDefinition sofed = (SwitchOnFieldExtractorDefinition) obj;
                // Equality includes the order of the cases, since a case's position decides which
                // selector value picks it.
                return Objects.equals(caseSelectorDef, sofed.caseSelectorDef) &&
                        Objects.equals(caseDefs, sofed.caseDefs);
            }

            @Override
            public int hashCode() {
                return Objects.hash(caseSelectorDef, caseDefs);
            }

            @Override
            public String toString() {
                return "SwitchOnFieldExtractorDefinition[" +
                        "caseSelectorDef=" + caseSelectorDef +
                        ",caseDefs=" + caseDefs +
                        "]";
            }
        }
        // The caller's list is copied into an immutable list before construction.
        return new SwitchOnFieldExtractorDefinition(caseSelectorDef, toImmutableList(caseDefs));
    }

    /**
     * Change the generic definition of an extractor to a less-specific super class.
     * @param extractorDef a generic definition
     * @param widenedType a less specific type
     * @param <S> unchanged type
     * @param <V2> The new (less specific) type
     * @param <V> The old (more specific) type
     * @return definition with less specific type
     */
    public static <S, V2, V extends V2> FieldExtractorDefinition<S, V2> widenExtractedType(FieldExtractorDefinition<S, V> extractorDef, Class<V2> widenedType) {
        // only widens the value type; no runtime code is needed
        @SuppressWarnings(value = { "unchecked" })
        final FieldExtractorDefinition<S, V2> result = (FieldExtractorDefinition<S, V2>) extractorDef;
        // The returned reference is the same object as extractorDef, so its equality, caching
        // behavior and dependencies are unchanged.
        return result;
    }


    /**
     * @param <S>  input type for both sides
     * @param <V> left side output type
     * @param <W> right side output type
     * @return extractor definition
     */
    public static <S, V, W> FieldExtractorDefinition<S, ImmutablePair<V, W>> pair(FieldExtractorDefinition<S, V> extractorDef1,
                                                                                  FieldExtractorDefinition<S, W> extractorDef2) {
        // Both definitions must be non-null.
        checkNull(extractorDef1);
        checkNull(extractorDef2);


        // Builds both children from the same source and joins their outputs into an ImmutablePair
        // via Extractor.pair.
        class PairFieldExtractorDefinition extends FieldExtractorDefinition<S, ImmutablePair<V, W>> {

            private final FieldExtractorDefinition<S, V> extractorDef1;
            private final FieldExtractorDefinition<S, W> extractorDef2;

            public PairFieldExtractorDefinition(FieldExtractorDefinition<S, V> extractorDef1, FieldExtractorDefinition<S, W> extractorDef2) {
                this.extractorDef1 = extractorDef1;
                this.extractorDef2 = extractorDef2;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Dep.and: the info elements of both sides are required.
                return Dep.and(
                        extractorDef1.getRequiredInfoElementTree(ipfix),
                        extractorDef2.getRequiredInfoElementTree(ipfix));

            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // Both sides are declared at the parent's scope, left before right.
                return toImmutableList(
                        new FieldDefId(extractorDef1, scope),
                        new FieldDefId(extractorDef2, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services of both sides are added.
                extractorDef1.getDirectRequiredServices(directRequiredServices);
                extractorDef2.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, ImmutablePair<V, W>> create(ServiceMap serviceMap,
                                                            FieldExtractorMap fieldExtractorMap,
                                                            FieldExtractorScope scope)
                    throws NoSuchObjectException {
                Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
                Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);

                // How null results on either side are handled is decided by Extractor.pair.
                return Extractor.pair(extractor1, extractor2);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof PairFieldExtractorDefinition)) {
                    return false;
                }
                PairFieldExtractorDefinition pfed = (PairFieldExtractorDefinition) obj;
                // pair, pairOO and pairRO definitions with the same children never compare equal,
                // because each one checks only its own local class.
                return Objects.equals(extractorDef1, pfed.extractorDef1) &&
                        Objects.equals(extractorDef2, pfed.extractorDef2);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef1, extractorDef2);
            }

            @Override
            public String toString() {
                return "PairFieldExtractorDefinition[" +
                        "extractorDef1=" + extractorDef1 +
                        ",extractorDef2=" + extractorDef2 +
                        "]";
            }
        }
        return new PairFieldExtractorDefinition(extractorDef1, extractorDef2);
    }

    /**
     * @param <S> input for left and right sides
     * @return extractor definition
     */
    public static <S, V, W> FieldExtractorDefinition<S, ImmutablePair<V, W>> pairOO(FieldExtractorDefinition<S, V> extractorDef1,
                                                                                    FieldExtractorDefinition<S, W> extractorDef2) {
        // Both definitions must be non-null.
        checkNull(extractorDef1);
        checkNull(extractorDef2);


        // Has the same children, scopes and services as pair, but reports no info elements and
        // combines the two sides with Extractor.pairOO.
        class PairOOFieldExtractorDefinition extends FieldExtractorDefinition<S, ImmutablePair<V, W>> {

            private final FieldExtractorDefinition<S, V> extractorDef1;
            private final FieldExtractorDefinition<S, W> extractorDef2;

            public PairOOFieldExtractorDefinition(FieldExtractorDefinition<S, V> extractorDef1, FieldExtractorDefinition<S, W> extractorDef2) {
                this.extractorDef1 = extractorDef1;
                this.extractorDef2 = extractorDef2;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Reports an empty tree, so neither side's info elements appear in this
                // definition's requirements.
                return Dep.none();
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // Both sides are still declared as dependencies and are built by create.
                return toImmutableList(
                        new FieldDefId(extractorDef1, scope),
                        new FieldDefId(extractorDef2, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                extractorDef1.getDirectRequiredServices(directRequiredServices);
                extractorDef2.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, ImmutablePair<V, W>> create(ServiceMap serviceMap,
                                                            FieldExtractorMap fieldExtractorMap,
                                                            FieldExtractorScope scope)
                    throws NoSuchObjectException {
                Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
                Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);

                // The two built sides are combined with Extractor.pairOO rather than
                // Extractor.pair.
                return Extractor.pairOO(extractor1, extractor2);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof PairOOFieldExtractorDefinition)) {
                    return false;
                }
                PairOOFieldExtractorDefinition poofed = (PairOOFieldExtractorDefinition) obj;
                // Equality uses both sides, in position.
                return Objects.equals(extractorDef1, poofed.extractorDef1) &&
                        Objects.equals(extractorDef2, poofed.extractorDef2);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef1, extractorDef2);
            }

            @Override
            public String toString() {
                return "PairOOFieldExtractorDefinition[" +
                        "extractorDef1=" + extractorDef1 +
                        ",extractorDef2=" + extractorDef2 +
                        "]";
            }
        }
        return new PairOOFieldExtractorDefinition(extractorDef1, extractorDef2);
    }

    /**
     * @param extractorDef1 input for left side
     * @param extractorDef2 input for right side
     * @param <S> input for both sides
     * @return extractor definition
     */
    public static <S, V, W> FieldExtractorDefinition<S, ImmutablePair<V, W>> pairRO(FieldExtractorDefinition<S, V> extractorDef1,
                                                                                    FieldExtractorDefinition<S, W> extractorDef2) {
        // Both definitions must be non-null.
        checkNull(extractorDef1);
        checkNull(extractorDef2);


        // Has the same children and services as pair, but reports only the left side's info
        // elements and combines the sides with Extractor.pairRO.
        class PairROFieldExtractorDefinition extends FieldExtractorDefinition<S, ImmutablePair<V, W>> {

            private final FieldExtractorDefinition<S, V> extractorDef1;
            private final FieldExtractorDefinition<S, W> extractorDef2;

            public PairROFieldExtractorDefinition(FieldExtractorDefinition<S, V> extractorDef1, FieldExtractorDefinition<S, W> extractorDef2) {
                this.extractorDef1 = extractorDef1;
                this.extractorDef2 = extractorDef2;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Only the left side's tree is reported; the right side's info elements are left
                // out.
                return extractorDef1.getRequiredInfoElementTree(ipfix);
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // Both sides are still dependencies, at the parent's scope.
                return toImmutableList(
                        new FieldDefId(extractorDef1, scope),
                        new FieldDefId(extractorDef2, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                extractorDef1.getDirectRequiredServices(directRequiredServices);
                extractorDef2.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, ImmutablePair<V, W>> create(ServiceMap serviceMap,
                                                            FieldExtractorMap fieldExtractorMap,
                                                            FieldExtractorScope scope)
                    throws NoSuchObjectException {
                Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
                Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);

                // The two built sides are combined with Extractor.pairRO.
                return Extractor.pairRO(extractor1, extractor2);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof PairROFieldExtractorDefinition)) {
                    return false;
                }
                PairROFieldExtractorDefinition profed = (PairROFieldExtractorDefinition) obj;
                // Both sides take part in equality.
                return Objects.equals(extractorDef1, profed.extractorDef1) &&
                        Objects.equals(extractorDef2, profed.extractorDef2);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef1, extractorDef2);
            }

            @Override
            public String toString() {
                return "PairROFieldExtractorDefinition[" +
                        "extractorDef1=" + extractorDef1 +
                        ",extractorDef2=" + extractorDef2 +
                        "]";
            }
        }
        return new PairROFieldExtractorDefinition(extractorDef1, extractorDef2);
    }

    /**
     * @param <S> input for all three sides
     * @return extractor definition
     */
    public static <S, V, W, X> FieldExtractorDefinition<S, ImmutableTriple<V, W, X>> triple(FieldExtractorDefinition<S, V> extractorDef1,
                                                                                            FieldExtractorDefinition<S, W> extractorDef2,
                                                                                            FieldExtractorDefinition<S, X> extractorDef3) {
        // All three definitions must be non-null.
        checkNull(extractorDef1);
        checkNull(extractorDef2);
        checkNull(extractorDef3);


        // Builds three children from the same source and joins their outputs into an
        // ImmutableTriple via Extractor.triple.
        class TripleFieldExtractorDefinition extends FieldExtractorDefinition<S, ImmutableTriple<V, W, X>> {

            private final FieldExtractorDefinition<S, V> extractorDef1;
            private final FieldExtractorDefinition<S, W> extractorDef2;
            private final FieldExtractorDefinition<S, X> extractorDef3;

            public TripleFieldExtractorDefinition(FieldExtractorDefinition<S, V> extractorDef1, FieldExtractorDefinition<S, W> extractorDef2, FieldExtractorDefinition<S, X> extractorDef3) {
                this.extractorDef1 = extractorDef1;
                this.extractorDef2 = extractorDef2;
                this.extractorDef3 = extractorDef3;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Dep.and over all three sides: every info element of each side is required.
                return Dep.and(
                    extractorDef1.getRequiredInfoElementTree(ipfix),
                    extractorDef2.getRequiredInfoElementTree(ipfix),
                    extractorDef3.getRequiredInfoElementTree(ipfix));
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // Three dependencies at the parent's scope, in left, middle, right order.
                return toImmutableList(
                    new FieldDefId(extractorDef1, scope),
                    new FieldDefId(extractorDef2, scope),
                    new FieldDefId(extractorDef3, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services of all three sides are added.
                extractorDef1.getDirectRequiredServices(directRequiredServices);
                extractorDef2.getDirectRequiredServices(directRequiredServices);
                extractorDef3.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, ImmutableTriple<V, W, X>> create(ServiceMap serviceMap,
                                                                 FieldExtractorMap fieldExtractorMap,
                                                                 FieldExtractorScope scope)
                    throws NoSuchObjectException {
                Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
                Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
                Extractor<S, X> extractor3 = fieldExtractorMap.get(extractorDef3, scope);

                // Handling of null results on any side is decided by Extractor.triple.
                return Extractor.triple(extractor1, extractor2, extractor3);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof TripleFieldExtractorDefinition)) {
                    return false;
                }
                TripleFieldExtractorDefinition tfed = (TripleFieldExtractorDefinition) obj;
                // All three sides must match, position by position.
                return Objects.equals(extractorDef1, tfed.extractorDef1) &&
                    Objects.equals(extractorDef2, tfed.extractorDef2) &&
                    Objects.equals(extractorDef3, tfed.extractorDef3);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef1, extractorDef2, extractorDef3);
            }

            @Override
            public String toString() {
                return "TripleFieldExtractorDefinition[" +
                    "extractorDef1=" + extractorDef1 +
                    ",extractorDef2=" + extractorDef2 +
                    ",extractorDef3=" + extractorDef3 +
                    "]";
            }
        }
        return new TripleFieldExtractorDefinition(extractorDef1, extractorDef2, extractorDef3);
    }

    /**
     * @param <S>  input for all three sides
     * @param <V> left output
     * @param <W> middle output
     * @param <X> right output
     * @return extractor definition
     */
    public static <S, V, W, X> FieldExtractorDefinition<S, ImmutableTriple<V, W, X>> tripleOOO(FieldExtractorDefinition<S, V> extractorDef1,
                                                                                               FieldExtractorDefinition<S, W> extractorDef2,
                                                                                               FieldExtractorDefinition<S, X> extractorDef3) {
        // All three definitions must be non-null.
        checkNull(extractorDef1);
        checkNull(extractorDef2);
        checkNull(extractorDef3);


        // Has the same children and services as triple, but reports no info elements and combines
        // the sides with Extractor.tripleOOO.
        class TripleOOOFieldExtractorDefinition extends FieldExtractorDefinition<S, ImmutableTriple<V, W, X>> {

            private final FieldExtractorDefinition<S, V> extractorDef1;
            private final FieldExtractorDefinition<S, W> extractorDef2;
            private final FieldExtractorDefinition<S, X> extractorDef3;

            public TripleOOOFieldExtractorDefinition(FieldExtractorDefinition<S, V> extractorDef1, FieldExtractorDefinition<S, W> extractorDef2, FieldExtractorDefinition<S, X> extractorDef3) {
                this.extractorDef1 = extractorDef1;
                this.extractorDef2 = extractorDef2;
                this.extractorDef3 = extractorDef3;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Reports an empty tree, so none of the three sides' info elements appear here.
                return Dep.none();
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // All three sides are still declared and built.
                return toImmutableList(
                    new FieldDefId(extractorDef1, scope),
                    new FieldDefId(extractorDef2, scope),
                    new FieldDefId(extractorDef3, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                extractorDef1.getDirectRequiredServices(directRequiredServices);
                extractorDef2.getDirectRequiredServices(directRequiredServices);
                extractorDef3.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, ImmutableTriple<V, W, X>> create(ServiceMap serviceMap,
                                                                 FieldExtractorMap fieldExtractorMap,
                                                                 FieldExtractorScope scope)
                    throws NoSuchObjectException {
                Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
                Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
                Extractor<S, X> extractor3 = fieldExtractorMap.get(extractorDef3, scope);


                // The built sides are combined with Extractor.tripleOOO.
                return Extractor.tripleOOO(extractor1, extractor2, extractor3);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof TripleOOOFieldExtractorDefinition)) {
                    return false;
                }
                TripleOOOFieldExtractorDefinition tooofed = (TripleOOOFieldExtractorDefinition) obj;
                // Structural equality over all three sides.
                return Objects.equals(extractorDef1, tooofed.extractorDef1) &&
                    Objects.equals(extractorDef2, tooofed.extractorDef2) &&
                    Objects.equals(extractorDef3, tooofed.extractorDef3);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef1, extractorDef2, extractorDef3);
            }

            @Override
            public String toString() {
                return "TripleOOOFieldExtractorDefinition[" +
                    "extractorDef1=" + extractorDef1 +
                    ",extractorDef2=" + extractorDef2 +
                    ",extractorDef3=" + extractorDef3 +
                    "]";
            }
        }
        return new TripleOOOFieldExtractorDefinition(extractorDef1, extractorDef2, extractorDef3);
    }

    /**
     * @param extractorDef1 input for left side
     * @param extractorDef2 input for middle side
     * @param <S> input for all three sides
     * @return extractor definition
     */
    public static <S, V, W, X> FieldExtractorDefinition<S, ImmutableTriple<V, W, X>> tripleRRO(FieldExtractorDefinition<S, V> extractorDef1,
                                                                                               FieldExtractorDefinition<S, W> extractorDef2,
                                                                                               FieldExtractorDefinition<S, X> extractorDef3) {
        // All three definitions must be non-null.
        checkNull(extractorDef1);
        checkNull(extractorDef2);
        checkNull(extractorDef3);


        // Has the same children as triple, but reports only the first two sides' info elements and
        // combines the sides with Extractor.tripleRRO.
        class TripleRROFieldExtractorDefinition extends FieldExtractorDefinition<S, ImmutableTriple<V, W, X>> {

            private final FieldExtractorDefinition<S, V> extractorDef1;
            private final FieldExtractorDefinition<S, W> extractorDef2;
            private final FieldExtractorDefinition<S, X> extractorDef3;

            public TripleRROFieldExtractorDefinition(FieldExtractorDefinition<S, V> extractorDef1, FieldExtractorDefinition<S, W> extractorDef2, FieldExtractorDefinition<S, X> extractorDef3) {
                this.extractorDef1 = extractorDef1;
                this.extractorDef2 = extractorDef2;
                this.extractorDef3 = extractorDef3;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // The third side's tree is left out; only the left and middle sides are joined
                // with Dep.and.
                return Dep.and(
                    extractorDef1.getRequiredInfoElementTree(ipfix),
                    extractorDef2.getRequiredInfoElementTree(ipfix));
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // All three sides are still declared as dependencies at the parent's scope.
                return toImmutableList(
                    new FieldDefId(extractorDef1, scope),
                    new FieldDefId(extractorDef2, scope),
                    new FieldDefId(extractorDef3, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                extractorDef1.getDirectRequiredServices(directRequiredServices);
                extractorDef2.getDirectRequiredServices(directRequiredServices);
                extractorDef3.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, ImmutableTriple<V, W, X>> create(ServiceMap serviceMap,
                                                                 FieldExtractorMap fieldExtractorMap,
                                                                 FieldExtractorScope scope)
                    throws NoSuchObjectException {
                Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
                Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
                Extractor<S, X> extractor3 = fieldExtractorMap.get(extractorDef3, scope);


                // The built sides are combined with Extractor.tripleRRO.
                return Extractor.tripleRRO(extractor1, extractor2, extractor3);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof TripleRROFieldExtractorDefinition)) {
                    return false;
                }
                TripleRROFieldExtractorDefinition trrofed = (TripleRROFieldExtractorDefinition) obj;
                // All three sides take part in equality.
                return Objects.equals(extractorDef1, trrofed.extractorDef1) &&
                    Objects.equals(extractorDef2, trrofed.extractorDef2) &&
                    Objects.equals(extractorDef3, trrofed.extractorDef3);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef1, extractorDef2, extractorDef3);
            }

            @Override
            public String toString() {
                return "TripleRROFieldExtractorDefinition[" +
                    "extractorDef1=" + extractorDef1 +
                    ",extractorDef2=" + extractorDef2 +
                    ",extractorDef3=" + extractorDef3 +
                    "]";
            }
        }
        return new TripleRROFieldExtractorDefinition(extractorDef1, extractorDef2, extractorDef3);
    }

    /**
     * @param extractorDef1 input for left side
     * @param extractorDef2 input for middle side
     * @param extractorDef3 input for right side
     * @param <S> input for all three sides
     * @return extractor definition
     */
    public static <S, V, W, X> FieldExtractorDefinition<S, ImmutableTriple<V, W, X>> tripleROO(FieldExtractorDefinition<S, V> extractorDef1,
                                                                                               FieldExtractorDefinition<S, W> extractorDef2,
                                                                                               FieldExtractorDefinition<S, X> extractorDef3) {
        // All three definitions must be non-null.
        checkNull(extractorDef1);
        checkNull(extractorDef2);
        checkNull(extractorDef3);


        // Has the same children as triple, but reports only the first side's info elements and
        // combines the sides with Extractor.tripleROO.
        class TripleROOFieldExtractorDefinition extends FieldExtractorDefinition<S, ImmutableTriple<V, W, X>> {

            private final FieldExtractorDefinition<S, V> extractorDef1;
            private final FieldExtractorDefinition<S, W> extractorDef2;
            private final FieldExtractorDefinition<S, X> extractorDef3;

            public TripleROOFieldExtractorDefinition(FieldExtractorDefinition<S, V> extractorDef1, FieldExtractorDefinition<S, W> extractorDef2, FieldExtractorDefinition<S, X> extractorDef3) {
                this.extractorDef1 = extractorDef1;
                this.extractorDef2 = extractorDef2;
                this.extractorDef3 = extractorDef3;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Only the left side's tree is returned; the middle and right sides' info elements
                // are left out.
                return extractorDef1.getRequiredInfoElementTree(ipfix);
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // All three sides are still declared and built.
                return toImmutableList(
                    new FieldDefId(extractorDef1, scope),
                    new FieldDefId(extractorDef2, scope),
                    new FieldDefId(extractorDef3, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                extractorDef1.getDirectRequiredServices(directRequiredServices);
                extractorDef2.getDirectRequiredServices(directRequiredServices);
                extractorDef3.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, ImmutableTriple<V, W, X>> create(ServiceMap serviceMap,
                                                                 FieldExtractorMap fieldExtractorMap,
                                                                 FieldExtractorScope scope)
                    throws NoSuchObjectException {
                Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
                Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
                Extractor<S, X> extractor3 = fieldExtractorMap.get(extractorDef3, scope);


                // The built sides are combined with Extractor.tripleROO.
                return Extractor.tripleROO(extractor1, extractor2, extractor3);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof TripleROOFieldExtractorDefinition)) {
                    return false;
                }
                TripleROOFieldExtractorDefinition troofed = (TripleROOFieldExtractorDefinition) obj;
                // Structural equality over all three sides.
                return Objects.equals(extractorDef1, troofed.extractorDef1) &&
                    Objects.equals(extractorDef2, troofed.extractorDef2) &&
                    Objects.equals(extractorDef3, troofed.extractorDef3);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef1, extractorDef2, extractorDef3);
            }

            @Override
            public String toString() {
                return "TripleROOFieldExtractorDefinition[" +
                    "extractorDef1=" + extractorDef1 +
                    ",extractorDef2=" + extractorDef2 +
                    ",extractorDef3=" + extractorDef3 +
                    "]";
            }
        }
        return new TripleROOFieldExtractorDefinition(extractorDef1, extractorDef2, extractorDef3);
    }

    /**
     * @param <S> input for all 4 sides
     * @return extractor definition
     */
    public static <S, V, W, X, Y> FieldExtractorDefinition<S, ImmutableTuple4<V, W, X, Y>> tuple4(FieldExtractorDefinition<S, V> extractorDef1,
                                                                                                  FieldExtractorDefinition<S, W> extractorDef2,
                                                                                                  FieldExtractorDefinition<S, X> extractorDef3,
                                                                                                  FieldExtractorDefinition<S, Y> extractorDef4) {
        // All four definitions must be non-null.
        checkNull(extractorDef1);
        checkNull(extractorDef2);
        checkNull(extractorDef3);
        checkNull(extractorDef4);


        // Builds four children from the same source and joins their outputs into an
        // ImmutableTuple4 via Extractor.tuple4.
        class Tuple4FieldExtractorDefinition extends FieldExtractorDefinition<S, ImmutableTuple4<V, W, X, Y>> {

            private final FieldExtractorDefinition<S, V> extractorDef1;
            private final FieldExtractorDefinition<S, W> extractorDef2;
            private final FieldExtractorDefinition<S, X> extractorDef3;
            private final FieldExtractorDefinition<S, Y> extractorDef4;

            public Tuple4FieldExtractorDefinition(FieldExtractorDefinition<S, V> extractorDef1, FieldExtractorDefinition<S, W> extractorDef2, FieldExtractorDefinition<S, X> extractorDef3, FieldExtractorDefinition<S, Y> extractorDef4) {
                this.extractorDef1 = extractorDef1;
                this.extractorDef2 = extractorDef2;
                this.extractorDef3 = extractorDef3;
                this.extractorDef4 = extractorDef4;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Dep.and over all four sides: every side's info elements are required.
                return
                        Dep.and(
                                extractorDef1.getRequiredInfoElementTree(ipfix),
                                extractorDef2.getRequiredInfoElementTree(ipfix),
                                extractorDef3.getRequiredInfoElementTree(ipfix),
                                extractorDef4.getRequiredInfoElementTree(ipfix));


            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // Four dependencies at the parent's scope, in argument order.
                return toImmutableList(
                        new FieldDefId(extractorDef1, scope),
                        new FieldDefId(extractorDef2, scope),
                        new FieldDefId(extractorDef3, scope),
                        new FieldDefId(extractorDef4, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services of all four sides are added.
                extractorDef1.getDirectRequiredServices(directRequiredServices);
                extractorDef2.getDirectRequiredServices(directRequiredServices);
                extractorDef3.getDirectRequiredServices(directRequiredServices);
                extractorDef4.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, ImmutableTuple4<V, W, X, Y>> create(ServiceMap serviceMap,
                                                                    FieldExtractorMap fieldExtractorMap,
                                                                    FieldExtractorScope scope)
                    throws NoSuchObjectException {
                Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
                Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
                Extractor<S, X> extractor3 = fieldExtractorMap.get(extractorDef3, scope);
                Extractor<S, Y> extractor4 = fieldExtractorMap.get(extractorDef4, scope);


                // Handling of null results on any side is decided by Extractor.tuple4.
                return Extractor.tuple4(extractor1, extractor2, extractor3, extractor4);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof Tuple4FieldExtractorDefinition)) {
                    return false;
                }
                Tuple4FieldExtractorDefinition troofed = (Tuple4FieldExtractorDefinition) obj;
                // All four sides must match, position by position.
                return Objects.equals(extractorDef1, troofed.extractorDef1) &&
                        Objects.equals(extractorDef2, troofed.extractorDef2) &&
                        Objects.equals(extractorDef3, troofed.extractorDef3) &&
                        Objects.equals(extractorDef4, troofed.extractorDef4);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef1, extractorDef2, extractorDef3, extractorDef4);
            }

            @Override
            public String toString() {
                return "Tuple4FieldExtractorDefinition[" +
                        "extractorDef1=" + extractorDef1 +
                        ",extractorDef2=" + extractorDef2 +
                        ",extractorDef3=" + extractorDef3 +
                        ",extractorDef4=" + extractorDef4 +
                        "]";
            }
        }
        return new Tuple4FieldExtractorDefinition(extractorDef1, extractorDef2, extractorDef3, extractorDef4);
    }

    /**
     * @param extractorDef1 extractor
     * @param extractorDef2 extractor
     * @param <S> source context type, i.e. type of the object where field is extracted from. This is the same for both extractors.
     * @param <V> value type, i.e. type of the extracted field. This is the same for both extractors.
     * @return extractor definition
     */
    public static <S, V extends Comparable<V>> FieldExtractorDefinition<S, V> max(FieldExtractorDefinition<S, V> extractorDef1,
                                                                                  FieldExtractorDefinition<S, V> extractorDef2) {
        // Both definitions must be non-null; both yield the same Comparable type V.
        checkNull(extractorDef1);
        checkNull(extractorDef2);


        // Builds both children from the same source and keeps the larger result via Extractor.max.
        class MaxFieldExtractorDefinition extends FieldExtractorDefinition<S, V> {

            private final FieldExtractorDefinition<S, V> extractorDef1;
            private final FieldExtractorDefinition<S, V> extractorDef2;

            public MaxFieldExtractorDefinition(FieldExtractorDefinition<S, V> extractorDef1, FieldExtractorDefinition<S, V> extractorDef2) {
                this.extractorDef1 = extractorDef1;
                this.extractorDef2 = extractorDef2;

            }

            @Override
            public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
                // Dep.or, as for withFallback: the info elements of either side are enough.
                return
                        Dep.or(
                                extractorDef1.getRequiredInfoElementTree(ipfix),
                                extractorDef2.getRequiredInfoElementTree(ipfix));
            }

            @Override
            public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
                // Both sides are declared at the parent's scope, first before second.
                return toImmutableList(
                        new FieldDefId(extractorDef1, scope),
                        new FieldDefId(extractorDef2, scope));
            }

            @Override
            protected void getDirectRequiredServices(Set<Sid<?>> directRequiredServices) {
                // Services of both sides are added.
                extractorDef1.getDirectRequiredServices(directRequiredServices);
                extractorDef2.getDirectRequiredServices(directRequiredServices);
            }

            @Override
            public Extractor<S, V> create(ServiceMap serviceMap,
                                          FieldExtractorMap fieldExtractorMap,
                                          FieldExtractorScope scope)
                    throws NoSuchObjectException {
                Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
                Extractor<S, V> extractor2 = fieldExtractorMap.get(extractorDef2, scope);


                // The comparison, and what happens when one side yields null, are decided by
                // Extractor.max.
                return Extractor.max(extractor1, extractor2);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof MaxFieldExtractorDefinition)) {
                    return false;
                }
                MaxFieldExtractorDefinition mfed = (MaxFieldExtractorDefinition) obj;
                // Equality depends on order: max(a, b) and max(b, a) are different definitions
                // even though they may give the same values.
                return Objects.equals(extractorDef1, mfed.extractorDef1) &&
                        Objects.equals(extractorDef2, mfed.extractorDef2);
            }

            @Override
            public int hashCode() {
                return Objects.hash(extractorDef1, extractorDef2);
            }

            @Override
            public String toString() {
                return "MaxFieldExtractorDefinition[" +
                        "extractorDef1=" + extractorDef1 +
                        ",extractorDef2=" + extractorDef2 +
                        "]";
            }
        }
        return new MaxFieldExtractorDefinition(extractorDef1, extractorDef2);
    }

}
