package com.torsalio.academy.data.chat

/** Stored by name. */
enum class MessageStatus { STREAMING, DONE, ERROR }
