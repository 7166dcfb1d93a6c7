package com.torsalio.academy.data.model

/** 小写，连续的非字母数字字符变成一个 `-`，去掉首尾的 `-`："Moonshot AI" → "moonshot-ai"。 */
fun slug(s: String): String = s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-')
