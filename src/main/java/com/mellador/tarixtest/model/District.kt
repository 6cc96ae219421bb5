/*
 * A district with its id, name and the id of its region.
 */
package com.mellador.tarixtest.model

class District(
    var id: Int? = null,
    var region_id: Int? = null,
    var name: String? = null
)
