/**
 * Treats types in this package as non-null unless annotated otherwise.
 */
@NullMarked
package org.dorlerio.sql.search;

import org.jspecify.annotations.NullMarked;
