/*
 * Builds and parses slash-separated resource names against a fixed template, in which each "-"
 * segment is a variable slot and every other segment must match literally. The constructor splits
 * and URL-decodes the template once. format fills the slots in order and URL-encodes every
 * segment. parse splits a name, URL-decodes each segment and returns the slot values in template
 * order. parseField wraps parse for request fields. For example, with template "users/-/books/-",
 * parsing "users/u1/books/b2" gives [u1, b2].
 */
package com.melritix.commons.grpc;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.text.StringUtils;

import io.grpc.StatusException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class ResourceNameFormatter {

  public static final String WILDCARD_NAME_SEGMENT = "-";

  private final String typeName;
  private final String template;
  private final ImmutableList<String> templateSegments;
  private final int wildcardCount;

  public ResourceNameFormatter(final String typeName, final String template) {
    checkNull(typeName);
    checkNull(template);
    // A split limit of -1 keeps trailing empty pieces, so a template such as "users/" yields an
    // empty last segment and is rejected below rather than trimmed.
    final ImmutableList<String> templateSegments = Arrays.asList(template.split("/", -1))
      .stream()
      .map(StringUtils::urlDecode)
      .collect(ImmutableCollectors.toImmutableList());
    if (templateSegments.isEmpty()) {
      throw new IllegalArgumentException("template must have at least one resource name segment");
    }
    // The wildcard count fixes how many values format requires, and it sizes the builder in parse.
    int wildcardCount = 0;
    for (final String segment : templateSegments) {
      if (segment.isEmpty()) {
        throw new IllegalArgumentException("resource name segments must be non-zero-length");
      }
      if (segment.equals(WILDCARD_NAME_SEGMENT)) {
        wildcardCount++;
      }
    }
    this.typeName = typeName;
    this.template = template;
    this.templateSegments = templateSegments;
    this.wildcardCount = wildcardCount;
  }

  public String format(final String... variableSegments) {
    return format(Arrays.asList(variableSegments));
  }

  public String format(final List<String> variableSegments) {
    checkNull(variableSegments);
    // Example: "users/-/books/-" has two wildcards, so format("u1") throws here.
    if (variableSegments.size() != wildcardCount) {
      throw new IllegalArgumentException(String.format(
        "required %s variable segments but %s were provided",
        wildcardCount,
        variableSegments.size()
      ));
    }
    // An empty value would produce an empty segment, which parse rejects.
    if (variableSegments.stream().anyMatch(String::isEmpty)) {
      throw new IllegalArgumentException("resource name segments must not be empty");
    }
    final List<String> allSegments = new ArrayList<>(templateSegments.size());
    int variableIndex = 0;
    for (int segmentIndex = 0; segmentIndex < templateSegments.size(); segmentIndex++) {
      final String templateSegment = templateSegments.get(segmentIndex);
      // variableIndex advances only at wildcard slots, so the values are consumed left to right.
      final String segment = templateSegment.equals(WILDCARD_NAME_SEGMENT)
        ? variableSegments.get(variableIndex++)
        : templateSegment;
      // Every segment, whether literal or variable, goes through urlEncode, the counterpart of the
      // urlDecode applied in the constructor and in parse.
      allSegments.add(StringUtils.urlEncode(segment));
    }
    return String.join("/", allSegments);
  }

  public List<String> parse(final String s) throws InvalidResourceNameException {
    checkNull(s);
    final ImmutableListBuilder<String> parsed = new ImmutableListBuilder<>(wildcardCount);
    // With limit -1, "users/u1/books/" splits into four pieces, so it passes the count check and
    // is then rejected for its empty last segment.
    final List<String> segments = Arrays.asList(s.split("/", -1));
    if (segments.size() != templateSegments.size()) {
      throw new InvalidResourceNameException(String.format(
        "not a valid resource name for %s: \"%s\" (does not conform to template \"%s\")",
        typeName,
        s,
        template
      ));
    }
    if (segments.stream().anyMatch(String::isEmpty)) {
      throw new InvalidResourceNameException(String.format(
        "not a valid resource name for %s: \"%s\" (does not conform to template \"%s\")",
        typeName,
        s,
        template
      ));
    }
    for (int i = 0; i < segments.size(); i++) {
      final String templateSegment = templateSegments.get(i);
      // Segments are compared after decoding, because the template segments were stored decoded.
      final String segment = StringUtils.urlDecode(segments.get(i));
      if (templateSegment.equals(WILDCARD_NAME_SEGMENT)) {
        parsed.add(segment);
      } else if (!segment.equals(templateSegment)) {
        throw new InvalidResourceNameException(String.format(
          "not a valid resource name for %s: \"%s\" (does not conform to template \"%s\")",
          typeName,
          s,
          template
        ));
      }
    }
    return parsed.freeze();
  }

  public List<String> parseField(final FieldPath fieldPath, final String s) throws StatusException {
    checkNull(fieldPath);
    checkNull(s);
    try {
      return parse(s);
    } catch (InvalidResourceNameException irne) {
      // The parse exception is kept as the status cause, and the field path and raw value go into
      // the description.
      throw StatusFactory.invalidFieldValueException(fieldPath, s, irne);
    }
  }

}
