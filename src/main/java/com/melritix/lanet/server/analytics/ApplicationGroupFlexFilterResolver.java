/*
 * Expands a flow.appgroup equality term into terms on flow.app, one for each application in the
 * named group, which is looked up through ApplicationGroupsManager. A wrong identifier is caller
 * misuse and raises IllegalArgumentException. An unsupported operator, an unknown group or an
 * empty group raises InvalidFlexExpressionException carrying the formatted expression.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.BooleanOperator;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.CompoundExpression;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.RelationalOperator;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.StandardExpression;
import com.melritix.lanet.server.core.applications.ApplicationGroup;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManager;
import com.melritix.lanet.server.core.applications.ApplicationMember;

import java.util.List;
import java.util.stream.Collectors;

public class ApplicationGroupFlexFilterResolver {

   /**
    * resolve accepts only expressions with exactly this identifier; the comparison is
    * case-sensitive.
    */
   public static final String APP_GROUP_IDENTIFIER = "flow.appgroup";
   private static final String APPLICATION_IDENTIFIER = "flow.app";

   private final ApplicationGroupsManager appGroupManager;

   public ApplicationGroupFlexFilterResolver(ApplicationGroupsManager appGroupManager) {
      ValidationUtils.checkNull(appGroupManager);
      this.appGroupManager = appGroupManager;
   }

   public Expression resolve(StandardExpression expression) throws InvalidFlexExpressionException, IllegalArgumentException {
      ValidationUtils.checkNull(expression);
      if (!expression.getIdentifier().equals(APP_GROUP_IDENTIFIER)) {
         throw new IllegalArgumentException(expression.getIdentifier() + " cannot be used for resolving application group");
      }
      // Only equality is expanded; any other operator is reported with its operator string.
      if (expression.getRelationalOperator() != RelationalOperator.EQUALS) {
         throw new InvalidFlexExpressionException(
               expression.getRelationalOperator().getOperatorString() + " is not supported for application group",
               expression.format());
      }
      final String groupName = expression.getValue();

      // A null lookup is read as an undefined group.
      final ApplicationGroup appGroup = appGroupManager.getApplicationGroupByName(groupName);
      if (appGroup == null) {
         throw new InvalidFlexExpressionException("Application group: " + groupName + " is not defined",
               expression.format());
      }

      final List<ApplicationMember> applications = appGroup.getApplications();
      // An empty group is rejected, so every result holds at least one application term.
      if (applications.isEmpty()) {
         throw new InvalidFlexExpressionException("Application group: " + groupName + " does not contain any applications",
               expression.format());
      }

      // A single member returns a bare equality, without a one-element compound wrapper.
      if (applications.size() == 1) {
         return new StandardExpression(APPLICATION_IDENTIFIER, RelationalOperator.EQUALS, applications.get(0)
               .getName());
      }

      // Example: group web with members http and dns becomes OR(flow.app = http, flow.app = dns),
      // in the group's member order.
      final List<Expression> applicationExpressions = applications.stream()
            .map(application -> new StandardExpression(APPLICATION_IDENTIFIER,
                  RelationalOperator.EQUALS,
                  application.getName()))
            .collect(Collectors.toList());
      return new CompoundExpression(BooleanOperator.OR, applicationExpressions);
   }
}
