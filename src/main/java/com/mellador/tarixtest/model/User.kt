package com.mellador.tarixtest.model

/**
 * All defaults give a no-arg constructor for deserialization; image starts empty and result at 0.
 */
class User(
    var name: String? = null,
    var surname: String? = null,
    var region: String? = null,
    var district: String? = null,
    var quarter: String? = null,
    var phone: String? = null,
    var image: String? = "",
    var result: Int = 0
)
