/*
 * Runs the example's main method on a SELECT comparing with NULL and an EXEC call, captures its
 * standard output, and checks the printed rule rows, procedure-call row and resulting source.
 */
package org.dorlerio.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlRecipesExampleTest {

    @Test
    void printsTheRowsAndTheResultingSource() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The finally block restores the console stream even if main throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            SqlRecipesExample.main(new String[]{"SELECT * FROM users WHERE id = NULL", "EXEC sp_get_customer 42"});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("lineNumber=1, ruleId=select-star, severity=WARNING"), text);
        assertTrue(text.contains("lineNumber=1, ruleId=null-equality-comparison, severity=WARNING"), text);
        assertTrue(text.contains("procedure=sp_get_customer, invocationType=EXEC, arguments=42, query=EXEC sp_get_customer 42"), text);
        // The NULL comparison comes out rewritten to IS NULL, and the EXEC literal carries a mark
        // with no message.
        assertTrue(text.contains(")~~>*/\"SELECT * FROM users WHERE id IS NULL\";\n/*~~>*/\"EXEC sp_get_customer 42\";"), text);
    }
}
