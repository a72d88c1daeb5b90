/**
 * Makes unannotated type uses in this package non-null by default.
 */
@NullMarked
package org.dorlerio.sql.table;

import org.jspecify.annotations.NullMarked;
