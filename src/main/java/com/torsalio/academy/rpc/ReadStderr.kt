/*
 * Drains a stream line by line, logging each, until it ends.
 */
package com.torsalio.academy.rpc

import java.io.InputStream

internal suspend fun readStderr(err: InputStream) {
    JsonlFrameReader(err).lines().collect(DshStderrCollector)
}
