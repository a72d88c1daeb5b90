/*
 * Bundles the SQL anti-pattern rules into one recipe, so running it runs every rule listed in
 * buildRecipeList against the same sources. It holds no checking logic of its own. Each rule is
 * built with this recipe's markSource value. Each rule then parses the SQL, records its findings
 * to the data table, and rewrites or marks source through SqlAntiPatternRecipe. A new rule in the
 * package takes effect here only once it is added to that list.
 */
package org.dorlerio.sql.antipattern;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Option;
import org.dorlerio.Recipe;
import org.dorlerio.RecipeList;

/**
 * Detects, reports, and—where a safe rewrite exists—fixes statically visible SQL performance
 * anti-patterns in SQL found in code and resource files. Findings are recorded in the
 * {@code SqlAntiPatterns} data table for analysis; automatable rules rewrite offending SQL in
 * place while the remaining findings are marked as source search results.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class SqlAntiPatterns extends Recipe {

    /**
     * Passed unchanged to every rule. Left null, it acts like true, because SqlAntiPatternRecipe
     * only skips marking and fixing on an explicit false. It reuses that class's option text so
     * the wording matches each rule's.
     */
    @Option(displayName = SqlAntiPatternRecipe.MARK_SOURCE_DISPLAY_NAME,
            description = SqlAntiPatternRecipe.MARK_SOURCE_DESCRIPTION,
            required = false)
    @Nullable
    Boolean markSource;

    String displayName = "Find and fix SQL performance anti-patterns";

    String description = "Analyzes SQL found in code and resource files for statically detectable " +
            "performance anti-patterns such as `SELECT *`, `COUNT(*)` used as an existence check, " +
            "scalar subqueries in the `SELECT` list, non-sargable predicates, and missing join " +
            "conditions. Every occurrence is reported to the `SqlAntiPatterns` data table with a " +
            "severity and suggested remediation, then fixed in place where a safe rewrite exists " +
            "or marked in source otherwise.";

    @Override
    public void buildRecipeList(RecipeList recipes) {
        // One markSource setting governs every rule below. ReplaceNullComparisonWithIsNull and
        // RemoveOrderByInSubquery rewrite SQL in place when marking is on, and they only mark it
        // otherwise.
        recipes.recipe(new FindSelectStar(markSource))
                .recipe(new FindCountAsExistenceCheck(markSource))
                .recipe(new FindScalarSubqueryInSelect(markSource))
                .recipe(new FindNonSargablePredicate(markSource))
                .recipe(new FindLeadingWildcardLike(markSource))
                .recipe(new FindNotInSubquery(markSource))
                .recipe(new FindOptionalParameterOr(markSource))
                .recipe(new FindDmlWithoutWhere(markSource))
                .recipe(new FindInsertWithoutColumns(markSource))
                .recipe(new FindOrderByRandom(markSource))
                .recipe(new FindHavingWithoutAggregate(markSource))
                .recipe(new FindOversizedInList(null, markSource))
                .recipe(new FindUnionInsteadOfUnionAll(markSource))
                .recipe(new FindDistinctWithJoin(markSource))
                .recipe(new FindCartesianJoin(markSource))
                .recipe(new FindConstantPredicate(markSource))
                .recipe(new FindOffsetPagination(markSource))
                .recipe(new FindCorrelatedAggregateSubquery(markSource))
                .recipe(new ReplaceNullComparisonWithIsNull(markSource))
                .recipe(new RemoveOrderByInSubquery(markSource))
                .recipe(new FindLimitWithoutOrderBy(markSource));
    }
}
