/*
 * Parses a simple YAML-like credentials file into a map from ref to key, one pair per line.
 */
package com.torsalio.academy.data.model

import java.io.File

/** 读 dsh-credentials.yaml 的 `REF: key` 行（`#` 为注释，可带引号）；文件不存在返回空表。 */
fun readDshCredentialsFile(file: File): Map<String, String> {
    val lines = runCatching { file.readLines() }.getOrNull() ?: return emptyMap()
    return lines.mapNotNull { line ->
        val text = line.trim()
        // Only a leading # marks a comment; a # later in the line stays part of the value.
        if (text.startsWith("#") || ':' !in text) return@mapNotNull null
        val ref = text.substringBefore(':').trim().unquote()
        // Splits at the first colon only, so for a: b:c the key is b:c.
        val key = text.substringAfter(':').trim().unquote()
        // Pairs with an empty side are dropped; for a repeated ref, toMap keeps the last line.
        if (ref.isEmpty() || key.isEmpty()) null else ref to key
    }.toMap()
}

/**
 * Both ends must carry the same quote: "x" and 'x' lose their quotes, while "x' stays as written.
 */
private fun String.unquote(): String =
    if (length >= 2 && first() == last() && (first() == '"' || first() == '\'')) substring(1, length - 1) else this
