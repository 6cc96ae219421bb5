package com.mellador.tarixtest.model

/**
 * All defaults give a no-arg constructor.
 */
class Region(
    var id: Int? = null,
    var name: String? = null
)
