/*
 * Pairs an image string with a flag that defaults to false.
 */
package com.mellador.tarixtest.model

class Images(
    var image: String? = null,
    var isSet: Boolean = false
)
