package com.solvivel.demobitrix.data.remote.dto

/**
 * The body of the server state reply; nothing reads its fields, so none are declared.
 */
class ServerStateDto
