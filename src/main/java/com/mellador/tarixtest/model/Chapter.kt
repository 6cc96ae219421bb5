package com.mellador.tarixtest.model

/**
 * All defaults give a no-arg constructor for Firebase deserialization; name is never null,
 * as the edit dialog takes it.
 */
class Chapter(
    var id: String? = null,
    var name: String = "",
    var bookId: String? = null
)
