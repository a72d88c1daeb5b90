// A stand-in of the recipe host's API, written from this project's callers: not the host itself.
package org.dorlerio;

import java.util.ArrayList;
import java.util.List;

/** The recipes that a recipe runs after its own visitor, in order. */
public class RecipeList {
    private final List<Recipe> recipes = new ArrayList<>();

    public RecipeList recipe(Recipe recipe) {
        recipes.add(recipe);
        return this;
    }

    public List<Recipe> getRecipes() {
        return recipes;
    }
}
