package com.torsalio.academy.rpc

/** Connection state of the runtime child process. */
enum class ConnState { DISCONNECTED, CONNECTING, CONNECTED }
