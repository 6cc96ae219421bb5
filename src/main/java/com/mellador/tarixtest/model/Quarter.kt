/*
 * A quarter with its id, name and the id of its district.
 */
package com.mellador.tarixtest.model

class Quarter(
    var id: Int? = null,
    var district_id: Int? = null,
    var name: String? = null
)
