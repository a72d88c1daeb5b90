// A stand-in of the recipe host's API, written from this project's callers: not the host itself.
package org.dorlerio;

import java.util.ArrayList;
import java.util.List;

public abstract class Recipe {

    public abstract String getDisplayName();

    public abstract String getDescription();

    /** The visitor that this recipe runs over each source file; this one changes nothing. */
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<>();
    }

    public void buildRecipeList(RecipeList recipes) {
    }

    /**
     * Runs this recipe's visitor over each source file, then each recipe of its list in turn over
     * the result, and gives back the resulting source files.
     */
    public List<SourceFile> run(List<SourceFile> sourceFiles, ExecutionContext ctx) {
        List<SourceFile> after = new ArrayList<>();
        for (SourceFile sourceFile : sourceFiles) {
            after.add((SourceFile) getVisitor().visit(sourceFile, ctx));
        }
        RecipeList recipes = new RecipeList();
        buildRecipeList(recipes);
        for (Recipe recipe : recipes.getRecipes()) {
            after = recipe.run(after, ctx);
        }
        return after;
    }
}
