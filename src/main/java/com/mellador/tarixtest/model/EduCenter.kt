/*
 * An education centre record with an id, a name and two password strings.
 */
package com.mellador.tarixtest.model

class EduCenter(
    var id: String? = null,
    var name: String? = null,
    var password: String? = null,
    var testpassword: String? = null
)
