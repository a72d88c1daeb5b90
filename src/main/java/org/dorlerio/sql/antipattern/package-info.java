@NullMarked
package org.dorlerio.sql.antipattern;

import org.jspecify.annotations.NullMarked;
