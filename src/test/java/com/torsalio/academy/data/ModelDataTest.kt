/*
 * Checks two model helpers. The credentials reader must give a flat key-to-value map, or an empty
 * map for a missing file. slug must give lowercase words joined by dashes.
 */
package com.torsalio.academy.data

import com.torsalio.academy.data.model.readDshCredentialsFile
import com.torsalio.academy.data.model.slug
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class ModelDataTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun credentialsFileIsAFlatRefToKeyMap() {
        val file = tmp.newFile("dsh-credentials.yaml")
        // The reader is expected to drop the comment line, the blank EMPTY value and the line
        // without a colon. It must trim spaces and quotes and keep the colon inside "sk:2".
        file.writeText("# keys\nDEEPSEEK_API_KEY: sk-1\n  OPENAI_KEY : \"sk:2\" \nEMPTY:\nno colon here\n'Q': 'k3'\n")
        assertEquals(mapOf("DEEPSEEK_API_KEY" to "sk-1", "OPENAI_KEY" to "sk:2", "Q" to "k3"), readDshCredentialsFile(file))
        assertEquals(emptyMap<String, String>(), readDshCredentialsFile(File(tmp.root, "missing.yaml")))
    }

    @Test
    fun slugLowercasesAndJoinsWordsWithDashes() {
        assertEquals("moonshot-ai", slug("  Moonshot AI! "))
        assertEquals("qwen-2-5", slug("Qwen_2.5"))
    }
}
