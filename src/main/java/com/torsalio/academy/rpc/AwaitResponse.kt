/*
 * Suspends until the given deferred completes, then returns its response.
 */
package com.torsalio.academy.rpc

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitResponse(deferred: CompletableDeferred<DshResponse>): DshResponse = deferred.await()
