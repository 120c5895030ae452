/*
 * Describes how to build portable field extractors and combines those descriptions through static
 * and instance factories for chaining, fallback, filtering, branching, tuples and max. Each
 * combinator is a local subclass that keeps its child definitions in final fields. From those
 * children it reports a Dep tree of NetFlow or IPFIX info elements, the (definition, scope) pairs
 * it depends on, and the service ids it needs. Its two create methods then fetch the already-built
 * children from a FieldExtractorMap under those same scopes and join them into one
 * PortableExtractor or Extractor. Equality and hashing follow the child definitions.
 */
package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.ImmutableTuple4;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.service.ServiceMap;
import com.melritix.commons.service.ServiceMapImpl;
import com.melritix.commons.service.Sid;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.dep.Dep;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.PortableExtractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class PortableFieldExtractorDefinition<S, V> extends FieldExtractorDefinition<S, V> {
   /**
    * Narrows the superclass return type to PortableExtractor, so each subclass must build the
    * portable form here. Parents below fetch their children with fieldExtractorMap.getPortable,
    * which matches this narrower type. The plain path uses fieldExtractorMap.get instead.
    */
   @Override
   public abstract PortableExtractor<S, V> create(
         ServiceMap serviceMap,
         FieldExtractorMap fieldExtractorMap,
         FieldExtractorScope scope
   ) throws NoSuchObjectException;

   /**
    * Builds the plain Extractor form, with children fetched through fieldExtractorMap.get rather
    * than getPortable. The return type stays Extractor, so an override may return either a
    * PortableExtractor, which the leaf and switchOn overrides do, or a plain Extractor built from
    * plain children.
    */
   @Override
   public abstract Extractor<S, V> createAssumeDependenciesAreNonPortable(
         ServiceMap serviceMap,
         FieldExtractorMap fieldExtractorMap,
         FieldExtractorScope scope
   ) throws NoSuchObjectException;

   /**
    * Resolves this definition with no caller-supplied service map. The null passed on is replaced
    * inside resolve(ServiceMap) by a new ServiceMapImpl, so resolve() and resolve(null) take
    * exactly the same path.
    */
   @Override
   public PortableExtractor<S, V> resolve() throws NoSuchObjectException {
      return resolve(null);
   }

   /**
    * Builds this definition as a standalone root. A fresh FieldExtractorResolver receives only
    * this definition, resolves and builds it with a new FieldExtractorContext and the given
    * service map, and the result is read back from BuiltFieldExtractors using this same object as
    * the key. No resolver state survives the call, so each call builds again from scratch.
    */
   @Override
   public PortableExtractor<S, V> resolve(ServiceMap serviceMap) throws NoSuchObjectException {
      // A null map is accepted here rather than rejected, and a newly constructed ServiceMapImpl
      // stands in for it. Nothing else in this method checks the argument.
      if (serviceMap == null)
         serviceMap = new ServiceMapImpl();

      FieldExtractorResolver resolver = new FieldExtractorResolver();
      // Only the root is added to the resolver. Reaching the children listed by getDependencies
      // and building them before the root is left to resolveAndBuild.
      resolver.add(this);
      BuiltFieldExtractors built = resolver.resolveAndBuild(new FieldExtractorContext(), serviceMap);
      // The unchecked cast assumes the entry built for this definition is a PortableExtractor. The
      // lookup uses this, the same object added to the resolver two lines above.
      return (PortableExtractor<S,V>) built.getExtractor(this);
   }




   /**
    * Wraps a ready extractor with no info-element requirements and with caching allowed. For
    * example, forExtractor(x) is the same call as forExtractor(x, Dep.none(), Dep.none(), true),
    * reached through the two-argument overload.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> forExtractor(PortableExtractor<S, V> extractor) {
      return forExtractor(extractor, true);
   }

   /**
    * Same as the single-argument form, but lets the caller turn caching off. The identity, isNull,
    * isNotNull and extractValue factories use this overload with false, while forFunction, isEqual
    * and isNotEqual reach true through the single-argument form.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> forExtractor(
         PortableExtractor<S, V> extractor,
         boolean allowCaching
   ) {
      return forExtractor(extractor, Dep.none(), Dep.none(), allowCaching);
   }




   /**
    * Wraps a ready extractor that needs the given NetFlow and IPFIX info-element trees, keeping
    * caching allowed. The two trees are stored unchanged and are reported as given by
    * getRequiredInfoElementTree.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> forExtractor(
         PortableExtractor<S, V> extractor,
         Dep<InfoElementId> netflowRequiredInfoElements,
         Dep<InfoElementId> ipfixRequiredInfoElements) {
      return forExtractor(extractor, netflowRequiredInfoElements, ipfixRequiredInfoElements, true);
   }


   /**
    * Central factory for wrapping an already built PortableExtractor. Every other forExtractor
    * overload, and the function, constant, equality and null-test factories, end here.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> forExtractor(
         PortableExtractor<S, V> extractor,
         Dep<InfoElementId> netflowRequiredInfoElements,
         Dep<InfoElementId> ipfixRequiredInfoElements,
         boolean allowCaching
   ) {
      // All three object arguments go through checkNull before the local class is built.
      // allowCaching is a primitive and needs no check.
      ValidationUtils.checkNull(extractor);
      ValidationUtils.checkNull(netflowRequiredInfoElements);
      ValidationUtils.checkNull(ipfixRequiredInfoElements);

      // Leaf definition with no child definitions. The two Dep trees and allowCaching are captured
      // from the enclosing method's parameters, while only the extractor is held as a field. As a
      // result, equals, hashCode and toString look at the extractor alone.
      class ForExtractorFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final PortableExtractor<S, V> extractor;

         /**
          * The field shadows the enclosing parameter of the same name, and both hold the same
          * object since the factory passes that parameter in.
          */
         public ForExtractorFieldExtractorDefinition(PortableExtractor<S, V> extractor) {
            this.extractor = extractor;
         }

         /**
          * Chooses the captured tree by protocol. getRequiredInfoElementTree(true) returns
          * ipfixRequiredInfoElements, and false returns netflowRequiredInfoElements, with no
          * merging of the two.
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return ipfix ? ipfixRequiredInfoElements : netflowRequiredInfoElements;
         }

         /**
          * A leaf has no dependencies. The resolver has nothing to build first, and neither create
          * method consults fieldExtractorMap.
          */
         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.emptyImmutableList();
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            // Nothing to do.
         }

         /**
          * Returns the flag captured from the factory call, not a field, so it is fixed for the
          * life of the instance.
          */
         @Override
         public boolean isAllowCaching() {
            return allowCaching;
         }

         /**
          * Returns the stored extractor whatever serviceMap, fieldExtractorMap or scope are
          * passed, so each build of this definition hands back that one extractor object.
          */
         @Override
         public PortableExtractor<S, V> create(ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap,
                                               FieldExtractorScope scope) throws NoSuchObjectException {
            // The underlying extractor is already fully built. Nothing
            // extra to do.
            return extractor;
         }

         /**
          * Also returns the stored portable extractor. Since PortableExtractor is an Extractor
          * subtype, the override may narrow the return type, and both create paths yield the
          * identical object.
          */
         @Override
         public PortableExtractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap, FieldExtractorScope scope)
            throws NoSuchObjectException
         {
            // The underlying extractor is already fully built. Nothing
            // extra to do.
            return extractor;
         }

         /**
          * Equal only to another instance of this same local class whose stored extractor is
          * equal. Generic arguments are erased at run time, so the instanceof test cannot tell
          * apart wrappers created with different S or V.
          */
         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof ForExtractorFieldExtractorDefinition)) return false;
            ForExtractorFieldExtractorDefinition fefed = (ForExtractorFieldExtractorDefinition) o;
            return Objects.equals(extractor, fefed.extractor);
         }

         @Override
         public int hashCode() {
            // Hashes the stored extractor only, in step with equals, so equal wrappers give equal
            // hash codes.
            return Objects.hash(extractor);
         }

         @Override
         public String toString() {
            return "ForExtractorFieldExtractorDefinition[extractor=" + extractor + "]";
         }
      }

      return new ForExtractorFieldExtractorDefinition(extractor);
   }


   /**
    * Adapts a serializable function to a definition through PortableExtractor.forFunction.
    * proxyIdentity is handed on unchanged. The result allows caching and requires no info elements
    * for either protocol.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> forFunction(
         SerializableFunction<S, V> function,
         Object proxyIdentity) {
      return forExtractor(PortableExtractor.forFunction(function, proxyIdentity));
   }

   /**
    * Like forFunction, but built on PortableExtractor.extractOrNull. This overload allows caching.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> extractOrNull(
         SerializableFunction<S, V> function,
         Object proxyIdentity) {
      return extractOrNull(function, proxyIdentity, true);
   }

   /**
    * Lets the caller choose caching for the extractOrNull form. Requirements stay Dep.none() for
    * both protocols, because the two-argument forExtractor supplies them.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> extractOrNull(
         SerializableFunction<S, V> function,
         Object proxyIdentity,
         boolean allowCaching) {
      return forExtractor(PortableExtractor.extractOrNull(function, proxyIdentity), allowCaching);
   }

   /**
    * Identity extractor with caching turned off, typed so that source and value are the same S.
    */
   public static <S> PortableFieldExtractorDefinition<S, S> identity() {
      return forExtractor(PortableExtractor.identity(), false);
   }

   /**
    * Chains this definition with one whose input accepts this definition's value type V. After
    * checking the argument, it delegates to the private static form with this as the first part.
    */
   public <V2> PortableFieldExtractorDefinition<S, V2> andThen(PortableFieldExtractorDefinition<? super V, V2> nextExtractorDef) {
      ValidationUtils.checkNull(nextExtractorDef);
      return andThen(this, nextExtractorDef);
   }

   /**
    * Builds a definition whose extractor feeds the value of extractorDef1 into extractorDef2. The
    * second definition's input type is a supertype of V, which is what lets it take the first
    * one's output.
    */
   private static <S, V, V2> PortableFieldExtractorDefinition<S, V2> andThen(
         PortableFieldExtractorDefinition<S,V> extractorDef1,
         PortableFieldExtractorDefinition<? super V, V2> extractorDef2) {
      ValidationUtils.checkNull(extractorDef1);
      ValidationUtils.checkNull(extractorDef2);

      // Sequential chain of two definitions. The second one is listed and fetched under
      // scope.child(extractorDef1) instead of the parent scope, so its FieldDefId differs from the
      // one the same definition would get if used directly at scope.
      class AndThenFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V2> {
         private final PortableFieldExtractorDefinition<S,V> extractorDef1;
         private final PortableFieldExtractorDefinition<? super V, V2> extractorDef2;

         public AndThenFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S,V> extractorDef1,
               PortableFieldExtractorDefinition<? super V, V2> extractorDef2) {
            this.extractorDef1 = extractorDef1;
            this.extractorDef2 = extractorDef2;
         }

         /**
          * Joins both trees with Dep.and in order, first then second. For example, if the first
          * part needs tree A and the second needs B for the chosen protocol, the result is
          * Dep.and(A, B).
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.and(extractorDef1.getRequiredInfoElementTree(ipfix), extractorDef2.getRequiredInfoElementTree(ipfix));
         }

         /**
          * Lists (extractorDef1, scope) and then (extractorDef2, scope.child(extractorDef1)).
          * These are exactly the keys that create and createAssumeDependenciesAreNonPortable pass
          * to fieldExtractorMap, so changing a scope here requires the same change in both of
          * them.
          */
         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(extractorDef1, scope),
                  new FieldDefId<>(extractorDef2, scope.child(extractorDef1)));
         }

         /**
          * Adds the services of both children straight into the set the caller passes in; this
          * method keeps no set of its own. A service id shared by both children lands once, by Set
          * rules.
          */
         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            extractorDef1.getDirectRequiredServices(services);
            extractorDef2.getDirectRequiredServices(services);
         }

         /**
          * Requires non-null serviceMap and fieldExtractorMap. It then fetches the two prebuilt
          * portable children under the scopes listed in getDependencies and joins them with the
          * first extractor's andThen.
          */
         @Override
         public PortableExtractor<S, V2> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope) throws NoSuchObjectException {
            ValidationUtils.checkNull(serviceMap);
            ValidationUtils.checkNull(fieldExtractorMap);

            PortableExtractor<S, V> extractor1 = fieldExtractorMap.getPortable(extractorDef1, scope);
            // The child scope must be built from the same extractorDef1 object used in
            // getDependencies, or this lookup key would not match the listed one.
            PortableExtractor<? super V, V2> extractor2 = fieldExtractorMap.getPortable(extractorDef2, scope.child(extractorDef1));
            return extractor1.andThen(extractor2);
         }

         /**
          * Same assembly for the plain form. Children come from fieldExtractorMap.get as Extractor
          * values and are joined with Extractor.andThen, under the same two scopes.
          */
         @Override
         public Extractor<S, V2> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope) throws NoSuchObjectException {
            ValidationUtils.checkNull(serviceMap);
            ValidationUtils.checkNull(fieldExtractorMap);

            Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
            Extractor<? super V, V2> extractor2 = fieldExtractorMap.get(extractorDef2, scope.child(extractorDef1));
            return extractor1.andThen(extractor2);
         }

         /**
          * Structural equality over both child definitions in order. Swapping them gives a
          * different definition, since only the second one reads the first's output.
          */
         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof AndThenFieldExtractorDefinition)) return false;
            AndThenFieldExtractorDefinition atfed = (AndThenFieldExtractorDefinition) o;
            return Objects.equals(extractorDef1, atfed.extractorDef1)
                  && Objects.equals(extractorDef2, atfed.extractorDef2);
         }

         @Override
         public int hashCode() {
            // Hashes both children in the same order that equals compares them.
            return Objects.hash(extractorDef1, extractorDef2);
         }

         @Override
         public String toString() {
            return "AndThenFieldExtractorDefinition[extractorDef1=" + extractorDef1 + ",extractorDef2=" + extractorDef2 + "]";
         }
      }

      return new AndThenFieldExtractorDefinition(extractorDef1, extractorDef2);
   }


   /**
    * Instance shortcut for compose(this, next), where the next definition accepts this
    * definition's value type. The argument is checked before delegating.
    */
   public <V2> PortableFieldExtractorDefinition<S, V2> compose(PortableFieldExtractorDefinition<? super V, V2> nextExtractorDef) {
      ValidationUtils.checkNull(nextExtractorDef);
      return compose(this, nextExtractorDef);
   }

   /**
    * Static composition in which the first definition's output type, S2 or a subtype of it, is the
    * second definition's input. It mirrors the andThen combinator in its trees, dependencies and
    * scopes, but assembles the result with PortableExtractor.compose and Extractor.compose instead
    * of instance andThen.
    */
   public static <S, S2, V> PortableFieldExtractorDefinition<S, V> compose(
         PortableFieldExtractorDefinition<S, ? extends S2> extractorDef1,
         PortableFieldExtractorDefinition<S2, V> extractorDef2) {
      ValidationUtils.checkNull(extractorDef1);
      ValidationUtils.checkNull(extractorDef2);

      class ComposeFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final PortableFieldExtractorDefinition<S, ? extends S2> extractorDef1;
         private final PortableFieldExtractorDefinition<S2, V> extractorDef2;

         public ComposeFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, ? extends S2> extractorDef1,
               PortableFieldExtractorDefinition<S2, V> extractorDef2) {
            this.extractorDef1 = extractorDef1;
            this.extractorDef2 = extractorDef2;
         }

         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            // Dep.and of both trees, as in andThen. For example, trees A and B give Dep.and(A, B).
            return Dep.and(extractorDef1.getRequiredInfoElementTree(ipfix), extractorDef2.getRequiredInfoElementTree(ipfix));
         }

         /**
          * As in andThen, the second child sits under scope.child(extractorDef1). With scope s,
          * the keys are (def1, s) and (def2, s.child(def1)), and both create methods look children
          * up under exactly those keys.
          */
         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(extractorDef1, scope),
                  new FieldDefId<>(extractorDef2, scope.child(extractorDef1)));
         }

         /**
          * Gathers the services of both children into the caller's set.
          */
         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            extractorDef1.getDirectRequiredServices(services);
            extractorDef2.getDirectRequiredServices(services);
         }

         /**
          * Checks both maps for null, then fetches both portable children under the keys from
          * getDependencies and combines them with the static PortableExtractor.compose.
          */
         @Override
         public PortableExtractor<S, V> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope) throws NoSuchObjectException {
            ValidationUtils.checkNull(serviceMap);
            ValidationUtils.checkNull(fieldExtractorMap);

            PortableExtractor<S, ? extends S2> extractor1 = fieldExtractorMap.getPortable(extractorDef1, scope);
            PortableExtractor<S2, V> extractor2 = fieldExtractorMap.getPortable(extractorDef2, scope.child(extractorDef1));
            return PortableExtractor.compose(extractor1, extractor2);
         }

         /**
          * Plain form that applies Extractor.compose to the children from fieldExtractorMap.get.
          * It performs the same null checks on serviceMap and fieldExtractorMap as the portable
          * path.
          */
         @Override
         public Extractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope) throws NoSuchObjectException {
            ValidationUtils.checkNull(serviceMap);
            ValidationUtils.checkNull(fieldExtractorMap);

            Extractor<S, ? extends S2> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
            Extractor<S2, V> extractor2 = fieldExtractorMap.get(extractorDef2, scope.child(extractorDef1));
            return Extractor.compose(extractor1, extractor2);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof ComposeFieldExtractorDefinition)) return false;
            ComposeFieldExtractorDefinition cfed = (ComposeFieldExtractorDefinition) o;
            return Objects.equals(extractorDef1, cfed.extractorDef1)
                  && Objects.equals(extractorDef2, cfed.extractorDef2);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDef1, extractorDef2);
         }

         @Override
         public String toString() {
            return "ComposeFieldExtractorDefinition[extractorDef1=" + extractorDef1 + ",extractorDef2=" + extractorDef2 + "]";
         }
      }

      return new ComposeFieldExtractorDefinition(extractorDef1, extractorDef2);
   }

   /**
    * Builds withFallback(this, extractorDef) after checking the argument. This definition is
    * passed as the first child, so its tree, dependency and extractor come first in every list the
    * result produces.
    */
   public PortableFieldExtractorDefinition<S, V> orElse(PortableFieldExtractorDefinition<? super S, ? extends V> extractorDef) {
      ValidationUtils.checkNull(extractorDef);
      return withFallback(this, extractorDef);
   }

   /**
    * Pairs a definition with a second one of compatible type. Both children are listed as
    * dependencies and resolved under the same scope, and their requirements are joined with Dep.or
    * rather than Dep.and.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> withFallback(
         PortableFieldExtractorDefinition<S, V> extractorDef1,
         PortableFieldExtractorDefinition<? super S, ? extends V> extractorDef2
   ) {
      ValidationUtils.checkNull(extractorDef1);
      ValidationUtils.checkNull(extractorDef2);

      class WithFallbackFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final PortableFieldExtractorDefinition<S, V> extractorDef1;
         private final PortableFieldExtractorDefinition<? super S, ? extends V> extractorDef2;

         public WithFallbackFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> extractorDef1,
               PortableFieldExtractorDefinition<? super S, ? extends V> extractorDef2
         ) {
            this.extractorDef1 = extractorDef1;
            this.extractorDef2 = extractorDef2;
         }

         /**
          * Joins the trees with Dep.or, unlike andThen and compose, which use Dep.and. For
          * example, if the first child needs A and the second needs B, the result is Dep.or(A, B).
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.or(
                  extractorDef1.getRequiredInfoElementTree(ipfix),
                  extractorDef2.getRequiredInfoElementTree(ipfix)
            );
         }

         /**
          * Both children share the parent scope, and no child scope is created, unlike in andThen
          * and compose. For example, with scope s the keys are (def1, s) and (def2, s).
          */
         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(extractorDef1, scope),
                  new FieldDefId<>(extractorDef2, scope));
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            extractorDef1.getDirectRequiredServices(services);
            extractorDef2.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, V> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope) throws NoSuchObjectException
         {
            // Fetches both portable children under scope, the same keys getDependencies lists, and
            // joins them with PortableExtractor.withFallback, first child first.
            PortableExtractor<S, V> extractor1 = fieldExtractorMap.getPortable(extractorDef1, scope);
            PortableExtractor<? super S, ? extends V> extractor2 = fieldExtractorMap.getPortable(extractorDef2, scope);
            return PortableExtractor.withFallback(extractor1, extractor2);
         }

         @Override
         public Extractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap, FieldExtractorScope scope)
               throws NoSuchObjectException
         {
            // Plain counterpart that uses fieldExtractorMap.get and Extractor.withFallback with
            // the same keys and order.
            Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
            Extractor<? super S, ? extends V> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
            return Extractor.withFallback(extractor1, extractor2);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof WithFallbackFieldExtractorDefinition)) return false;
            WithFallbackFieldExtractorDefinition wffed = (WithFallbackFieldExtractorDefinition) o;
            return Objects.equals(extractorDef1, wffed.extractorDef1)
                  && Objects.equals(extractorDef2, wffed.extractorDef2);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDef1, extractorDef2);
         }

         @Override
         public String toString() {
            return "WithFallbackFieldExtractorDefinition[extractorDef1=" + extractorDef1 + ",extractorDef2=" + extractorDef2 +"]";
         }
      }

      return new WithFallbackFieldExtractorDefinition(extractorDef1, extractorDef2);
   }


   /**
    * Overrides the superclass method so the result stays a portable definition. It delegates to
    * the static form with this as the source definition.
    */
   @Override
   public <V2> PortableFieldExtractorDefinition<S, V2> andThenValue(V2 value) {
      return andThenValue(this, value);
   }

   /**
    * Builds a definition whose extractor is the inner extractor's andThenValue(value). Only
    * extractorDef is null-checked, so value may be null, and the Objects.equals and Objects.hash
    * calls below handle that.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> andThenValue(
         PortableFieldExtractorDefinition<S, ?> extractorDef,
         V value) {
      ValidationUtils.checkNull(extractorDef);

      class AndThenValueFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final PortableFieldExtractorDefinition<S, ?> extractorDef;
         private final V value;

         public AndThenValueFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, ?> extractorDef, V value) {
            this.extractorDef = extractorDef;
            this.value = value;
         }

         /**
          * The inner definition stays the only dependency, so its tree is reported unchanged for
          * both protocols.
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return extractorDef.getRequiredInfoElementTree(ipfix);
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(new FieldDefId<>(extractorDef, scope));
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            // Only the inner definition contributes services; the fixed value adds none.
            extractorDef.getDirectRequiredServices(services);
         }

         /**
          * Caching is off for this combinator, whatever the inner definition allows.
          */
         @Override
         public boolean isAllowCaching() {
            return false;
         }

         /**
          * Checks both maps for null and fetches the inner portable extractor under the unchanged
          * scope. Its value type is a wildcard, since only the fixed value's type V appears in the
          * result.
          */
         @Override
         public PortableExtractor<S, V> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope) throws NoSuchObjectException {
            ValidationUtils.checkNull(serviceMap);
            ValidationUtils.checkNull(fieldExtractorMap);

            PortableExtractor<S, ?> extractor = fieldExtractorMap.getPortable(extractorDef, scope);
            return extractor.andThenValue(value);
         }

         @Override
         public Extractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap, FieldExtractorScope scope) throws NoSuchObjectException {
            ValidationUtils.checkNull(serviceMap);
            ValidationUtils.checkNull(fieldExtractorMap);

            Extractor<S,?> extractor = fieldExtractorMap.get(extractorDef, scope);
            return extractor.andThenValue(value);
         }

         /**
          * Equality includes the fixed value, compared with Objects.equals, so two instances built
          * with null values over equal inner definitions match.
          */
         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof AndThenValueFieldExtractorDefinition)) return false;
            AndThenValueFieldExtractorDefinition atvfed = (AndThenValueFieldExtractorDefinition) o;
            return Objects.equals(extractorDef, atvfed.extractorDef)
                  && Objects.equals(value, atvfed.value);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDef, value);
         }

         @Override
         public String toString() {
            return "AndThenValueFieldExtractorDefinition[extractorDef=" + extractorDef + ",value=" + value + "]";
         }
      }

      return new AndThenValueFieldExtractorDefinition(extractorDef, value);
   }

   /**
    * Portable override of orElseValue. It delegates to the static form with this as the inner
    * definition.
    */
   @Override
   public PortableFieldExtractorDefinition<S, V> orElseValue(V value) {
      return orElseValue(this, value);
   }

   /**
    * Builds a definition whose extractor is the inner extractor's orElseValue(value). Only
    * extractorDef is null-checked.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> orElseValue(
         PortableFieldExtractorDefinition<S, V> extractorDef,
         V value) {
      ValidationUtils.checkNull(extractorDef);

      class OrElseValueExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final PortableFieldExtractorDefinition<S, V> extractorDef;
         private final V value;

         public OrElseValueExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> extractorDef, V value) {
            this.extractorDef = extractorDef;
            this.value = value;
         }

         /**
          * Reports no required info elements for either protocol, even though the inner definition
          * is a dependency. A parent combining this branch therefore receives Dep.none() for it.
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.none();
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(new FieldDefId<>(extractorDef, scope));
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            extractorDef.getDirectRequiredServices(services);
         }

         /**
          * Caching is off here, as it is in andThenValue.
          */
         @Override
         public boolean isAllowCaching() {
            return false;
         }

         /**
          * Fetches the inner portable extractor under the unchanged scope and wraps it with
          * orElseValue.
          */
         @Override
         public PortableExtractor<S, V> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope) throws NoSuchObjectException {
            PortableExtractor<S, V> extractor = fieldExtractorMap.getPortable(extractorDef, scope);
            return extractor.orElseValue(value);
         }

         @Override
         public Extractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap, FieldExtractorScope scope) throws NoSuchObjectException {
            Extractor<S,V> extractor = fieldExtractorMap.get(extractorDef, scope);
            return extractor.orElseValue(value);
         }

         /**
          * Equal when both the inner definition and the fallback value match. For example,
          * orElseValue(d, 0) equals another orElseValue(d, 0), but orElseValue(d, 1) does not.
          */
         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof OrElseValueExtractorDefinition)) return false;
            OrElseValueExtractorDefinition oeved = (OrElseValueExtractorDefinition) o;
            return Objects.equals(extractorDef, oeved.extractorDef)
                  && Objects.equals(value, oeved.value);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDef, value);
         }

         @Override
         public String toString() {
            return "OrElseValueExtractorDefinition[extractorDef=" + extractorDef + ",value=" + value + "]";
         }
      }

      return new OrElseValueExtractorDefinition(extractorDef, value);
   }




   /**
    * Predicate definition built from PortableExtractor.isEqual. value goes through checkNull
    * first, and the result allows caching because it uses the single-argument forExtractor.
    */
   public static <S> PortableFieldExtractorDefinition<S, Boolean> isEqual(Object value) {
      ValidationUtils.checkNull(value);
      return forExtractor(PortableExtractor.isEqual(value));
   }


   /**
    * Counterpart built from PortableExtractor.isNotEqual, with the same null check and the same
    * caching setting.
    */
   public static <S> PortableFieldExtractorDefinition<S, Boolean> isNotEqual(Object value) {
      ValidationUtils.checkNull(value);
      return forExtractor(PortableExtractor.isNotEqual(value));
   }

   /**
    * Wraps a Boolean definition so that its extractor is passed through PortableExtractor.negate
    * or Extractor.negate. The wrapped definition is its only dependency, under the same scope.
    */
   public static <S> PortableFieldExtractorDefinition<S, Boolean> negate(
         PortableFieldExtractorDefinition<S, Boolean> definition) {
      ValidationUtils.checkNull(definition);

      class NegateFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, Boolean> {
         private final PortableFieldExtractorDefinition<S, Boolean> definition;

         public NegateFieldExtractorDefinition(PortableFieldExtractorDefinition<S, Boolean> definition) {
            this.definition = definition;
         }

         /**
          * The tree is the wrapped definition's own, for both protocols.
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return definition.getRequiredInfoElementTree(ipfix);
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(new FieldDefId<>(definition, scope));
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            definition.getDirectRequiredServices(services);
         }

         /**
          * Caching is off for the negated form, regardless of the wrapped definition.
          */
         @Override
         public boolean isAllowCaching() {
            return false;
         }

         /**
          * Applies the static PortableExtractor.negate to the child found under scope. The plain
          * path below does the same with Extractor.negate.
          */
         @Override
         public PortableExtractor<S, Boolean> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope) throws NoSuchObjectException {
            PortableExtractor<S, Boolean> extractor = fieldExtractorMap.getPortable(definition, scope);
            return PortableExtractor.negate(extractor);
         }

         @Override
         public Extractor<S, Boolean> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap, FieldExtractorScope scope) throws NoSuchObjectException {
            Extractor<S, Boolean> extractor = fieldExtractorMap.get(definition, scope);
            return Extractor.negate(extractor);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof NegateFieldExtractorDefinition)) return false;
            NegateFieldExtractorDefinition frfed = (NegateFieldExtractorDefinition) o;
            return Objects.equals(definition, frfed.definition);
         }

         @Override
         public int hashCode() {
            return Objects.hash(definition);
         }

         @Override
         public String toString() {
            return "NegateFieldExtractorDefinition[definition=" + definition + "]";
         }
      }

      return new NegateFieldExtractorDefinition(definition);
   }


   /**
    * Null test as a predicate definition with caching off. isNotNull below is built the same way
    * from PortableExtractor.isNotNull.
    */
   public static <S> PortableFieldExtractorDefinition<S, Boolean> isNull() {
      return forExtractor(PortableExtractor.isNull(), false);
   }

   public static <S> PortableFieldExtractorDefinition<S, Boolean> isNotNull() {
      return forExtractor(PortableExtractor.isNotNull(), false);
   }


   /**
    * Gates this definition on a predicate that reads the same source S. It delegates to the
    * private static form, which performs the null checks.
    */
   public PortableFieldExtractorDefinition<S, V> prefilterAccept(
         PortableFieldExtractorDefinition<? super S, Boolean> predicateDef) {
      return prefilterAccept(this, predicateDef);
   }

   /**
    * Both arguments are checked. The predicate accepts any supertype of S, so a predicate written
    * for a wider source type also fits.
    */
   private static <S, V> PortableFieldExtractorDefinition<S, V> prefilterAccept(
         PortableFieldExtractorDefinition<S, V> definition,
         PortableFieldExtractorDefinition<? super S, Boolean> predicateDef) {
      ValidationUtils.checkNull(definition);
      ValidationUtils.checkNull(predicateDef);

      class PreFilterAcceptFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final PortableFieldExtractorDefinition<S, V> definition;
         private final PortableFieldExtractorDefinition<? super S, Boolean> predicateDef;

         public PreFilterAcceptFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> definition,
               PortableFieldExtractorDefinition<? super S, Boolean> predicateDef) {
            this.definition = definition;
            this.predicateDef = predicateDef;
         }

         /**
          * Joins the predicate and definition trees with Dep.and, predicate first. For example, if
          * the predicate needs P and the definition needs D, the result is Dep.and(P, D).
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.and(
                  predicateDef.getRequiredInfoElementTree(ipfix),
                  definition.getRequiredInfoElementTree(ipfix));
         }

         /**
          * Both children resolve under the parent scope. The listed pairs (predicateDef, scope)
          * and (definition, scope) are the ones both create methods fetch.
          */
         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(predicateDef, scope),
                  new FieldDefId<>(definition, scope));
         }

         /**
          * Services from both children go into the caller's set. The order in which they are added
          * differs from the dependency list.
          */
         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            definition.getDirectRequiredServices(services);
            predicateDef.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, V> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            // Fetches the predicate and the definition as portable extractors, then calls
            // prefilterAccept on the definition's extractor with the predicate.
            PortableExtractor<? super S, Boolean> predicate = fieldExtractorMap.getPortable(predicateDef, scope);
            PortableExtractor<S, V> extractor = fieldExtractorMap.getPortable(definition, scope);
            return extractor.prefilterAccept(predicate);
         }

         @Override
         public Extractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            // Plain form that uses fieldExtractorMap.get under the same keys, then the Extractor's
            // prefilterAccept.
            Extractor<? super S, Boolean> predicate = fieldExtractorMap.get(predicateDef, scope);
            Extractor<S, V> extractor = fieldExtractorMap.get(definition, scope);
            return extractor.prefilterAccept(predicate);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof PreFilterAcceptFieldExtractorDefinition)) return false;
            PreFilterAcceptFieldExtractorDefinition pfafed = (PreFilterAcceptFieldExtractorDefinition) o;
            return Objects.equals(definition, pfafed.definition)
                  && Objects.equals(predicateDef, pfafed.predicateDef);
         }

         @Override
         public int hashCode() {
            return Objects.hash(definition, predicateDef);
         }

         @Override
         public String toString() {
            return "PreFilterAcceptFieldExtractorDefinition[definition=" + definition + ",predicateDef=" + predicateDef + "]";
         }
      }

      return new PreFilterAcceptFieldExtractorDefinition(definition, predicateDef);
   }


   /**
    * Instance entry for the rejecting prefilter. It delegates to the private static form, which
    * checks both arguments.
    */
   public PortableFieldExtractorDefinition<S, V> prefilterReject(
         PortableFieldExtractorDefinition<? super S, Boolean> predicateDef) {
      return prefilterReject(this, predicateDef);
   }

   private static <S, V> PortableFieldExtractorDefinition<S, V> prefilterReject(
         PortableFieldExtractorDefinition<S, V> definition,
         PortableFieldExtractorDefinition<? super S, Boolean> predicateDef) {
      ValidationUtils.checkNull(definition);
      ValidationUtils.checkNull(predicateDef);

      class PreFilterRejectFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final PortableFieldExtractorDefinition<S, V> definition;
         private final PortableFieldExtractorDefinition<? super S, Boolean> predicateDef;

         public PreFilterRejectFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> definition,
               PortableFieldExtractorDefinition<? super S, Boolean> predicateDef) {
            this.definition = definition;
            this.predicateDef = predicateDef;
         }

         /**
          * Unlike prefilterAccept, only the definition's tree is reported and the predicate's
          * elements are not added. The predicate is still a dependency, and its services are still
          * gathered.
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return definition.getRequiredInfoElementTree(ipfix);
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(predicateDef, scope),
                  new FieldDefId<>(definition, scope));
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            predicateDef.getDirectRequiredServices(services);
            definition.getDirectRequiredServices(services);
         }

         /**
          * Assembles the result with prefilterReject on the definition's extractor. The predicate
          * is fetched first, under the same scope.
          */
         @Override
         public PortableExtractor<S, V> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            PortableExtractor<? super S, Boolean> predicate = fieldExtractorMap.getPortable(predicateDef, scope);
            PortableExtractor<S, V> extractor = fieldExtractorMap.getPortable(definition, scope);
            return extractor.prefilterReject(predicate);
         }

         @Override
         public Extractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            Extractor<? super S, Boolean> predicate = fieldExtractorMap.get(predicateDef, scope);
            Extractor<S, V> extractor = fieldExtractorMap.get(definition, scope);
            return extractor.prefilterReject(predicate);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof PreFilterRejectFieldExtractorDefinition)) return false;
            PreFilterRejectFieldExtractorDefinition pfrfed = (PreFilterRejectFieldExtractorDefinition) o;
            return Objects.equals(definition, pfrfed.definition)
                  && Objects.equals(predicateDef, pfrfed.predicateDef);
         }

         @Override
         public int hashCode() {
            return Objects.hash(definition, predicateDef);
         }

         @Override
         public String toString() {
            return "PreFilterRejectFieldExtractorDefinition[definition=" + definition + ",predicateDef=" + predicateDef + "]";
         }
      }

      return new PreFilterRejectFieldExtractorDefinition(definition, predicateDef);
   }


   /**
    * Filters on this definition's value. The predicate reads V, not the source S, which is what
    * separates this from prefilterAccept.
    */
   public PortableFieldExtractorDefinition<S, V> filterAccept(
         PortableFieldExtractorDefinition<? super V, Boolean> predicateDef) {
      return filterAccept(this, predicateDef);
   }

   private static <S, V> PortableFieldExtractorDefinition<S, V> filterAccept(
         PortableFieldExtractorDefinition<S, V> definition,
         PortableFieldExtractorDefinition<? super V, Boolean> predicateDef) {
      ValidationUtils.checkNull(definition);
      ValidationUtils.checkNull(predicateDef);

      class FilterAcceptFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final PortableFieldExtractorDefinition<S, V> definition;
         private final PortableFieldExtractorDefinition<? super V, Boolean> predicateDef;

         public FilterAcceptFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> definition,
               PortableFieldExtractorDefinition<? super V, Boolean> predicateDef) {
            this.definition = definition;
            this.predicateDef = predicateDef;
         }

         /**
          * Both trees are joined with Dep.and, predicate first, as in prefilterAccept.
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.and(
                  predicateDef.getRequiredInfoElementTree(ipfix),
                  definition.getRequiredInfoElementTree(ipfix));
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(predicateDef, scope),
                  new FieldDefId<>(definition, scope));
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            definition.getDirectRequiredServices(services);
            predicateDef.getDirectRequiredServices(services);
         }

         /**
          * Builds the value predicate and the extractor under scope, then calls filterAccept on
          * the extractor.
          */
         @Override
         public PortableExtractor<S, V> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            PortableExtractor<? super V, Boolean> predicate = fieldExtractorMap.getPortable(predicateDef, scope);
            PortableExtractor<S, V> extractor = fieldExtractorMap.getPortable(definition, scope);
            return extractor.filterAccept(predicate);
         }

         @Override
         public Extractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            Extractor<? super V, Boolean> predicate = fieldExtractorMap.get(predicateDef, scope);
            Extractor<S, V> extractor = fieldExtractorMap.get(definition, scope);
            return extractor.filterAccept(predicate);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof FilterAcceptFieldExtractorDefinition)) return false;
            FilterAcceptFieldExtractorDefinition fafed = (FilterAcceptFieldExtractorDefinition) o;
            return Objects.equals(definition, fafed.definition)
                  && Objects.equals(predicateDef, fafed.predicateDef);
         }

         @Override
         public int hashCode() {
            return Objects.hash(definition, predicateDef);
         }

         @Override
         public String toString() {
            return "FilterAcceptFieldExtractorDefinition[definition=" + definition + ",predicateDef=" + predicateDef + "]";
         }
      }

      return new FilterAcceptFieldExtractorDefinition(definition, predicateDef);
   }


   /**
    * Value-level rejecting filter. It delegates to the private static form.
    */
   public PortableFieldExtractorDefinition<S, V> filterReject(
         PortableFieldExtractorDefinition<? super V, Boolean> predicateDef) {
      return filterReject(this, predicateDef);
   }

   private static <S, V> PortableFieldExtractorDefinition<S, V> filterReject(
         PortableFieldExtractorDefinition<S, V> definition,
         PortableFieldExtractorDefinition<? super V, Boolean> predicateDef) {
      ValidationUtils.checkNull(definition);
      ValidationUtils.checkNull(predicateDef);

      class FilterRejectFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final PortableFieldExtractorDefinition<S, V> definition;
         private final PortableFieldExtractorDefinition<? super V, Boolean> predicateDef;

         public FilterRejectFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> definition,
               PortableFieldExtractorDefinition<? super V, Boolean> predicateDef) {
            this.definition = definition;
            this.predicateDef = predicateDef;
         }

         /**
          * As with prefilterReject, only the definition's tree is reported, not the predicate's.
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return definition.getRequiredInfoElementTree(ipfix);
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(predicateDef, scope),
                  new FieldDefId<>(definition, scope));
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            definition.getDirectRequiredServices(services);
            predicateDef.getDirectRequiredServices(services);
         }

         /**
          * Fetches the value predicate and the extractor under scope and calls filterReject on the
          * extractor.
          */
         @Override
         public PortableExtractor<S, V> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            PortableExtractor<? super V, Boolean> predicate = fieldExtractorMap.getPortable(predicateDef, scope);
            PortableExtractor<S, V> extractor = fieldExtractorMap.getPortable(definition, scope);
            return extractor.filterReject(predicate);
         }

         @Override
         public Extractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            Extractor<? super V, Boolean> predicate = fieldExtractorMap.get(predicateDef, scope);
            Extractor<S, V> extractor = fieldExtractorMap.get(definition, scope);
            return extractor.filterReject(predicate);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof FilterRejectFieldExtractorDefinition)) return false;
            FilterRejectFieldExtractorDefinition frfed = (FilterRejectFieldExtractorDefinition) o;
            return Objects.equals(definition, frfed.definition)
                  && Objects.equals(predicateDef, frfed.predicateDef);
         }

         @Override
         public int hashCode() {
            return Objects.hash(definition, predicateDef);
         }

         @Override
         public String toString() {
            return "FilterRejectFieldExtractorDefinition[definition=" + definition + ",predicateDef=" + predicateDef + "]";
         }
      }

      return new FilterRejectFieldExtractorDefinition(definition, predicateDef);
   }


   /**
    * Builds filterAccept(isEqual(value)). For example, filterAcceptValue(5) is
    * filterAccept(isEqual(5)). value passes through the checkNull inside isEqual, and that
    * predicate allows caching.
    */
   @Override
   public PortableFieldExtractorDefinition<S, V> filterAcceptValue(V value) {
      return filterAccept(isEqual(value));
   }


   /**
    * Same construction with filterReject. For example, filterRejectValue(5) is
    * filterReject(isEqual(5)).
    */
   @Override
   public PortableFieldExtractorDefinition<S, V> filterRejectValue(V value) {
      return filterReject(isEqual(value));
   }



   /**
    * extractValue with a null value. The null is the constant the extractor produces, not the
    * extractor itself, so forExtractor's checks still apply to the extractor that
    * PortableExtractor.extractValue returns.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> extractNull() {
      return extractValue(null);
   }

   /**
    * Constant-value definition built from PortableExtractor.extractValue, with caching off and no
    * required info elements.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> extractValue(V value) {
      return forExtractor(PortableExtractor.extractValue(value), false);
   }

   /**
    * Turns an element predicate into a definition over a collection C of S that yields an S,
    * through PortableExtractor.findFirst. The predicate is its only dependency.
    */
   public static <S, C extends Collection<S>> PortableFieldExtractorDefinition<C, S> findFirst(
         PortableFieldExtractorDefinition<S,Boolean> predicateDef) {
      ValidationUtils.checkNull(predicateDef);

      class FindFirstFieldExtractorDefinition extends PortableFieldExtractorDefinition<C,S> {
         private final PortableFieldExtractorDefinition<S,Boolean> predicateDef;

         public FindFirstFieldExtractorDefinition(PortableFieldExtractorDefinition<S, Boolean> predicateDef) {
            this.predicateDef = predicateDef;
         }

         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return predicateDef.getRequiredInfoElementTree(ipfix);
         }

         /**
          * The predicate is registered under
          * scope.uncacheableChild(FindFirstFieldExtractorDefinition.class), a child scope keyed by
          * this local class, not under scope itself. Both create methods build the identical child
          * scope, so their lookups match these keys.
          */
         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(new FieldDefId<>(predicateDef, scope.uncacheableChild(FindFirstFieldExtractorDefinition.class)));
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            predicateDef.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<C, S> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope) throws NoSuchObjectException {
            // The cast from PortableExtractor.findFirst's result to <C, S> is unchecked. It relies
            // on C being a Collection of S, as the factory's bound declares.
            PortableExtractor<S,Boolean> predicate = fieldExtractorMap.getPortable(predicateDef, scope.uncacheableChild(FindFirstFieldExtractorDefinition.class));
            return (PortableExtractor<C, S>) PortableExtractor.findFirst(predicate);
         }

         @Override
         public Extractor<C, S> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap, FieldExtractorScope scope)
               throws NoSuchObjectException {
            // Same child scope and unchecked cast for the plain Extractor.findFirst.
            Extractor<S,Boolean> predicate = fieldExtractorMap.get(predicateDef, scope.uncacheableChild(FindFirstFieldExtractorDefinition.class));
            return (Extractor<C, S>) Extractor.findFirst(predicate);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof FindFirstFieldExtractorDefinition)) return false;
            FindFirstFieldExtractorDefinition fffed = (FindFirstFieldExtractorDefinition) o;
            return Objects.equals(predicateDef, fffed.predicateDef);
         }

         @Override
         public int hashCode() {
            return Objects.hash(predicateDef);
         }

         @Override
         public String toString() {
            return "FindFirstFieldExtractorDefinition[predicateDef=" + predicateDef + "]";
         }
      }

      return new FindFirstFieldExtractorDefinition(predicateDef);
   }


   /**
    * Varargs entry that turns the arguments, in order, into a list with
    * CollectionUtils.toImmutableList and delegates to firstSuccessful2 with S and V given
    * explicitly.
    */
   @SafeVarargs
   public static <S, V> PortableFieldExtractorDefinition<S, V> firstSuccessful(
         PortableFieldExtractorDefinition<? super S, ? extends V>... extractorDefs
   ) {
      return PortableFieldExtractorDefinition.<S, V>firstSuccessful2(CollectionUtils.toImmutableList(extractorDefs));
   }



   /**
    * Builds a definition over an ordered list of alternatives. Only the list reference is
    * null-checked, and its elements are used as given.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> firstSuccessful2(
         List<? extends PortableFieldExtractorDefinition<? super S, ? extends V>> extractorDefs
   ) {
      ValidationUtils.checkNull(extractorDefs);

      class FirstSuccessfulFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final List<? extends PortableFieldExtractorDefinition<? super S, ? extends V>> extractorDefs;

         public FirstSuccessfulFieldExtractorDefinition(
               List<? extends PortableFieldExtractorDefinition<? super S, ? extends V>> extractorDefs) {
            this.extractorDefs = CollectionUtils.toImmutableList(extractorDefs);
         }

         /**
          * Joins all the alternatives' trees with Dep.or, in list order. For example, alternatives
          * a, b and c give Dep.or over [tree(a), tree(b), tree(c)].
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.or(extractorDefs.stream().map(def -> def.getRequiredInfoElementTree(ipfix)).collect(ImmutableCollectors.toImmutableList()));
         }

         /**
          * One dependency per alternative, all under the parent scope and in list order.
          */
         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return extractorDefs.stream().<FieldDefId<?, ?>>map(def -> new FieldDefId<>(def, scope)).collect(ImmutableCollectors.toImmutableList());
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            // Each alternative adds its services to the caller's set in turn.
            for (FieldExtractorDefinition<? super S, ? extends V> extractorDef : extractorDefs)
               extractorDef.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, V> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope) throws NoSuchObjectException {
            // Maps each alternative to its prebuilt portable extractor in list order and passes
            // the list to PortableExtractor.firstSuccessful2. The plain path below uses
            // Extractor.firstSuccessful instead.
            return PortableExtractor.firstSuccessful2(extractorDefs
                  .stream()
                  .map(extractorDef -> fieldExtractorMap.getPortable(extractorDef, scope))
                  .collect(ImmutableCollectors.toImmutableList()));
         }

         @Override
         public Extractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap, FieldExtractorScope scope)
               throws NoSuchObjectException {
            return Extractor.firstSuccessful(extractorDefs
                  .stream()
                  .map(extractorDef -> fieldExtractorMap.get(extractorDef, scope))
                  .collect(ImmutableCollectors.toImmutableList()));
         }

         /**
          * The stored lists are compared with Objects.equals, which for lists is order-sensitive.
          * [a, b] and [b, a] therefore make different definitions.
          */
         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof FirstSuccessfulFieldExtractorDefinition)) return false;
            FirstSuccessfulFieldExtractorDefinition fsfed = (FirstSuccessfulFieldExtractorDefinition) o;
            return Objects.equals(extractorDefs, fsfed.extractorDefs);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDefs);
         }

         @Override
         public String toString() {
            return "FirstSuccessfulFieldExtractorDefinition[extractorDefs=" + extractorDefs + "]";
         }
      }

      return new FirstSuccessfulFieldExtractorDefinition(CollectionUtils.toImmutableList(extractorDefs));
   }




   /**
    * Conditional definition in which the predicate and the extractor both read S. The result is
    * joined through PortableExtractor.ifThen or Extractor.ifThen.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> ifThen(
         PortableFieldExtractorDefinition<? super S,Boolean> predicateDef,
         PortableFieldExtractorDefinition<? super S,? extends V> extractorDef
   ) {
      ValidationUtils.checkNull(predicateDef);
      ValidationUtils.checkNull(extractorDef);

      class IfThenFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final PortableFieldExtractorDefinition<? super S,Boolean> predicateDef;
         private final PortableFieldExtractorDefinition<? super S,? extends V> extractorDef;

         public IfThenFieldExtractorDefinition(
               PortableFieldExtractorDefinition<? super S, Boolean> predicateDef,
               PortableFieldExtractorDefinition<? super S, ? extends V> extractorDef
         ) {
            this.predicateDef = predicateDef;
            this.extractorDef = extractorDef;
         }

         /**
          * Both trees are joined with Dep.and, predicate first.
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.and(predicateDef.getRequiredInfoElementTree(ipfix), extractorDef.getRequiredInfoElementTree(ipfix));
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(predicateDef, scope),
                  new FieldDefId<>(extractorDef, scope)
            );
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            predicateDef.getDirectRequiredServices(services);
            extractorDef.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, V> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            // Fetches the predicate and the extractor under scope, matching the two listed
            // dependencies.
            PortableExtractor<? super S,Boolean> predicate = fieldExtractorMap.getPortable(predicateDef, scope);
            PortableExtractor<? super S,? extends V> extractor = fieldExtractorMap.getPortable(extractorDef, scope);
            return PortableExtractor.ifThen(predicate, extractor);
         }

         @Override
         public Extractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            Extractor<? super S,Boolean> predicate = fieldExtractorMap.get(predicateDef, scope);
            Extractor<? super S,? extends V> extractor = fieldExtractorMap.get(extractorDef, scope);
            return Extractor.ifThen(predicate, extractor);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof IfThenFieldExtractorDefinition)) return false;
            IfThenFieldExtractorDefinition itfed = (IfThenFieldExtractorDefinition) o;
            return Objects.equals(predicateDef, itfed.predicateDef)
                  && Objects.equals(extractorDef, itfed.extractorDef);
         }

         @Override
         public int hashCode() {
            return Objects.hash(predicateDef, extractorDef);
         }

         @Override
         public String toString() {
            return "IfThenFieldExtractorDefinition[predicateDef=" + predicateDef + ",extractorDef=" + extractorDef + "]";
         }
      }

      return new IfThenFieldExtractorDefinition(predicateDef, extractorDef);
   }


   /**
    * Two-branch conditional over a shared source. The predicate and both branches are combined
    * through ifThenElse, with extractorDef1 passed before extractorDef2.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> ifThenElse(
         PortableFieldExtractorDefinition<? super S,Boolean> predicateDef,
         PortableFieldExtractorDefinition<? super S,? extends V> extractorDef1,
         PortableFieldExtractorDefinition<? super S,? extends V> extractorDef2
   ) {
      ValidationUtils.checkNull(predicateDef);
      ValidationUtils.checkNull(extractorDef1);
      ValidationUtils.checkNull(extractorDef2);

      class IfThenElseFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final PortableFieldExtractorDefinition<? super S,Boolean> predicateDef;
         private final PortableFieldExtractorDefinition<? super S,? extends V> extractorDef1;
         private final PortableFieldExtractorDefinition<? super S,? extends V> extractorDef2;

         public IfThenElseFieldExtractorDefinition(
               PortableFieldExtractorDefinition<? super S, Boolean> predicateDef,
               PortableFieldExtractorDefinition<? super S, ? extends V> extractorDef1,
               PortableFieldExtractorDefinition<? super S, ? extends V> extractorDef2
         ) {
            this.predicateDef = predicateDef;
            this.extractorDef1 = extractorDef1;
            this.extractorDef2 = extractorDef2;
         }

         /**
          * The predicate's tree is joined with the branches' alternative: Dep.and(P, Dep.or(A,
          * B)), where P is the predicate's tree and A and B are the branch trees.
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.and(predicateDef.getRequiredInfoElementTree(ipfix), Dep.or(
                  extractorDef1.getRequiredInfoElementTree(ipfix),
                  extractorDef2.getRequiredInfoElementTree(ipfix)
            ));
         }

         /**
          * Three dependencies in order — predicate, first branch, second branch — all under the
          * parent scope.
          */
         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(predicateDef, scope),
                  new FieldDefId<>(extractorDef1, scope),
                  new FieldDefId<>(extractorDef2, scope)
            );
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            predicateDef.getDirectRequiredServices(services);
            extractorDef1.getDirectRequiredServices(services);
            extractorDef2.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, V> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            // All three portable children are fetched here, so both branches are built whatever
            // the predicate later yields.
            PortableExtractor<? super S,Boolean> predicate = fieldExtractorMap.getPortable(predicateDef, scope);
            PortableExtractor<? super S,? extends V> extractor1 = fieldExtractorMap.getPortable(extractorDef1, scope);
            PortableExtractor<? super S,? extends V> extractor2 = fieldExtractorMap.getPortable(extractorDef2, scope);
            return PortableExtractor.ifThenElse(predicate, extractor1, extractor2);
         }

         @Override
         public Extractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            Extractor<? super S,Boolean> predicate = fieldExtractorMap.get(predicateDef, scope);
            Extractor<? super S,? extends V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
            Extractor<? super S,? extends V> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
            return Extractor.ifThenElse(predicate, extractor1, extractor2);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof IfThenElseFieldExtractorDefinition)) return false;
            IfThenElseFieldExtractorDefinition itefed = (IfThenElseFieldExtractorDefinition) o;
            return Objects.equals(predicateDef, itefed.predicateDef)
                  && Objects.equals(extractorDef1, itefed.extractorDef1)
                  && Objects.equals(extractorDef2, itefed.extractorDef2);
         }

         @Override
         public int hashCode() {
            return Objects.hash(predicateDef, extractorDef1, extractorDef2);
         }

         @Override
         public String toString() {
            return "IfThenElseFieldExtractorDefinition[predicateDef=" + predicateDef + ",extractorDef1=" + extractorDef1 + ",extractorDef2=" + extractorDef2 + "]";
         }
      }

      return new IfThenElseFieldExtractorDefinition(predicateDef, extractorDef1, extractorDef2);
   }


   /**
    * Varargs entry that converts the case definitions with CollectionUtils.toImmutableList and
    * delegates to the list form.
    */
   @SafeVarargs
   public static <S, V> PortableFieldExtractorDefinition<S, V> switchOn(
         PortableFieldExtractorDefinition<? super S, ? extends Number> caseSelectorDef,
         PortableFieldExtractorDefinition<? super S, ? extends V>... caseDefs) {
      return switchOn(caseSelectorDef, CollectionUtils.toImmutableList(caseDefs));
   }

   /**
    * Combines a Number-valued selector with an ordered list of case definitions. How the number
    * picks a case is left to PortableExtractor.switchOn and Extractor.switchOn.
    */
   public static <S, V> PortableFieldExtractorDefinition<S, V> switchOn(
         PortableFieldExtractorDefinition<? super S, ? extends Number> caseSelectorDef,
         List<? extends PortableFieldExtractorDefinition<? super S, ? extends V>> caseDefs
   ) {
      ValidationUtils.checkNull(caseSelectorDef);
      ValidationUtils.checkNull(caseDefs);

      class SwitchOnFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final PortableFieldExtractorDefinition<? super S, ? extends Number> caseSelectorDef;
         private final List<? extends PortableFieldExtractorDefinition<? super S, ? extends V>> caseDefs;

         public SwitchOnFieldExtractorDefinition(
               PortableFieldExtractorDefinition<? super S, ? extends Number> caseSelectorDef,
               List<? extends PortableFieldExtractorDefinition<? super S, ? extends V>> caseDefs
         ) {
            this.caseSelectorDef = caseSelectorDef;
            this.caseDefs = caseDefs;
         }

         /**
          * An empty case list makes the definition need nothing, not even the selector's elements.
          * Otherwise the result is Dep.and(selector, Dep.or(cases)); for example, selector tree S
          * with cases c0 and c1 gives Dep.and(S, Dep.or(c0, c1)).
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            if (caseDefs.isEmpty())
               return Dep.none();
            return Dep.and(caseSelectorDef.getRequiredInfoElementTree(ipfix), Dep.or(caseDefs.stream().map(def -> def.getRequiredInfoElementTree(ipfix)).collect(ImmutableCollectors.toImmutableList())));
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            // With no cases there are no dependencies, so the selector is not built. This matches
            // create, which then returns extractNull without touching fieldExtractorMap.
            if (caseDefs.isEmpty())
               return CollectionUtils.emptyImmutableList();
            ImmutableListBuilder<FieldDefId<?, ?>> deps = new ImmutableListBuilder<>();
            deps.add(new FieldDefId<>(caseSelectorDef, scope));
            // With cases present, the selector comes first, then one pair per case in list order,
            // all under scope.
            for (PortableFieldExtractorDefinition<?, ?> caseDef : caseDefs)
               deps.add(new FieldDefId<>(caseDef, scope));
            return deps.freeze();
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            caseSelectorDef.getDirectRequiredServices(services);
            for (FieldExtractorDefinition<? super S, ? extends V> caseDef : caseDefs)
               caseDef.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, V> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            // An empty case list short-circuits to PortableExtractor.extractNull(), and the
            // selector is neither fetched nor needed.
            if (caseDefs.isEmpty())
               return PortableExtractor.extractNull();
            PortableExtractor<? super S, ? extends Number> caseSelectorExtractor = fieldExtractorMap.getPortable(caseSelectorDef, scope);
            ImmutableListBuilder<PortableExtractor<? super S, ? extends V>> cases = new ImmutableListBuilder<>();
            // Each case is fetched under scope in list order, so case positions in the built list
            // match the stored list.
            for (PortableFieldExtractorDefinition<? super S, ? extends V> caseDef : caseDefs)
               cases.add(fieldExtractorMap.getPortable(caseDef, scope));
            return PortableExtractor.switchOn(caseSelectorExtractor, cases.freeze());
         }

         @Override
         public Extractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            // Same empty-case shortcut. A PortableExtractor is returned where an Extractor is
            // expected, which the subtype allows.
            if (caseDefs.isEmpty())
               return PortableExtractor.extractNull();
            Extractor<? super S, ? extends Number> caseSelectorExtractor = fieldExtractorMap.get(caseSelectorDef, scope);
            ImmutableListBuilder<Extractor<? super S, ? extends V>> cases = new ImmutableListBuilder<>();
            for (FieldExtractorDefinition<? super S, ? extends V> caseDef : caseDefs)
               cases.add(fieldExtractorMap.get(caseDef, scope));
            return Extractor.switchOn(caseSelectorExtractor, cases.freeze());
         }

         /**
          * Compares the selector and the ordered case list. Reordering the cases gives an unequal
          * definition.
          */
         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof SwitchOnFieldExtractorDefinition)) return false;
            SwitchOnFieldExtractorDefinition sofed = (SwitchOnFieldExtractorDefinition) o;
            return Objects.equals(caseSelectorDef, sofed.caseSelectorDef)
                  && Objects.equals(caseDefs, sofed.caseDefs);
         }

         @Override
         public int hashCode() {
            return Objects.hash(caseSelectorDef, caseDefs);
         }

         @Override
         public String toString() {
            return "SwitchOnFieldExtractorDefinition[caseSelectorDef=" + caseSelectorDef + ",caseDefs=" + caseDefs + "]";
         }
      }

      // The constructor receives the list that CollectionUtils.toImmutableList returns, not the
      // caller's list object.
      return new SwitchOnFieldExtractorDefinition(caseSelectorDef, CollectionUtils.toImmutableList(caseDefs));
   }


   /**
    * Returns the same definition object under the wider value type V2. The unchecked cast holds
    * because V extends V2, and no new definition or dependency is created.
    */
   public static <S, V2, V extends V2> PortableFieldExtractorDefinition<S, V2> widenExtractedType(
         PortableFieldExtractorDefinition<S, V> extractorDef, Class<V2> widenedType) {
      return (PortableFieldExtractorDefinition<S, V2>) extractorDef;
   }


   /**
    * Pairs two definitions over the same source into an ImmutablePair. Both trees are joined with
    * Dep.and, and both children resolve under the parent scope.
    */
   public static <S, V, W> PortableFieldExtractorDefinition<S, ImmutablePair<V, W>> pair(
         PortableFieldExtractorDefinition<S, V> extractorDef1,
         PortableFieldExtractorDefinition<S, W> extractorDef2
   ) {
      ValidationUtils.checkNull(extractorDef1);
      ValidationUtils.checkNull(extractorDef2);

      class PairFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, ImmutablePair<V, W>> {
         private final PortableFieldExtractorDefinition<S, V> extractorDef1;
         private final PortableFieldExtractorDefinition<S, W> extractorDef2;

         public PairFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> extractorDef1, PortableFieldExtractorDefinition<S, W> extractorDef2) {
            this.extractorDef1 = extractorDef1;
            this.extractorDef2 = extractorDef2;
         }

         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.and(extractorDef1.getRequiredInfoElementTree(ipfix), extractorDef2.getRequiredInfoElementTree(ipfix));
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(extractorDef1, scope),
                  new FieldDefId<>(extractorDef2, scope)
            );
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            extractorDef1.getDirectRequiredServices(services);
            extractorDef2.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, ImmutablePair<V, W>> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            // Fetches both children under scope and builds PortableExtractor.pair. The plain path
            // builds Extractor.pair from the same keys.
            PortableExtractor<S, V> extractor1 = fieldExtractorMap.getPortable(extractorDef1, scope);
            PortableExtractor<S, W> extractor2 = fieldExtractorMap.getPortable(extractorDef2, scope);
            return PortableExtractor.pair(extractor1, extractor2);
         }

         @Override
         public Extractor<S, ImmutablePair<V, W>> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
            Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
            return Extractor.pair(extractor1, extractor2);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof PairFieldExtractorDefinition)) return false;
            PairFieldExtractorDefinition pfed = (PairFieldExtractorDefinition) o;
            return Objects.equals(extractorDef1, pfed.extractorDef1)
                  && Objects.equals(extractorDef2, pfed.extractorDef2);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDef1, extractorDef2);
         }

         @Override
         public String toString() {
            return "PairFieldExtractorDefinition[extractorDef1=" + extractorDef1 + ",extractorDef2=" + extractorDef2 + "]";
         }
      }

      return new PairFieldExtractorDefinition(extractorDef1, extractorDef2);
   }


   /**
    * Same shape as pair, but assembled with pairOO and reporting no info elements.
    */
   public static <S, V, W> PortableFieldExtractorDefinition<S, ImmutablePair<V, W>> pairOO(
         PortableFieldExtractorDefinition<S, V> extractorDef1,
         PortableFieldExtractorDefinition<S, W> extractorDef2
   ) {
      ValidationUtils.checkNull(extractorDef1);
      ValidationUtils.checkNull(extractorDef2);

      class PairOOFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, ImmutablePair<V, W>> {
         private final PortableFieldExtractorDefinition<S, V> extractorDef1;
         private final PortableFieldExtractorDefinition<S, W> extractorDef2;

         public PairOOFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> extractorDef1, PortableFieldExtractorDefinition<S, W> extractorDef2) {
            this.extractorDef1 = extractorDef1;
            this.extractorDef2 = extractorDef2;
         }

         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            // Both elements are optional, so no info elements are required.
            return Dep.none();
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(extractorDef1, scope),
                  new FieldDefId<>(extractorDef2, scope)
            );
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            extractorDef1.getDirectRequiredServices(services);
            extractorDef2.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, ImmutablePair<V, W>> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            // Fetches both children under scope for PortableExtractor.pairOO, first then second.
            PortableExtractor<S, V> extractor1 = fieldExtractorMap.getPortable(extractorDef1, scope);
            PortableExtractor<S, W> extractor2 = fieldExtractorMap.getPortable(extractorDef2, scope);
            return PortableExtractor.pairOO(extractor1, extractor2);
         }

         @Override
         public Extractor<S, ImmutablePair<V, W>> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
            Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
            return Extractor.pairOO(extractor1, extractor2);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof PairOOFieldExtractorDefinition)) return false;
            PairOOFieldExtractorDefinition poofed = (PairOOFieldExtractorDefinition) o;
            return Objects.equals(extractorDef1, poofed.extractorDef1)
                  && Objects.equals(extractorDef2, poofed.extractorDef2);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDef1, extractorDef2);
         }

         @Override
         public String toString() {
            return "PairOOFieldExtractorDefinition[extractorDef1=" + extractorDef1 + ",extractorDef2=" + extractorDef2 + "]";
         }
      }

      return new PairOOFieldExtractorDefinition(extractorDef1, extractorDef2);
   }


   /**
    * Pair variant assembled with pairRO. Only the first definition's tree is reported, although
    * both definitions are dependencies.
    */
   public static <S, V, W> PortableFieldExtractorDefinition<S, ImmutablePair<V, W>> pairRO(
         PortableFieldExtractorDefinition<S, V> extractorDef1,
         PortableFieldExtractorDefinition<S, W> extractorDef2
   ) {
      ValidationUtils.checkNull(extractorDef1);
      ValidationUtils.checkNull(extractorDef2);

      class PairROFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, ImmutablePair<V, W>> {
         private final PortableFieldExtractorDefinition<S, V> extractorDef1;
         private final PortableFieldExtractorDefinition<S, W> extractorDef2;

         public PairROFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> extractorDef1, PortableFieldExtractorDefinition<S, W> extractorDef2) {
            this.extractorDef1 = extractorDef1;
            this.extractorDef2 = extractorDef2;
         }

         /**
          * Reports only extractorDef1's tree. For example, if the first needs A and the second
          * needs B, the result is just A.
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return extractorDef1.getRequiredInfoElementTree(ipfix);
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(extractorDef1, scope),
                  new FieldDefId<>(extractorDef2, scope)
            );
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            extractorDef1.getDirectRequiredServices(services);
            extractorDef2.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, ImmutablePair<V, W>> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            PortableExtractor<S, V> extractor1 = fieldExtractorMap.getPortable(extractorDef1, scope);
            PortableExtractor<S, W> extractor2 = fieldExtractorMap.getPortable(extractorDef2, scope);
            return PortableExtractor.pairRO(extractor1, extractor2);
         }

         @Override
         public Extractor<S, ImmutablePair<V, W>> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
            Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
            return Extractor.pairRO(extractor1, extractor2);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof PairROFieldExtractorDefinition)) return false;
            PairROFieldExtractorDefinition profed = (PairROFieldExtractorDefinition) o;
            return Objects.equals(extractorDef1, profed.extractorDef1)
                  && Objects.equals(extractorDef2, profed.extractorDef2);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDef1, extractorDef2);
         }

         @Override
         public String toString() {
            return "PairROFieldExtractorDefinition[extractorDef1=" + extractorDef1 + ",extractorDef2=" + extractorDef2 + "]";
         }
      }

      return new PairROFieldExtractorDefinition(extractorDef1, extractorDef2);
   }


   /**
    * Three-way tuple over one source. All three trees are joined with Dep.and, and all three
    * children are dependencies under the parent scope.
    */
   public static <S, V, W, X> PortableFieldExtractorDefinition<S, ImmutableTriple<V, W, X>> triple(
         PortableFieldExtractorDefinition<S, V> extractorDef1,
         PortableFieldExtractorDefinition<S, W> extractorDef2,
         PortableFieldExtractorDefinition<S, X> extractorDef3
   ) {
      ValidationUtils.checkNull(extractorDef1);
      ValidationUtils.checkNull(extractorDef2);
      ValidationUtils.checkNull(extractorDef3);

      class TripleFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, ImmutableTriple<V, W, X>> {
         private final PortableFieldExtractorDefinition<S, V> extractorDef1;
         private final PortableFieldExtractorDefinition<S, W> extractorDef2;
         private final PortableFieldExtractorDefinition<S, X> extractorDef3;

         public TripleFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> extractorDef1,
               PortableFieldExtractorDefinition<S, W> extractorDef2,
               PortableFieldExtractorDefinition<S, X> extractorDef3) {
            this.extractorDef1 = extractorDef1;
            this.extractorDef2 = extractorDef2;
            this.extractorDef3 = extractorDef3;
         }

         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.and(
                  extractorDef1.getRequiredInfoElementTree(ipfix),
                  extractorDef2.getRequiredInfoElementTree(ipfix),
                  extractorDef3.getRequiredInfoElementTree(ipfix)
            );
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(extractorDef1, scope),
                  new FieldDefId<>(extractorDef2, scope),
                  new FieldDefId<>(extractorDef3, scope)
            );
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            extractorDef1.getDirectRequiredServices(services);
            extractorDef2.getDirectRequiredServices(services);
            extractorDef3.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, ImmutableTriple<V, W, X>> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            // Fetches the three children in order 1 to 3 for PortableExtractor.triple.
            PortableExtractor<S, V> extractor1 = fieldExtractorMap.getPortable(extractorDef1, scope);
            PortableExtractor<S, W> extractor2 = fieldExtractorMap.getPortable(extractorDef2, scope);
            PortableExtractor<S, X> extractor3 = fieldExtractorMap.getPortable(extractorDef3, scope);
            return PortableExtractor.triple(extractor1, extractor2, extractor3);
         }

         @Override
         public Extractor<S, ImmutableTriple<V, W, X>> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
            Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
            Extractor<S, X> extractor3 = fieldExtractorMap.get(extractorDef3, scope);
            return Extractor.triple(extractor1, extractor2, extractor3);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof TripleFieldExtractorDefinition)) return false;
            TripleFieldExtractorDefinition tfed = (TripleFieldExtractorDefinition) o;
            return Objects.equals(extractorDef1, tfed.extractorDef1)
                  && Objects.equals(extractorDef2, tfed.extractorDef2)
                  && Objects.equals(extractorDef3, tfed.extractorDef3);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDef1, extractorDef2, extractorDef3);
         }

         @Override
         public String toString() {
            return "TripleFieldExtractorDefinition[extractorDef1=" + extractorDef1 + ",extractorDef2=" + extractorDef2 + ",extractorDef3=" + extractorDef3 + "]";
         }
      }

      return new TripleFieldExtractorDefinition(extractorDef1, extractorDef2, extractorDef3);
   }


   /**
    * Triple variant assembled with tripleOOO.
    */
   public static <S, V, W, X> PortableFieldExtractorDefinition<S, ImmutableTriple<V, W, X>> tripleOOO(
         PortableFieldExtractorDefinition<S, V> extractorDef1,
         PortableFieldExtractorDefinition<S, W> extractorDef2,
         PortableFieldExtractorDefinition<S, X> extractorDef3
   ) {
      ValidationUtils.checkNull(extractorDef1);
      ValidationUtils.checkNull(extractorDef2);
      ValidationUtils.checkNull(extractorDef3);

      class TripleOOOFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, ImmutableTriple<V, W, X>> {
         private final PortableFieldExtractorDefinition<S, V> extractorDef1;
         private final PortableFieldExtractorDefinition<S, W> extractorDef2;
         private final PortableFieldExtractorDefinition<S, X> extractorDef3;

         public TripleOOOFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> extractorDef1,
               PortableFieldExtractorDefinition<S, W> extractorDef2,
               PortableFieldExtractorDefinition<S, X> extractorDef3) {
            this.extractorDef1 = extractorDef1;
            this.extractorDef2 = extractorDef2;
            this.extractorDef3 = extractorDef3;
         }

         /**
          * Reports Dep.none() for both protocols, in the same way pairOO does, even though all
          * three children are dependencies.
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.none();
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(extractorDef1, scope),
                  new FieldDefId<>(extractorDef2, scope),
                  new FieldDefId<>(extractorDef3, scope)
            );
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            extractorDef1.getDirectRequiredServices(services);
            extractorDef2.getDirectRequiredServices(services);
            extractorDef3.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, ImmutableTriple<V, W, X>> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            PortableExtractor<S, V> extractor1 = fieldExtractorMap.getPortable(extractorDef1, scope);
            PortableExtractor<S, W> extractor2 = fieldExtractorMap.getPortable(extractorDef2, scope);
            PortableExtractor<S, X> extractor3 = fieldExtractorMap.getPortable(extractorDef3, scope);
            return PortableExtractor.tripleOOO(extractor1, extractor2, extractor3);
         }

         @Override
         public Extractor<S, ImmutableTriple<V, W, X>> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
            Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
            Extractor<S, X> extractor3 = fieldExtractorMap.get(extractorDef3, scope);
            return Extractor.tripleOOO(extractor1, extractor2, extractor3);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof TripleOOOFieldExtractorDefinition)) return false;
            TripleOOOFieldExtractorDefinition tooofed = (TripleOOOFieldExtractorDefinition) o;
            return Objects.equals(extractorDef1, tooofed.extractorDef1)
                  && Objects.equals(extractorDef2, tooofed.extractorDef2)
                  && Objects.equals(extractorDef3, tooofed.extractorDef3);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDef1, extractorDef2, extractorDef3);
         }

         @Override
         public String toString() {
            return "TripleOOOFieldExtractorDefinition[extractorDef1=" + extractorDef1 + ",extractorDef2=" + extractorDef2 + ",extractorDef3=" + extractorDef3 + "]";
         }
      }

      return new TripleOOOFieldExtractorDefinition(extractorDef1, extractorDef2, extractorDef3);
   }



   /**
    * Triple variant assembled with tripleRRO.
    */
   public static <S, V, W, X> PortableFieldExtractorDefinition<S, ImmutableTriple<V, W, X>> tripleRRO(
         PortableFieldExtractorDefinition<S, V> extractorDef1,
         PortableFieldExtractorDefinition<S, W> extractorDef2,
         PortableFieldExtractorDefinition<S, X> extractorDef3
   ) {
      ValidationUtils.checkNull(extractorDef1);
      ValidationUtils.checkNull(extractorDef2);
      ValidationUtils.checkNull(extractorDef3);

      class TripleRROFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, ImmutableTriple<V, W, X>> {
         private final PortableFieldExtractorDefinition<S, V> extractorDef1;
         private final PortableFieldExtractorDefinition<S, W> extractorDef2;
         private final PortableFieldExtractorDefinition<S, X> extractorDef3;

         public TripleRROFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> extractorDef1,
               PortableFieldExtractorDefinition<S, W> extractorDef2,
               PortableFieldExtractorDefinition<S, X> extractorDef3) {
            this.extractorDef1 = extractorDef1;
            this.extractorDef2 = extractorDef2;
            this.extractorDef3 = extractorDef3;
         }

         /**
          * Joins only the first two trees. For example, trees A, B and C give Dep.and(A, B), and C
          * is left out.
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.and(
                  extractorDef1.getRequiredInfoElementTree(ipfix),
                  extractorDef2.getRequiredInfoElementTree(ipfix)
            );
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(extractorDef1, scope),
                  new FieldDefId<>(extractorDef2, scope),
                  new FieldDefId<>(extractorDef3, scope)
            );
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            extractorDef1.getDirectRequiredServices(services);
            extractorDef2.getDirectRequiredServices(services);
            extractorDef3.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, ImmutableTriple<V, W, X>> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            PortableExtractor<S, V> extractor1 = fieldExtractorMap.getPortable(extractorDef1, scope);
            PortableExtractor<S, W> extractor2 = fieldExtractorMap.getPortable(extractorDef2, scope);
            PortableExtractor<S, X> extractor3 = fieldExtractorMap.getPortable(extractorDef3, scope);
            return PortableExtractor.tripleRRO(extractor1, extractor2, extractor3);
         }

         @Override
         public Extractor<S, ImmutableTriple<V, W, X>> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
            Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
            Extractor<S, X> extractor3 = fieldExtractorMap.get(extractorDef3, scope);
            return Extractor.tripleRRO(extractor1, extractor2, extractor3);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof TripleRROFieldExtractorDefinition)) return false;
            TripleRROFieldExtractorDefinition trrofed = (TripleRROFieldExtractorDefinition) o;
            return Objects.equals(extractorDef1, trrofed.extractorDef1)
                  && Objects.equals(extractorDef2, trrofed.extractorDef2)
                  && Objects.equals(extractorDef3, trrofed.extractorDef3);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDef1, extractorDef2, extractorDef3);
         }

         @Override
         public String toString() {
            return "TripleRROFieldExtractorDefinition[extractorDef1=" + extractorDef1 + ",extractorDef2=" + extractorDef2 + ",extractorDef3=" + extractorDef3 + "]";
         }
      }

      return new TripleRROFieldExtractorDefinition(extractorDef1, extractorDef2, extractorDef3);
   }


   /**
    * Triple variant assembled with tripleROO.
    */
   public static <S, V, W, X> PortableFieldExtractorDefinition<S, ImmutableTriple<V, W, X>> tripleROO(
         PortableFieldExtractorDefinition<S, V> extractorDef1,
         PortableFieldExtractorDefinition<S, W> extractorDef2,
         PortableFieldExtractorDefinition<S, X> extractorDef3
   ) {
      ValidationUtils.checkNull(extractorDef1);
      ValidationUtils.checkNull(extractorDef2);
      ValidationUtils.checkNull(extractorDef3);

      class TripleROOFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, ImmutableTriple<V, W, X>> {
         private final PortableFieldExtractorDefinition<S, V> extractorDef1;
         private final PortableFieldExtractorDefinition<S, W> extractorDef2;
         private final PortableFieldExtractorDefinition<S, X> extractorDef3;

         public TripleROOFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> extractorDef1,
               PortableFieldExtractorDefinition<S, W> extractorDef2,
               PortableFieldExtractorDefinition<S, X> extractorDef3) {
            this.extractorDef1 = extractorDef1;
            this.extractorDef2 = extractorDef2;
            this.extractorDef3 = extractorDef3;
         }

         /**
          * Reports only the first tree. For example, trees A, B and C give A.
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return extractorDef1.getRequiredInfoElementTree(ipfix);
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(extractorDef1, scope),
                  new FieldDefId<>(extractorDef2, scope),
                  new FieldDefId<>(extractorDef3, scope)
            );
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            extractorDef1.getDirectRequiredServices(services);
            extractorDef2.getDirectRequiredServices(services);
            extractorDef3.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, ImmutableTriple<V, W, X>> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            PortableExtractor<S, V> extractor1 = fieldExtractorMap.getPortable(extractorDef1, scope);
            PortableExtractor<S, W> extractor2 = fieldExtractorMap.getPortable(extractorDef2, scope);
            PortableExtractor<S, X> extractor3 = fieldExtractorMap.getPortable(extractorDef3, scope);
            return PortableExtractor.tripleROO(extractor1, extractor2, extractor3);
         }

         @Override
         public Extractor<S, ImmutableTriple<V, W, X>> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
            Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
            Extractor<S, X> extractor3 = fieldExtractorMap.get(extractorDef3, scope);
            return Extractor.tripleROO(extractor1, extractor2, extractor3);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof TripleROOFieldExtractorDefinition)) return false;
            TripleROOFieldExtractorDefinition troofed = (TripleROOFieldExtractorDefinition) o;
            return Objects.equals(extractorDef1, troofed.extractorDef1)
                  && Objects.equals(extractorDef2, troofed.extractorDef2)
                  && Objects.equals(extractorDef3, troofed.extractorDef3);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDef1, extractorDef2, extractorDef3);
         }

         @Override
         public String toString() {
            return "TripleROOFieldExtractorDefinition[extractorDef1=" + extractorDef1 + ",extractorDef2=" + extractorDef2 + ",extractorDef3=" + extractorDef3 + "]";
         }
      }

      return new TripleROOFieldExtractorDefinition(extractorDef1, extractorDef2, extractorDef3);
   }


   /**
    * Four-way tuple into ImmutableTuple4. All four trees are joined with Dep.and, and all four
    * children are dependencies under the parent scope.
    */
   public static <S, V, W, X, Y> PortableFieldExtractorDefinition<S, ImmutableTuple4<V, W, X, Y>> tuple4(
         PortableFieldExtractorDefinition<S, V> extractorDef1,
         PortableFieldExtractorDefinition<S, W> extractorDef2,
         PortableFieldExtractorDefinition<S, X> extractorDef3,
         PortableFieldExtractorDefinition<S, Y> extractorDef4
   ) {
      ValidationUtils.checkNull(extractorDef1);
      ValidationUtils.checkNull(extractorDef2);
      ValidationUtils.checkNull(extractorDef3);
      ValidationUtils.checkNull(extractorDef4);

      class Tuple4FieldExtractorDefinition extends PortableFieldExtractorDefinition<S, ImmutableTuple4<V, W, X, Y>> {
         private final PortableFieldExtractorDefinition<S, V> extractorDef1;
         private final PortableFieldExtractorDefinition<S, W> extractorDef2;
         private final PortableFieldExtractorDefinition<S, X> extractorDef3;
         private final PortableFieldExtractorDefinition<S, Y> extractorDef4;

         public Tuple4FieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> extractorDef1,
               PortableFieldExtractorDefinition<S, W> extractorDef2,
               PortableFieldExtractorDefinition<S, X> extractorDef3,
               PortableFieldExtractorDefinition<S, Y> extractorDef4) {
            this.extractorDef1 = extractorDef1;
            this.extractorDef2 = extractorDef2;
            this.extractorDef3 = extractorDef3;
            this.extractorDef4 = extractorDef4;
         }

         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.and(
                  extractorDef1.getRequiredInfoElementTree(ipfix),
                  extractorDef2.getRequiredInfoElementTree(ipfix),
                  extractorDef3.getRequiredInfoElementTree(ipfix),
                  extractorDef4.getRequiredInfoElementTree(ipfix)
            );
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(extractorDef1, scope),
                  new FieldDefId<>(extractorDef2, scope),
                  new FieldDefId<>(extractorDef3, scope),
                  new FieldDefId<>(extractorDef4, scope)
            );
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            extractorDef1.getDirectRequiredServices(services);
            extractorDef2.getDirectRequiredServices(services);
            extractorDef3.getDirectRequiredServices(services);
            extractorDef4.getDirectRequiredServices(services);
         }

         @Override
         public PortableExtractor<S, ImmutableTuple4<V, W, X, Y>> create(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            // Fetches the four children in order 1 to 4 for PortableExtractor.tuple4.
            PortableExtractor<S, V> extractor1 = fieldExtractorMap.getPortable(extractorDef1, scope);
            PortableExtractor<S, W> extractor2 = fieldExtractorMap.getPortable(extractorDef2, scope);
            PortableExtractor<S, X> extractor3 = fieldExtractorMap.getPortable(extractorDef3, scope);
            PortableExtractor<S, Y> extractor4 = fieldExtractorMap.getPortable(extractorDef4, scope);
            return PortableExtractor.tuple4(extractor1, extractor2, extractor3, extractor4);
         }

         @Override
         public Extractor<S, ImmutableTuple4<V, W, X, Y>> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap,
               FieldExtractorMap fieldExtractorMap,
               FieldExtractorScope scope
         ) throws NoSuchObjectException {
            Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
            Extractor<S, W> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
            Extractor<S, X> extractor3 = fieldExtractorMap.get(extractorDef3, scope);
            Extractor<S, Y> extractor4 = fieldExtractorMap.get(extractorDef4, scope);
            return Extractor.tuple4(extractor1, extractor2, extractor3, extractor4);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof Tuple4FieldExtractorDefinition)) return false;
            Tuple4FieldExtractorDefinition troofed = (Tuple4FieldExtractorDefinition) o;
            return Objects.equals(extractorDef1, troofed.extractorDef1)
                  && Objects.equals(extractorDef2, troofed.extractorDef2)
                  && Objects.equals(extractorDef3, troofed.extractorDef3)
                  && Objects.equals(extractorDef4, troofed.extractorDef4);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDef1, extractorDef2, extractorDef3, extractorDef4);
         }

         @Override
         public String toString() {
            return "Tuple4FieldExtractorDefinition[extractorDef1=" + extractorDef1
                  + ",extractorDef2=" + extractorDef2
                  + ",extractorDef3=" + extractorDef3
                  + ",extractorDef4=" + extractorDef4 + "]";
         }
      }

      return new Tuple4FieldExtractorDefinition(extractorDef1, extractorDef2, extractorDef3, extractorDef4);
   }


   /**
    * Combines two definitions over the same source with Comparable values through
    * PortableExtractor.max or Extractor.max. Both children resolve under the parent scope.
    */
   public static <S, V extends Comparable<V>> PortableFieldExtractorDefinition<S,V> max(
         PortableFieldExtractorDefinition<S,V> extractorDef1,
         PortableFieldExtractorDefinition<S,V> extractorDef2) {
      ValidationUtils.checkNull(extractorDef1);
      ValidationUtils.checkNull(extractorDef2);

      class MaxFieldExtractorDefinition extends PortableFieldExtractorDefinition<S, V> {
         private final PortableFieldExtractorDefinition<S, V> extractorDef1;
         private final PortableFieldExtractorDefinition<S, V> extractorDef2;

         public MaxFieldExtractorDefinition(
               PortableFieldExtractorDefinition<S, V> extractorDef1,
               PortableFieldExtractorDefinition<S, V> extractorDef2) {
            this.extractorDef1 = extractorDef1;
            this.extractorDef2 = extractorDef2;
         }

         /**
          * Requirements are joined with Dep.or, not Dep.and. For example, if the first needs A and
          * the second needs B, the result is Dep.or(A, B).
          */
         @Override
         public Dep<InfoElementId> getRequiredInfoElementTree(boolean ipfix) {
            return Dep.or(extractorDef1.getRequiredInfoElementTree(ipfix), extractorDef2.getRequiredInfoElementTree(ipfix));
         }

         @Override
         public List<FieldDefId<?, ?>> getDependencies(FieldExtractorScope scope) {
            return CollectionUtils.toImmutableList(
                  new FieldDefId<>(extractorDef1, scope),
                  new FieldDefId<>(extractorDef2, scope)
            );
         }

         @Override
         protected void getDirectRequiredServices(Set<Sid<?>> services) {
            extractorDef1.getDirectRequiredServices(services);
            extractorDef2.getDirectRequiredServices(services);
         }

         /**
          * Fetches both portable children under scope and passes them to PortableExtractor.max,
          * first then second.
          */
         @Override
         public PortableExtractor<S, V> create(
               ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap, FieldExtractorScope scope)
               throws NoSuchObjectException
         {
            PortableExtractor<S, V> extractor1 = fieldExtractorMap.getPortable(extractorDef1, scope);
            PortableExtractor<S, V> extractor2 = fieldExtractorMap.getPortable(extractorDef2, scope);
            return PortableExtractor.max(extractor1, extractor2);
         }

         @Override
         public Extractor<S, V> createAssumeDependenciesAreNonPortable(
               ServiceMap serviceMap, FieldExtractorMap fieldExtractorMap, FieldExtractorScope scope)
               throws NoSuchObjectException
         {
            Extractor<S, V> extractor1 = fieldExtractorMap.get(extractorDef1, scope);
            Extractor<S, V> extractor2 = fieldExtractorMap.get(extractorDef2, scope);
            return Extractor.max(extractor1, extractor2);
         }

         @Override
         public boolean equals(Object o) {
            if (this == o)
               return true;
            if (!(o instanceof MaxFieldExtractorDefinition)) return false;
            MaxFieldExtractorDefinition mfed = (MaxFieldExtractorDefinition) o;
            return Objects.equals(extractorDef1, mfed.extractorDef1)
                  && Objects.equals(extractorDef2, mfed.extractorDef2);
         }

         @Override
         public int hashCode() {
            return Objects.hash(extractorDef1, extractorDef2);
         }

         @Override
         public String toString() {
            return "MaxFieldExtractorDefinition[extractorDef1=" + extractorDef1 + ",extractorDef2=" + extractorDef2 + "]";
         }
      }

      return new MaxFieldExtractorDefinition(extractorDef1, extractorDef2);
   }
}
