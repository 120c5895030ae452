package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.service.ServiceMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.dep.Dep;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.filter.AcceptTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.AndTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.OrTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.RejectTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.RequiredFieldsTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A key maker that builds its keys from one or more {@link KeyFieldDefinition key fields}. The extracted field values are used to build
 * the key object, via a {@link DataRecord} instance, from field definitions backed by {@link Template key template} fields.
 */
public class KeyFieldKeyMaker implements FlexKeyMaker {
  private static final Logger LOGGER = LogManager.getLogger();

  private final ResolvedInfo resolvedInfo;
  private final BuiltFieldExtractors builtFieldExtractors;

  /**
   * Builds an instance with the specified key definitions, plus an entity service.
   *
   * @param keyDefinition  the key field definitions
   * @param serviceMap  the entity service
   */
  public KeyFieldKeyMaker(KeyDefinition keyDefinition, ServiceMap serviceMap) {
    this(keyDefinition, resolveFieldExtractors(keyDefinition, serviceMap));
  }

  /**
   * Builds an instance with the specified key definitions.
   *
   * @param keyDefinition  the key field definitions
   * @param builtFieldExtractors  the built field extractors
   */
  public KeyFieldKeyMaker(KeyDefinition keyDefinition, BuiltFieldExtractors builtFieldExtractors) {
    this(resolve(keyDefinition), builtFieldExtractors);
  }

  private KeyFieldKeyMaker(ResolvedInfo resolvedInfo, BuiltFieldExtractors builtFieldExtractors) {
    ValidationUtils.checkNull(resolvedInfo);
    ValidationUtils.checkNull(builtFieldExtractors);
    this.resolvedInfo = resolvedInfo;
    this.builtFieldExtractors = builtFieldExtractors;
  }

  /**
   * Resolves and builds the field extractors of the specified key definitions.
   *
   * @param keyDefinition  the key field definitions
   * @param serviceMap  the entity service
   * @return the built field extractors
   */
  private static BuiltFieldExtractors resolveFieldExtractors(KeyDefinition keyDefinition, ServiceMap serviceMap) {
    ValidationUtils.checkNull(keyDefinition);
    ValidationUtils.checkNull(serviceMap);

    List<FieldExtractorDefinition<?, ?>> fieldExtractorDefinitions = keyDefinition
        .getKeyFieldDefinitions()
        .stream()
        .map(KeyFieldDefinition::getFieldExtractorDefinition)
        .collect(Collectors.toList());

    return new FieldExtractorResolver()
        .add(fieldExtractorDefinitions)
        .resolveAndBuild(new FieldExtractorContext(), serviceMap);
  }

  @Override
  public TemplateFilter getTemplateFilter() {
    return resolvedInfo.templateFilter;
  }

  @Override
  public Template getKeyTemplate() {
    return resolvedInfo.keyTemplate;
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    return resolvedInfo.requiredInfoElementIds;
  }

  @Override
  public boolean isSupported(FlexDataRecord flexDataRecord) {
    // Every record is reported as supported; this maker applies no per-record check of its own.
    return true;
  }

  @Override
  public FlexKeyMaker makeNew() {
    // The copy shares the immutable resolved info and the built extractors. Mutable per-extraction
    // state exists only inside each key extractor returned by getKeyExtractor.
    return new KeyFieldKeyMaker(resolvedInfo, builtFieldExtractors);
  }

  @Override
  public KeyExtractor getKeyExtractor() {
    // Each call returns a new key extractor with its own reused value list and record builder. One
    // returned extractor must not be invoked concurrently, but separate calls give independent
    // extractors.
    return resolvedInfo.createKeyExtractor(builtFieldExtractors);
  }

  /**
   * Creates a resolved info instance using the specified key field definitions as input.
   *
   * @param keyDefinition  the key field definitions
   * @return the resolved info
   */
  private static ResolvedInfo resolve(KeyDefinition keyDefinition) {
    ValidationUtils.checkNull(keyDefinition);
    List<KeyFieldDefinition<?>> keyFieldDefinitions = keyDefinition.getKeyFieldDefinitions();

    // The key template lists fields in definition order. The key extractor adds values in that
    // same order, so the two must stay aligned.
    Template keyTemplate = getKeyTemplate(keyFieldDefinitions);
    ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap = getInfoElementMap(
        keyFieldDefinitions.stream()
            .map(KeyFieldDefinition::getInfoElement)
            .collect(Collectors.toList())
    );

    TemplateFilter templateFilter = createTemplateFilter(keyFieldDefinitions);

    ImmutableSet<InfoElementId> requiredInfoElementIds = getRequiredInfoElementIds(keyFieldDefinitions);

    return new ResolvedInfo(keyFieldDefinitions, keyTemplate, keyTemplateMap, templateFilter, requiredInfoElementIds);
  }

  /**
   * Gets the info element map containing the specified definitions.
   *
   * @param infoElements  the information elements
   * @return the map of information elements
   */
  public static ImmutableMap<InfoElementId, InfoElement<?>> getInfoElementMap(List<InfoElement<?>> infoElements) {
    ValidationUtils.checkNull(infoElements);
    return infoElements
        .stream()
        .collect(ImmutableCollectors.toImmutableMap(InfoElement::getId, Function.identity()));
  }

  /**
   * Gets the key template corresponding to the specified key field definitions.
   *
   * @param keyFieldDefinitions  the key field definitions
   * @return the key template
   */
  private static Template getKeyTemplate(List<KeyFieldDefinition<?>> keyFieldDefinitions) {
    ValidationUtils.checkNull(keyFieldDefinitions);
    // The key template is always built as IPFIX, whatever the flow version of the source records.
    Template.Builder keyTemplateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);
    for (KeyFieldDefinition<?> fieldDef : keyFieldDefinitions) {
      keyTemplateBuilder.addFieldWithMaxLength(fieldDef.getInfoElement());
    }
    return keyTemplateBuilder.build();
  }

  /**
   * Gets the IDs of the info elements that must be present in order to extract key elements.
   *
   * @param keyFieldDefinitions  the key field definitions
   * @return the info element IDs
   */
  private static ImmutableSet<InfoElementId> getRequiredInfoElementIds(List<KeyFieldDefinition<?>> keyFieldDefinitions) {
    ValidationUtils.checkNull(keyFieldDefinitions);
    // Required IDs come only from the non-IPFIX dependency trees, even when the records are IPFIX.
    boolean ipfix = false;
    Dep<InfoElementId> infoElementDeps = getInfoElementDeps(keyFieldDefinitions, ipfix);
    // Only a single element or a flat AND of single elements yields required IDs. An OR or nested
    // tree yields an empty set, so nothing is reported as required.
    if (infoElementDeps.isSimple()) {
      return CollectionUtils.toImmutableSet(infoElementDeps.getElement());
    } else if (infoElementDeps.isSimpleAnd()) {
      return infoElementDeps
          .getDeps()
          .stream()
          .map(Dep::getElement)
          .collect(ImmutableCollectors.toImmutableSet());
    } else {
      return CollectionUtils.emptyImmutableSet();
    }
  }

  /**
   * Creates a tree representation of the dependencies of the specified key field definitions.
   *
   * @param keyFieldDefinitions  the key field definitions
   * @param ipfix  indicates the flow version
   * @return the info element dependency tree
   */
  private static Dep<InfoElementId> getInfoElementDeps(List<KeyFieldDefinition<?>> keyFieldDefinitions, boolean ipfix) {
    ValidationUtils.checkNull(keyFieldDefinitions);
    // Every key field must be extractable, so each field's own tree becomes one branch of a
    // top-level AND.
    return Dep.and(
        keyFieldDefinitions
            .stream()
            .map(fieldDef -> fieldDef.getFieldExtractorDefinition().getRequiredInfoElementTree(ipfix))
            .collect(ImmutableCollectors.toImmutableList())
    );
  }

  /**
   * Creates an appropriate template filter to use with the flow (data) processor.
   *
   * @param keyFieldDefinitions  the key field definitions
   * @return the template filter
   */
  private static TemplateFilter createTemplateFilter(List<KeyFieldDefinition<?>> keyFieldDefinitions) {
    ValidationUtils.checkNull(keyFieldDefinitions);

    TemplateFilter netflowTemplateFilter = createTemplateFilter(keyFieldDefinitions, false);
    TemplateFilter ipfixTemplateFilter = createTemplateFilter(keyFieldDefinitions, true);

    // Each template is routed to the filter for its own flow version. Reject and accept filters
    // are folded into plain version checks so no delegate call is needed. For example, a NetFlow
    // reject with an IPFIX accept keeps only IPFIX templates.
    if (netflowTemplateFilter instanceof RejectTemplateFilter) {
      if (ipfixTemplateFilter instanceof RejectTemplateFilter) {
        return RejectTemplateFilter.getInstance();
      } else if (ipfixTemplateFilter instanceof AcceptTemplateFilter) {
        return template -> template.isIpfixFlowVersion();
      } else {
        return template -> template.isIpfixFlowVersion() && ipfixTemplateFilter.accept(template);
      }
    } else if (netflowTemplateFilter instanceof AcceptTemplateFilter) {
      if (ipfixTemplateFilter instanceof RejectTemplateFilter) {
        return template -> !template.isIpfixFlowVersion();
      } else if (ipfixTemplateFilter instanceof AcceptTemplateFilter) {
        return AcceptTemplateFilter.getInstance();
      } else {
        return template -> !template.isIpfixFlowVersion() || ipfixTemplateFilter.accept(template);
      }
    } else {
      if (ipfixTemplateFilter instanceof RejectTemplateFilter) {
        return template -> (!template.isIpfixFlowVersion() && netflowTemplateFilter.accept(template));
      } else if (ipfixTemplateFilter instanceof AcceptTemplateFilter) {
        return template -> (template.isIpfixFlowVersion() || netflowTemplateFilter.accept(template));
      } else {
        // Both versions have real filters here, so the template's version picks which one decides.
        return template -> (template.isIpfixFlowVersion() ? ipfixTemplateFilter.accept(template) : netflowTemplateFilter.accept(template));
      }
    }
  }

  /**
   * Creates a template filter appropriate for the specified key field definitions and flow (template) version.
   *
   * @param keyFieldDefinitions  the key field definitions
   * @param ipfix  indicates the flow version
   * @return the template filter
   */
  private static TemplateFilter createTemplateFilter(List<KeyFieldDefinition<?>> keyFieldDefinitions, boolean ipfix) {
    ValidationUtils.checkNull(keyFieldDefinitions);
    return createTemplateFilter(getInfoElementDeps(keyFieldDefinitions, ipfix), ipfix);
  }

  /**
   * Creates a template filter appropriate for the specified info element dependency tree and flow (template) version.
   *
   * @param infoElementDeps  the tree of info element dependencies
   * @param ipfix  indicates the flow version
   * @return the template filter
   */
  private static TemplateFilter createTemplateFilter(Dep<InfoElementId> infoElementDeps, boolean ipfix) {
    ValidationUtils.checkNull(infoElementDeps);
    // No dependencies means any template can supply the key, and an unsatisfiable tree means none
    // can.
    if (infoElementDeps.isNone()) {
      return AcceptTemplateFilter.getInstance();
    } else if (infoElementDeps.isUnsatisfiable()) {
      return RejectTemplateFilter.getInstance();
    } else if (infoElementDeps.isSimple()) {
      InfoElementId id = infoElementDeps.getElement();
      return new RequiredFieldsTemplateFilter(id);
    } else if (infoElementDeps.isSimpleAnd()) {
      List<InfoElementId> ids = infoElementDeps.getDeps()
          .stream()
          .map(Dep::getElement)
          .collect(ImmutableCollectors.toImmutableList());
      return new RequiredFieldsTemplateFilter(ids);
    } else if (infoElementDeps.isAnd()) {
      List<Dep<InfoElementId>> subDeps = infoElementDeps.getDeps();
      // partitioningBy keys the result by both true and false, even when one side is empty.
      Map<Boolean, List<Dep<InfoElementId>>> grouped = subDeps
          .stream()
          .collect(Collectors.partitioningBy(Dep::isSimple));
      List<Dep<InfoElementId>> simpleDeps = grouped.get(true);
      List<Dep<InfoElementId>> complexDeps = grouped.get(false);
      // Merge the simple dependencies into a single required fields filter
      if (simpleDeps != null && simpleDeps.size() >= 2) {
        subDeps = new ArrayList<>();
        subDeps.add(Dep.and(simpleDeps));
        subDeps.addAll(complexDeps);
      }
      return new AndTemplateFilter(
          subDeps.stream()
              .map(dep -> createTemplateFilter(dep, ipfix))
              .collect(ImmutableCollectors.toImmutableList())
      );
    } else if (infoElementDeps.isOr()) {
      return new OrTemplateFilter(
          infoElementDeps.getDeps()
              .stream()
              .map(dep -> createTemplateFilter(dep, ipfix))
              .collect(ImmutableCollectors.toImmutableList())
      );
    } else {
      // Dependency kinds not listed above fail at resolve time instead of producing a filter.
      throw new RuntimeException("unhandled dependency type: " + infoElementDeps);
    }
  }

  /**
   * Immutable class that holds information about the specified key field definitions. This includes the key template,
   * the corresponding template filter and the set of IDs for information elements that must be present in order to
   * extract a key.
   */
  @Immutable
  private static class ResolvedInfo {
    /**
     * Built once per key definition and shared by every copy from makeNew. It holds only immutable
     * collections.
     */
    private final ImmutableList<KeyFieldDefinition<?>> keyFieldDefinitions;
    private final Template keyTemplate;
    private final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;
    private final TemplateFilter templateFilter;
    private final ImmutableSet<InfoElementId> requiredInfoElementIds;

    public ResolvedInfo(List<KeyFieldDefinition<?>> keyFieldDefinitions, Template keyTemplate, Map<InfoElementId, InfoElement<?>> keyTemplateMap, TemplateFilter templateFilter, Set<InfoElementId> requiredInfoElementIds) {
      ValidationUtils.checkNull(keyFieldDefinitions);
      ValidationUtils.checkNull(keyTemplate);
      ValidationUtils.checkNull(keyTemplateMap);
      ValidationUtils.checkNull(templateFilter);
      ValidationUtils.checkNull(requiredInfoElementIds);
      this.keyFieldDefinitions = CollectionUtils.toImmutableList(keyFieldDefinitions);
      this.keyTemplate = keyTemplate;
      this.keyTemplateMap = CollectionUtils.toImmutableMap(keyTemplateMap);
      this.templateFilter = templateFilter;
      this.requiredInfoElementIds = CollectionUtils.toImmutableSet(requiredInfoElementIds);
    }

    /**
     * Creates the key extractor. Extracted values are collected into a reused list and then added, in order, to a reused data
     * record builder that builds the resulting key. If any extractor yields no value, no key is built. When an exception occurs
     * during processing, the data record builder is cleared and no key is built. The value list is always cleared afterwards.
     *
     * @param builtFieldExtractors  the field extractor resolver
     * @return the key extractor
     */
    public KeyExtractor createKeyExtractor(BuiltFieldExtractors builtFieldExtractors) {
      ValidationUtils.checkNull(builtFieldExtractors);

      // Ordering is important here since the extractors will extract in the same order the field definitions
      // are stored and the resulting values will be used to build the record in that same order.
      List<Extractor<DataRecord, ?>> extractors = new ArrayList<>(keyFieldDefinitions.size());
      for (KeyFieldDefinition<?> fieldDef : keyFieldDefinitions) {
        extractors.add(builtFieldExtractors.getExtractor(fieldDef.getFieldExtractorDefinition()));
      }

      // Build a data record instance from the field values.
      DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, keyTemplateMap, true);

      // Allocated once and reused for every extraction.
      List<Object> values = new ArrayList<>(extractors.size());

      // The value list is cleared in finally on every path, including the early null return, so
      // values never carry over to the next record.
      return flexDataRecord -> {
        try {
          DataRecord dataRecord = flexDataRecord.getDataRecord();
          for (Extractor<DataRecord, ?> extractor : extractors) {
            Object value = extractor.extract(dataRecord);
            if (value != null) {
              values.add(value);
            } else {
              // Returning here happens before anything reaches the builder. The builder stays
              // empty, and only the partial value list needs clearing.
              return null;
            }
          }

          // Values are added to the builder only after every extractor has produced one. A missing
          // value therefore never leaves a partly filled builder.
          for (Object value : values) {
            dataRecordBuilder.addFieldValue(value);
          }

          return dataRecordBuilder.build();
        } catch (Exception e) {
          // Any exception is logged and turned into a null key, the same result as a missing
          // value.
          LOGGER.error("unable to extract key", e);
          // An exception may occur after some values were added. Clearing keeps those fields out
          // of the next key.
          dataRecordBuilder.clear();
          return null;
        } finally {
          values.clear();
        }
      };
    }
  }

}
