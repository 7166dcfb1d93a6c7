/*
 * Keeps the preset and persona catalogs as JSON strings in a Preferences DataStore and exposes
 * each as a Flow that decodes again whenever the store changes. refresh fetches both lists over
 * RPC and writes them in one edit, and readers see the change through the flows.
 */
package com.torsalio.academy.data.model

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.torsalio.academy.rpc.DshRpcClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal val Context.personaCatalogDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "meow_persona_catalog",
)

/** 预设与人格目录：缓存在 [personaCatalogDataStore]，由运行时刷新。 */
class PersonaCatalogRepository(private val context: Context, private val rpc: DshRpcClient) {
    // A missing key or JSON that fails to parse gives an empty list instead of an error.
    val presets: Flow<List<PresetEntry>> = context.personaCatalogDataStore.data.map { decode(it[PRESETS]) }
    val personas: Flow<List<PersonaEntry>> = context.personaCatalogDataStore.data.map { decode(it[PERSONAS]) }

    /** 从运行时拉取两个目录；拉到空表（运行时未就绪）时保留原缓存。 */
    suspend fun refresh() {
        // Both RPC calls finish before the edit starts, so if either throws, the store stays
        // unchanged.
        val presets = rpc.listPresets()
        val personas = rpc.listPersonas()
        context.personaCatalogDataStore.edit {
            if (presets.isNotEmpty()) it[PRESETS] = Json.encodeToString(presets)
            if (personas.isNotEmpty()) it[PERSONAS] = Json.encodeToString(personas)
        }
    }

    // Reified T lets decodeFromString find the list's element serializer at each call site.
    private inline fun <reified T> decode(raw: String?): List<T> =
        raw?.let { runCatching { Json.decodeFromString<List<T>>(it) }.getOrNull() }.orEmpty()

    private companion object {
        val PRESETS = stringPreferencesKey("presets")
        val PERSONAS = stringPreferencesKey("personas")
    }
}
